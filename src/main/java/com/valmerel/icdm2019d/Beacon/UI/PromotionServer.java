package com.valmerel.icdm2019d.Beacon.UI;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one promotion; the promotion screens show companyName and description and pass
 * promotionId between them.
 */
public class PromotionServer {
    @SerializedName("promotionId")
    public String promotionId;

    @SerializedName("companyName")
    public String companyName;

    @SerializedName("description")
    public String description;

    @SerializedName("promotionType")
    public String promotionType;

    @SerializedName("visit")
    public Boolean visit;
}
