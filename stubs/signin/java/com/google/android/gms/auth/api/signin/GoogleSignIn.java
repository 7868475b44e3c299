/*
 * Stand-in for Google Sign-In (Google Play services), which no host here has. Only the members
 * that the app calls; the sign-in is Android's own account chooser (see GoogleSignInClient).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /**
     * Context and options are ignored here, unlike Google's.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
