/*
 * Server replacement, asking for a ride: createtrip offers the user's trip to the nearest free
 * driver of the type (drivers.json) and keeps it in LocalServer.trips (the user's canceltrip, in
 * TripProgress, drops it); /provider/respondtrip is the driver's app accepting or declining the
 * offer (a declined trip goes to the next driver, and with none left the trip is dropped and push
 * 213 goes to the user's device token, in LocalServer.outbox); createfuturetrip and
 * getfuturetrip keep the user's scheduled rides.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

final class Requests {

    /** A ride may be scheduled at most this far ahead. */
    private static final long SCHEDULE_LIMIT = 48 * 3600 * 1000L;
    /** Trips asked for so far, which numbers each new one. */
    private static final AtomicInteger TRIPS_MADE = new AtomicInteger();

    private Requests() {
    }

    static void register(LocalServer server) {
        server.on("/createtrip", fields -> {
            JSONObject user = server.signedIn(fields);
            JSONObject refused = refuse(user, fields);
            if (refused != null) {
                return refused;
            }
            JSONObject city = city(fields.get("service_type_id"));
            double[] pickup = Places.point(fields.get("latitude") + "," + fields.get("longitude"));
            double[] destination = Places.point(fields.get("d_latitude") + "," + fields.get("d_longitude"));
            String userId = user.getString("user_id");
            JSONObject asked = new JSONObject(fields).put("token", "");
            int number = TRIPS_MADE.incrementAndGet();
            JSONObject trip = new JSONObject().put("_id", "r" + number)
                    .put("unique_id", number).put("user_id", userId)
                    .put("user_create_time", History.time(System.currentTimeMillis()))
                    .put("service_type_id", fields.get("service_type_id"))
                    .put("source_address", fields.get("source_address"))
                    .put("destination_address", destination == null ? "" : fields.get("destination_address"))
                    .put("sourceLocation", new JSONArray().put(pickup[0]).put(pickup[1]))
                    .put("destinationLocation", destination == null
                            ? new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL)
                            : new JSONArray().put(destination[0]).put(destination[1]))
                    .put("payment_mode", asked.getInt("payment_mode"))
                    .put("timezone", fields.get("timezone")).put("unit", city.getInt("unit"))
                    .put("currency", city.getString("currency")).put("total", 0.0)
                    .put("promo_payment", 0.0).put("referral_payment", 0.0)
                    .put("total_after_surge_fees", 0.0)
                    .put("is_surge_hours", asked.optInt("is_surge_hours"))
                    .put("is_fixed_fare", asked.optBoolean("is_fixed_fare"))
                    .put("fixed_price", asked.optDouble("fixed_price", 0))
                    .put("is_tip", false).put("is_provider_rated", 0)
                    .put("city_detail", new JSONObject().put("is_payment_mode_card",
                            city.getInt("is_payment_mode_card"))
                            .put("is_payment_mode_cash", city.getInt("is_payment_mode_cash"))
                            .put("isPromoApplyForCard", city.getInt("isPromoApplyForCard"))
                            .put("isPromoApplyForCash", city.getInt("isPromoApplyForCash")))
                    .put("request", asked).put("declined", new JSONArray());
            server.trips.put(userId, trip);
            offer(server, trip);
            return LocalServer.ok(new JSONObject().put("trip_id", trip.getString("_id"))
                    .put("message", "Looking for a driver"));
        });
        // The driver's app: is_provider_accepted 1 accepts the trip offered to provider_id, 0
        // declines it.
        server.on("/provider/respondtrip", fields -> {
            for (JSONObject trip : server.trips.values()) {
                if (trip.getString("_id").equals(fields.get("trip_id"))
                        && trip.getInt("is_provider_status") == 0
                        && trip.getString("current_provider").equals(fields.get("provider_id"))) {
                    if ("1".equals(fields.get("is_provider_accepted"))) {
                        Trips.setState(server, trip.getString("user_id"), trip.getJSONObject("provider"), 1);
                    } else {
                        trip.getJSONArray("declined").put(fields.get("provider_id"));
                        offer(server, trip);
                    }
                    return LocalServer.ok(new JSONObject());
                }
            }
            return LocalServer.error(431);
        });
        server.on("/createfuturetrip", fields -> {
            JSONObject user = server.signedIn(fields);
            JSONObject refused = refuse(user, fields);
            if (refused != null) {
                return refused;
            }
            long startTime;
            try {
                startTime = Long.parseLong(fields.get("start_time"));
            } catch (RuntimeException e) {
                return LocalServer.error(400);
            }
            if (startTime <= 0 || startTime > SCHEDULE_LIMIT) {
                return LocalServer.error(400);
            }
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject trip = new JSONObject(fields).put("token", "")
                    .put("server_start_time", iso.format(new Date(System.currentTimeMillis() + startTime)));
            JSONArray scheduled = user.optJSONArray("scheduled_trips");
            if (scheduled == null) {
                user.put("scheduled_trips", scheduled = new JSONArray());
            }
            scheduled.put(trip.put("_id", "s" + (scheduled.length() + 1)));
            return LocalServer.ok(new JSONObject().put("message", "Your ride is scheduled"));
        });
        server.on("/getfuturetrip", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONArray scheduled = user.optJSONArray("scheduled_trips");
            return LocalServer.ok(new JSONObject().put("scheduledtrip",
                    scheduled == null ? new JSONArray() : scheduled));
        });
    }

    /**
     * Why a ride may not be asked for: the session (451), an unpaid earlier trip (464 with its
     * trip_id), no such vehicle type, pickup or payment mode (400); null when it may.
     */
    private static JSONObject refuse(JSONObject user, Map<String, String> fields) throws JSONException {
        if (user == null) {
            return LocalServer.error(451);
        }
        if (!user.optString("unpaid_trip_id").isEmpty()) {
            return LocalServer.error(464).put("trip_id", user.getString("unpaid_trip_id"));
        }
        if (city(fields.get("service_type_id")) == null
                || Places.point(fields.get("latitude") + "," + fields.get("longitude")) == null
                || !"0".equals(fields.get("payment_mode")) && !"1".equals(fields.get("payment_mode"))) {
            return LocalServer.error(400);
        }
        return null;
    }

    /** The city (cities.json) that has the vehicle type, or null. */
    private static JSONObject city(String typeId) throws JSONException {
        JSONArray cities = LocalServer.data("cities.json").getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getJSONArray("citytypes").toString()
                    .contains("\"_id\":" + JSONObject.quote(typeId))) {
                return cities.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Offers the trip to the nearest driver of its type and filters who is free and has not
     * declined it; with none, the trip is dropped and the user's device gets push 213.
     */
    private static void offer(LocalServer server, JSONObject trip) throws JSONException {
        Map<String, String> request = new HashMap<>();
        JSONObject asked = trip.getJSONObject("request");
        for (java.util.Iterator<String> keys = asked.keys(); keys.hasNext(); ) {
            String key = keys.next();
            request.put(key, asked.get(key).toString());
        }
        JSONArray at = trip.getJSONArray("sourceLocation");
        JSONArray drivers = LocalServer.data("drivers.json").getJSONArray("drivers");
        for (JSONObject found : Rides.nearby(request, new double[]{at.getDouble(0), at.getDouble(1)})) {
            String id = found.getString("_id");
            boolean busy = trip.getJSONArray("declined").toString().contains(JSONObject.quote(id));
            for (JSONObject other : server.trips.values()) {
                busy |= other != trip && id.equals(other.optString("current_provider"));
            }
            for (int i = 0; i < drivers.length() && !busy; i++) {
                if (drivers.getJSONObject(i).getString("_id").equals(id)) {
                    Trips.setState(server, trip.getString("user_id"), drivers.getJSONObject(i), 0);
                    return;
                }
            }
        }
        server.trips.remove(trip.getString("user_id"));
        JSONObject user = server.users.get(trip.getString("user_id"));
        if (!user.optString("device_token").isEmpty()) {
            server.outbox.put(user.getString("device_token"), "213");
        }
    }
}
