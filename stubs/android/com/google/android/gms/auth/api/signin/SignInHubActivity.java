// Plain stand-in for Google Sign-In (play-services-auth): the sign-in screen. It signs in at once, with RESULT_OK,
// the local account given by the system property "selsaro.signin.google" ("id|Display Name|email|photoUrl"), or a fixed default account when unset;
// the account gets the requested scopes, and its email only when "email" was requested.
// Manifest: <activity android:name="com.google.android.gms.auth.api.signin.SignInHubActivity" />
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public class SignInHubActivity extends Activity {
    static final String EXTRA_SCOPES = "scopes";
    private static final String DEFAULT_ACCOUNT = "100000000000000000001|Selsaro Reader|reader@example.com|";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] local = (System.getProperty("selsaro.signin.google", DEFAULT_ACCOUNT) + "|||").split("\\|", -1);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) scopes = new ArrayList<>();
        String email = scopes.contains("email") ? local[2] : "";
        String encoded = local[0] + "|" + local[1] + "|" + email + "|" + local[3] + "|" + String.join(" ", scopes);
        GoogleSignIn.setLastSignedInAccount(this, new GoogleSignInAccount(encoded));
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, encoded));
        finish();
    }
}
