/*
 * Shows one promotion in a single padded TextView, filled once the server answers for the "id"
 * extra and this device's id; the title bar shows the company name.
 */
package com.valmerel.icdm2019d.Beacon.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

// One promotion, extra "id"
public class Act_PromotionDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView details = new TextView(this);
        details.setPadding(32, 32, 32, 32);
        setContentView(details);

        RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint(BudUtil.API_URL).build();
        mAdapter.create(Imp_API.class).getPromotionId(getIntent().getStringExtra("id"), BudUtil.getShareValue(this, BudUtil.ANDROID_ID), new Callback<PromotionServer>() {
            @Override
            public void success(PromotionServer server, Response response) {
                setTitle(server.companyName);
                // A null description appears as the text "null", because string concatenation
                // renders null that way.
                details.setText(server.companyName + "\n\n" + server.description);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the text view stays blank, and only the error message is toasted.
                Toast.makeText(Act_PromotionDetails.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
