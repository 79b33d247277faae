/*
 * Shows a notice page in a WebView for the id passed as the "vid" extra, and can appear above the
 * lock screen. The address is rebuilt in onResume from the stored user id and the current intent,
 * so an intent delivered through onNewIntent is shown on the next resume. Link loads are kept
 * inside the WebView, and a close-scheme link ends the activity.
 */
package com.valmerel.icdm2019d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmerel.icdm2019d.util.BudUtil;

public class Act_CallNotifications extends AppCompatActivity {

    private Intent intent;
    private Context mContext;
    private WebView mWebView;
    private String vID;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_voting);
        mContext=this;
        assert getSupportActionBar() != null;
        getSupportActionBar().hide();
        mWebView = findViewById(R.id.wv_voting);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Software layer rendering is used for the WebView instead of hardware layers.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Lets the activity show over the keyguard, dismiss it and keep the screen on while
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replaces the plain client set above and copies page console messages into logcat.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                try {
                    Log.e("Act_CallNotifications",consoleMessage.message());
                }catch(Exception e){
                    return super.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reads the intent in onResume rather than onCreate, so an intent stored by onNewIntent is
        // picked up.
        intent=getIntent();
        vID=intent.getStringExtra("vid");
        try{
            // For a user id "abc" and vid "7", this gives the base + "abc#//notice/7". A missing
            // extra makes Uri.encode return null, so concat throws a caught NullPointerException
            // and nothing loads.
            String Url= BudUtil.getEventURL(mContext).concat("/notice/").concat(Uri.encode(vID));
            Log.e("url",Url);
            LoadURl(Url);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }
    public void LoadURl(String Url){
        mWebView.loadUrl(Url);
        // Every navigation returns true, so the WebView reloads the url itself. A url starting
        // with the close scheme finishes the activity instead.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("xxx",url);
                if(url.startsWith("cfm://close")){
                    finish();
                }
                else {
                    mWebView.loadUrl(url);
                }
                return true;
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        intent.removeExtra("vid");
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so the following onResume loads its "vid".
        super.onNewIntent(intent);
        if(intent!=null){
            setIntent(intent);
        }
    }
}
