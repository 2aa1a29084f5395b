// Plain stand-in for play-services-auth's token API, for GoogleAccountCredential: an OAuth token for the signed-in
// local account, "local:<email>", when it was granted every scope asked ("oauth2:<scope> ..."); else GoogleAuthException.
package com.google.android.gms.auth;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getEmail())) {
            throw new GoogleAuthException("BadUsername");
        }
        for (String s : scope.replaceFirst("^oauth2:", "").trim().split("\\s+")) {
            if (!account.getGrantedScopes().contains(new Scope(s))) throw new GoogleAuthException("NeedPermission");
        }
        return "local:" + accountName;
    }

    /** Tokens are made from the account each time, so there is no cached one to drop. */
    public static void clearToken(Context context, String token) {}
}
