// Stand-in for the Google sign-in client, a sign-in service that is not rebuilt here. The sign-in
// screen's part is played by whoever answers the intent: a result with an account id signs in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "accountId";

    private String accountId;

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The signed-in account's id from the sign-in screen's result, or null when there is none. */
    public String getSignedInAccountId(Intent result) {
        accountId = result == null ? null : result.getStringExtra(EXTRA_ACCOUNT_ID);
        return accountId;
    }

    /**
     * Signs out at once and returns nothing, whereas Play services' signOut returns a Task that
     * completes later.
     */
    public void signOut() {
        accountId = null;
    }

    public boolean isSignedIn() {
        return accountId != null;
    }
}
