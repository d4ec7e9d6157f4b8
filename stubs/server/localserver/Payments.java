/*
 * Server replacement, payments area: a user's cards (kept in memory on the user, the first one
 * added is the default), the wallet balance and its use switch, the currency and the gateways
 * (stubs/server/data/payments.json). A card's payment token is taken as issued by the Stripe
 * stand-in; a user with an unpaid trip (unpaid_trip_id) may not delete cards (error 464).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Payments {

    private Payments() {
    }

    static void register(LocalServer server) {
        server.on("/cards", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            return LocalServer.ok(wallet(user).put("card", cards(user))
                    .put("is_use_wallet", user.optInt("is_use_wallet"))
                    .put("payment_gateway", fixed().getJSONArray("payment_gateway")));
        });
        server.on("/addcard", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            String last4 = String.valueOf(fields.get("last_four"));
            if (isBlank(fields.get("payment_token")) || !last4.matches("\\d{4}")) {
                return LocalServer.error(400);
            }
            JSONObject card = addCard(user, String.valueOf(fields.get("card_type")), last4,
                    fields.get("payment_token"));
            return LocalServer.ok(new JSONObject(card.toString()));
        });
        server.on("/card_selection", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            if (find(user, fields.get("card_id")) < 0) {
                return LocalServer.error(441);
            }
            JSONArray cards = cards(user);
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                card.put("is_default", card.getString("_id").equals(fields.get("card_id")) ? 1 : 0);
            }
            return LocalServer.ok(new JSONObject());
        });
        server.on("/delete_card", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            int index = find(user, fields.get("card_id"));
            if (index < 0) {
                return LocalServer.error(441);
            }
            if (!isBlank(user.optString("unpaid_trip_id"))) {
                return LocalServer.error(464);
            }
            JSONArray cards = cards(user);
            // The next card becomes the default in place of a deleted default one.
            if (cards.getJSONObject(index).getInt("is_default") == 1 && cards.length() > 1) {
                cards.getJSONObject(index == 0 ? 1 : 0).put("is_default", 1);
            }
            cards.remove(index);
            return LocalServer.ok(new JSONObject());
        });
        server.on("/add_wallet_amount", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            double amount = Double.parseDouble(String.valueOf(fields.get("wallet")));
            if (!(amount > 0)) {
                return LocalServer.error(400);
            }
            boolean savedCard = !isBlank(fields.get("card_id"));
            if (savedCard ? find(user, fields.get("card_id")) < 0
                    : isBlank(fields.get("payment_token"))) {
                return savedCard ? LocalServer.error(441) : LocalServer.error(442);
            }
            user.put("wallet", user.optDouble("wallet", 0) + amount);
            return LocalServer.ok(wallet(user).put("message", "Wallet amount added"));
        });
        server.on("/change_user_wallet_status", fields -> {
            JSONObject user = server.signedIn(fields);
            if (user == null) {
                return LocalServer.error(451);
            }
            String status = String.valueOf(fields.get("is_use_wallet"));
            if (!status.matches("[01]")) {
                return LocalServer.error(400);
            }
            user.put("is_use_wallet", Integer.parseInt(status));
            return LocalServer.ok(new JSONObject());
        });
    }

    /** Stores a card for the user; the first one is the default. */
    public static JSONObject addCard(JSONObject user, String type, String last4, String token)
            throws JSONException {
        JSONArray cards = cards(user);
        String now = java.time.Instant.now().toString();
        JSONObject card = new JSONObject().put("_id", "card" + System.nanoTime())
                .put("card_type", type).put("last_four", last4).put("payment_token", token)
                .put("customer_id", "cus_" + user.getString("user_id"))
                .put("is_default", cards.length() == 0 ? 1 : 0)
                .put("created_at", now).put("updated_at", now);
        cards.put(card);
        return card;
    }

    /** The currency and the gateways. */
    private static JSONObject fixed() throws JSONException {
        return LocalServer.data("payments.json");
    }

    private static JSONObject wallet(JSONObject user) throws JSONException {
        return new JSONObject().put("wallet", user.optDouble("wallet", 0))
                .put("wallet_currency_code", fixed().getString("wallet_currency_code"));
    }

    /** The user's cards, kept on the user. */
    public static JSONArray cards(JSONObject user) throws JSONException {
        if (!user.has("cards")) {
            user.put("cards", new JSONArray());
        }
        return user.getJSONArray("cards");
    }

    private static int find(JSONObject user, String cardId) throws JSONException {
        JSONArray cards = cards(user);
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("_id").equals(cardId)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
