/*
 * Asks for a route between two points and turns the reply into a styled polyline for a map.
 * drawPath sends a GET through WebRequest with this object as the callback. onResponse passes only
 * non-empty replies tagged with the DIRECTIONS code to a new ParserTask. Its background step
 * decodes the first route, and its onPostExecute hands the result to the listener on the main
 * thread.
 */
package com.jalnoria.eber.route;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the planned route of a trip as a polyline and hands it to the listener on the main
 * thread. The route is a Google Directions reply: either one the server stored for the trip
 * (ParserTask) or one asked for here (drawPath).
 */
public class RouteDrawer implements ApiCallback {
    private static final String TAG = "RouteDrawer";
    /**
     * Service code sent with the request and checked in onResponse, so only replies to drawPath
     * start parsing.
     */
    private static final int DIRECTIONS = 62;
    private Context context;
    private OnResponseListener listener;

    public RouteDrawer(Context context, OnResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Asks Google Directions for the route between the two points, unless drawing is off or a
     * point is missing. The reply is parsed by ParserTask.
     */
    public void drawPath(LatLng from, LatLng to, boolean drawEnabled) {
        // Returns without calling the listener when drawing is off or a point is null.
        if (!drawEnabled || from == null || to == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // Sent as "lat,lng" text; WebRequest puts it in the query string and encodes the
            // comma.
            params.put("origin", from.latitude + "," + from.longitude);
            params.put("destination", to.latitude + "," + to.longitude);
            params.put("key", PreferenceStore.getInstance(context).getGoogleServerKey());
            new WebRequest(context, "https://maps.googleapis.com/maps/api/directions/json", params,
                    DIRECTIONS, this, "GET");
        } catch (JSONException e) {
            AppLog.handleException(TAG, e);
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // An empty reply leaves the listener uncalled, whereas a reply with no usable route still
        // reaches onPolylineReady with null.
        if (!TextUtils.isEmpty(response) && serviceCode == DIRECTIONS) {
            new ParserTask().execute(response);
        }
    }

    /**
     * Decodes an encoded polyline (Google's polyline algorithm: five-bit chunks of zig-zag
     * encoded deltas of lat/lng times 1e5).
     */
    private static void addDecodedPoints(String encoded, PolylineOptions options) {
        // lat and lng accumulate across points, because each decoded pair is a delta from the
        // previous point.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, chunk;
                do {
                    // A character minus 63 gives a six-bit chunk; while bit 0x20 is set more
                    // chunks follow, and each chunk's low five bits are placed five bits higher
                    // than the last.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // The low bit marks a negative value: result 3 gives ~1 = -2, result 4 gives 2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Dividing by 1e5 restores degrees, so 3850000 becomes 38.5.
            options.add(new LatLng(lat / 1e5, lng / 1e5));
        }
    }

    public interface OnResponseListener {
        /**
         * @param polylineOptions the route, or null when the reply held none
         */
        void onPolylineReady(PolylineOptions polylineOptions);
    }

    /**
     * Turns a Directions reply (status OK, routes[0].overview_polyline.points) into the route
     * polyline off the main thread; anything else gives null.
     */
    public class ParserTask extends AsyncTask<String, Void, PolylineOptions> {
        @Override
        protected PolylineOptions doInBackground(String... directions) {
            try {
                JSONObject reply = new JSONObject(directions[0]);
                JSONArray routes = reply.optJSONArray("routes");
                if (!"OK".equals(reply.optString("status")) || routes == null || routes.length() == 0) {
                    return null;
                }
                PolylineOptions options = new PolylineOptions();
                options.color(ResourcesCompat.getColor(context.getResources(), R.color.color_app_button, null));
                options.width(12.0f);
                addDecodedPoints(routes.getJSONObject(0).getJSONObject("overview_polyline")
                        .getString("points"), options);
                return options;
            } catch (JSONException | IndexOutOfBoundsException e) {
                AppLog.handleException(TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(PolylineOptions polylineOptions) {
            // Called on the main thread, also with null, so the listener must handle a missing
            // route.
            listener.onPolylineReady(polylineOptions);
        }
    }
}
