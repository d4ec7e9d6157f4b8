// Stand-in for Play services' Auth (play-services-auth): Google sign-in, a service that is not
// rebuilt here. No account is signed in, so a sign-in result is a failure (status 12501,
// SIGN_IN_CANCELLED), unless a test's own call to setTestAccount sets the account the sign-in
// gives. The sign-in intent opens no screen here; the caller's onActivityResult gets the answer.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    private static volatile GoogleSignInAccount testAccount;

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        /** The account a test set stays: it stands for the one the user would pick again. */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // The intent is never read, so any intent, even null, gives the same answer: the
            // account set at the time of this call, or else a failure.
            GoogleSignInAccount account = testAccount;
            return account != null ? new GoogleSignInResult(account, Status.RESULT_SUCCESS)
                    : new GoogleSignInResult(null, new Status(12501, "no Google account is signed in"));
        }
    };

    private Auth() {
    }

    /** Test only: the account Google sign-in gives from now on; a null id clears it. */
    public static void setTestAccount(String id, String email, String displayName, Uri photoUrl) {
        testAccount = id == null ? null : new GoogleSignInAccount(id, email, displayName, photoUrl);
    }
}
