/*
 * Declares the server's REST calls for Retrofit; Act_Splash builds an implementation with
 * RestAdapter.create. Methods that take a Callback run asynchronously and report success or
 * failure. Methods that return an Observable issue the request only when subscribed. @Path fills a
 * {name} segment, @Query appends ?name=value, and @FormUrlEncoded with @Field sends a form body.
 */
package com.valmerel.irss2019d;

import com.valmerel.icdm2019d.Beacon.UI.DAOAppTour;
import com.valmerel.icdm2019d.Beacon.UI.DAOPromotionClear;
import com.valmerel.icdm2019d.Beacon.UI.PromotionRewardDao;
import com.valmerel.icdm2019d.Beacon.UI.PromotionServer;
import com.valmerel.icdm2019d.Beacon.UI.PromotionVisitDAO;
import com.valmerel.icdm2019d.GCM.Event_DAO;
import com.valmerel.icdm2019d.GCM.GcmCall_DAO;
import com.valmerel.icdm2019d.GCM.SessionInfo_DAO;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface Imp_API {

    /**
     * Act_Splash calls this with "irss2019d". Only whether the call succeeds decides whether the
     * app moves on to Act_Home.
     */
    @GET("/event/{eventId}")
    void getEventId(@Path("eventId") String eventId, Callback<Event_DAO> callback);

    /**
     * The callback receives the raw Response, so the body is not converted.
     */
    @GET("/event/{eventId}/device_info/{token}")
    void getToken(@Path("eventId") String eventId, @Path("token")String token, Callback<Response> callback);

    @GET("/m/event/{eventId}/session/{sessionId}")
    void getSessionInfo(@Path("eventId") String eventId,
                        @Path("sessionId") String sessionId,
                        Callback<SessionInfo_DAO> callback);

    /**
     * For example, eventId "e1", roomId "r2" and time "10" give GET /m/event/e1/room/r2?time=10.
     * The result is parsed into SessionData.
     */
    @GET("/m/event/{eventId}/room/{roomId}")
    void getSessionInfoByRoomId(@Path("eventId") String eventId,
                        @Path("roomId") String roomId,
                        @Query("time") String time,
                        Callback<SessionData> callback);

      /**
       * The server's JSON array is converted into an ArrayList.
       */
      @GET("/m/event/{eventId}/memberId/{memberId}")
    void getSessionInfoBymemberId(@Path("eventId") String eventId,
                        @Path("memberId") String memberId,
                        Callback<ArrayList<SessionInfo_DAO>> callback);

    /**
     * All seven values travel as form fields of one POST body.
     */
    @POST("/device_info")
    @FormUrlEncoded
    void postGCM( @Field("event") String event,
                  @Field("type") String type,
                  @Field("token") String token,
                  @Field("device") String device,
                  @Field("os") String os,
                  @Field("version") String version,
                  @Field("bundle") String bundle,
                  Callback<GcmCall_DAO> callback);

    /**
     * The Observable yields the raw Response, and the caller reads the file from its body stream.
     */
    @GET("/{pdftype}/{pdfName}")
    @Headers("Content-Type: application/epub+zip")
    Observable<retrofit.client.Response> getFileEpub(@Path("pdftype") String pdftype, @Path("pdfName") String pdfName);

    @GET("/files/resource/{pdfName}")
    @Headers("Content-Type: application/pdf")
    Observable<retrofit.client.Response> getFile(@Path("pdfName") String pdfName);

    /**
     * This two-argument overload puts the event id first. The one-argument version above always
     * uses the fixed /files/resource/ prefix.
     */
    @GET("/{event_id}/resource/{file_id}")
    @Headers("Content-Type: application/pdf")
    Observable<retrofit.client.Response> getFile(@Path("event_id") String event_id, @Path("file_id") String file_id);

    /**
     * All four arguments fill consecutive path segments, in order.
     */
    @GET("/{file_id}/{promotion}/{logo}/{name}")
    @Headers("Content-Type: application/pdf")
    Observable<retrofit.client.Response> getFile1(@Path("file_id") String file_id,@Path("promotion") String promotion,@Path("logo") String logo,@Path("name") String name);

    @GET("/event/{eventId}/promotion")
    void getPromotion(@Path("eventId") String eventId,
                      @Query("token") String token,
                      Callback<ArrayList<PromotionServer>> resultCallback);

    @POST("/promotion/{promotionId}/visit")
    @FormUrlEncoded
    void postPromotionVisit(@Path("promotionId") String promotionId,
                            @Field("token") String token,
                            @Field("device") String device,
                            Callback<PromotionVisitDAO> callback);

    @GET("/promotion/{promotionId}")
    void getPromotionId(@Path("promotionId") String promotionId,
                             @Query("token") String token,
                             Callback<PromotionServer> callback);

    /**
     * This issues a POST with the token as a form field, despite the get prefix.
     */
    @POST("/promotion/{promotionId}/reward")
    @FormUrlEncoded
    void getPromotionReward(@Path("promotionId") String promotionId,
                            @Field("token") String token,
                            Callback<PromotionRewardDao> callback);

    @POST("/apptour")
    @FormUrlEncoded
    void postAppTour(@Field("event") String event,
                            @Field("token") String token,
                            @Field("device") String device,
                            @Field("registrationCode") String registrationCode,
                            Callback<DAOAppTour> callback);


    @GET("/apptour/check")
    void getAppTour(@Query("event") String event,
                         @Query("token") String token,
                         Callback<DAOAppTour> callback);

    @POST("/promotion/visit/clear")
    @FormUrlEncoded
    void postVisitClear(@Field("token") String token,
            Callback<DAOPromotionClear> callback);

    /**
     * With encode=false the value is inserted as is. "img/a.png" therefore requests /img/a.png,
     * and the slash is not escaped.
     */
    @GET("/{url}")
    @Headers("Content-Type: image/png")
    Observable<retrofit.client.Response> getImageFile(@Path(value = "url", encode = false) String url);

    /**
     * Receives the raw Response, so no response body type is needed.
     */
    @POST("/m/event/{eventId}/resource/{resourceId}/resource_views")
    @FormUrlEncoded
    void postResource(@Path("eventId") String eventId,
                             @Path("resourceId") String resourceId,
                             @Field("token") String token,
                             Callback<retrofit.client.Response> callback);
}
