/*
 * Server replacement, device tokens: updateuserdevicetoken keeps the push token of a signed-in
 * user. The user app sends the user id under "provider_id".
 */
package localserver;

import org.json.JSONObject;

final class Devices {

    private Devices() {
    }

    static void register(LocalServer server) {
        server.on("/updateuserdevicetoken", fields -> {
            JSONObject user = server.users.get(String.valueOf(fields.get("provider_id")));
            if (user == null || !user.optString("token").equals(fields.get("token"))) {
                return LocalServer.error(451);
            }
            String deviceToken = fields.get("device_token");
            if (deviceToken == null || deviceToken.isEmpty()) {
                return LocalServer.error(400);
            }
            user.put("device_token", deviceToken);
            return LocalServer.ok(new JSONObject().put("message", "Device token updated"));
        });
    }
}
