// Plain stand-in for play-services-auth's token API, for GoogleAccountCredential: a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
