// Stand-in for Play services' Api (play-services-basement): names an API a GoogleApiClient is
// built with; every stand-in API is always there.
package com.google.android.gms.common.api;

/**
 * Carries no name or client builder, unlike the published Api.
 */
public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        interface Optional extends HasOptions, NotRequiredOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
