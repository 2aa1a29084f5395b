// Plain stand-in for Google Sign-In (play-services-auth): clients, the last signed-in account (kept in shared preferences) and the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The extra of a sign-in result that holds the account's text form. */
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String encoded = storage(context).getString("account", null);
        return encoded == null ? null : new GoogleSignInAccount(encoded);
    }

    /** The account of a sign-in result; a result without one fails with ApiException (sign-in cancelled). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String encoded = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (encoded == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        return Tasks.forResult(new GoogleSignInAccount(encoded));
    }

    /** Stores (or with null clears) the last signed-in account. */
    static void setLastSignedInAccount(Context context, GoogleSignInAccount account) {
        storage(context).edit().putString("account", account == null ? null : account.encode()).commit();
    }

    private static SharedPreferences storage(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
