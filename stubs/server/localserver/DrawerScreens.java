/*
 * Server replacement, the drawer's screens: the referral credit (getuser_referalcredit, the
 * user's referral_credit in the wallet's currency).
 */
package localserver;

import org.json.JSONObject;

final class DrawerScreens {

    private DrawerScreens() {
    }

    static void register(LocalServer server) {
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
