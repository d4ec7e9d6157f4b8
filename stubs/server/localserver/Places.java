/*
 * The Google web API paths the app and the device call under /maps/api/: geocoding (forward by
 * address, reverse by latlng), distance matrix and place autocomplete, answered in Google's reply
 * format from the place list in stubs/server/data/places.json. Distances are great-circle
 * (haversine) metres; travel times assume a speed of 30 km/h.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

final class Places {

    /** Assumed travel speed in metres per second (30 km/h). */
    static final double SPEED = 30 / 3.6;
    /** A reverse lookup answers the nearest place within this many metres. */
    private static final double REVERSE_RADIUS = 3000;

    private Places() {
    }

    static void register(LocalServer server) {
        // Neither of these paths looks for an API key, whereas Google answers REQUEST_DENIED to a
        // request that has none.
        server.on("/maps/api/geocode/json", Places::geocode);
        server.on("/maps/api/distancematrix/json", Places::distanceMatrix);
        server.on("/maps/api/place/autocomplete/json", Places::autocomplete);
    }

    /** address= answers the first place whose address or name holds the text, latlng= the nearest. */
    private static JSONObject geocode(Map<String, String> fields) throws JSONException {
        String address = fields.get("address");
        String latlng = fields.get("latlng");
        if (address == null && latlng == null) {
            return status("INVALID_REQUEST");
        }
        JSONObject place = null;
        JSONArray places = places();
        for (int i = 0; i < places.length(); i++) {
            JSONObject candidate = places.getJSONObject(i);
            if (address != null && (holds(candidate.getString("formatted_address"), address)
                    || holds(address, candidate.getString("name")))) {
                place = candidate;
                break;
            }
        }
        if (latlng != null) {
            double[] point = point(latlng);
            if (point == null) {
                return status("INVALID_REQUEST");
            }
            place = nearest(point, REVERSE_RADIUS);
        }
        if (place == null) {
            return status("ZERO_RESULTS").put("results", new JSONArray());
        }
        // At most one result, where Google often returns several, from most to least specific; a
        // result here also lacks the types and the geometry's location_type and viewport that
        // Google's results carry.
        return status("OK").put("results", new JSONArray().put(result(place)));
    }

    /**
     * Every origin and destination must be a "lat,lng" pair, and any other one fails the whole
     * request with INVALID_REQUEST; Google also takes addresses and place IDs, and reports a point
     * it cannot resolve in that element's own status.
     */
    private static JSONObject distanceMatrix(Map<String, String> fields) throws JSONException {
        String[] origins = String.valueOf(fields.get("origins")).split("\\|");
        String[] destinations = String.valueOf(fields.get("destinations")).split("\\|");
        JSONArray rows = new JSONArray();
        JSONArray originAddresses = new JSONArray();
        JSONArray destinationAddresses = new JSONArray();
        for (String origin : origins) {
            double[] from = point(origin);
            JSONArray elements = new JSONArray();
            for (String destination : destinations) {
                double[] to = point(destination);
                if (from == null || to == null) {
                    return status("INVALID_REQUEST");
                }
                double distance = metres(from[0], from[1], to[0], to[1]);
                long seconds = Math.round(distance / SPEED);
                // The duration text always ends in "mins", whereas Google writes "1 min" for a
                // single minute.
                elements.put(status("OK")
                        .put("distance", new JSONObject().put("value", Math.round(distance))
                                .put("text", String.format(Locale.US, "%.1f km", distance / 1000)))
                        .put("duration", new JSONObject().put("value", seconds)
                                .put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins")));
            }
            rows.put(new JSONObject().put("elements", elements));
            originAddresses.put(addressAt(from));
        }
        for (String destination : destinations) {
            destinationAddresses.put(addressAt(point(destination)));
        }
        return status("OK").put("origin_addresses", originAddresses)
                .put("destination_addresses", destinationAddresses).put("rows", rows);
    }

    /** The places whose address holds the typed text, in the list's order. */
    private static JSONObject autocomplete(Map<String, String> fields) throws JSONException {
        String input = fields.get("input");
        if (input == null || input.trim().isEmpty()) {
            return status("INVALID_REQUEST");
        }
        // Every matching place is listed without matched_substrings, terms or types, whereas
        // Google returns at most five predictions and includes those fields.
        JSONArray predictions = new JSONArray();
        JSONArray places = places();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String address = place.getString("formatted_address");
            if (holds(address, input.trim())) {
                predictions.put(new JSONObject().put("description", address)
                        .put("place_id", place.getString("place_id"))
                        .put("structured_formatting", new JSONObject()
                                .put("main_text", place.getString("name"))
                                .put("secondary_text", address.substring(
                                        address.indexOf(", ") + 2))));
            }
        }
        return status(predictions.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("predictions", predictions);
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** "lat,lng" as two numbers, or null. */
    static double[] point(String text) {
        String[] parts = String.valueOf(text).split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONArray places() throws JSONException {
        return LocalServer.data("places.json").getJSONArray("places");
    }

    private static JSONObject nearest(double[] point, double radius) throws JSONException {
        JSONObject best = null;
        JSONArray places = places();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONArray at = place.getJSONArray("location");
            double distance = metres(point[0], point[1], at.getDouble(0), at.getDouble(1));
            if (distance <= radius) {
                best = place;
                radius = distance;
            }
        }
        return best;
    }

    /** The address of the nearest place, or the point itself as Google gives for open ground. */
    private static String addressAt(double[] point) throws JSONException {
        JSONObject place = nearest(point, REVERSE_RADIUS);
        return place != null ? place.getString("formatted_address") : point[0] + "," + point[1];
    }

    private static JSONObject result(JSONObject place) throws JSONException {
        JSONArray at = place.getJSONArray("location");
        return new JSONObject().put("formatted_address", place.getString("formatted_address"))
                .put("place_id", place.getString("place_id"))
                .put("address_components", new JSONArray()
                        .put(component(place.getString("name"), "point_of_interest"))
                        .put(component(place.getString("locality"), "locality"))
                        .put(component(place.getString("county"), "administrative_area_level_2"))
                        .put(component(place.getString("state"), "administrative_area_level_1"))
                        .put(component(place.getString("country"), "country")))
                .put("geometry", new JSONObject().put("location", new JSONObject()
                        .put("lat", at.getDouble(0)).put("lng", at.getDouble(1))));
    }

    private static JSONObject component(String name, String type) throws JSONException {
        // Google puts an abbreviation in short_name where one exists, such as a state's code; here
        // it only repeats long_name.
        return new JSONObject().put("long_name", name).put("short_name", name)
                .put("types", new JSONArray().put(type).put("political"));
    }

    private static boolean holds(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
