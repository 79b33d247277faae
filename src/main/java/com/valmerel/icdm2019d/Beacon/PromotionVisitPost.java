/*
 * Records a visit to one promotion on the server, fetches that promotion again, and passes the
 * result to the EndEventServerData listener given at construction. postVisit starts the chain, and
 * the fetch runs only after the visit post succeeds. A failure at either step shows a toast with
 * the error message and stops, so the listener is not called.
 */
package com.valmerel.icdm2019d.Beacon;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.valmerel.icdm2019d.Beacon.UI.EndEventServerData;
import com.valmerel.icdm2019d.Beacon.UI.PromotionServer;
import com.valmerel.icdm2019d.Beacon.UI.PromotionVisitDAO;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PromotionVisitPost {

    private Context mContext;

    private EndEventServerData mEvent;

    private String promotionId;

    public PromotionVisitPost(EndEventServerData mEvent,Context mContext,String promotionId) {
        this.mContext = mContext;
        this.promotionId = promotionId;
        this.mEvent = mEvent;
    }

    /**
     * Sends the promotion id, the token stored under "UserInfo", and a fixed device name as form
     * fields.
     */
    public void postVisit() {

        String url = "http://api.example:8002/";

        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        String device = "Android";
        Log.d("PromotionVisitPost","android_id");
        Log.d("promotionId",promotionId);
        Imp_API mApi = mAdapter.create(Imp_API.class);
        mApi.postPromotionVisit(promotionId, BudUtil.getShareValue(mContext, "UserInfo"), device, new Callback<PromotionVisitDAO>() {
            @Override
            public void success(PromotionVisitDAO promotionVisit, Response response) {

                // The response body is not used. Success only triggers the follow-up fetch.
                getPromotionInfo();

            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Fetches the promotion after the visit so the listener sees the server's state at that point.
     */
    private void getPromotionInfo() {


        String url = "http://api.example:8002/";
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        Imp_API mApi = mAdapter.create(Imp_API.class);

        mApi.getPromotionId(promotionId, BudUtil.getShareValue(mContext, "UserInfo"), new Callback<PromotionServer>() {
            @Override
            public void success(PromotionServer promotionServer, Response response) {
                // Hands the fetched promotion to the listener, which in EventReceiver leads to the
                // popup or the notification.
                mEvent.endEvent(promotionServer);


            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }



}
