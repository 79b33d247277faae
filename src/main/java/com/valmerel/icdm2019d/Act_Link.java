/*
 * Loads the address from the "url" extra into a WebView with default settings, so JavaScript stays
 * disabled.
 */
package com.valmerel.icdm2019d;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class Act_Link extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_link);
        WebView wv_link = findViewById(R.id.wv_link);
        wv_link.loadUrl(getIntent().getStringExtra("url"));

    }
}
