/*
 * Gson body with "event" and "token" fields, each named after its JSON key.
 */
package com.valmerel.icdm2019d.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class DAOAppTour {
    @SerializedName("event")
    public String event;

    @SerializedName("token")
    public String token;
}
