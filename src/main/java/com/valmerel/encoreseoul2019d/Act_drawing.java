/*
 * Full-screen result screen for a drawing, shown even over the lock screen, with text taken from
 * the "msg" extra. The "isWinner" extra picks one of two looks. In the winner look, the button
 * opens a confirm dialog that closes the screen only on confirm. In the other look, the button
 * closes the screen at once.
 */
package com.valmerel.encoreseoul2019d;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Act_drawing extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_epub_view);
        assert getSupportActionBar() != null;
        getSupportActionBar().hide();
        // Lets the screen appear above the keyguard and keeps the display on while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        String isWinner = getIntent().getStringExtra("isWinner");
        ImageView iv_isWinner = findViewById(R.id.notification_main_column_container);
        Button bt_close = findViewById(R.id.bt_event);
        TextView tv_msg = findViewById(R.id.tv_desc1);

        tv_msg.setText(getIntent().getStringExtra("msg"));
        // Only the exact string "true" selects the winner look; "TRUE", "yes" or any other value
        // falls to the close-only branch.
        if(isWinner.equals("true")){
            iv_isWinner.setBackgroundColor(Color.parseColor("#0000ff"));
            iv_isWinner.setImageResource(R.mipmap.stamp_tour_fin_button_1);
            bt_close.setBackgroundColor(Color.TRANSPARENT);
            bt_close.setText("당첨자 확인");
            bt_close.setTextColor(Color.WHITE);
            bt_close.setOnClickListener((view) -> showConfirmDialog(view));
        }else{
            iv_isWinner.setBackgroundColor(Color.parseColor("#ff0000"));
            iv_isWinner.setImageResource(R.mipmap.promotion_button_r_2);
            bt_close.setBackgroundColor(Color.WHITE);
            bt_close.setTextColor(Color.BLACK);
            bt_close.setText("닫기");
            bt_close.setOnClickListener((view) -> {
                finish();
            });
        }
    }

    /**
     * The confirm button dismisses the dialog and finishes the activity; the cancel button only
     * dismisses, so the result screen stays open.
     */
    void showConfirmDialog(final View v)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(this.getString(R.string.msg))
                .setPositiveButton("확인", this::onConfirmClick)
                .setNegativeButton("취소", Act_drawing::onCancelClick)
                .show();
    }

    void onConfirmClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    static void onCancelClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both extras from this activity's intent once it is destroyed, so later reads of
        // getIntent() on this instance find neither value.
        this.getIntent().removeExtra("msg");
        this.getIntent().removeExtra("isWinner");
    }
}
