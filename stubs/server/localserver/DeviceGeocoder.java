/*
 * Stand-in for the device's geocoding backend under Robolectric (registered as a shadow of
 * android.location.Geocoder in src/test/resources/robolectric.properties): lookups by point and by
 * name ask the Google geocoding path of the server replacement (server.url) and come back as
 * Addresses, as the device's location services give them. Without server.url there is no backend,
 * so lookups fail with an IOException as they do on a device without one.
 */
package localserver;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        // Nothing range-checks latitude and longitude here, whereas Android's Geocoder throws
        // IllegalArgumentException for a latitude outside -90..90 or a longitude outside
        // -180..180.
        return lookup("latlng=" + latitude + "," + longitude, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults)
            throws IOException {
        // A null name ends in a NullPointerException from URLEncoder here, whereas Android's
        // Geocoder throws IllegalArgumentException.
        return lookup("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
    }

    private static List<Address> lookup(String query, int maxResults) throws IOException {
        String server = System.getProperty("server.url");
        if (server == null) {
            throw new IOException("No geocoding backend");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server
                + "/maps/api/geocode/json?" + query).openConnection();
        List<Address> addresses = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            JSONArray results = new JSONObject(body.toString("UTF-8")).optJSONArray("results");
            for (int i = 0; results != null && i < results.length() && i < maxResults; i++) {
                addresses.add(address(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
        return addresses;
    }

    private static Address address(JSONObject result) throws JSONException {
        // Always Locale.US, whereas Android's Geocoder gives addresses in the locale it was
        // created with.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, result.getString("formatted_address"));
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        address.setLatitude(location.getDouble("lat"));
        address.setLongitude(location.getDouble("lng"));
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            String name = components.getJSONObject(i).getString("long_name");
            switch (components.getJSONObject(i).getJSONArray("types").getString(0)) {
                case "point_of_interest":
                    address.setFeatureName(name);
                    break;
                case "locality":
                    address.setLocality(name);
                    break;
                case "administrative_area_level_2":
                    address.setSubAdminArea(name);
                    break;
                case "administrative_area_level_1":
                    address.setAdminArea(name);
                    break;
                case "country":
                    address.setCountryName(name);
                    break;
                default:
                    break;
            }
        }
        return address;
    }
}
