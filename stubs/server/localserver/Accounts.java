/*
 * Server replacement, accounts: sign-in (password or social id), forgotten password, the
 * country list, verification codes (sent, then checked at registration), registration and
 * referral codes.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class Accounts {

    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static void register(final LocalServer server) {
        server.on("/country_list", fields -> LocalServer.ok(LocalServer.data("countries.json")));
        server.on("/userslogin", fields -> {
            boolean manual = "manual".equals(fields.get("login_by"));
            JSONObject user = manual ? find(server, "email", fields.get("email"))
                    : find(server, "social_ids", fields.get("social_unique_id"));
            if (user == null || manual && (user.getString("password").isEmpty()
                    || !user.getString("password").equals(fields.get("password")))) {
                return LocalServer.error(manual ? 413 : 404);
            }
            if (!user.has("token")) {
                user.put("token", UUID.randomUUID().toString());
            }
            return LocalServer.profile(user, "Signed in");
        });
        server.on("/forgotpassword", fields -> {
            JSONObject user = find(server, "email", fields.get("email"));
            if (user == null) {
                return LocalServer.error(404);
            }
            user.put("password", code());
            server.outbox.put(user.getString("email"), user.getString("password"));
            return LocalServer.ok(new JSONObject().put("message", "A new password was sent to your e-mail"));
        });
        server.on("/verification", fields -> {
            String email = fields.getOrDefault("email", "");
            String phone = fields.getOrDefault("country_phone_code", "") + fields.get("phone");
            JSONObject taken = taken(server, fields);
            if (taken != null) {
                return taken;
            }
            // The codes go to the e-mail and the phone only; registration checks what was typed.
            server.outbox.put(email, code());
            server.outbox.put(phone, code());
            return LocalServer.ok(new JSONObject());
        });
        server.on("/userregister", fields -> {
            String social = fields.getOrDefault("social_unique_id", "");
            String password = fields.getOrDefault("password", "");
            JSONObject taken = taken(server, fields);
            if (taken != null) {
                return taken;
            }
            if (!verified(server, fields, "userEmailVerification", "otpForEmail", fields.get("email"))
                    || !verified(server, fields, "userSms", "otpForSMS",
                    fields.get("country_phone_code") + fields.get("phone"))) {
                return LocalServer.error(415);
            }
            if (social.isEmpty() && password.length() < 6) {
                return LocalServer.error(400);
            }
            JSONObject user = server.addUser(fields.getOrDefault("email", ""), password,
                    fields.get("phone"), fields.get("country_phone_code"));
            String id = user.getString("user_id");
            user.put("first_name", fields.getOrDefault("first_name", ""))
                    .put("last_name", fields.getOrDefault("last_name", ""))
                    .put("gender", fields.getOrDefault("gender", ""))
                    .put("login_by", fields.getOrDefault("login_by", "manual"))
                    .put("picture", fields.getOrDefault("pictureData", "").startsWith("file:")
                            ? "uploads/" + id + ".jpg" : "");
            if (!social.isEmpty()) {
                user.getJSONArray("social_ids").put(social);
            }
            user.getJSONObject("country_detail").put("is_referral", countryReferral(fields.get("country")));
            return LocalServer.profile(user, "Registered");
        });
        server.on("/apply_referral_code", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            if (!"1".equals(fields.get("is_skip"))) {
                JSONObject referrer = find(server, "referral_code", fields.get("referral_code"));
                if (referrer == null || referrer == user) {
                    return LocalServer.error(422);
                }
            }
            user.put("is_referral", 1);
            return LocalServer.ok(new JSONObject().put("is_referral", 1).put("message",
                    "1".equals(fields.get("is_skip")) ? "Referral skipped" : "Referral code applied"));
        });
    }

    /**
     * True unless the app key turns this verification on and the typed code is not the one sent
     * to the address.
     */
    static boolean verified(LocalServer server, Map<String, String> fields, String key,
                            String field, String address) {
        return !server.appKeys.optBoolean(key)
                || fields.get(field) != null && fields.get(field).equals(server.outbox.get(address));
    }

    /** 411 or 412 when the e-mail or the phone number is already someone's, else null. */
    private static JSONObject taken(LocalServer server, Map<String, String> fields)
            throws JSONException {
        if (find(server, "email", fields.get("email")) != null) {
            return LocalServer.error(411);
        }
        for (JSONObject user : server.users.values()) {
            if (user.optString("phone").equals(fields.get("phone"))
                    && user.optString("country_phone_code").equals(fields.get("country_phone_code"))) {
                return LocalServer.error(412);
            }
        }
        return null;
    }

    /**
     * The user whose field matches the value (ignoring case; an e-mail also matches the phone
     * number, since sign-in takes either; social_ids holds a list), or null for an empty value.
     */
    private static JSONObject find(LocalServer server, String field, String value)
            throws JSONException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject user : server.users.values()) {
            JSONArray ids = user.optJSONArray(field);
            boolean listed = false;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                listed |= value.equals(ids.getString(i));
            }
            if (listed || value.equalsIgnoreCase(user.optString(field))
                    || field.equals("email") && value.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    private static boolean countryReferral(String name) throws JSONException {
        JSONArray countries = LocalServer.data("countries.json").getJSONArray("country");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("countryname").equals(name)) {
                return countries.getJSONObject(i).getBoolean("is_referral");
            }
        }
        return false;
    }

    /** A six-digit code, as the e-mail or SMS would carry it. */
    private static String code() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }
}
