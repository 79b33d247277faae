package com.valmerel.icdm2019d.GCM;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class CallGCM {

    // Hands the FCM token to the caller; while none is issued yet, the token refresh service stores it
    public void GcmCall(Context mContext, CallVerCheck mCheck, CallGCM_IMP mImp) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            mImp.getGCM(token);
        }
    }
}
