// Plain stand-in for Facebook Login: the login screen. It logs in at once, with RESULT_OK, the local account given by the system
// property "selsaro.signin.facebook" ("id|Name|email|photoUrl"), or a fixed default account when unset; the email
// only when the "email" permission was asked. Manifest: <activity android:name="com.facebook.FacebookActivity" />
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_ACCOUNT = "facebookAccount";
    private static final String DEFAULT_ACCOUNT = "1000000000000001|Selsaro Reader|reader@example.com|";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] local = (System.getProperty("selsaro.signin.facebook", DEFAULT_ACCOUNT) + "|||").split("\\|", -1);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        String email = permissions != null && permissions.contains("email") ? local[2] : "";
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, local[0] + "|" + local[1] + "|" + email + "|" + local[3]));
        finish();
    }
}
