/*
 * The home map's paths: the vehicle types of the pickup's city, nearby drivers, the fare
 * estimate, the drivers' languages and the user's saved home and work addresses. Fixed data:
 * stubs/server/data/cities.json (cities with payment flags, gateways and priced vehicle types),
 * drivers.json (positions, gender, accessibility, languages) and languages.json.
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

final class Rides {

    /** error_code for a city with no service. */
    static final int NO_SERVICE = 481;
    /** Drivers farther than this many metres from the pickup are not offered. */
    private static final double NEARBY_RADIUS = 5000;

    private Rides() {
    }

    static void register(final LocalServer server) {
        server.on("/typelist_selectedcountrycity", fields -> {
            if (server.signedIn(fields) == null) {
                return LocalServer.error(451);
            }
            JSONObject city = null;
            JSONArray cities = LocalServer.data("cities.json").getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject candidate = cities.getJSONObject(i);
                if (candidate.getString("city").equalsIgnoreCase(String.valueOf(fields.get("city")))
                        && candidate.getString("country").equalsIgnoreCase(
                        String.valueOf(fields.get("country")))) {
                    city = candidate;
                }
            }
            if (city == null) {
                return LocalServer.error(NO_SERVICE);
            }
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return LocalServer.ok(new JSONObject().put("server_time", iso.format(new Date()))
                    .put("currency", city.remove("currency"))
                    .put("citytypes", city.remove("citytypes")).put("city_detail", city)
                    .put("payment_gateway", LocalServer.data("cities.json")
                            .getJSONArray("payment_gateway")));
        });
        server.on("/getnearbyprovider", fields -> {
            if (server.signedIn(fields) == null) {
                return LocalServer.error(451);
            }
            double[] pickup = Places.point(fields.get("latitude") + "," + fields.get("longitude"));
            if (pickup == null) {
                return LocalServer.error(400);
            }
            List<JSONObject> found = nearby(fields, pickup);
            if (found.isEmpty()) {
                return LocalServer.error(404);
            }
            return LocalServer.ok(new JSONObject().put("providers", new JSONArray(found)));
        });
        // distance comes in metres and time in seconds: the app passes on the distance matrix's
        // values. The fare is base price (covering base_price_distance units), then the price per
        // unit (km for unit 1, else miles) and per minute, times the surge multiplier in surge
        // hours, never below the type's minimum fare.
        server.on("/getfareestimate", fields -> {
            if (server.signedIn(fields) == null) {
                return LocalServer.error(451);
            }
            JSONObject type = null;
            int unit = 1;
            JSONArray cities = LocalServer.data("cities.json").getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONArray types = cities.getJSONObject(i).getJSONArray("citytypes");
                for (int j = 0; j < types.length(); j++) {
                    if (types.getJSONObject(j).getString("_id").equals(fields.get("service_type_id"))) {
                        type = types.getJSONObject(j);
                        unit = cities.getJSONObject(i).getInt("unit");
                    }
                }
            }
            double metres, seconds;
            try {
                metres = Double.parseDouble(fields.get("distance"));
                seconds = Double.parseDouble(fields.get("time"));
            } catch (RuntimeException e) {
                return LocalServer.error(400);
            }
            if (type == null || metres < 0 || seconds < 0) {
                return LocalServer.error(400);
            }
            double units = metres / (unit == 1 ? 1000 : 1609.344);
            double fare = type.getDouble("base_price")
                    + Math.max(0, units - type.getDouble("base_price_distance"))
                    * type.getDouble("price_per_unit_distance")
                    + seconds / 60 * type.getDouble("price_for_total_time");
            if ("1".equals(fields.get("is_surge_hours"))) {
                fare *= type.optDouble("surge_multiplier", 1);
            }
            fare = Math.max(fare, type.getDouble("min_fare"));
            return LocalServer.ok(new JSONObject().put("estimated_fare", Math.round(fare * 100) / 100.0)
                    .put("distance", Math.round(units * 100) / 100.0)
                    .put("time", (int) Math.round(seconds / 60)).put("trip_type", 0)
                    .put("base_price", type.getDouble("base_price")));
        });
        server.on("/getlanguages", fields -> LocalServer.ok(new JSONObject()
                .put("data", LocalServer.data("languages.json").getJSONArray("languages"))));
        // Saves the home or the work address, whichever the request names.
        server.on("/set_home_address", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            String kind = fields.containsKey("home_address") ? "home" : "work";
            double[] at = Places.point(fields.get(kind + "_latitude") + ","
                    + fields.get(kind + "_longitude"));
            if (!fields.containsKey(kind + "_address") || at == null) {
                return LocalServer.error(400);
            }
            user.put(kind + "_address", fields.get(kind + "_address"))
                    .put(kind + "_location", new JSONArray().put(at[0]).put(at[1]));
            return LocalServer.ok(new JSONObject());
        });
        server.on("/get_home_address", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONObject address = new JSONObject();
            for (String kind : new String[]{"home", "work"}) {
                address.put(kind + "_address", user.optString(kind + "_address"))
                        .put(kind + "_location", user.optJSONArray(kind + "_location"));
            }
            return LocalServer.ok(new JSONObject().put("user_address", address));
        });
    }

    /**
     * The drivers of the request's type within range of the pickup who pass its filters, nearest
     * first, each with _id, providerLocation, bearing and distance.
     */
    static List<JSONObject> nearby(Map<String, String> fields, double[] pickup) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray drivers = LocalServer.data("drivers.json").getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            JSONArray at = driver.getJSONArray("location");
            double distance = Places.metres(pickup[0], pickup[1], at.getDouble(0), at.getDouble(1));
            if (driver.getString("type").equals(fields.get("service_type_id"))
                    && distance <= NEARBY_RADIUS
                    && matches(fields.get("received_trip_from_gender"),
                    new JSONArray().put(driver.getString("gender")), false)
                    && matches(fields.get("accessibility"),
                    driver.getJSONArray("accessibility"), true)
                    && matches(fields.get("provider_language"),
                    driver.getJSONArray("languages"), false)) {
                found.add(new JSONObject().put("_id", driver.getString("_id"))
                        .put("providerLocation", at).put("bearing", driver.getDouble("bearing"))
                        .put("distance", distance));
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return found;
    }

    /**
     * Whether a driver's values pass a filter the app sent as a JSON array: an empty filter
     * passes all; otherwise every filter value (all) or any one of them must be the driver's.
     */
    private static boolean matches(String filter, JSONArray values, boolean all)
            throws JSONException {
        JSONArray wanted = new JSONArray(filter == null ? "[]" : filter);
        String had = values.toString();
        for (int i = 0; i < wanted.length(); i++) {
            boolean has = had.contains(JSONObject.quote(wanted.getString(i)));
            if (has != all) {
                return has;
            }
        }
        return all || wanted.length() == 0;
    }
}
