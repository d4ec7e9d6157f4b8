/*
 * Fills two text views from stored preferences in onCreate and makes both clickable, with onClick
 * telling them apart by view id: the address calls the inherited sendAdminEmail, the number calls
 * dialAdmin. The texts are read only once, so a change to the stored settings shows only when the
 * screen is created again. On each resume the screen registers for admin-decision and connectivity
 * broadcasts.
 */
package com.jalnoria.eber;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalnoria.eber.components.MyFontTextView;
import com.ondemandbay.brinew.R;

/**
 * The admin's e-mail address and phone number as the server's app settings give them (drawer
 * entry 9). Tapping the address writes an e-mail to the admin, tapping the number opens the
 * dialler with it.
 */
public class ContactUsActivity extends BaseActivity {
    private MyFontTextView adminEmailText, adminPhoneText;

    /**
     * Reads the number from preferences again at tap time instead of from the text view. An empty
     * or missing number does nothing. ACTION_DIAL opens the dialler with the number filled in and
     * leaves placing the call to the user.
     */
    private void dialAdmin() {
        String phone = preferences.getAdminPhone();
        if (!TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initToolbar();
        setToolbarTitle("Contact us");
        adminEmailText = (MyFontTextView) findViewById(R.id.tvAdminEmail);
        adminPhoneText = (MyFontTextView) findViewById(R.id.tvAdminPhone);
        adminEmailText.setText(preferences.getAdminEmail());
        adminPhoneText.setText(preferences.getAdminPhone());
        // Both views share this activity as their click listener; onClick separates them by id.
        adminEmailText.setOnClickListener(this);
        adminPhoneText.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on every resume because both listeners are single static slots that the
        // previous screen may still hold.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click from any other view id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.tvAdminEmail:
                sendAdminEmail();
                break;
            case R.id.tvAdminPhone:
                dialAdmin();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Shows the internet dialog while offline and dismisses it once connectivity returns.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGpsOn) {
        // The GPS dialog stays up until the GPS provider is reported on again.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }
}
