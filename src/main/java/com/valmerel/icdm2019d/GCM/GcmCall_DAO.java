/*
 * Gson-mapped reply to the device post made in BudUtil. BudUtil compares the top-level version
 * with the nested apps.version. When apps.version is numerically higher, BudUtil passes apps.url
 * to its CallVerCheck callback.
 */
package com.valmerel.icdm2019d.GCM;

import com.google.gson.annotations.SerializedName;

public class GcmCall_DAO {
    @SerializedName("token")
    public String token;

    @SerializedName("version")
    public String version;

    @SerializedName("device")
    public String device;

    @SerializedName("type")
    public String type;

    @SerializedName("os")
    public String os;

    @SerializedName("event")
    public String event;

    @SerializedName("regDate")
    public String regDate;

    @SerializedName("bundle")
    public String bundle;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("updatedAt")
    public String updatedAt;

    /**
     * If the reply has no apps object this stays null, and BudUtil's comparison then throws inside
     * its catch, so no callback fires.
     */
    @SerializedName("apps")
    public Apps apps;


    public class Apps {

        @SerializedName("id")
        public String id;

        @SerializedName("type")
        public String type;

        @SerializedName("version")
        public String version;

        @SerializedName("url")
        public String url;

        @SerializedName("bundle")
        public String bundle;

        @SerializedName("createdAt")
        public String createdAt;

        @SerializedName("updatedAt")
        public String updatedAt;

    }

}
