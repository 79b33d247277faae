/*
 * Gson model for the room session lookup, mapping the JSON key sessionId to one field.
 */
package com.valmerel.icdm2019d;

import com.google.gson.annotations.SerializedName;

class SessionData {
    @SerializedName("sessionId")
    String sessionId;
}
