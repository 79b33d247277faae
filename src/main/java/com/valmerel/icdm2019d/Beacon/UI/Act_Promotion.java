/*
 * Asks the server for the promotions that match the stored user id and device id, lists their
 * company names, and opens Act_PromotionDetails with the tapped row's promotionId. A failed
 * request only shows a toast over the empty list.
 */
package com.valmerel.icdm2019d.Beacon.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.util.BudUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

// The event's promotions; a row opens its details
public class Act_Promotion extends AppCompatActivity {
    /**
     * Refers to the most recently created instance, from onCreate until its onDestroy sets it back
     * to null.
     */
    public static Act_Promotion promotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotion = this;
        ListView list = new ListView(this);
        setContentView(list);

        RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint(BudUtil.API_URL).build();
        // Retrofit 1 returns the reply on the main thread, so the list can be filled directly in
        // success.
        mAdapter.create(Imp_API.class).getPromotion(BudUtil.getShareValue(this, BudUtil.USER_ID), BudUtil.getShareValue(this, BudUtil.ANDROID_ID), new Callback<ArrayList<PromotionServer>>() {
            @Override
            public void success(ArrayList<PromotionServer> promotions, Response response) {
                ArrayList<String> rows = new ArrayList<>();
                // Rows are added in the same order as promotions, so a tapped position indexes
                // both lists.
                for (PromotionServer server : promotions) {
                    rows.add(server.companyName);
                }
                list.setAdapter(new ArrayAdapter<>(Act_Promotion.this, android.R.layout.simple_list_item_1, rows));
                list.setOnItemClickListener((parent, view, position, id) ->
                        startActivity(new Intent(Act_Promotion.this, Act_PromotionDetails.class).putExtra("id", promotions.get(position).promotionId)));
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(Act_Promotion.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        promotion = null;
    }
}
