/*
 * Server replacement, trip history: each user's finished trips, newest last, as the trip JSON
 * objects the trip paths keep (see add for the fields), listed by userhistory, detailed by
 * usertripdetail (with the route and the invoice; also the invoice of a trip that has just ended)
 * and rated once by usergiverating.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class History {

    private History() {
    }

    static void register(LocalServer server) {
        server.on("/userhistory", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONArray rows = new JSONArray();
            for (JSONObject trip : trips(server, user.getString("user_id"))) {
                JSONObject driver = trip.getJSONObject("provider");
                rows.put(new JSONObject().put("trip_id", trip.getString("_id"))
                        .put("first_name", driver.getString("first_name"))
                        .put("last_name", driver.getString("last_name"))
                        .put("picture", driver.getString("picture"))
                        .put("total", trip.get("total")).put("time", trip.get("total_time"))
                        .put("currency", trip.getString("currency")).put("unit", trip.getInt("unit"))
                        .put("user_create_time", trip.getString("user_create_time"))
                        .put("is_trip_completed", trip.optInt("is_trip_completed"))
                        .put("is_trip_cancelled_by_user", trip.optInt("is_trip_cancelled_by_user")));
            }
            return LocalServer.ok(new JSONObject().put("trips", rows));
        });
        server.on("/usertripdetail", fields -> {
            JSONObject trip = find(server, fields);
            if (trip == null) {
                return LocalServer.error(server.signedIn(fields) == null ? 451 : 431);
            }
            return LocalServer.ok(new JSONObject().put("trip", trip)
                    .put("provider", trip.getJSONObject("provider"))
                    .put("tripservice", trip.getJSONObject("tripservice"))
                    .put("startTripToEndTripLocations",
                            trip.optJSONArray("startTripToEndTripLocations") == null
                                    ? new JSONArray() : trip.getJSONArray("startTripToEndTripLocations")));
        });
        server.on("/usergiverating", fields -> {
            JSONObject trip = find(server, fields);
            if (trip == null) {
                return LocalServer.error(server.signedIn(fields) == null ? 451 : 431);
            }
            double rating = Double.parseDouble(fields.getOrDefault("rating", "0"));
            if (rating < 1 || rating > 5) {
                return LocalServer.error(400);
            }
            if (trip.optInt("is_provider_rated") == 1) {
                return LocalServer.error(432);
            }
            trip.put("is_provider_rated", 1).put("user_rating", rating)
                    .put("user_review", fields.getOrDefault("review", ""));
            // Rating the trip that has just ended closes it.
            server.trips.values().remove(trip);
            return LocalServer.ok(new JSONObject().put("message", "Rated"));
        });
    }

    /**
     * Keeps a finished trip in the user's history. The trip is the current trip's JSON object
     * (_id, unique_id, user_create_time as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC, source_address,
     * destination_address, sourceLocation and destinationLocation as [lat, lng], currency, unit,
     * provider {first_name, last_name, picture, phone}, is_trip_completed,
     * is_trip_cancelled_by_user, is_provider_rated) with what the end of the trip adds: the route
     * startTripToEndTripLocations ([[lat, lng], ...]), the invoice figures (total, total_time,
     * total_distance, total_waiting_time, distance_cost, time_cost, surge_fee, tax_fee,
     * total_after_tax_fees, referral_payment, promo_payment, wallet_payment, remaining_payment,
     * card_payment, cash_payment, tip_amount, toll_amount, user_miscellaneous_fee, user_tax_fee,
     * provider_miscellaneous_fee, provider_tax_fee, payment_mode, invoice_number) and the fare
     * rules it was priced by, tripservice {base_price, base_price_distance,
     * price_per_unit_distance, price_for_total_time, price_for_waiting_time, surge_multiplier,
     * tax, user_tax, provider_tax, min_fare}.
     */
    public static void add(LocalServer server, String userId, JSONObject trip) {
        trips(server, userId).add(trip);
    }

    /** A time as user_create_time gives it. */
    static String time(long millis) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date(millis));
    }

    private static List<JSONObject> trips(LocalServer server, String userId) {
        return server.history.computeIfAbsent(userId, id -> new ArrayList<>());
    }

    /** The signed-in user's finished trip named by trip_id, or null. */
    private static JSONObject find(LocalServer server, Map<String, String> fields)
            throws JSONException {
        JSONObject user = server.signedIn(fields);
        for (JSONObject trip : user == null ? new ArrayList<JSONObject>()
                : trips(server, user.getString("user_id"))) {
            if (trip.getString("_id").equals(fields.get("trip_id"))) {
                return trip;
            }
        }
        return null;
    }
}
