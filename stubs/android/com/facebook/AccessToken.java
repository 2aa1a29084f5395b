// Plain stand-in for Facebook Login: the token of the signed-in local account, kept for the process. The account's text form (the
// setting "selsaro.signin.facebook" and the login result) is "id|Name|email|photoUrl".
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;
    private final String[] parts;

    AccessToken(String encoded) {
        parts = (encoded + "||||").split("\\|", -1);
    }

    String part(int i) {
        return parts[i].isEmpty() ? null : parts[i];
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
