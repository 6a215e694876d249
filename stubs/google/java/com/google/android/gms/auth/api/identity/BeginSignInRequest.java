// Stand-in for Google Identity Services' BeginSignInRequest (play-services-auth One Tap): it only
// carries the options the app sets; the local SignInClient does not need them.
package com.google.android.gms.auth.api.identity;

/**
 * The One Tap request: which Google ID token options the app asks for.
 */
public final class BeginSignInRequest {
    private GoogleIdTokenRequestOptions googleIdTokenRequestOptions;

    private BeginSignInRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final BeginSignInRequest request = new BeginSignInRequest();

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            request.googleIdTokenRequestOptions = options;
            return this;
        }

        public BeginSignInRequest build() {
            return request;
        }
    }

    public static final class GoogleIdTokenRequestOptions {
        private boolean supported;
        private String serverClientId;
        private boolean filterByAuthorizedAccounts;

        private GoogleIdTokenRequestOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final GoogleIdTokenRequestOptions options = new GoogleIdTokenRequestOptions();

            public Builder setSupported(boolean supported) {
                options.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                options.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
                options.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return options;
            }
        }
    }
}
