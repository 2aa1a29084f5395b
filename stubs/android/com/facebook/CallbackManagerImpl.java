// Plain stand-in for Facebook Login: the callback manager. A login result (request code LOGIN_REQUEST_CODE) with RESULT_OK and an
// account makes that account's token current and reports success; a cancelled one reports cancel; else an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private FacebookCallback<LoginResult> loginCallback;

    CallbackManagerImpl() {}

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        String account = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCOUNT);
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || account == null) {
            loginCallback.onError(new FacebookException("Login failed"));
        } else {
            AccessToken token = new AccessToken(account);
            AccessToken.setCurrentAccessToken(token);
            loginCallback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
