/*
 * Fills the screen with one WebView that has JavaScript enabled and loads the URL from the "map"
 * extra.
 */
package com.valmerel.icdm2019d;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the "map" URL
public class Act_MapView extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView map = new WebView(this);
        map.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, followed links would open in an external browser; this keeps
        // them inside the view.
        map.setWebViewClient(new WebViewClient());
        setContentView(map);
        map.loadUrl(getIntent().getStringExtra("map"));
    }
}
