/*
 * Server replacement, profile area: userupdate stores a signed-in user's changes (a manual-login
 * user must give the current password, and a new phone number the SMS code when the app keys
 * ask for it).
 */
package localserver;

import org.json.JSONException;
import org.json.JSONObject;


public final class Profile {

    private static final String[] STORED = {"first_name", "last_name", "phone",
            "country_phone_code", "bio", "address", "zipcode", "city", "gender"};

    private Profile() {
    }

    static void register(LocalServer server) {
        server.on("/userupdate", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            if ("manual".equals(user.optString("login_by"))
                    && !user.optString("password").equals(fields.get("old_password"))) {
                return LocalServer.error(414);
            }
            String password = fields.get("new_password");
            if (isBlank(fields.get("first_name")) || isBlank(fields.get("phone"))
                    || !isBlank(password) && password.length() < 6) {
                return LocalServer.error(400);
            }
            if (phoneTaken(server, user, fields.get("country_phone_code"), fields.get("phone"))) {
                return LocalServer.error(412);
            }
            String phone = fields.get("country_phone_code") + fields.get("phone");
            if (!phone.equals(user.optString("country_phone_code") + user.optString("phone"))
                    && !Accounts.verified(server, fields, "userSms", "otpForSMS", phone)) {
                return LocalServer.error(415);
            }
            for (String key : STORED) {
                if (fields.get(key) != null) {
                    user.put(key, fields.get(key));
                }
            }
            if (!isBlank(password)) {
                user.put("password", password);
            }
            // A picture arrives as a file part; it is stored under a new name of the image base.
            if (String.valueOf(fields.get("pictureData")).startsWith("file:")) {
                user.put("picture", "profile_images/" + user.getString("user_id") + "_"
                        + System.currentTimeMillis() + ".jpg");
            }
            return LocalServer.profile(user, "Your profile is updated.");
        });
    }

    private static boolean phoneTaken(LocalServer server, JSONObject self, String code,
                                      String phone) {
        for (JSONObject other : server.users.values()) {
            if (other != self && phone.equals(other.optString("phone"))
                    && String.valueOf(code).equals(other.optString("country_phone_code"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
