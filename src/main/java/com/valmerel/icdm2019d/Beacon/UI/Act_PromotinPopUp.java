/*
 * Builds a two-view screen in code: a thank-you line with the "title" extra formatted into
 * promotion_thanks, and a button that opens Act_PromotionDetails for the "id" extra.
 */
package com.valmerel.icdm2019d.Beacon.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmerel.icdm2019d.R;

// Thanks for the visit (extras "where", "id", "title"), with a button to the promotion's details
public class Act_PromotinPopUp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        TextView message = new TextView(this);
        message.setText(getString(R.string.promotion_thanks, getIntent().getStringExtra("title")));
        Button details = new Button(this);
        details.setText(R.string.promotion_details);
        details.setOnClickListener(v -> {
            startActivity(new Intent(this, Act_PromotionDetails.class).putExtra("id", getIntent().getStringExtra("id")));
            // Because this screen finishes here, Back from the details screen skips the popup.
            finish();
        });
        layout.addView(message);
        layout.addView(details);
        setContentView(layout);
    }
}
