/*
 * App settings that last for the whole process, kept in one private SharedPreferences file.
 * getInstance hands out a single instance bound to the application context. Each getter and setter
 * pair reads or writes one fixed key through the private typed helpers. Writes use apply, so the
 * next read sees them at once and they reach the disk later. Some pairs have different getter and
 * setter names but share one key; the getter notes which setter writes it.
 */
package com.jalnoria.eber.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values the app keeps between runs (session, user profile, server settings, user choices),
 * one SharedPreferences key per value. Unset strings read as null, unset numbers as 0.
 */
public class PreferenceStore {

    private static PreferenceStore instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private PreferenceStore(Context appContext) {
        this.appContext = appContext;
        // MODE_PRIVATE keeps the file for this app alone, and every instance opens the same file
        // name, so all instances see the same values.
        preferences = appContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        // The application context is kept when there is one, so the instance does not hold an
        // activity past its life; synchronized keeps two threads from building two instances at
        // once.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Built again only when the application object changes.
        if (instance == null || instance.appContext != appContext) {
            instance = new PreferenceStore(appContext);
        }
        return instance;
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    private void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background; a null
        // value removes the key, so the getter returns null again.
        preferences.edit().putString(key, value).apply();
    }

    private int getInt(String key) {
        // A stored 0 and a missing key read the same.
        return preferences.getInt(key, 0);
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Each boolean key has its own default, so an unset key can read true, as the sound
        // settings do.
        return preferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // Session and user

    /**
     * Null when nobody is signed in.
     */
    public String getSessionToken() {
        return getString("session_token");
    }

    /**
     * Null signs the user out.
     */
    public void putSessionToken(String token) {
        putString("session_token", token);
    }

    public String getUserId() {
        return getString("user_id");
    }

    public void setUserId(String userId) {
        putString("user_id", userId);
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public void setFirstName(String firstName) {
        putString("first_name", firstName);
    }

    public String getLastName() {
        return getString("last_name");
    }

    public void setLastName(String lastName) {
        putString("last_name", lastName);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        putString("phone", phone);
    }

    /**
     * The phone's country calling code, such as "+34".
     */
    public String getCountryCode() {
        // Reads the key that setCountryPhoneCode writes.
        return getString("country_phone_code");
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        putString("country_phone_code", countryPhoneCode);
    }

    public String getGender() {
        return getString("gender");
    }

    public void setGender(String gender) {
        putString("gender", gender);
    }

    /**
     * The full URL of the profile picture.
     */
    public String getPicture() {
        // Written by setProfilePicture.
        return getString("profile_picture");
    }

    public void setProfilePicture(String pictureUrl) {
        putString("profile_picture", pictureUrl);
    }

    public String getAddress() {
        return getString("address");
    }

    public String getBio() {
        return getString("bio");
    }

    public String getCity() {
        return getString("city");
    }

    public String getZipCode() {
        return getString("zip_code");
    }

    /**
     * "manual", "facebook" or "google".
     */
    public String getLoginBy() {
        return getString("login_by");
    }

    public void setLoginBy(String loginBy) {
        putString("login_by", loginBy);
    }

    public String getSocialId() {
        return getString("social_id");
    }

    public void setSocialId(String socialId) {
        putString("social_id", socialId);
    }

    public String getDeviceToken() {
        return getString("device_token");
    }

    public void putDeviceToken(String deviceToken) {
        putString("device_token", deviceToken);
    }

    public String getReferralCode() {
        return getString("referral_code");
    }

    public void setReferralCode(String referralCode) {
        putString("referral_code", referralCode);
    }

    /**
     * The user's own referral state; 0 while no referral code was applied or skipped.
     */
    public int getReferralState() {
        // Shares the key is_referral with setIsReferral.
        return getInt("is_referral");
    }

    public void setIsReferral(int isReferral) {
        putInt("is_referral", isReferral);
    }

    /**
     * 1 when the admin approved the user, 0 otherwise.
     */
    public int getIsApproved() {
        // Written by setAdminApprovedStatus.
        return getInt("is_approved");
    }

    public void setAdminApprovedStatus(int isApproved) {
        putInt("is_approved", isApproved);
    }

    /**
     * 1 when every document the user must upload is uploaded.
     */
    public int getAllDocumentsUploaded() {
        // Written by setDocumentUploaded.
        return getInt("is_document_uploaded");
    }

    public void setDocumentUploaded(int isDocumentUploaded) {
        putInt("is_document_uploaded", isDocumentUploaded);
    }

    /**
     * 1 while an accepted trip is under way: the trip screen sets it when it opens (the request is
     * then no longer pending) and the feedback screen clears it when the trip has ended.
     */
    public int getHasTrip() {
        // An unset key reads 0, the same as no trip under way.
        return getInt("has_trip");
    }

    public void setIsTripRequested(boolean isTripRequested) {
        // Both setters store the inverse of their argument in has_trip: true stores 0 and false
        // stores 1. So setIsTripRequested(false) marks a trip under way, and putIsTripEnded(true)
        // clears it.
        putInt("has_trip", isTripRequested ? 0 : 1);
    }

    public void putIsTripEnded(boolean isTripEnded) {
        putInt("has_trip", isTripEnded ? 0 : 1);
    }

    public String getTripId() {
        return getString("trip_id");
    }

    public void setTripId(String tripId) {
        putString("trip_id", tripId);
    }

    // City settings of the current trip or type list (1 allowed, 0 not)

    public int getPaymentModeCard() {
        // An unset key reads 0, the same as not allowed.
        return getInt("is_payment_mode_card");
    }

    public void setPaymentModeCard(int isPaymentModeCard) {
        putInt("is_payment_mode_card", isPaymentModeCard);
    }

    public int getPaymentModeCash() {
        return getInt("is_payment_mode_cash");
    }

    public void setPaymentModeCash(int isPaymentModeCash) {
        putInt("is_payment_mode_cash", isPaymentModeCash);
    }

    public int getIsPromoApplyForCard() {
        return getInt("is_promo_apply_for_card");
    }

    public void setPromoApplyForCard(int isPromoApplyForCard) {
        putInt("is_promo_apply_for_card", isPromoApplyForCard);
    }

    public int getIsPromoApplyForCash() {
        return getInt("is_promo_apply_for_cash");
    }

    public void setPromoApplyForCash(int isPromoApplyForCash) {
        putInt("is_promo_apply_for_cash", isPromoApplyForCash);
    }

    // Server settings (getappkeys)

    public String getGoogleServerKey() {
        // Written by setGoogleKey.
        return getString("google_key");
    }

    public void setGoogleKey(String googleKey) {
        putString("google_key", googleKey);
    }

    public String getStripePublishableKey() {
        return getString("stripe_publishable_key");
    }

    public void setStripePublishableKey(String stripePublishableKey) {
        putString("stripe_publishable_key", stripePublishableKey);
    }

    public void setHotlineAppId(String hotlineAppId) {
        putString("hotline_app_id", hotlineAppId);
    }

    public void setHotlineAppKey(String hotlineAppKey) {
        putString("hotline_app_key", hotlineAppKey);
    }

    public void setTwilioNumber(String twilioNumber) {
        putString("twilio_number", twilioNumber);
    }

    public boolean isEmailVerificationOn() {
        // Written by setUserEmailVerification; it reads false until a value is stored.
        return getBoolean("user_email_verification", false);
    }

    public void setUserEmailVerification(boolean userEmailVerification) {
        putBoolean("user_email_verification", userEmailVerification);
    }

    public boolean isSmsVerificationOn() {
        // Written by setUserSms; it reads false until a value is stored.
        return getBoolean("user_sms", false);
    }

    public void setUserSms(boolean userSms) {
        putBoolean("user_sms", userSms);
    }

    /**
     * The address the user writes to the admin: the server's contactUsEmail.
     */
    public String getAdminEmail() {
        // Written by setContactUsEmail.
        return getString("contact_us_email");
    }

    public void setContactUsEmail(String contactUsEmail) {
        putString("contact_us_email", contactUsEmail);
    }

    public void setAdminPhone(String adminPhone) {
        putString("admin_phone", adminPhone);
    }

    public String getAdminPhone() {
        return getString("admin_phone");
    }

    public int getMinScheduleMinutes() {
        // Written by setScheduledRequestPreStartMinute; it reads 0 until a value is stored.
        return getInt("scheduled_request_pre_start_minute");
    }

    public void setScheduledRequestPreStartMinute(int minutes) {
        putInt("scheduled_request_pre_start_minute", minutes);
    }

    public boolean getIsPathDraw() {
        // Written by setShowUserPath.
        return getBoolean("show_user_path", false);
    }

    public void setShowUserPath(boolean showUserPath) {
        putBoolean("show_user_path", showUserPath);
    }

    /**
     * Whether the user's country offers referral codes.
     */
    public boolean isReferralEnabled() {
        // Written by setCountryReferral.
        return getBoolean("country_referral", false);
    }

    public void setCountryReferral(boolean countryReferral) {
        putBoolean("country_referral", countryReferral);
    }

    // The user's choices

    /**
     * Null until the user picks a language; the device language applies then.
     */
    public String getLanguageCode() {
        return getString("language_code");
    }

    public void putLanguageCode(String languageCode) {
        putString("language_code", languageCode);
    }

    public boolean isTripStatusSoundOn() {
        // The three sound settings default to on, so an unset key reads true.
        return getBoolean("trip_status_sound", true);
    }

    public void putTripStatusSoundOn(boolean on) {
        putBoolean("trip_status_sound", on);
    }

    public boolean isDriverArrivedSoundOn() {
        return getBoolean("driver_arrived_sound", true);
    }

    public void putDriverArrivedSoundOn(boolean on) {
        putBoolean("driver_arrived_sound", on);
    }

    public boolean isPushNotificationSoundOn() {
        return getBoolean("push_notification_sound", true);
    }

    public void putPushNotificationSoundOn(boolean on) {
        putBoolean("push_notification_sound", on);
    }

    /**
     * True until the one-time auto-start permission dialog was shown.
     */
    public boolean isShowNotificationPermissionDialog() {
        // The default of true keeps the dialog showing until
        // putShowNotificationPermissionDialog(false) is stored.
        return getBoolean("show_notification_permission_dialog", true);
    }

    public void putShowNotificationPermissionDialog(boolean show) {
        putBoolean("show_notification_permission_dialog", show);
    }
}
