/*
 * Gson-mapped session record built from three nested objects: the session with its title and start
 * and end times, the room it is held in, and its date. Times and dates stay raw strings, so any
 * parsing falls to the caller. A nested object missing from the JSON leaves its field null.
 */
package com.valmerel.icdm2019d.GCM;

import com.google.gson.annotations.SerializedName;

public class SessionInfo_DAO {

    @SerializedName("session")
    public Session session;

    @SerializedName("room")
    public Room room;

    @SerializedName("date")
    public Date date;

    //세션
    public class Session {
        @SerializedName("id")
        public String id;

        @SerializedName("title")
        public String title;

        @SerializedName("startTime")
        public String startTime;

        @SerializedName("endTime")
        public String endTime;

        @SerializedName("createdAt")
        public String createdAt;

    }

    //룸
    public class Room {
        @SerializedName("id")
        public String id;

        @SerializedName("roomName")
        public String roomName;

    }

    //데이트
    public class Date {
        @SerializedName("id")
        public String id;

        @SerializedName("date")
        public String date;

    }
}
