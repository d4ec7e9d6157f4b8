/*
 * Collects an optional referral code after sign-in and posts it, or a skip, to the server before
 * the payment screen opens. onCreate moves the session token out of preferences into the token
 * field, and onSaveInstanceState keeps that field across recreation. Both buttons lead to
 * sendReferralCode. Its reply comes back in onResponse under service code 16 and is parsed by
 * handleApplyReferralResponse, which either opens the payment screen or shows the invalid-code
 * row. Back presses open the exit dialog instead of leaving.
 */
package com.jalnoria.eber;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralEnterActivity extends BaseActivity {

	private LinearLayout llInvalidReferral;
	private String token;
	private MyFontButton btnReferralApply;
	private MyFontButton btnReferralSkip;
	private MyFontEdittextView etReferralCode;

	/**
	 * On success this restores the held token to preferences, stores the integer is_referral flag,
	 * shows the server's message and opens the payment screen. On failure it removes the progress
	 * dialog, shows the invalid-code row and stays on this screen.
	 */
	private void handleApplyReferralResponse(String response) {
		try {
			final JSONObject jResponse = new JSONObject(response);
			final boolean isSuccess = jResponse.getBoolean("success");
			if (isSuccess) {
				// Writing the held token back here restores the session that onCreate cleared from
				// preferences.
				preferences.putSessionToken(token);
				preferences.setIsReferral(jResponse.getInt("is_referral"));
				AppUtils.removeCustomProgressDialog();
				final String message = jResponse.getString("message");
				AppUtils.showToast(message, this);
				openPaymentScreen();
			} else {
				AppUtils.removeCustomProgressDialog();
				setInvalidReferralVisible(true);
			}
		} catch (JSONException e) {
			AppLog.handleException("ReferralEnterActivity", e);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnReferralSubmit:
			// Submit sends only when the code field is not empty, as isValid reports.
			// Otherwise a tap does nothing.
			if (isValid()) {
				sendReferralCode(0);
			}
			break;
		case R.id.btnReferralSkip:
			sendReferralCode(1);
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it always goes through showExitDialog.
		showExitDialog(ReferralEnterActivity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral_enter);

		llInvalidReferral = (LinearLayout) findViewById(R.id.llInvalidReferral);
		etReferralCode = (MyFontEdittextView) findViewById(R.id.etReferralCode);
		btnReferralSkip = (MyFontButton) findViewById(R.id.btnReferralSkip);
		btnReferralApply = (MyFontButton) findViewById(R.id.btnReferralSubmit);
		btnReferralSkip.setOnClickListener(this);
		btnReferralApply.setOnClickListener(this);
		// The invalid-code row starts hidden and is shown only after a failed apply.
		setInvalidReferralVisible(false);
		// The token is kept in memory (and in the saved state) and removed from preferences until
		// handleApplyReferralResponse sees success.
		token = savedInstanceState == null ? preferences.getSessionToken()
				: savedInstanceState.getString("token");
		preferences.putSessionToken(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Preferences no longer hold the token, so this saved copy is the only one that survives
		// recreation.
		outState.putString("token", token);
	}

	@Override
	protected boolean isValid() {
		return !TextUtils.isEmpty(etReferralCode.getText().toString());
	}

	@Override
	public void onNavigationClick() {

	}

	// isSkip is 1 when the user skips; the user's own referral code is sent then.
	private void sendReferralCode(int isSkip) {
		JSONObject jApplyReferralRequest = new JSONObject();
		try {
			jApplyReferralRequest.accumulate("user_id",
					preferences.getUserId());
			jApplyReferralRequest.accumulate("token", token);
			String code;
			if (isSkip == 1) {
				code = preferences.getReferralCode();
			} else {
				code = etReferralCode.getText().toString();
			}
			// The request carries user_id, the held token, referral_code and is_skip, which is 0
			// for submit and 1 for skip.
			jApplyReferralRequest.accumulate("referral_code", code);
			jApplyReferralRequest.accumulate("is_skip", isSkip);
			new WebRequest(this,
					"https://rideservice.example/apply_referral_code", jApplyReferralRequest,
					16, this, "POST");
			// The dialog is shown only after the WebRequest is created; a JSONException skips
			// both.
			AppUtils.showCustomProgressDialog(this,
					getResources().getString(R.string.msg_waiting_for_apply_referral),
					false, null);
		} catch (JSONException e) {
			AppLog.handleException("ReferralEnterActivity", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAdminApprovedListener(this);
		setConnectivityListener(this);

	}

	private void setInvalidReferralVisible(boolean isVisible) {
		// GONE rather than INVISIBLE, so the hidden row takes no space.
		llInvalidReferral.setVisibility(isVisible ? View.VISIBLE : View.GONE);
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
	public void onResponse(String response, int serviceCode) {
		// An empty or null reply returns before any parsing.
		if (TextUtils.isEmpty(response)) {
			return;
		}
		switch (serviceCode) {
		case 16:
			AppLog.log("APPLY_REFERRAL_COD", response);
			handleApplyReferralResponse(response);
			break;
		}
	}
}
