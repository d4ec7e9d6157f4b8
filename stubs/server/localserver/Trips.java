/*
 * Server replacement, trips: the user's current trip (usergettripstatus) and the driver serving
 * it (get_provider_info). Trips are JSON objects in LocalServer.trips by user id; setState puts a
 * user's trip in a given state, as the driver's side does once it has paths of its own.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Trips {

    private Trips() {
    }

    static void register(LocalServer server) {
        server.on("/usergettripstatus", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONObject trip = server.trips.get(user.getString("user_id"));
            if (trip == null) {
                return LocalServer.error(431);
            }
            return LocalServer.ok(TripProgress.status(trip, new JSONObject().put("trip", trip)
                    .put("city_detail", trip.get("city_detail"))));
        });
        server.on("/get_provider_info", fields -> {
            for (JSONObject trip : server.trips.values()) {
                JSONObject driver = trip.optJSONObject("provider");
                if (driver != null && driver.getString("_id").equals(fields.get("provider_id"))) {
                    return LocalServer.ok(new JSONObject(driver.toString())
                            .put("provider_id", driver.getString("_id"))
                            .put("trip_id", trip.getString("_id")));
                }
            }
            return LocalServer.error(404);
        });
    }

    /**
     * Puts the user's trip (made on first use) in a state: the driver (_id, first_name,
     * last_name, picture, phone, country_phone_code, car_model, car_number) serves it with the
     * driver status (0 waiting, 1 accepted, 2 coming, 4 arrived, 6 started, 9 ended).
     */
    public static JSONObject setState(LocalServer server, String userId, JSONObject driver,
                                      int status) throws JSONException {
        JSONObject trip = server.trips.get(userId);
        if (trip == null) {
            trip = new JSONObject().put("_id", "t" + (server.trips.size() + 1))
                    .put("unique_id", server.trips.size() + 1).put("user_id", userId)
                    .put("user_create_time", History.time(System.currentTimeMillis()))
                    .put("source_address", "").put("destination_address", "")
                    .put("sourceLocation", new JSONArray().put(0.0).put(0.0))
                    .put("destinationLocation", new JSONArray().put(0.0).put(0.0))
                    .put("payment_mode", 1).put("unit", 1).put("currency", "USD")
                    .put("total", 0.0).put("promo_payment", 0.0).put("referral_payment", 0.0)
                    .put("total_after_surge_fees", 0.0).put("is_fixed_fare", false)
                    .put("is_tip", false).put("is_provider_rated", 0)
                    .put("city_detail", new JSONObject().put("is_payment_mode_card", 1)
                            .put("is_payment_mode_cash", 1).put("isPromoApplyForCard", 1)
                            .put("isPromoApplyForCash", 1));
            server.trips.put(userId, trip);
        }
        return trip.put("provider", driver)
                .put("current_provider", driver == null ? "" : driver.getString("_id"))
                .put("is_provider_accepted", status >= 1 ? 1 : 0)
                .put("is_provider_status", status).put("is_trip_end", status == 9 ? 1 : 0);
    }
}
