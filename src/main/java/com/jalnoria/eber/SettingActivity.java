/*
 * Settings screen with three notification-sound switches, saved home and work addresses, a
 * language choice and a version label. onCreate binds the views, loads the switch states and the
 * version, then fills the address rows from cacheManager and the language label from resource
 * arrays. Switch changes write straight to preferences. Address rows open a FavAddressDialog, and
 * the delete links post a cleared address and reset the row when the reply in onResponse reports
 * success. Choosing a different language stores its code and restarts the app from the splash
 * screen. Two dialog fields stop a second copy from opening while one is on screen.
 */
package com.jalnoria.eber;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jalnoria.eber.components.FavAddressDialog;
import com.jalnoria.eber.components.LanguageDialog;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	SwitchCompat tripStatusSwitch, driverArrivedSwitch, pushNotificationSwitch;
	private MyFontTextView tvVersion, tvDeleteHome, tvDeleteWork, tvSettingHome,
			tvSettingWork,tvSelectLanguage;
	private LinearLayout llSettingHome, llSettingWork;
	private LanguageDialog mLanguageDailog;
	private FavAddressDialog mFavAddressDailog;
	/**
	 * deleteAddress sets this and handleDeleteAddResponse reads it to pick the row to reset. With
	 * two deletes in flight, the reply handler sees only the latest choice.
	 */
	private boolean isDeletingHome;
	/**
	 * Only a non-empty cached address changes its row. An empty one leaves the row's layout text,
	 * and its delete link keeps the visibility the layout gives it.
	 */
	private void fillAddress() {

		if (!TextUtils.isEmpty(cacheManager.getHomeAddress())) {
			tvSettingHome.setText(cacheManager.getHomeAddress());
			tvDeleteHome.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(cacheManager.getWorkAddress())) {
			tvSettingWork.setText(cacheManager.getWorkAddress());
			tvDeleteWork.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Dropping the reference lets showAddressDialog build a fresh dialog next time.
	 */
	private void dismissAddressDialog() {
		if (mFavAddressDailog != null && mFavAddressDailog.isShowing()) {
			mFavAddressDailog.dismiss();
			mFavAddressDailog = null;
		}
	}

	/**
	 * Returns early while the dialog is on screen. On a selection the chosen name is shown. If the
	 * code differs from the stored one, the code is saved, every activity in the task is finished
	 * and the splash screen opens again. Picking the current language only closes the dialog.
	 */
	private void showLanguageDailog() {

		if (mLanguageDailog != null && mLanguageDailog.isShowing()) {
			return;
		}
		mLanguageDailog = new LanguageDialog(this) {

			@Override
			public void onLanguageSelected(String languageName, String languageCode) {
				tvSelectLanguage.setText(languageName);
				if (!(TextUtils.equals(preferences.getLanguageCode(),
						languageCode))) {
					AppLog.log(activityTag, languageCode);
					preferences.putLanguageCode(languageCode);
					finishAffinity();
					openSplashScreen();
				}
				dismiss();
			}
		};
		mLanguageDailog.show();
	}

	/**
	 * Walks language_code until an entry matches the stored code, then shows the name at the same
	 * index in language_name. The two arrays must therefore stay in the same order and length. If
	 * nothing matches, the label keeps its layout text. Both TypedArrays are recycled after use,
	 * as the framework requires.
	 */
	private void showCurrentLocale() {
		TypedArray languageCodes = getResources().obtainTypedArray(
				R.array.language_code);
		TypedArray languageNames = getResources().obtainTypedArray(
				R.array.language_name);

		int length = languageCodes.length();
		for (int i = 0; i < length; i++) {
			if (TextUtils
					.equals(preferences.getLanguageCode(),
							languageCodes.getString(i))) {
				tvSelectLanguage.setText(languageNames.getString(i));
				break;
			}
		}
		languageCodes.recycle();
		languageNames.recycle();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initToolbar();
		setToolbarTitle(getResources().getString(R.string.text_settings));
		tvVersion = (MyFontTextView) findViewById(R.id.tvVersion);
		tripStatusSwitch = (SwitchCompat) findViewById(R.id.switchTripStatusSound);
		driverArrivedSwitch = (SwitchCompat) findViewById(R.id.switchDriverArrivedSound);
		pushNotificationSwitch = (SwitchCompat) findViewById(R.id.switchPushNotificationSound);
		llSettingHome = (LinearLayout) findViewById(R.id.llSettingHome);
		llSettingWork = (LinearLayout) findViewById(R.id.llSettingWork);
		tvDeleteHome = (MyFontTextView) findViewById(R.id.tvDeleteHome);
		tvDeleteWork = (MyFontTextView) findViewById(R.id.tvDeleteWork);
		tvSettingHome = (MyFontTextView) findViewById(R.id.tvSettingHome);
		tvSettingWork = (MyFontTextView) findViewById(R.id.tvSettingWork);
		tvSelectLanguage = (MyFontTextView) findViewById(R.id.tvLanguage);
		pushNotificationSwitch.setOnCheckedChangeListener(this);
		driverArrivedSwitch.setOnCheckedChangeListener(this);
		tripStatusSwitch.setOnCheckedChangeListener(this);
		llSettingWork.setOnClickListener(this);
		llSettingHome.setOnClickListener(this);
		tvDeleteHome.setOnClickListener(this);
		tvDeleteWork.setOnClickListener(this);
		tvSelectLanguage.setOnClickListener(this);
		// The listeners are attached before these calls. A switch whose state changes here fires
		// onCheckedChanged, which writes the same value back to preferences.
		tripStatusSwitch.setChecked(preferences.isTripStatusSoundOn());
		driverArrivedSwitch.setChecked(preferences.isDriverArrivedSoundOn());
		pushNotificationSwitch.setChecked(preferences.isPushNotificationSoundOn());
		tvVersion.setText(getAppVersionName());
		fillAddress();
		showCurrentLocale();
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switchTripStatusSound:
			if (isChecked) {
				preferences.putTripStatusSoundOn(true);
			} else {
				preferences.putTripStatusSoundOn(false);
			}
			break;
		case R.id.switchDriverArrivedSound:
			if (isChecked) {
				preferences.putDriverArrivedSoundOn(true);
			} else {
				preferences.putDriverArrivedSoundOn(false);
			}
			break;

		case R.id.switchPushNotificationSound:
			if (isChecked) {
				preferences.putPushNotificationSoundOn(true);
			} else {
				preferences.putPushNotificationSoundOn(false);
			}
			break;

		default:
			break;
		}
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llSettingHome:
			showAddressDialog(true);

			break;
		case R.id.llSettingWork:
			showAddressDialog(false);
			break;

		case R.id.tvDeleteHome:
			deleteAddress(true);
			break;
		case R.id.tvDeleteWork:
			deleteAddress(false);
			break;
		case R.id.tvLanguage:
			showLanguageDailog();
			break;
		}

	}

	/**
	 * The anonymous dialog captures isHome, so onAddressSaved updates the matching row and shows
	 * its delete link. dismissAddressDialog then clears the field, so the next tap builds a new
	 * dialog.
	 */
	private void showAddressDialog(final boolean isHome) {
		if (mFavAddressDailog != null && mFavAddressDailog.isShowing()) {
			return;
		}
		mFavAddressDailog = new FavAddressDialog(this, isHome) {

			@Override
			public void onAddressSaved(String address) {

				if (isHome) {
					tvSettingHome.setText(address);
					tvDeleteHome.setVisibility(View.VISIBLE);
				} else {
					tvSettingWork.setText(address);
					tvDeleteWork.setVisibility(View.VISIBLE);
				}
				dismissAddressDialog();
			}
		};
		mFavAddressDailog.show();
	}

	/**
	 * Posts an update under service code 59 that clears only the chosen address, sending an empty
	 * string and 0 for its latitude and longitude. The other address's fields are left out of the
	 * request. A progress dialog with an empty message shows before the request is sent.
	 */
	private void deleteAddress(boolean isHome) {
		isDeletingHome = isHome;
		JSONObject jUpdateAddressRequest = new JSONObject();
		try {
			jUpdateAddressRequest.accumulate("user_id",
					preferences.getUserId());
			jUpdateAddressRequest.accumulate("token",
					preferences.getSessionToken());
			if (isHome) {

				jUpdateAddressRequest.accumulate("home_address", "");
				jUpdateAddressRequest.accumulate("home_latitude", 0);
				jUpdateAddressRequest.accumulate("home_longitude", 0);
			} else {
				jUpdateAddressRequest.accumulate("work_address", "");
				jUpdateAddressRequest.accumulate("work_latitude", 0);
				jUpdateAddressRequest.accumulate("work_longitude", 0);
			}
			
			AppUtils.showCustomProgressDialog(this, "", false,
					null);
			new WebRequest(this,
					"https://rideservice.example/set_home_address",
					jUpdateAddressRequest, 59,
					this, "POST");

		} catch (JSONException e) {
			AppLog.handleException("Setting Activity", e);
		}
	}

	@Override
	public void onResponse(String response, int serviceCode) {
		// There is no empty check here. An empty reply makes the JSONObject constructor throw in
		// handleDeleteAddResponse, where the exception is logged.
		switch (serviceCode) {
		case 59:
			AppLog.log("DELETE_ADDRESS", response);
			handleDeleteAddResponse(response);
			break;
		}
	}

	private void handleDeleteAddResponse(String response) {
		
		// The dialog is removed before parsing, so it goes away whatever the reply holds.
		AppUtils.removeCustomProgressDialog();

		try {
			JSONObject jDeleteAddRes = new JSONObject(response);
			boolean success = jDeleteAddRes.getBoolean("success");
			// On success the row text goes back to the add-home or add-work string and the cached
			// address becomes empty, so fillAddress skips it next time. When success is false
			// nothing changes on screen.
			if (success) {
				if (isDeletingHome) {
					tvDeleteHome.setVisibility(View.GONE);
					tvSettingHome.setText(getString(R.string.text_add_home));
					cacheManager.setHomeAddress("");
				} else {
					tvDeleteWork.setVisibility(View.GONE);
					tvSettingWork.setText(getString(R.string.text_add_work));
					cacheManager.setWorkAddress("");
				}
				return;
			}
		} catch (JSONException e) {
			AppLog.handleException("setting activity", e);
		}
	}
}
