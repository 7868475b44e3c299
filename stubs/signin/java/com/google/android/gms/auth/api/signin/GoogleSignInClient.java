/*
 * Stand-in for Google Sign-In's client (Google Play services), which no host here has. The
 * sign-in intent is Android's account chooser for Google accounts; the chosen account comes back
 * as its name, under AccountManager.KEY_ACCOUNT_NAME in the result.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        // Google's intent returns a signed-in account, not only a name.
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }
}
