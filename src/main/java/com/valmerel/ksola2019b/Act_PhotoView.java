/*
 * Sets the action bar title and background from extras, then loads the image into a full-screen
 * WebView.
 */
package com.valmerel.ksola2019b;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmerel.icdm2019d.util.BudUtil;

// The image "imageName" (a URL, or a file under BudUtil.fileDownloadUrl) under a title bar of colour "color"
public class Act_PhotoView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // The extra must be a colour string that parseColor accepts, such as "#RRGGBB"; anything
        // else, or null, throws.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getIntent().getStringExtra("color"))));

        String imageName = getIntent().getStringExtra("imageName");
        WebView photo = new WebView(this);
        photo.setWebViewClient(new WebViewClient());
        setContentView(photo);
        // isNetworkUrl is true only for http and https URLs; any other name is appended to the
        // base, so "a.png" gives fileDownloadUrl + "a.png".
        photo.loadUrl(URLUtil.isNetworkUrl(imageName) ? imageName : BudUtil.fileDownloadUrl + imageName);
    }
}
