// Stand-in for Play services' Places (play-services-places): autocomplete is asked of the Places
// web service, GET <server>/maps/api/place/autocomplete/json, where <server> is the system
// property server.url when set (the server replacement), else https://maps.googleapis.com.
// Bounds become location (their centre) and radius (metres to a corner). A network failure
// answers status 7 (NETWORK_ERROR), a refused query or an unreadable reply status 13 (ERROR),
// each with no predictions.
package com.google.android.gms.location.places;

import android.location.Location;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>();

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, final String query, final LatLngBounds bounds,
                final AutocompleteFilter filter) {
            return new PendingResult<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer await() {
                    // Nothing is fetched until await is called. Each await then sends the request
                    // again and blocks the calling thread, whereas Play services starts the query
                    // once, when getAutocompletePredictions is called.
                    return autocomplete(query, bounds);
                }
            };
        }
    };

    private Places() {
    }

    private static AutocompletePredictionBuffer autocomplete(String query, LatLngBounds bounds) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            StringBuilder url = new StringBuilder(System.getProperty("server.url", "https://maps.googleapis.com"))
                    .append("/maps/api/place/autocomplete/json?input=").append(URLEncoder.encode(query, "UTF-8"));
            if (bounds != null) {
                LatLng centre = bounds.getCenter();
                float[] radius = new float[1];
                Location.distanceBetween(centre.latitude, centre.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude, radius);
                url.append("&location=").append(centre.latitude).append(',').append(centre.longitude)
                        .append("&radius=").append(Math.round(radius[0]));
            }
            JSONObject reply = new JSONObject(get(url.toString()));
            String status = reply.optString("status");
            if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                return new AutocompletePredictionBuffer(predictions, new Status(13, status));
            }
            JSONArray items = reply.optJSONArray("predictions");
            for (int i = 0; items != null && i < items.length(); i++) {
                predictions.add(prediction(items.getJSONObject(i)));
            }
            return new AutocompletePredictionBuffer(predictions, Status.RESULT_SUCCESS);
        } catch (IOException e) {
            return new AutocompletePredictionBuffer(predictions, new Status(7, e.toString()));
        } catch (JSONException e) {
            return new AutocompletePredictionBuffer(new ArrayList<AutocompletePrediction>(), new Status(13, e.toString()));
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static AutocompletePrediction prediction(JSONObject item) {
        final String description = item.optString("description");
        final String placeId = item.optString("place_id");
        JSONObject formatting = item.optJSONObject("structured_formatting");
        final String mainText = formatting != null ? formatting.optString("main_text", description) : description;
        final String secondaryText = formatting != null ? formatting.optString("secondary_text") : "";
        return new AutocompletePrediction() {
            @Override
            public CharSequence getFullText(CharacterStyle matchStyle) {
                return description;
            }

            @Override
            public CharSequence getPrimaryText(CharacterStyle matchStyle) {
                return mainText;
            }

            @Override
            public CharSequence getSecondaryText(CharacterStyle matchStyle) {
                return secondaryText;
            }

            @Override
            public String getPlaceId() {
                return placeId;
            }
        };
    }
}
