/*
 * Gson-mapped record for one event read from JSON. Gson fills each public String field from the
 * key named in its SerializedName annotation, and any key missing from the JSON leaves its field
 * null.
 */
package com.valmerel.icdm2019d.GCM;

import com.google.gson.annotations.SerializedName;

public class Event_DAO {
    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("tel")
    public String tel;

    @SerializedName("address")
    public String address;

    @SerializedName("map")
    public String map;

    @SerializedName("color")
    public String color;

    @SerializedName("user")
    public String user;

    @SerializedName("eventId")
    public String eventId;

    @SerializedName("place")
    public String place;

    /**
     * Kept as raw text rather than a boolean, so callers must compare the string themselves.
     */
    @SerializedName("is_delete")
    public String is_delete;

    @SerializedName("createdAt")
    public String createdAt;

    @SerializedName("updatedAt")
    public String updatedAt;
}
