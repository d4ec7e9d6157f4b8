/*
 * Server replacement, documents: the documents a user must upload are the types that
 * stubs/server/data/documents.json requires in the user's country (country_phone_code). The
 * user's copies are kept on the user; getuserdocument lists them and uploaduserdocument stores a
 * picture, number and expiry date, answering whether every document is now uploaded.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Documents {

    private Documents() {
    }

    static void register(LocalServer server) {
        server.on("/getuserdocument", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            return LocalServer.ok(new JSONObject().put("userdocument", documents(user)));
        });
        server.on("/uploaduserdocument", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            JSONObject document = null;
            JSONArray documents = documents(user);
            for (int i = 0; i < documents.length(); i++) {
                if (documents.getJSONObject(i).getString("_id").equals(fields.get("document_id"))) {
                    document = documents.getJSONObject(i);
                }
            }
            if (document == null) {
                return LocalServer.error(404);
            }
            boolean picture = String.valueOf(fields.get("pictureData")).startsWith("file:");
            String code = fields.getOrDefault("unique_code", "").trim();
            String expiry = isoDate(fields.get("expired_date"));
            if (!picture && document.getInt("is_uploaded") == 0
                    || document.getBoolean("is_unique_code") && code.isEmpty()
                    || document.getBoolean("is_expired_date") && expiry == null) {
                return LocalServer.error(400);
            }
            if (picture) {
                document.put("document_picture", "user_documents/" + user.getString("user_id")
                        + "_" + document.getString("_id") + "_" + System.currentTimeMillis() + ".jpg");
            }
            document.put("is_uploaded", 1).put("unique_code", code).put("expired_date", expiry);
            int all = 1;
            for (int i = 0; i < documents.length(); i++) {
                all = Math.min(all, documents.getJSONObject(i).getInt("is_uploaded"));
            }
            user.put("is_document_uploaded", all);
            return LocalServer.ok(new JSONObject(document.toString()).put("is_document_uploaded", all));
        });
    }

    /** The user's documents, made on first use from the types the user's country requires. */
    private static JSONArray documents(JSONObject user) throws JSONException {
        if (!user.has("documents")) {
            JSONArray types = LocalServer.data("documents.json").getJSONArray("documents");
            JSONArray documents = new JSONArray();
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                String country = JSONObject.quote(user.optString("country_phone_code"));
                if (type.getJSONArray("countries").toString().contains(country)) {
                    type.remove("countries");
                    documents.put(type.put("document_picture", "").put("is_uploaded", 0));
                }
            }
            user.put("documents", documents);
        }
        return user.getJSONArray("documents");
    }

    /** An expiry date as the app sends it (ISO, or "yyyy-MM-dd") in ISO form, or null. */
    private static String isoDate(String date) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z)?")) {
            return null;
        }
        return date.length() == 10 ? date + "T00:00:00.000Z" : date;
    }
}
