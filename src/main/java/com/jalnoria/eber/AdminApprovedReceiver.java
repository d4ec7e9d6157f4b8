/*
 * Turns the two admin-decision broadcasts into calls on one static listener: the approval action
 * calls adminApproved, the decline action calls adminUnapproved, and any other action is ignored.
 * The listener is a single shared slot, so only whoever assigned it last hears a broadcast.
 */
package com.jalnoria.eber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the admin's approval and decline pushes (broadcast by FcmMessagingService) to the
 * listener that the screen in front set through BaseActivity.setAdminApprovedListener.
 */
public class AdminApprovedReceiver extends BroadcastReceiver {

    private static final String ACTION_APPROVED = "eber.client.CLIENT_APPROVED";
    private static final String ACTION_DECLINED = "eber.client.CLIENT_DECLINE";

    public static AdminApprovedListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener assigned the broadcast is dropped, not queued, so a decision arriving
        // while no screen is registered is not delivered later.
        if (listener == null) {
            return;
        }
        if (ACTION_APPROVED.equals(intent.getAction())) {
            listener.adminApproved();
        } else if (ACTION_DECLINED.equals(intent.getAction())) {
            listener.adminUnapproved();
        }
    }

    public interface AdminApprovedListener {

        void adminApproved();

        void adminUnapproved();
    }
}
