/*
 * Asks the user for an event code and checks it with the server. On success it stores the code as
 * USER_ID and the returned color as USER_COLOR, then opens the home screen. A failed lookup shows
 * an error dialog, and an empty input shows a prompt without calling the server. The keyboard
 * Done/Enter action and send both lead to isCheck.
 */
package com.valmerel.icdm2019d;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valmerel.icdm2019d.GCM.Event_DAO;
import com.valmerel.icdm2019d.util.BudUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Act_CodeCertification extends AppCompatActivity {
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_code_certification);
        // BtnRoomColor must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(BudUtil.BtnRoomColor)));
        findViewById(R.id.bt_send).setBackgroundColor(Color.parseColor(BudUtil.BtnRoomColor));
        mContext=this;
        EditText et=findViewById(R.id.et_input);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME actions arrive with a null event, so the Enter check also covers hardware
                // keys.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    isCheck();
                    handled = true;
                }
                return handled;
            }
        });
    }
private void isCheck(){
    EditText et=findViewById(R.id.et_input);
    // Trimming makes an input of only spaces count as empty.
    final String inputText=(et).getText().toString().trim();
    if(inputText.length()==0){
        new AlertDialog.Builder(mContext).setMessage(getString(R.string.EmptyCode)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
             }
        }).show();
    }else{
        RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint("http://api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        mAdapter.create(Imp_API.class).getEventId(inputText, new Callback<Event_DAO>() {
            @Override
            public void success(Event_DAO event_dao, Response response) {
                BudUtil.setShareValue(mContext,"USER_ID",inputText);
                BudUtil.setShareValue(mContext,"USER_COLOR",event_dao.color);
                // The home activity is named by string from the package name, and finish() keeps
                // Back from returning to this screen.
                startActivity(new Intent().setClassName(mContext, getPackageName() + ".Act_Home"));
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("aaa",error.getMessage());
                new AlertDialog.Builder(mContext).setMessage(getString(R.string.notCode)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }
}
    /**
     * The public signature with a single View fits a layout onClick handler.
     */
    public void send(View v){
        isCheck();
    }
}
