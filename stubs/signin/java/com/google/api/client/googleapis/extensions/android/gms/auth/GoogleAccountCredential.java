/*
 * Stand-in for the Google API client's Android credential, which needs Google Play services that
 * no host here has. It keeps the chosen account name and is the Drive client's request
 * initializer; it adds no token, as the Drive server that the app talks to here asks for none.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    private GoogleAccountCredential() {
    }

    /**
     * Context and scopes are ignored here; Google's requests tokens for these scopes.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
