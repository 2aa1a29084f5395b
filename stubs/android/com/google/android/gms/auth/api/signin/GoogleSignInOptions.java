// Plain stand-in for Google Sign-In (play-services-auth): the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only scopes are kept here, whereas the library's options also carry settings such as a requested
 * ID token or server auth code, and this stub's builder has no methods for those.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().addScope(new Scope("openid")).addScope(new Scope("profile")).build();

    final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    ArrayList<String> scopeUris() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope s : scopes) uris.add(s.getScopeUri());
        return uris;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        private Builder() {}

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        private Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            return addScope(new Scope("email"));
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            addScope(scope);
            for (Scope s : more) addScope(s);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
