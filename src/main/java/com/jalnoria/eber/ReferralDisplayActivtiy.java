/*
 * Shows the signed-in user's referral code and referral credit, and lets the user share the code
 * through the system share chooser. onCreate sends the credit request before any view is looked
 * up, then binds the code text and the share button. The reply arrives later in onResponse, which
 * writes currency and amount into the credit view and removes the loading dialog. Each onResume
 * registers the connectivity, GPS and admin-approval callbacks again, and they only forward to
 * base-class dialog and approval helpers.
 */
package com.jalnoria.eber;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralDisplayActivtiy extends BaseActivity {

	private MyFontTextView tvUserReferralCode, tvUserReferralCredit;
	private SessionManager sessionManager;
	private MyFontButton btnShareReferralCode;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnShareReferralCode:
			shareReferralCode();
			break;
		}

	}

	/**
	 * Builds a plain-text send intent. Its text is the app name, a space, the localized "my
	 * referral code is" prefix, a space and the stored code. Wrapping the intent in createChooser
	 * makes the user pick the target app on every share.
	 */
	private void shareReferralCode() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		final String appName = getResources().getString(R.string.app_name);
		final String message = getResources().getString(
				R.string.msg_my_referral_code_is)
				+ " " + preferences.getReferralCode();
		intent.putExtra(Intent.EXTRA_TEXT, appName + " " + message);
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.text_referral_share_with_)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral_display);

		sessionManager = SessionManager.getInstance();

		// Sends the credit request. The reply reaches onResponse under service code 36.
		getReferralCredit();

		initToolbar();
		setToolbarTitle(getResources().getString(R.string.text_referral));

		tvUserReferralCode = (MyFontTextView) findViewById(R.id.tvUserReferralCode);
		tvUserReferralCredit = (MyFontTextView) findViewById(R.id.tvUserReferralCredit);
		btnShareReferralCode = (MyFontButton) findViewById(R.id.btnShareReferralCode);
		btnShareReferralCode.setOnClickListener(this);
		// The code comes from stored preferences, not from the credit reply, so it shows even when
		// the credit request fails.
		tvUserReferralCode.setText(preferences.getReferralCode());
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
	protected void onResume() {
		super.onResume();
		setAdminApprovedListener(this);
		setConnectivityListener(this);
	}

	@Override
	public void onNetworkConnectionChanged(boolean isOnline) {
		if (isOnline) {
			dismissInternetDialog();
		} else {
			showInternetDialog();
		}
	}

	@Override
	public void onGpsConnectionChanged(boolean isLocationOn) {
		if (isLocationOn) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Posts the user id and session token under service code 36. If building the JSON throws, the
	 * exception is logged and no request is made.
	 */
	private void getReferralCredit() {
		JSONObject jReferralCreditRequest = new JSONObject();
		try {
			jReferralCreditRequest.accumulate("user_id",
					preferences.getUserId());
			jReferralCreditRequest.accumulate("token",
					preferences.getSessionToken());
			new WebRequest(this,
					"https://rideservice.example/getuser_referalcredit",
					jReferralCreditRequest, 36,
					this, "POST");
		} catch (JSONException e) {
			AppLog.handleException("ReferralDisplayActivity", e);
		}

		// The dialog is shown after the request is built and is hidden in onResponse for code
		// 36.
		AppUtils.showCustomProgressDialog(this,
				getResources().getString(R.string.msg_loading), false,
				null);
	}

	@Override
	public void onResponse(String response, int serviceCode) {
		// An empty or null reply returns before any parsing.
		if (TextUtils.isEmpty(response)) {
			return;
		}
		switch (serviceCode) {
		case 36:
			AppLog.log("GET_USER_REFERRAL_CREDIT", response);
			try {
				final JSONObject jResponse = new JSONObject(response);
				final boolean isSuccess = jResponse
						.getBoolean("success");
				// With success false the credit view keeps its layout text, and the dialog is
				// still removed below. On success a currency of "USD" and a credit of "5" show as
				// "USD 5".
				if (isSuccess) {
					final String currency = jResponse.getString("currency");
					final String referralCredit = jResponse
							.getString("referral_credit");
					tvUserReferralCredit.setText(currency + " "+referralCredit);
				}
				AppUtils.removeCustomProgressDialog();
			} catch (JSONException e) {
				AppLog.handleException("ReferralDisplayActivity", e);
			}
			break;
		}
	}
}
