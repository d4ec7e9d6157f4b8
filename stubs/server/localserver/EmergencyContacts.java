/*
 * Server replacement, emergency contacts: at most five contacts a user shares ride details with,
 * kept on the user (emergency_contacts: _id, name, phone, is_always_share_ride_detail).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class EmergencyContacts {

    private EmergencyContacts() {
    }

    static void register(LocalServer server) {
        server.on("/get_emergency_contact_list", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            // None is a refusal: the trip screen's SOS reads it as no one to text.
            return contacts(user).length() == 0 ? LocalServer.error(404)
                    : LocalServer.ok(new JSONObject().put("emergency_contact_data", contacts(user)));
        });
        server.on("/add_emergency_contact", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            if (blank(fields.get("name")) || blank(fields.get("phone"))) {
                return LocalServer.error(400);
            }
            if (contacts(user).length() >= 5) {
                return LocalServer.error(486);
            }
            JSONObject contact = new JSONObject().put("_id", "ec" + System.nanoTime());
            contacts(user).put(set(contact, fields));
            return LocalServer.ok(new JSONObject().put("emergency_contact_data", contact));
        });
        server.on("/update_emergency_contact", fields -> {
            JSONObject user = server.signedIn(fields);
            int index = user == null ? -1 : find(user, fields.get("emergency_contact_detail_id"));
            if (index < 0) {
                return LocalServer.error(user == null ? 451 : 404);
            }
            JSONObject contact = set(contacts(user).getJSONObject(index), fields);
            return LocalServer.ok(new JSONObject().put("emergency_contact_data", contact));
        });
        server.on("/delete_emergency_contact", fields -> {
            JSONObject user = server.signedIn(fields);
            int index = user == null ? -1 : find(user, fields.get("emergency_contact_detail_id"));
            if (index < 0) {
                return LocalServer.error(user == null ? 451 : 404);
            }
            contacts(user).remove(index);
            return LocalServer.ok(new JSONObject());
        });
    }

    /** A user's contacts, as the server keeps them on the user. */
    static JSONArray contacts(JSONObject user) throws JSONException {
        if (!user.has("emergency_contacts")) {
            user.put("emergency_contacts", new JSONArray());
        }
        return user.getJSONArray("emergency_contacts");
    }

    private static JSONObject set(JSONObject contact, Map<String, String> fields)
            throws JSONException {
        for (String key : new String[]{"name", "phone"}) {
            if (!blank(fields.get(key))) {
                contact.put(key, fields.get(key));
            }
        }
        return contact.put("is_always_share_ride_detail",
                "0".equals(fields.get("is_always_share_ride_detail")) ? 0 : 1);
    }

    private static int find(JSONObject user, String id) throws JSONException {
        JSONArray contacts = contacts(user);
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("_id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
