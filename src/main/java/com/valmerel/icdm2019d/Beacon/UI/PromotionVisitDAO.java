/*
 * Gson body pairing a promotionId with a token; each field uses its own name as the JSON key.
 */
package com.valmerel.icdm2019d.Beacon.UI;

import com.google.gson.annotations.SerializedName;

public class PromotionVisitDAO {
    @SerializedName("promotionId")
    public String promotionId;

    @SerializedName("token")
    public String token;
}
