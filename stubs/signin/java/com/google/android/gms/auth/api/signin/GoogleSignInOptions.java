/*
 * Stand-in for Google Sign-In's options (Google Play services), which no host here has. The
 * account chooser that stands in for the sign-in always shows the account's e-mail name, so the
 * options carry nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Adds nothing here; Google's asks for the email scope.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
