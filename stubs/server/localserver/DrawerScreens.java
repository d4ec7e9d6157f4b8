/*
 * Server replacement, the drawer's screens: saved home and work addresses (set_home_address,
 * kept on the user as user_address, the form get_home_address answers) and the referral credit
 * (getuser_referalcredit, the user's referral_credit in the wallet's currency).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrawerScreens {

    private DrawerScreens() {
    }

    static void register(LocalServer server) {
        server.on("/set_home_address", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONObject address = user.optJSONObject("user_address");
            if (address == null) {
                address = new JSONObject().put("home_address", "").put("work_address", "");
            }
            boolean saved = false;
            for (String place : new String[]{"home", "work"}) {
                if (fields.containsKey(place + "_address")) {
                    address.put(place + "_address", fields.get(place + "_address"))
                            .put(place + "_location", new JSONArray()
                                    .put(Double.parseDouble(fields.get(place + "_latitude")))
                                    .put(Double.parseDouble(fields.get(place + "_longitude"))));
                    saved = true;
                }
            }
            if (!saved) {
                return LocalServer.error(400);
            }
            user.put("user_address", address);
            return LocalServer.ok(new JSONObject());
        });
        server.on("/getuser_referalcredit", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            return LocalServer.ok(new JSONObject()
                    .put("currency", user.optString("wallet_currency_code", "USD"))
                    .put("referral_credit", user.optDouble("referral_credit", 0)));
        });
    }
}
