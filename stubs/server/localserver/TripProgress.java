/*
 * Server replacement, a trip once a driver serves it. The driver's side moves it on through paths
 * of its own, as a driver's app would call them: providersettripstatus (2 coming, 4 arrived,
 * 6 started), providerupdatelocation (the car's position; while started it lengthens the
 * travelled path), providercompletetrip (ends it and computes the invoice from the prices of the
 * trip's vehicle type, service_type_id in cities.json) and providercanceltrip. The rider's trip
 * screen asks the car's position, the route (getgooglemappath, Google's directions path: a
 * straight line), sets the destination, the payment type and a promo code (promos.json, valid in
 * one city), cancels (canceltrip, also while the request waits for a driver) and sends an SOS to
 * the emergency contacts (kept by EmergencyContacts). An ended trip, or a cancelled one that a
 * driver had accepted, joins the user's history (History.add). At the end the rider pays with a
 * tip (pay_payment: the wallet first when the user uses it, the rest by card or in cash), reads
 * the invoice (History's usertripdetail) and rates the driver (History's usergiverating, which
 * closes the trip).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class TripProgress {

    private TripProgress() {
    }

    static void register(final LocalServer server) {
        server.on("/providersettripstatus", fields -> {
            JSONObject trip = driversTrip(server, fields);
            int status = number(fields.get("is_provider_status"));
            if (trip == null) {
                return LocalServer.error(431);
            }
            if (status != 2 && status != 4 && status != 6
                    || status <= trip.getInt("is_provider_status")) {
                return LocalServer.error(400);
            }
            trip.put("is_provider_status", status);
            if (status == 4) {
                trip.put("arrived_time", System.currentTimeMillis());
            } else if (status == 6) {
                trip.put("start_time", System.currentTimeMillis()).put("distance_m", 0)
                        .put("startTripToEndTripLocations", new JSONArray().put(position(trip)));
            }
            return LocalServer.ok(new JSONObject());
        });
        server.on("/providerupdatelocation", fields -> {
            JSONObject trip = driversTrip(server, fields);
            double[] at = Places.point(fields.get("latitude") + "," + fields.get("longitude"));
            if (trip == null) {
                return LocalServer.error(431);
            }
            if (at == null) {
                return LocalServer.error(400);
            }
            JSONArray from = position(trip);
            JSONArray to = new JSONArray().put(at[0]).put(at[1]);
            trip.getJSONObject("provider").put("location", to)
                    .put("bearing", Double.parseDouble(fields.getOrDefault("bearing", "0")));
            if (trip.getInt("is_provider_status") == 6) {
                trip.getJSONArray("startTripToEndTripLocations").put(to);
                trip.put("distance_m", trip.getDouble("distance_m") + Places.metres(
                        from.getDouble(0), from.getDouble(1), at[0], at[1]));
            }
            return LocalServer.ok(new JSONObject());
        });
        server.on("/providercompletetrip", fields -> {
            JSONObject trip = driversTrip(server, fields);
            if (trip == null || trip.getInt("is_provider_status") != 6) {
                return LocalServer.error(431);
            }
            invoice(trip, System.currentTimeMillis());
            trip.put("is_provider_status", 9).put("is_trip_end", 1).put("is_trip_completed", 1)
                    .put("is_paid", 0).put("is_tip", city(trip).optBoolean("is_tip"));
            history(server, trip);
            // Without tips the trip is paid at once; a refused card leaves it unpaid.
            if (!trip.getBoolean("is_tip")) {
                pay(server.users.get(trip.getString("user_id")), trip, 0);
            }
            return LocalServer.ok(new JSONObject());
        });
        server.on("/providercanceltrip", fields -> {
            JSONObject trip = driversTrip(server, fields);
            if (trip == null || trip.getInt("is_provider_status") >= 6) {
                return LocalServer.error(431);
            }
            server.trips.remove(trip.getString("user_id"));
            history(server, trip.put("is_trip_cancelled", 1).put("is_trip_cancelled_by_provider", 1));
            return LocalServer.ok(new JSONObject());
        });

        server.on("/getproviderlatlong", fields -> {
            JSONObject trip = driversTrip(server, fields);
            if (trip == null) {
                return LocalServer.error(431);
            }
            boolean started = trip.has("start_time");
            double minutes = started ? (System.currentTimeMillis() - trip.getLong("start_time")) / 60000.0 : 0;
            return LocalServer.ok(new JSONObject().put("providerLocation", position(trip))
                    .put("bearing", trip.getJSONObject("provider").optDouble("bearing", 0))
                    .put("total_distance", round(units(trip, trip.optDouble("distance_m", 0))))
                    .put("total_time", Math.floor(minutes)));
        });
        server.on("/getgooglemappath", fields -> {
            JSONObject trip = usersTrip(server, fields);
            if (trip == null) {
                return LocalServer.error(431);
            }
            JSONArray to = trip.getJSONArray("destinationLocation");
            JSONArray travelled = trip.optJSONArray("startTripToEndTripLocations");
            String route = to.isNull(0) ? "" : directions(trip.getJSONArray("sourceLocation")
                    .join(","), to.join(",")).toString();
            return LocalServer.ok(new JSONObject().put("triplocation", new JSONObject()
                    .put("googlePickUpLocationToDestinationLocation", route)
                    .put("startTripToEndTripLocations", travelled == null ? new JSONArray() : travelled)));
        });
        // Unlike Google's Directions service, whose routes follow the roads and carry legs with
        // distances, durations and steps, this answer holds only an overview polyline between the
        // two end points. Request parameters other than origin and destination, such as mode,
        // waypoints or key, are ignored. An origin or destination for which Places.point gives
        // null answers INVALID_REQUEST with an empty routes array.
        server.on("/maps/api/directions/json", fields ->
                directions(fields.get("origin"), fields.get("destination")));
        server.on("/usersetdestination", fields -> {
            JSONObject trip = usersTrip(server, fields);
            double[] at = Places.point(fields.get("d_latitude") + "," + fields.get("d_longitude"));
            if (trip == null) {
                return LocalServer.error(431);
            }
            if (at == null) {
                return LocalServer.error(400);
            }
            JSONArray location = new JSONArray().put(at[0]).put(at[1]);
            trip.put("destinationLocation", location)
                    .put("destination_address", fields.getOrDefault("destination_address", ""));
            return LocalServer.ok(new JSONObject().put("message", "Destination set")
                    .put("destinationLocation", location));
        });
        // 0 card, 1 cash, as the trip's city allows; a card needs one of the user's cards.
        server.on("/userchangepaymenttype", fields -> {
            JSONObject trip = usersTrip(server, fields);
            int type = number(fields.get("payment_type"));
            if (trip == null) {
                return LocalServer.error(431);
            }
            if (type != 0 && type != 1 || city(trip).optInt(type == 0
                    ? "is_payment_mode_card" : "is_payment_mode_cash") != 1) {
                return LocalServer.error(400);
            }
            if (type == 0 && Payments.cards(server.users.get(trip.getString("user_id"))).length() == 0) {
                return LocalServer.error(442);
            }
            trip.put("payment_mode", type);
            return LocalServer.ok(new JSONObject().put("message", "Payment type changed"));
        });
        server.on("/apply_promo_code", fields -> {
            JSONObject trip = usersTrip(server, fields);
            if (trip == null) {
                return LocalServer.error(431);
            }
            JSONArray promos = LocalServer.data("promos.json").getJSONArray("promos");
            for (int i = 0; i < promos.length(); i++) {
                JSONObject promo = promos.getJSONObject(i);
                if (promo.getString("code").equalsIgnoreCase(fields.getOrDefault("promocode", ""))
                        && promo.getString("city").equalsIgnoreCase(fields.getOrDefault("city", ""))
                        && promo.getString("country").equalsIgnoreCase(
                        fields.getOrDefault("country", ""))) {
                    trip.put("promo", promo);
                    return LocalServer.ok(new JSONObject().put("message", "Promo code applied"));
                }
            }
            return LocalServer.error(421);
        });
        // Before the driver arrives a cancel is free; once arrived the type's fee is charged.
        server.on("/canceltrip", fields -> {
            JSONObject trip = usersTrip(server, fields);
            if (trip == null || trip.getInt("is_provider_status") >= 6) {
                return LocalServer.error(server.signedIn(fields) == null ? 451 : trip == null ? 431 : 400);
            }
            double fee = trip.getInt("is_provider_status") == 4 ? type(trip).getDouble("cancellation_fee") : 0;
            server.trips.remove(trip.getString("user_id"));
            history(server, trip.put("is_trip_cancelled", 1).put("is_trip_cancelled_by_user", 1)
                    .put("cancel_reason", fields.getOrDefault("cancel_reason", ""))
                    .put("is_cancellation_fee", fee > 0 ? 1 : 0).put("total", fee));
            return LocalServer.ok(new JSONObject().put("message", "Your trip is cancelled"));
        });
        server.on("/pay_payment", fields -> {
            JSONObject trip = usersTrip(server, fields);
            double tip = Double.parseDouble(fields.getOrDefault("tip_amount", "0"));
            if (trip == null || trip.getInt("is_provider_status") != 9 || trip.getInt("is_paid") == 1) {
                return LocalServer.error(431);
            }
            return tip < 0 ? LocalServer.error(400) : pay(server.signedIn(fields), trip, tip);
        });
        // The SMS each contact gets is kept in the outbox under the contact's phone.
        server.on("/send_sms_to_emergency_contact", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONArray contacts = EmergencyContacts.contacts(user);
            if (contacts.length() == 0 || !fields.getOrDefault("map", "").startsWith("http")) {
                return LocalServer.error(contacts.length() == 0 ? 404 : 400);
            }
            for (int i = 0; i < contacts.length(); i++) {
                server.outbox.put(contacts.getJSONObject(i).getString("phone"), "SOS from "
                        + user.optString("first_name") + ": " + fields.get("map"));
            }
            return LocalServer.ok(new JSONObject());
        });
    }

    /**
     * The top-level fields of the usergettripstatus answer for a trip: its city's flags and
     * gateways, the type's cancellation and waiting prices, the waited seconds, promo and pin.
     */
    static JSONObject status(JSONObject trip, JSONObject answer) throws JSONException {
        JSONObject type = type(trip);
        if (type == null) {
            return answer;
        }
        long waited = (System.currentTimeMillis() - trip.optLong("arrived_time")) / 1000;
        return answer.put("city_detail", city(trip))
                .put("payment_gateway", LocalServer.data("cities.json").getJSONArray("payment_gateway"))
                .put("cancellation_fee", type.getDouble("cancellation_fee"))
                .put("price_for_waiting_time", type.getDouble("price_for_waiting_time"))
                .put("total_wait_time", trip.getInt("is_provider_status") == 4 ? waited : 0)
                .put("isPromoUsed", trip.has("promo") ? 1 : 0)
                .put("map_pin_image_url", type.getJSONObject("type_details").getString("map_pin_image_url"));
    }

    /**
     * The fare, as getfareestimate prices it, for the travelled distance, the minutes since the
     * start and the minutes waited after arriving; then the minimum fare or the fixed price, tax
     * and the promo. Amounts and the distance have two decimals, times are whole minutes.
     */
    private static void invoice(JSONObject trip, long now) throws JSONException {
        JSONObject type = type(trip);
        long start = trip.getLong("start_time");
        double units = round(units(trip, trip.getDouble("distance_m")));
        long minutes = (now - start) / 60000;
        long waited = Math.max(0, start - trip.optLong("arrived_time", start)) / 60000;
        double distanceCost = round(Math.max(0, units - type.getDouble("base_price_distance"))
                * type.getDouble("price_per_unit_distance"));
        double timeCost = round(minutes * type.getDouble("price_for_total_time"));
        double waitingCost = round(waited * type.getDouble("price_for_waiting_time"));
        double multiplier = trip.optInt("is_surge_hours") == 1 ? type.optDouble("surge_multiplier", 1) : 1;
        double fare = type.getDouble("base_price") + distanceCost + timeCost + waitingCost;
        double surgeFee = round(fare * (multiplier - 1));
        fare += surgeFee;
        boolean minFare = fare < type.getDouble("min_fare");
        fare = trip.optBoolean("is_fixed_fare") ? trip.getDouble("fixed_price")
                : Math.max(fare, type.getDouble("min_fare"));
        double taxFee = round(fare * type.getDouble("tax") / 100);
        JSONObject promo = trip.optJSONObject("promo");
        double promoPayment = promo == null ? 0 : round(Math.min(fare + taxFee,
                promo.optDouble("amount", 0) + (fare + taxFee) * promo.optDouble("percent", 0) / 100));
        trip.put("total_distance", units).put("total_time", minutes).put("total_waiting_time", waited)
                .put("distance_cost", distanceCost).put("time_cost", timeCost)
                .put("waiting_time_cost", waitingCost).put("surge_fee", surgeFee)
                .put("is_min_fare_used", minFare ? 1 : 0).put("total_after_surge_fees", round(fare))
                .put("tax_fee", taxFee).put("total_after_tax_fees", round(fare + taxFee))
                .put("promo_payment", promoPayment).put("referral_payment", 0)
                .put("total", round(fare + taxFee - promoPayment)).put("tip_amount", 0)
                .put("toll_amount", 0).put("wallet_payment", 0).put("card_payment", 0)
                .put("cash_payment", 0).put("remaining_payment", 0).put("user_tax_fee", 0)
                .put("user_miscellaneous_fee", 0).put("provider_tax_fee", 0)
                .put("provider_miscellaneous_fee", 0)
                .put("invoice_number", "INV" + trip.get("unique_id"));
    }

    /**
     * Settles the total and the tip: from the wallet first when the user uses it, the rest by
     * card (the user must have one) or in cash, as the trip's payment mode says.
     */
    private static JSONObject pay(JSONObject user, JSONObject trip, double tip) throws JSONException {
        double total = round(trip.getDouble("total") + tip);
        double wallet = user.optInt("is_use_wallet") == 1 ? Math.min(user.optDouble("wallet", 0), total) : 0;
        boolean card = trip.getInt("payment_mode") == 0;
        if (card && wallet < total && Payments.cards(user).length() == 0) {
            return LocalServer.error(442);
        }
        user.put("wallet", round(user.optDouble("wallet", 0) - wallet));
        trip.put("tip_amount", tip).put("total", total).put("wallet_payment", wallet)
                .put(card ? "card_payment" : "cash_payment", round(total - wallet)).put("is_paid", 1);
        return LocalServer.ok(new JSONObject());
    }

    /**
     * Keeps an ended trip, or a cancelled one that a driver had accepted, in the user's history
     * with the fare rules of its type; a cancelled trip has no time or distance.
     */
    private static void history(LocalServer server, JSONObject trip) throws JSONException {
        if (trip.getInt("is_provider_accepted") != 1) {
            return;
        }
        JSONObject type = type(trip);
        trip.put("total_time", trip.optLong("total_time"))
                .put("total_distance", trip.optDouble("total_distance", 0))
                .put("tripservice", new JSONObject(type, new String[]{"tax", "base_price_distance",
                        "base_price", "price_per_unit_distance", "price_for_total_time",
                        "price_for_waiting_time", "min_fare"})
                        .put("surge_multiplier", type.optDouble("surge_multiplier", 1)));
        History.add(server, trip.getString("user_id"), trip);
    }

    /** The trip of the user signed in by user_id and token, if its id is trip_id. */
    private static JSONObject usersTrip(LocalServer server, Map<String, String> fields)
            throws JSONException {
        JSONObject user = server.signedIn(fields);
        JSONObject trip = user == null ? null : server.trips.get(user.getString("user_id"));
        return trip != null && trip.getString("_id").equals(fields.get("trip_id")) ? trip : null;
    }

    /** The trip trip_id if provider_id serves it. */
    private static JSONObject driversTrip(LocalServer server, Map<String, String> fields)
            throws JSONException {
        for (JSONObject trip : server.trips.values()) {
            if (trip.getString("_id").equals(fields.get("trip_id"))
                    && trip.optString("current_provider").equals(fields.get("provider_id"))) {
                return trip;
            }
        }
        return null;
    }

    /** The car's last reported position, or where drivers.json puts the driver. */
    private static JSONArray position(JSONObject trip) throws JSONException {
        JSONObject driver = trip.getJSONObject("provider");
        if (driver.has("location")) {
            return driver.getJSONArray("location");
        }
        JSONArray drivers = LocalServer.data("drivers.json").getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("_id").equals(driver.getString("_id"))) {
                return drivers.getJSONObject(i).getJSONArray("location");
            }
        }
        return trip.getJSONArray("sourceLocation");
    }

    /** The city of the trip's vehicle type in cities.json, or null. */
    private static JSONObject city(JSONObject trip) throws JSONException {
        JSONArray cities = LocalServer.data("cities.json").getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getJSONArray("citytypes").toString()
                    .contains(JSONObject.quote(trip.optString("service_type_id")))) {
                return cities.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject type(JSONObject trip) throws JSONException {
        JSONObject city = city(trip);
        JSONArray types = city == null ? new JSONArray() : city.getJSONArray("citytypes");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("_id").equals(trip.optString("service_type_id"))) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    /** Metres in the trip's unit: km for unit 1, else miles. */
    private static double units(JSONObject trip, double metres) throws JSONException {
        return metres / (trip.getInt("unit") == 1 ? 1000 : 1609.344);
    }

    /** A Directions reply whose route is the straight line between "lat,lng" points. */
    private static JSONObject directions(String from, String to) throws JSONException {
        double[] a = Places.point(from);
        double[] b = Places.point(to);
        if (a == null || b == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
                .put("overview_polyline", new JSONObject().put("points", encode(a, b)))));
    }

    /** Google's encoded polyline: zig-zag deltas of lat/lng times 1e5 in five-bit chunks. */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; value >= 0x20; value >>= 5) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(String.valueOf(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
