/*
 * Gson request body whose single field, token, maps the JSON key "token".
 */
package com.valmerel.icdm2019d.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class DAOPromotionClear {
    @SerializedName("token")
    public String token;
}
