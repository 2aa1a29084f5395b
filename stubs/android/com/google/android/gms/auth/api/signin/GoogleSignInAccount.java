// Plain stand-in for Google Sign-In (play-services-auth): a signed-in local account. Its text form, used by the setting "selsaro.signin.google", the sign-in
// result and the stored last account, is "id|Display Name|email|photoUrl|scope scope ..." (empty parts allowed).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import com.google.android.gms.common.api.Scope;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String[] parts;
    private final Set<Scope> grantedScopes = new LinkedHashSet<>();

    GoogleSignInAccount(String encoded) {
        parts = (encoded + "|||||").split("\\|", -1);
        for (String s : parts[4].split(" ")) if (!s.isEmpty()) grantedScopes.add(new Scope(s));
    }

    private String part(int i) {
        return parts[i].isEmpty() ? null : parts[i];
    }

    public String getId() {
        return part(0);
    }

    public String getDisplayName() {
        return part(1);
    }

    public String getEmail() {
        return part(2);
    }

    public Uri getPhotoUrl() {
        return part(3) == null ? null : Uri.parse(part(3));
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    /** The Google account of the email, as GoogleAccountCredential takes it; null without an email. */
    public Account getAccount() {
        return getEmail() == null ? null : new Account(getEmail(), "com.google");
    }

    String encode() {
        StringBuilder scopes = new StringBuilder();
        for (Scope s : grantedScopes) scopes.append(scopes.length() == 0 ? "" : " ").append(s.getScopeUri());
        return parts[0] + "|" + parts[1] + "|" + parts[2] + "|" + parts[3] + "|" + scopes;
    }
}
