/*
 * Shows an untitled dialog-style screen and reports the user's choice to the Messenger passed in
 * the "messenger" extra. Cancel sends what=1 and submit sends what=2, and both then finish the
 * screen. Because onDestroy also sends a message with what left at 0, the other side learns that
 * the screen closed. Back is swallowed, so the buttons are the only user-facing way out. The
 * "messenger" extra must be present, since every send assumes it.
 */
package com.valmerel.irss2019d;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DialogActivity extends Activity {
    // Messenger 클라이언트 측 객체.
    private Messenger mMessenger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 액티비티의 타이틀바를 숨긴다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 액티비티 뷰를 지정한다.
        setContentView(R.layout.act_dialog);

        // 인텐트로 전달받은 Messenger 객체 참조
        mMessenger = getIntent().getParcelableExtra("messenger");

        Button cancelButton = findViewById(R.id.cancel);
        Button  submitButton	= findViewById(R.id.submit);

        // Both buttons share one listener type, which tells them apart by view id.
        cancelButton.setOnClickListener(new SubmitOnClickListener());
        submitButton.setOnClickListener(new SubmitOnClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 액티비티 종료시 Messenger 쪽으로 데이터를 전달한다.
        Message msg = Message.obtain();
        // This also runs after a button click has finished the screen, so the receiver gets the
        // choice first and then an empty what=0 message.
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch(keyCode) {
            // Consuming BACK keeps the dialog open; other keys fall through to the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
                // Back 키 처리
                handled = true;
                break;
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    private class SubmitOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Message msg = Message.obtain();
            // Any view other than cancel, in practice submit, counts as choice 2.
            if(v.getId() == R.id.cancel){
                msg.what = 1;
            }else{
                msg.what = 2;
            }

            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            finish();
        }
    }
}
