package com.valmerel.icdm2019d.Beacon.UI;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model pairing a promotionId with a Boolean reward, which stays null when the JSON lacks it.
 */
public class PromotionRewardDao {
    @SerializedName("promotionId")
    public String promotionId;

    @SerializedName("reward")
    public Boolean reward;
}
