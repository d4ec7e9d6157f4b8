// Stand-in for Play services' GoogleSignInOptions (play-services-auth): no account is signed in
// here, so the options change nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public final class GoogleSignInOptions implements Api.ApiOptions.Optional {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Always returns DEFAULT_SIGN_IN itself, where the published builder builds new options.
         */
        public GoogleSignInOptions build() {
            return DEFAULT_SIGN_IN;
        }
    }
}
