/*
 * Turns JSON reply strings from the ride server and from map lookups into app state. Each parse
 * method checks the reply's "success" flag (or "status" for address lookups), then either copies
 * fields into the shared SessionManager, AppSettings, AppPreferences and PreferenceStore
 * singletons, or appends new model objects to lists the caller supplies. init must run first,
 * because prefs and context are set only there and are used for writes and toasts. A JSONException
 * is logged and makes the method return false or null, but any writes made before the failing key
 * stay in place. checkResponseError is the gate that logs the user out on two error codes.
 */
package com.jalnoria.eber.parser;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalnoria.eber.MainActivity;
import com.jalnoria.eber.models.AppPreferences;
import com.jalnoria.eber.models.CardInfo;
import com.jalnoria.eber.models.Country;
import com.jalnoria.eber.models.DocumentInfo;
import com.jalnoria.eber.models.EmergencyContact;
import com.jalnoria.eber.models.AppSettings;
import com.jalnoria.eber.models.PaymentGateway;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.models.ServiceRequest;
import com.jalnoria.eber.models.TripData;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.PreferenceStore;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * Created eagerly when the class loads and never replaced, so every caller of getInstance
	 * shares one parser, one prefs reference and one set of formatter fields.
	 */
	private static ResponseParser instance = new ResponseParser();

	public static ResponseParser getInstance() {
		return instance;
	}

	/**
	 * Null until init runs. Most methods catch only JSONException, so calling one that writes
	 * prefs before init lets a NullPointerException reach the caller.
	 */
	private PreferenceStore prefs;
	/**
	 * The trailing Z is quoted, so it is matched as plain text and no zone is read from the
	 * string. That is why each parse first sets this formatter's zone to UTC; the setting stays on
	 * this shared public field afterwards.
	 */
	public SimpleDateFormat isoDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Like the other formatters below, this is built with the device's default locale and zone, so
	 * month names, AM/PM markers and the shown hour follow device settings rather than the
	 * server's.
	 */
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public SimpleDateFormat time12Format = new SimpleDateFormat("h:mm a");
	/**
	 * Shows at most two fraction digits using DecimalFormat's default half-even rounding: 12.5
	 * gives "12.5" and 3.456 gives "3.46". integerFormat rounds to a whole number the same way, so
	 * 2.5 gives "2" and 3.5 gives "4".
	 */
	public DecimalFormat decimalFormat = new DecimalFormat("#.##");
	public DecimalFormat integerFormat = new DecimalFormat("#");
	public SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");
	public SimpleDateFormat dayFormat = new SimpleDateFormat("d");
	public SimpleDateFormat dayMonthFormat = new SimpleDateFormat("EE, dd MMM");
	/**
	 * Used both for toasts and as the starting context for restarting MainActivity; it is set only
	 * by init.
	 */
	private Context context;

	/**
	 * Private so that the static instance is the only one.
	 */
	private ResponseParser() {
	}

	/**
	 * Must be called before any parse method that touches prefs or shows a toast. A second call
	 * replaces both the store and the context.
	 */
	public void init(Context context) {
		prefs = PreferenceStore.getInstance(context);
		this.context = context;
	}

	/**
	 * NEW_TASK lets a non-Activity context start the activity. Combined with CLEAR_TASK, it
	 * empties the existing task so MainActivity becomes its only screen and the back stack from
	 * the old session is dropped.
	 */
	private void restartMainActivity() {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Fills SessionManager and a few prefs from a trip-status reply and returns false without a
	 * toast when success is false. Keys read with get are required, and a missing one aborts with
	 * false after the earlier setters have run. Keys read with opt fall back to org.json defaults:
	 * "" for strings, 0 for ints and NaN for doubles.
	 */
	public boolean parseTripStatus(String pResponse) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				SessionManager session = SessionManager.getInstance();
				// The waiting-time fields and, further down, cancellation_fee and isPromoUsed are
				// read from the top-level object, not from "trip".
				session.setWaitingTimeStartAfterMinute(jobject.optString("waiting_time_start_after_minute"));
				session.setPriceForWaitingTime(jobject.optDouble("price_for_waiting_time"));
				session.setTotalWaitTime(jobject.optInt("total_wait_time"));
				JSONObject jsonObjectTrip = jobject.getJSONObject("trip");
				session.setTotal(jsonObjectTrip.getDouble("total"));
				session.setPromoPayment(jsonObjectTrip.getDouble("promo_payment"));
				session.setReferralPayment(jsonObjectTrip.getDouble("referral_payment"));
				session.setTotalAfterSurgeFees(jsonObjectTrip.getDouble("total_after_surge_fees"));
				session.setFixedFare(jsonObjectTrip.getBoolean("is_fixed_fare"));
				session.setIsTripEnd(jsonObjectTrip.getInt("is_trip_end"));
				session.setIsTipEnabled(jsonObjectTrip.getBoolean("is_tip"));
				session.setIsPaid(jsonObjectTrip.optInt("is_paid"));
				// The trip id is the one value from "trip" that goes to the persistent
				// PreferenceStore; the other trip fields go to the in-memory session.
				prefs.setTripId(jsonObjectTrip.getString("_id"));
				session.setPaymentMode(jsonObjectTrip.getInt("payment_mode"));
				session.setProviderId(jsonObjectTrip.getString("current_provider"));
				session.setPickupAddress(jsonObjectTrip.getString("source_address"));
				session.setDestinationAddress(jsonObjectTrip.getString("destination_address"));
				session.setIsProviderAccepted(jsonObjectTrip.getInt("is_provider_accepted"));
				session.setTripStatus(jsonObjectTrip.getInt("is_provider_status"));
				session.setIsProviderRated(jsonObjectTrip.getInt("is_provider_rated"));
				session.setUnit(jsonObjectTrip.getInt("unit"));
				session.setCurrency(jsonObjectTrip.getString("currency"));
				session.setUniqueId(jsonObjectTrip.getString("unique_id"));
				session.setTripTypeAmount(jsonObjectTrip.optDouble("trip_type_amount"));
				session.setTripType(jsonObjectTrip.optInt("trip_type"));
				session.setCancellationFee(jobject.optDouble("cancellation_fee"));
				// Locations arrive as two-element arrays with latitude at index 0 and longitude at
				// index 1. The source pair is stored as doubles.
				JSONArray sourceLocation = jsonObjectTrip
						.getJSONArray("sourceLocation");
				session.setSourceLatitude(sourceLocation.getDouble(0));
				session.setSourceLongitude(sourceLocation.getDouble(1));
				JSONArray desLocation = jsonObjectTrip
						.getJSONArray("destinationLocation");
				// The destination pair is stored as strings, so a number such as 12.97 is kept as
				// the text "12.97".
				session.setDestinationLatitude(desLocation.getString(0));
				session.setDestinationLongitude(desLocation.getString(1));
				// Required here: a reply without city_detail fails after all trip fields are
				// already stored. The same four payment and promo flags are also written by
				// parseCityTypes.
				JSONObject cityDetail = jobject.getJSONObject("city_detail");
				prefs.setPaymentModeCard(cityDetail.getInt("is_payment_mode_card"));
				prefs.setPaymentModeCash(cityDetail.getInt("is_payment_mode_cash"));
				prefs.setPromoApplyForCard(cityDetail.getInt("isPromoApplyForCard"));
				prefs.setPromoApplyForCash(cityDetail.getInt("isPromoApplyForCash"));
				session.setIsPromoUsed(jobject.optInt("isPromoUsed"));
				// Builds an absolute URL by prefixing a fixed host to the relative path. Because
				// optString returns "" for a missing key, a missing pin path leaves only the
				// prefix.
				session.setMapPinImageUrl("https://ride-host.example/" + jobject.optString("map_pin_image_url"));
				return true;
			}
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * When serviceCode is 12, a profile update, only the basic fields are updated. Any other value
	 * also stores the token, social id, email, login and referral data. Every Exception is caught,
	 * so a missing key yields false after the earlier prefs writes have already happened.
	 */
	public boolean parseUserProfile(String pResponse, int serviceCode) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				// Each getString throws on a missing key, and because the catch covers every
				// Exception, the method returns false with all earlier prefs writes kept.
				prefs.setUserId((jobject.getString("user_id")));
				prefs.setPhone((jobject.getString("phone")));
				prefs.setFirstName((jobject.getString("first_name")));
				prefs.setLastName((jobject.getString("last_name")));
				prefs.setProfilePicture("https://ride-host.example/"
						+ (jobject.getString("picture")));
				prefs.setCountryPhoneCode((jobject.getString("country_phone_code")));
				prefs.setGender(jobject.optString("gender"));
				if (serviceCode != 12) {
					prefs.putSessionToken((jobject.getString("token")));
					// Only the first social id is kept. An empty array leaves whatever social id
					// was stored before.
					if (jobject.getJSONArray("social_ids").length() > 0) {
						prefs.setSocialId(jobject.getJSONArray("social_ids").get(0).toString());
					}
					prefs.setEmail((jobject.getString("email")));
					prefs.setLoginBy((jobject.getString("login_by")));
					prefs.setReferralCode((jobject.getString("referral_code")));
					prefs.setDocumentUploaded(jobject.getInt("is_document_uploaded"));
					prefs.setAdminApprovedStatus(jobject.getInt("is_approved"));
					prefs.setCountryReferral(jobject.getJSONObject("country_detail").getBoolean("is_referral"));
					prefs.setIsReferral(jobject.getInt("is_referral"));
				}
				// The success message is required. If it is missing, every field above has been
				// stored and the method still returns false.
				AppUtils.showToast(jobject.getString("message"), context);
				return true;
			} else {
				AppUtils.showErrorToast(jobject.getString("error_code"), context);
			}
			return false;
		} catch (Exception e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/**
	 * Fills the caller's TripData, then passes the same reply string to parseInvoice, so the reply
	 * must also carry "tripservice" and the invoice fields of "trip" for AppSettings to be filled.
	 * parseInvoice's own result is ignored, so this method returns true even when the invoice part
	 * fails. Unlike most methods here, it does not log the raw reply first.
	 */
	public boolean parseTripDetail(String pResponse, TripData tripData) {
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				JSONObject tripObject = jobject.getJSONObject("trip");
				tripData.setSourceAddress((tripObject.getString("source_address")));
				tripData.setDestinationAddress((tripObject.getString("destination_address")));
				tripData.setTripId((tripObject.getString("_id")));
				tripData.setTotalDistance((tripObject.getString("total_distance")));
				tripData.setTotal((tripObject.getString("total")));
				// Without UTC the time would be read as device-local. With it, "10:30:00.000Z" is
				// read as 10:30 UTC and, through time12Format in a UTC+5:30 device zone, shown as
				// "4:00 PM".
				isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = isoDateFormat.parse(tripObject.getString("user_create_time"));
				tripData.setDate(dateFormat.format(date));
				tripData.setTime(time12Format.format(date));
				tripData.setTotalTime(tripObject.getString("total_time"));
				tripData.setIsTripCancelledByUser(tripObject.optInt("is_trip_cancelled_by_user"));
				tripData.setUniqueId(tripObject.optString("unique_id"));
				tripData.setIsCancellationFee(tripObject.optInt("is_cancellation_fee"));
				tripData.setIsTripCompleted(tripObject.optInt("is_trip_completed"));
				tripData.setIsProviderRated(tripObject.optInt("is_provider_rated"));
				tripData.setIsTripCancelled(tripObject.optInt("is_trip_cancelled"));
				// The destination is optional: when index 0 is JSON null, no destination LatLng is
				// set. The source has no such check, so a missing sourceLocation fails the whole
				// parse.
				if (!tripObject
						.getJSONArray("destinationLocation")
						.isNull(0)) {
					tripData.setDestinationLatLng(new LatLng(tripObject
							.getJSONArray("destinationLocation")
							.getDouble(0), tripObject.getJSONArray(
							"destinationLocation").getDouble(1)));

				}
				tripData.setSourceLatLng(new LatLng(tripObject.getJSONArray("sourceLocation")
						.getDouble(0), tripObject.getJSONArray("sourceLocation").getDouble(1)));
				// The path points are stored as the raw JSONArray from the top level, not from
				// "trip".
				tripData.setStartTripToEndTripLocations(jobject.getJSONArray("startTripToEndTripLocations"));
				JSONObject jProvider = jobject.getJSONObject("provider");
				tripData.setProviderFirstName((jProvider.getString("first_name")));
				tripData.setProviderLastName((jProvider.getString("last_name")));
				tripData.setProviderPicture("https://ride-host.example/"
						+ (jProvider.getString("picture")));
				tripData.setProviderPhone((jProvider.getString("phone")));
				parseInvoice(pResponse);
				return true;
			} else {
				AppUtils.showErrorToast(jobject.getString("error_code"), context);
			}
			return false;
		} catch (JSONException | ParseException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * Appends one ServiceRequest per city type without clearing the list. If an entry fails
	 * partway, the entries already added stay and the method returns false. The required
	 * city_detail fields are also written to prefs and the session before the loop starts.
	 */
	public boolean parseCityTypes(String pResponse, ArrayList<ServiceRequest> serviceRequestList) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				SessionManager session = SessionManager.getInstance();
				session.setServerTime(jobject.getString("server_time"));

				JSONObject cityDetail = jobject.getJSONObject("city_detail");
				prefs.setPaymentModeCard(cityDetail.getInt("is_payment_mode_card"));
				prefs.setPaymentModeCash(cityDetail.getInt("is_payment_mode_cash"));
				prefs.setPromoApplyForCard(cityDetail.getInt("isPromoApplyForCard"));
				prefs.setPromoApplyForCash(cityDetail.getInt("isPromoApplyForCash"));
				session.setTimeZone(cityDetail.getString("timezone"));
				session.setFixedRateAvailable(cityDetail.getBoolean("is_ask_user_for_fixed_fare"));

				JSONArray jsonArrayServices = jobject.getJSONArray("citytypes");
				int length = jsonArrayServices.length();
				for (int i = 0; i < length; i++) {
					ServiceRequest serviceRequest = new ServiceRequest();
					JSONObject cityType = jsonArrayServices.getJSONObject(i);
					serviceRequest.setBasePrice(cityType.getDouble("base_price"));
					serviceRequest.setTypeId(cityType.getString("_id"));
					serviceRequest.setPricePerUnitDistance(cityType.getDouble("price_per_unit_distance"));
					serviceRequest.setMaxSpace(cityType.getInt("max_space"));
					serviceRequest.setCancellationFee((cityType.getDouble("cancellation_fee")));
					serviceRequest.setPriceForTotalTime((cityType.getDouble("price_for_total_time")));
					serviceRequest.setCreatedAt((cityType.optString("created_at")));
					serviceRequest.setUpdatedAt((cityType.optString("updated_at")));
					serviceRequest.setPriceForWaitingTime((cityType.getDouble("price_for_waiting_time")));
					serviceRequest.setBasePriceDistance((cityType.getInt("base_price_distance")));
					serviceRequest.setTax((cityType.getDouble("tax")));
					serviceRequest.setProviderProfit((cityType.getDouble("provider_profit")));
					serviceRequest.setMinimumFare((cityType.getDouble("min_fare")));
					// Currency comes from the top level and unit from city_detail, so every
					// ServiceRequest in one reply shares the same values.
					serviceRequest.setCurrency(jobject.getString("currency"));
					serviceRequest.setUnit(cityDetail.getInt("unit"));
					serviceRequest.setSurgeStartHour((cityType.optString("surge_start_hour")));
					serviceRequest.setSurgeMultiplier((cityType.optString("surge_multiplier")));
					// Surge is on only when is_surge_hours is exactly 1. A missing key reads as 0
					// and turns surge off.
					serviceRequest.setSurgeHours(cityType.optInt("is_surge_hours") == 1);
					serviceRequest.setSurgeEndHour((cityType.optString("surge_end_hour")));

					JSONObject typeDetailObject = cityType.getJSONObject("type_details");
					// typename is optional and becomes "" when missing, while description and both
					// image paths are required.
					serviceRequest.setTypeName(typeDetailObject.optString("typename"));
					serviceRequest.setDescription((typeDetailObject.getString("description")));
					serviceRequest.setTypeImageUrl("https://ride-host.example/" + (typeDetailObject.getString("type_image_url")));
					serviceRequest.setMapPinImageUrl("https://ride-host.example/" + (typeDetailObject.getString("map_pin_image_url")));
					serviceRequestList.add(serviceRequest);
				}
				return true;
			}
			AppUtils.showErrorToast(jobject.getString("error_code"), context);
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);

			return false;
		}
	}

	/**
	 * Wallet values go into walletMap as strings. Cards and gateways are appended to the given
	 * lists without clearing them.
	 */
	public boolean parsePaymentCards(String response, ArrayList<CardInfo> cardList, HashMap<String, String> walletMap, ArrayList<PaymentGateway> paymentGatewayList) {
		AppLog.log("ParseContent", response);
		try {
			JSONObject jsonObjectResponse = new JSONObject(response);
			if (jsonObjectResponse.getBoolean("success")) {
				// getString also accepts numbers and booleans and turns them into text, so a
				// wallet of 25.5 is stored as "25.5" and an is_use_wallet of true as "true".
				walletMap.put("wallet", jsonObjectResponse.getString("wallet"));
				walletMap.put("wallet_currency_code",
						jsonObjectResponse
								.getString("wallet_currency_code"));
				walletMap.put("is_use_wallet", jsonObjectResponse.getString("is_use_wallet"));
				JSONArray jArrayCards = jsonObjectResponse.getJSONArray("card");
				int length = jArrayCards.length();
				for (int i = 0; i < length; i++) {
					CardInfo cardInfo = new CardInfo();
					JSONObject objectCard = jArrayCards.getJSONObject(i);
					cardInfo.setId((objectCard.getString("_id")));
					cardInfo.setCardType((objectCard.getString("card_type")));
					cardInfo.setLastFour((objectCard.getString("last_four")));
					cardInfo.setCreatedAt((objectCard.getString("created_at")));
					cardInfo.setUpdatedAt((objectCard.getString("updated_at")));
					cardInfo.setPaymentToken((objectCard.getString("payment_token")));
					cardInfo.setCustomerId((objectCard.getString("customer_id")));
					cardInfo.setIsDefault(objectCard.getInt("is_default"));
					cardList.add(cardInfo);
				}

				// Every gateway in the reply is added, with no filtering against the city's list
				// as parseCityGateways does.
				JSONArray jArrayPaymentGateways = jsonObjectResponse.getJSONArray("payment_gateway");
				length = jArrayPaymentGateways.length();
				for (int i = 0; i < length; i++) {
					JSONObject objectPaymentGateway = jArrayPaymentGateways.getJSONObject(i);
					PaymentGateway paymentGateway = new PaymentGateway();
					paymentGateway.setPaymentId(objectPaymentGateway.getInt("id"));
					paymentGateway.setName(objectPaymentGateway
							.getString("name"));
					paymentGatewayList.add(paymentGateway);
				}
				return true;
			}
			AppUtils.showErrorToast(jsonObjectResponse.getString("error_code"), context);
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/**
	 * Writes pricing rates from "tripservice" and the charges of the finished trip from "trip"
	 * into the AppSettings singleton. parseTripDetail calls this method with its own reply.
	 * Failures are logged under a different tag from the rest of the class.
	 */
	public boolean parseInvoice(String pResponse) {
		AppLog.log("ParseContent", pResponse);
		try {
			AppSettings appSettings = AppSettings.getInstance();
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				JSONObject tripserviceObject = jobject.getJSONObject("tripservice");
				appSettings.setTax(tripserviceObject.getDouble("tax"));
				appSettings.setBasePriceDistance(tripserviceObject.getInt("base_price_distance"));
				appSettings.setBasePrice(tripserviceObject.getDouble("base_price"));
				appSettings.setPricePerUnitDistance(tripserviceObject.getDouble("price_per_unit_distance"));
				appSettings.setPriceForTotalTime(tripserviceObject.getDouble("price_for_total_time"));
				appSettings.setPriceForWaitingTime(tripserviceObject.getDouble("price_for_waiting_time"));
				appSettings.setSurgeMultiplier(tripserviceObject.getDouble("surge_multiplier"));
				// These optional doubles become NaN, not 0, when the key is missing, so anything
				// doing arithmetic with them gets NaN as well.
				appSettings.setUserCityTax(tripserviceObject.optDouble("user_tax"));
				appSettings.setProviderCityTax(tripserviceObject.optDouble("provider_tax"));
				appSettings.setMinFare(tripserviceObject.optDouble("min_fare"));

				JSONObject tripObject = jobject.getJSONObject("trip");
				appSettings.setDistanceCost(tripObject.getDouble("distance_cost"));
				appSettings.setTimeCost(tripObject.getDouble("time_cost"));
				appSettings.setSurgeFee(tripObject.getDouble("surge_fee"));
				appSettings.setReferralPayment(tripObject.getDouble("referral_payment"));
				appSettings.setPromoPayment(tripObject.getDouble("promo_payment"));
				appSettings.setTotalDistance(tripObject.getDouble("total_distance"));
				appSettings.setTotal(tripObject.getDouble("total"));
				appSettings.setTotalTime(tripObject.getDouble("total_time"));
				appSettings.setTotalWaitingTime(tripObject.getDouble("total_waiting_time"));
				appSettings.setCurrency(tripObject.getString("currency"));
				appSettings.setUnit(tripObject.getInt("unit"));
				appSettings.setTaxFee(tripObject.getDouble("tax_fee"));
				appSettings.setTotalAfterTaxFees(tripObject.getDouble("total_after_tax_fees"));
				appSettings.setPaymentMode(tripObject.getInt("payment_mode"));
				appSettings.setInvoiceNumber(tripObject.getString("invoice_number"));
				appSettings.setWaitingTimeCost(tripObject.optDouble("waiting_time_cost"));
				appSettings.setWalletPayment(tripObject.optDouble("wallet_payment"));
				appSettings.setRemainingPayment(tripObject.getDouble("remaining_payment"));
				appSettings.setCardPayment(tripObject.getDouble("card_payment"));
				appSettings.setCashPayment(tripObject.getDouble("cash_payment"));
				appSettings.setTipAmount(tripObject.getDouble("tip_amount"));
				appSettings.setTollAmount(tripObject.getDouble("toll_amount"));
				appSettings.setUserMiscellaneousFee(tripObject.getDouble("user_miscellaneous_fee"));
				appSettings.setUserCityTaxFee(tripObject.getDouble("user_tax_fee"));
				appSettings.setProviderMiscellaneousFee(tripObject.getDouble("provider_miscellaneous_fee"));
				appSettings.setProviderCityTaxFee(tripObject.getDouble("provider_tax_fee"));
				appSettings.setTripType(tripObject.optInt("trip_type"));
				appSettings.setTripTypeAmount(tripObject.optDouble("trip_type_amount"));
				appSettings.setIsMinFareUsed(tripObject.optInt("is_min_fare_used"));
				appSettings.setIsPendingPayments(tripObject.optInt("is_pending_payments"));
				appSettings.setFixedPrice(tripObject.optDouble("fixed_price"));
				// A missing is_fixed_fare reads as false, while parseTripStatus requires the key.
				appSettings.setFixedFare(tripObject.optBoolean("is_fixed_fare"));
				return true;
			}
			AppUtils.showErrorToast(jobject.getString("error_code"), context);
			return false;
		} catch (JSONException e) {
			AppLog.handleException("InvoiceFragment", e);
			return false;
		}
	}

	/**
	 * Appends one TripData per history row without clearing the list. A bad row, whether a missing
	 * required key or an unparsable time, stops the loop and returns false, and the rows already
	 * added stay in the list.
	 */
	public boolean parseTripHistory(String pResponse, ArrayList<TripData> tripHistoryList) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				JSONArray jTripsArray = jobject.getJSONArray("trips");
				int length = jTripsArray.length();
				for (int i = 0; i < length; i++) {

					JSONObject jtrip = jTripsArray.getJSONObject(i);
					TripData historyReq = new TripData();
					historyReq.setTripId((jtrip.getString("trip_id")));
					historyReq.setProviderPicture("https://ride-host.example/"
							+ (jtrip.getString("picture")));
					historyReq.setProviderFirstName((jtrip.getString("first_name")));
					historyReq.setProviderLastName((jtrip.getString("last_name")));
					// total is optional here and becomes "" when missing, while trip_id, name,
					// picture, currency and unit are required.
					historyReq.setTotal((jtrip.optString("total")));

					// Required for every row, while parseTripDetail reads the same flag as
					// optional.
					historyReq
							.setIsTripCancelledByUser((jtrip.getInt("is_trip_cancelled_by_user")));

					// Reset on every row for the reason given at the shared ISO formatter, since
					// other callers may have changed its zone.
					isoDateFormat
							.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = isoDateFormat.parse(jtrip.getString("user_create_time"));

					// History rows get date and time from
					// dateTimeFormat, unlike parseTripDetail, which uses dateFormat.
					historyReq.setDate(dateTimeFormat
							.format(date));
					historyReq.setTime(time12Format
							.format(date));

					// The duration comes from a key named "time", not "total_time" as in
					// parseTripDetail, and is "" when missing.
					historyReq.setTotalTime((jtrip.optString("time")));
					historyReq.setCurrency((jtrip.getString("currency")));
					historyReq.setUnit((jtrip.getInt("unit")));
					historyReq.setIsTripCompleted((jtrip.optInt("is_trip_completed")));

					tripHistoryList.add(historyReq);
				}
				return true;
			} else {
				AppUtils.showErrorToast(jobject.getString("error_code"), context);
			}
			return false;
		} catch (JSONException | ParseException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/**
	 * Stores the fare estimate in the session. A success of false returns false with no toast, so
	 * the caller decides what to show.
	 */
	public boolean parseEstimate(String pResponse) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				SessionManager session = SessionManager.getInstance();
				session.setEstimatedFare(jobject.getDouble("estimated_fare"));
				session.setDistance(jobject.getDouble("distance"));
				session.setTime(jobject.getInt("time"));
				// trip_type and base_price are optional and become 0 and NaN when missing.
				session.setTripType(jobject.optInt("trip_type"));
				session.setBaseFare(jobject.optDouble("base_price"));
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);

			return false;
		}
	}

	/**
	 * Appends one TripData per scheduled trip. An empty array returns false without a toast, the
	 * same result a failed reply gives, so callers cannot tell "no trips" from an error by the
	 * return value.
	 */
	public boolean parseScheduledTrips(String pResponse, ArrayList<TripData> scheduleList) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				JSONArray scheduledArray = jobject.getJSONArray("scheduledtrip");
				int length = scheduledArray.length();
				if (length == 0) {
					return false;
				}
				for (int i = 0; i < length; i++) {
					TripData tripData = new TripData();
					JSONObject scheduleObject = scheduledArray.getJSONObject(i);
					tripData.setTripId(scheduleObject.getString("_id"));
					tripData.setSourceAddress((scheduleObject.getString("source_address")));
					// The ISO formatter is shared, but its zone only affects how the string is
					// read. The formatters used for display are copies set to the trip's own zone.
					isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = isoDateFormat.parse(scheduleObject.getString("server_start_time"));
					// The time, day and month are shown in each trip's own "timezone", not in the
					// device zone, by copies that leave the shared formatters as they are.
					TimeZone tripZone = TimeZone.getTimeZone(scheduleObject.getString("timezone"));
					tripData.setScheduledTime(inZone(time12Format, tripZone).format(date));

					// The day of month is formatted as text in the trip zone, then parsed back to
					// an int for the suffix helper. The final string is the helper's output, a
					// space, and then the full month name and year, for example day 3 followed by
					// "March 2024".
					tripData.setScheduledDate(AppUtils.getDayOfMonthWithSuffix(Integer.valueOf(inZone(dayFormat, tripZone)
							.format(date)))
							+ " "
							+ inZone(monthYearFormat, tripZone).format(date));
					scheduleList.add(tripData);
				}
				return true;
			} else {
				AppUtils.showErrorToast(jobject.getString("error_code"), context);
			}
			return false;
		} catch (JSONException | ParseException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/** A copy of a shared formatter that renders in the given zone. */
	private static SimpleDateFormat inZone(SimpleDateFormat format, TimeZone zone) {
		// The clone gets its own calendar, so setting its zone leaves the shared formatter's zone
		// unchanged for other callers.
		SimpleDateFormat copy = (SimpleDateFormat) format.clone();
		copy.setTimeZone(zone);
		return copy;
	}

	/**
	 * Fills provider and vehicle fields in the session from a flat reply and stores the trip id in
	 * prefs. A false success and a JSON error both reach the final false, with no toast in either
	 * case.
	 */
	public boolean parseProviderInfo(String pResponse) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				SessionManager session = SessionManager.getInstance();
				prefs.setTripId(jobject.getString("trip_id"));
				session.setProviderFirstName(jobject.getString("first_name"));
				session.setProviderLastName(jobject.getString("last_name"));
				session.setProviderProfileImage("https://ride-host.example/"
						+ (jobject.getString("picture")));
				session.setProviderPhone(jobject.getString("phone"));
				// The country phone code is optional here and becomes "" when missing, while
				// parseProviderDetails requires it.
				session.setProviderCountryPhoneCode(jobject.optString("country_phone_code"));
				session.setProviderId(jobject.getString("provider_id"));
				session.setCarModel(jobject.getString("car_model"));
				session.setCarNumber(jobject.getString("car_number"));
				return true;
			}
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
		}
		return false;
	}

	/**
	 * Appends exactly one card, read from the top level of the reply. Unlike parsePaymentCards, it
	 * does not read created_at or updated_at.
	 */
	public boolean parseCard(String pResponse, ArrayList<CardInfo> cardList) {
		AppLog.log("ParseContent", pResponse);
		try {
			JSONObject jobject = new JSONObject(pResponse);
			if (jobject.getBoolean("success")) {
				CardInfo cardInfo = new CardInfo();
				cardInfo.setId((jobject.getString("_id")));
				cardInfo.setCardType((jobject.getString("card_type")));
				cardInfo.setLastFour((jobject.getString("last_four")));
				cardInfo.setPaymentToken((jobject.getString("payment_token")));
				cardInfo.setCustomerId((jobject.getString("customer_id")));
				cardInfo.setIsDefault((jobject.getInt("is_default")));
				cardList.add(cardInfo);
				return true;
			}
			AppUtils.showErrorToast(jobject.getString("error_code"), context);
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/**
	 * Fills the session from a nested "provider" object, including its live location.
	 */
	public boolean parseProviderDetails(String response) {
		AppLog.log("ParseContent", response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				SessionManager session = SessionManager.getInstance();
				JSONObject jsonProvider = jsonObject.getJSONObject("provider");
				session.setProviderFirstName(jsonProvider.getString("first_name"));
				session.setProviderLastName(jsonProvider.getString("last_name"));
				session.setProviderId(jsonProvider.getString("_id"));
				session.setCarModel(jsonProvider.getString("car_model"));
				session.setCarNumber(jsonProvider.getString("car_number"));
				session.setProviderProfileImage("https://ride-host.example/"
						+ (jsonProvider.getString("picture")));
				session.setProviderPhone(jsonProvider.getString("phone"));
				session.setProviderCountryPhoneCode(jsonProvider.getString("country_phone_code"));
				JSONArray providerLocation = jsonProvider
						.getJSONArray("providerLocation");
				// Latitude at index 0 and longitude at index 1 are stored as strings.
				session.setProviderLatitude(providerLocation.getString(0));
				session.setProviderLongitude(providerLocation.getString(1));
				return true;
			}
			AppUtils.showErrorToast(jsonObject.getString("error_code"), context);
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * Appends one contact per entry without clearing the list and shows no toast when success is
	 * false.
	 */
	public boolean parseEmergencyContacts(String response, ArrayList<EmergencyContact> contactList) {
		AppLog.log("ParseContent", response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				JSONArray contactsArray = jsonObject
						.getJSONArray("emergency_contact_data");
				int length = contactsArray.length();
				for (int i = 0; i < length; i++) {
					EmergencyContact emergencyContact = new EmergencyContact();
					JSONObject contact = contactsArray.getJSONObject(i);
					emergencyContact.setId(contact.getString("_id"));
					emergencyContact.setName((contact.getString("name")));
					emergencyContact
							.setPhone((contact.getString("phone")));
					emergencyContact.setIsAlwaysShareRideDetail(contact
							.getInt("is_always_share_ride_detail"));
					contactList.add(emergencyContact);
				}
				return true;
			}
			return false;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * Returns a map with the first origin, the first destination, and the distance and duration of
	 * the first element of the first row. There is no status check, so an element without a
	 * distance or duration object throws and the method returns null. Callers must handle that
	 * null.
	 */
	public HashMap<String, String> parseDistanceMatrix(String response) {
		AppLog.log("ParseContent", response);
		HashMap<String, String> distanceMap = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			String destinationAddress = jsonObject.getJSONArray("destination_addresses")
					.getString(0);
			String originAddress = jsonObject.getJSONArray("origin_addresses").getString(0);
			JSONObject jsonDistance = jsonObject.getJSONArray("rows")
					.getJSONObject(0).getJSONArray("elements").getJSONObject(0);
			// The numeric values are kept as strings, for example 5400 becomes "5400".
			String distanceValue = jsonDistance.getJSONObject("distance").getString("value");
			String durationValue = jsonDistance.getJSONObject("duration").getString("value");
			String durationText = jsonDistance.getJSONObject("duration").getString("text");
			distanceMap.put("destination_addresses", destinationAddress);
			distanceMap.put("distance", distanceValue);
			distanceMap.put("duration", durationValue);
			distanceMap.put("origin_addresses", originAddress);
			distanceMap.put("text", durationText);
			return distanceMap;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return null;
		}
	}

	/**
	 * Adds the gateways whose id appears in city_detail's gateway list, in that list's order, and
	 * returns nothing. For example, city ids [2,1] with gateways 1, 2 and 3 add gateway 2 and then
	 * gateway 1, and skip 3. The success flag is not checked, and a JSON error leaves any gateways
	 * already added in the list.
	 */
	public void parseCityGateways(String response, ArrayList<PaymentGateway> paymentGatewayList) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray paymentGatewayArray = jsonObject
					.getJSONArray("payment_gateway");
			JSONArray cityGatewayIds = jsonObject
					.getJSONObject("city_detail")
					.getJSONArray("payment_gateway");
			int paymentGatewayLength = paymentGatewayArray.length();
			int cityGatewayIdsLength = cityGatewayIds.length();
			// For each city id, every gateway entry is compared. An id listed twice in the city
			// list therefore adds that gateway twice.
			for (int i = 0; i < cityGatewayIdsLength; i++) {
				for (int j = 0; j < paymentGatewayLength; j++) {
					JSONObject objectPaymentGateway = paymentGatewayArray
							.getJSONObject(j);
					if (objectPaymentGateway.getInt("id") == cityGatewayIds
							.getInt(i)) {
						PaymentGateway paymentGateway = new PaymentGateway();
						paymentGateway.setPaymentId(objectPaymentGateway
								.getInt("id"));
						paymentGateway.setName(objectPaymentGateway
								.getString("name"));
						paymentGatewayList.add(paymentGateway);
					}
				}
			}
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
		}
	}

	/**
	 * Stores the app-wide keys and flags in prefs and returns false without a toast when success
	 * is false. A missing required key aborts after the earlier keys are already stored.
	 */
	public boolean parseSettings(String response) {
		AppLog.log("ParseContent", response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean("success")) {
				prefs.setGoogleKey((jsonObject.getString("android_user_app_google_key")));
				prefs.setStripePublishableKey(jsonObject
						.getString("stripe_publishable_key"));
				prefs.setHotlineAppId(jsonObject
						.getString("hotline_app_id"));
				prefs.setHotlineAppKey(jsonObject
						.getString("hotline_app_key"));
				prefs.setTwilioNumber(jsonObject
						.getString("twilio_number"));
				prefs.setUserEmailVerification(jsonObject
						.getBoolean("userEmailVerification"));
				prefs.setUserSms(jsonObject
						.getBoolean("userSms"));

				prefs.setContactUsEmail((jsonObject.getString("contactUsEmail")));
				prefs.setAdminPhone((jsonObject.getString("admin_phone")));
				// scheduledRequestPreStartMinute and userPath are optional and default to 0 and
				// false.
				prefs.setScheduledRequestPreStartMinute(jsonObject
						.optInt("scheduledRequestPreStartMinute"));
				prefs.setShowUserPath(jsonObject.optBoolean("userPath"));
				return true;
			}
			return false;

		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * Does not check success. It clears the list first, so unlike the other list methods it
	 * replaces the list's contents. A failing entry leaves the countries added so far and returns
	 * false.
	 */
	public boolean parseCountries(String response, ArrayList<Country> countryArrayList) {
		AppLog.log("ParseContent", response);
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray countryArray = jsonObject.getJSONArray("country");
			int length = countryArray.length();
			countryArrayList.clear();
			for (int i = 0; i < length; i++) {
				Country mCountry = new Country();
				JSONObject country = countryArray.getJSONObject(i);
				mCountry.setCountryPhoneCode(country
						.getString("countryphonecode"));
				mCountry.setCountryName(country.getString("countryname"));
				// The maximum length comes from "phone_number_length" and the minimum from
				// "phone_number_min_length".
				mCountry.setPhoneNumberMaxLength(country
						.getInt("phone_number_length"));
				mCountry.setPhoneNumberMinLength(country
						.getInt("phone_number_min_length"));
				countryArrayList.add(mCountry);
			}
			return true;
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}

	}

	/**
	 * True when the reply carries success true. No toast: the caller reports the error itself.
	 */
	public boolean isSuccess(String response) {
		try {
			// A reply that is not valid JSON or has no success key is logged and gives false.
			return new JSONObject(response).getBoolean("success");
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
		}
		return false;
	}

	/**
	 * Returns false when processing should stop and true when the caller may go on parsing. An
	 * empty or null reply is logged and gives false. Text that is not valid JSON is logged but
	 * still gives true. A success of false with any other error code also gives true, so the parse
	 * method can report it.
	 */
	public boolean checkResponseError(String response) {
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean flagSuccess = jsonObject
						.optBoolean("success");
				if (!flagSuccess) {
					String errorNumber = jsonObject.optString("error_code");
					// session-expiry error codes log the user out
					if (TextUtils.equals(errorNumber,
							"451")
							|| TextUtils.equals(errorNumber,
									"474")) {
						AppUtils.showErrorToast(errorNumber, context);
						// The session token is cleared before MainActivity is restarted, and the
						// caller is told to stop.
						prefs.putSessionToken(null);
						restartMainActivity();
						return false;
					}

				}
			} catch (JSONException e) {
				AppLog.handleException("ParseContent", e);
			}

		} else {
			AppLog.log("HTTP_RESPONSE", response);
			return false;
		}
		return true;
	}

	/**
	 * Appends one DocumentInfo per user document. It does not log the reply and shows no toast
	 * when success is false.
	 */
	public boolean parseDocuments(String response, ArrayList<DocumentInfo> documentInfoArrayList) {
		try {
			JSONObject jObject = new JSONObject(
					response);
			if (jObject.getBoolean("success")) {
				JSONArray documentsArray = jObject
						.getJSONArray("userdocument");
				int length = documentsArray.length();
				for (int i = 0; i < length; i++) {
					DocumentInfo document = new DocumentInfo();
					JSONObject documentObject = documentsArray.getJSONObject(i);
					document.setDocumentId(documentObject
							.getString("_id"));
					document.setImageUrl("https://ride-host.example/"
							+ documentObject
									.getString("document_picture"));
					document.setName(documentObject
							.getString("name"));
					document.setIsUploaded(documentObject
							.getInt("is_uploaded"));
					document.setExpiryRequired(documentObject
							.getBoolean("is_expired_date"));
					document.setUniqueCodeRequired(documentObject
							.getBoolean("is_unique_code"));
					document.setOption(documentObject
							.getInt("option"));
					// A missing or empty unique_code is stored as "".
					document.setUniqueCode(!TextUtils.isEmpty(documentObject.optString("unique_code")) ? documentObject
							.optString("unique_code") : "");
					// A document without an expiry date is stored with "". An unparsable date is
					// logged and also stored as "", without failing the document or the list.
					if (!TextUtils.isEmpty(documentObject
							.optString("expired_date"))) {
						isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						try {
							// The UTC instant is shown as a date in the device zone. An expiry at
							// 00:30 UTC therefore shows as the previous day on a device at UTC−5.
							document.setExpiryDate(dateFormat.format(isoDateFormat
									.parse(documentObject
											.getString("expired_date"))));
						} catch (ParseException e) {
							document.setExpiryDate("");
							AppLog.handleException("ParseContent", e);
						}
					} else {
						document.setExpiryDate("");
					}
					documentInfoArrayList.add(document);
				}
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
			return false;
		}
	}

	/**
	 * Reads the first geocoding result into a map of "lat" and "lng" plus up to four named address
	 * parts. A status other than "OK" shows the reply's error_message as a toast and returns null,
	 * and a JSON error also returns null.
	 */
	public HashMap<String, String> parseAddressComponents(String response) {
		AppLog.log("ParseContent", response);
		HashMap<String, String> addressMap = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			// The status is compared as exact text, so any other value, including a missing one
			// that throws, leads to null.
			if (jsonObject.getString("status").equals("OK")) {
				JSONObject jsonObjectResult = jsonObject.getJSONArray("results")
						.getJSONObject(0);
				JSONArray jsonArray = jsonObjectResult
						.getJSONArray("address_components");
				JSONObject jsonObjectGeometry = jsonObjectResult
						.getJSONObject("geometry");
				addressMap.put("lat",
						jsonObjectGeometry.getJSONObject("location").getString("lat"));
				addressMap.put("lng",
						jsonObjectGeometry.getJSONObject("location").getString("lng"));
				String key = "";
				String value = "";
				int length = jsonArray.length();
				// Only the first type of each component is checked. When two components share a
				// matching type, the later one overwrites the earlier one in the map.
				for (int i = 0; i < length; i++) {
					JSONObject jsonObjectAddress = jsonArray.getJSONObject(i);
					JSONArray jsonArrayTypes = jsonObjectAddress
							.getJSONArray("types");
					if ("locality".equals(jsonArrayTypes.get(0).toString())) {
						key = "locality";
						value = jsonObjectAddress.getString("long_name");
					} else if ("administrative_area_level_2"
							.equals(jsonArrayTypes.get(0).toString())) {
						key = "administrative_area_level_2";
						value = jsonObjectAddress.getString("long_name");
					} else if ("administrative_area_level_1"
							.equals(jsonArrayTypes.get(0).toString())) {
						key = "administrative_area_level_1";
						value = jsonObjectAddress.getString("long_name");
					} else if ("country".equals(jsonArrayTypes.get(0).toString())) {
						key = "country";
						value = jsonObjectAddress.getString("long_name");
					} else {
						// Components of any other type are skipped, so no entry with an empty key
						// is ever put.
						continue;
					}
					addressMap.put(key, value);
				}
				return addressMap;
			} else {
				AppUtils.showToast(jsonObject.optString("error_message") + "",
						context);
			}
		} catch (JSONException e) {
			AppLog.handleException("ParseContent", e);
		}
		return null;
	}

	/**
	 * Stores the home and work addresses in AppPreferences. Failures are logged under a map tag
	 * and give false.
	 */
	public boolean parseSavedAddresses(String pResponse) {
		try {
			JSONObject jsonObject = new JSONObject(pResponse);
			if (jsonObject.getBoolean("success")) {
				AppPreferences appPreferences = AppPreferences.getInstance();
				JSONObject userAddressObject = jsonObject.getJSONObject("user_address");
				// The short forms are cleared first, so an address that is now empty does not keep
				// an old short form. Latitude and longitude are not cleared, so an empty address
				// keeps the coordinates stored before.
				appPreferences.setHomeShortAddress("");
				appPreferences.setWorkShortAddress("");

				appPreferences.setHomeAddress(userAddressObject.getString("home_address"));
				// The location array is required only when the address text is not empty. An empty
				// address skips the lookup, and the missing array then causes no error.
				if (!TextUtils.isEmpty(appPreferences.getHomeAddress())) {
					appPreferences.setHomeShortAddress(AppUtils.getShortAddress(appPreferences.getHomeAddress()));
					appPreferences.setHomeLat(userAddressObject.getJSONArray("home_location")
							.getDouble(0));
					appPreferences.setHomeLng(userAddressObject.getJSONArray("home_location")
							.getDouble(1));
				}

				appPreferences.setWorkAddress(userAddressObject.getString("work_address"));

				if (!TextUtils.isEmpty(appPreferences.getWorkAddress())) {
					appPreferences.setWorkShortAddress(AppUtils.getShortAddress(appPreferences.getWorkAddress()));
					appPreferences.setWorkLat(userAddressObject.getJSONArray("work_location")
							.getDouble(0));
					appPreferences.setWorkLng(userAddressObject.getJSONArray("work_location")
							.getDouble(1));
				}
				return true;
			} else {
				return false;
			}

		} catch (JSONException e) {
			AppLog.handleException("MapFragment", e);
		}
		return false;
	}
}
