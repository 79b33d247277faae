/*
 * Retrofit callback that, once a session's details arrive, lets the user choose a reminder 5, 10
 * or 15 minutes ahead and schedules it through the owning Act_Home's createAlarm under type "my";
 * on failure the error message is shown in a dialog.
 */
package com.valmerel.encoreseoul2019d;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.valmerel.icdm2019d.GCM.SessionInfo_DAO;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class AlarmSetupCallback implements Callback<SessionInfo_DAO> {
    /**
     * Supplies the dialog Context through mContext and performs the scheduling.
     */
    private final Act_Home activity;

    AlarmSetupCallback(Act_Home activity) {
        this.activity = activity;
    }

    @Override
    public void success(final SessionInfo_DAO sessionInfo, Response response) {
        final CharSequence[] info = {"5분전", "10분전", "15분전", "알람 설정하지 않음"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity.mContext);

        builder.setTitle("알람을 설정을 하시겠습니까?");
        builder.setItems(info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int time = -1;
                // 선택한 항목에 따라 몇 분 전에 알릴지 결정
                switch(which) {
                    case 0:time = 5;break;
                    case 1:time = 10;break;
                    case 2:time = 15;break;
                }

                // The fourth choice leaves time at -1, so nothing is scheduled; the dialog is
                // dismissed in every case.
                if (time > 0) {
                    activity.createAlarm(sessionInfo, time, "my");
                }

                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void failure(RetrofitError error) {
        // BadTokenException is caught since the activity window may be gone when the response
        // arrives.
        try {
            new AlertDialog.Builder(activity.mContext)
                    .setMessage(error.getMessage())
                    .setPositiveButton(activity.getString(R.string.msg_finish), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

}
