/*
 * Keeps the server's copy of this device's push token current. When Firebase reports a new token,
 * onTokenRefresh stores it in PreferenceStore. If a session token exists, it also posts the token
 * with the session token and user id under service code 35, and the reply is shown as a toast.
 */
package com.jalnoria.eber;

import android.text.TextUtils;

import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.PreferenceStore;
import com.jalnoria.eber.utils.AppUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmInstanceIdService extends FirebaseInstanceIdService implements ApiCallback {

    private PreferenceStore session;

    /**
     * Relies on session having been set by onTokenRefresh before this call.
     */
    private void sendTokenToServer(String token) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("token", session.getSessionToken());
            jsonObject.accumulate("provider_id", session.getUserId());
            jsonObject.accumulate("device_token", token);
            new WebRequest(this, "https://rides.example/updateuserdevicetoken", jsonObject, 35, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("FCM Token Refresh", e);
        }

    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        session = PreferenceStore.getInstance(this);
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.log("FCM Token Refresh", "token refreshed");
        session.putDeviceToken(refreshedToken);
        // With no session token, the new token is only saved locally and nothing is sent.
        if (session.getSessionToken() != null) {
            sendTokenToServer(refreshedToken);
        }

    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // Empty replies are ignored. Any other reply is read as this token update whatever
        // serviceCode is, and shows message on success or error_code otherwise.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean isSuccess = jsonObject.getBoolean("success");
                if (isSuccess) {
                    AppUtils.showToast(jsonObject.getString("message"), this);
                } else {
                    AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
                }
            } catch (JSONException e) {
                AppLog.handleException("FCM Token Refresh", e);
            }
        }

    }

}
