// Stand-in for the Facebook SDK's AccessToken (facebook-core): Facebook sign-in is not rebuilt
// here. No account is signed in unless a test's own call to setTestAccount sets one; its token
// carries the account's Graph fields, which GraphRequest's 'me' answers from.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no getToken or getUserId, unlike the published token; a test account's fields live only in
 * me.
 */
public final class AccessToken {
    private static volatile AccessToken testAccount;

    final JSONObject me;

    private AccessToken(JSONObject me) {
        this.me = me;
    }

    /** The signed-in account's token, or null when none is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return testAccount;
    }

    /** Test only: the account Facebook login gives from now on; a null id clears it. */
    public static void setTestAccount(String userId, String firstName, String lastName, String email) {
        if (userId == null) {
            testAccount = null;
            return;
        }
        try {
            JSONObject me = new JSONObject().put("id", userId).put("first_name", firstName)
                    .put("last_name", lastName).put("name", firstName + " " + lastName).put("email", email);
            testAccount = new AccessToken(me);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
