/*
 * Forwards the signed-in Google account from the account task to the activity's
 * handleSignInResult, reached through the result callback that created this listener.
 */
package org.selsaro.appv4.ui.profile.setting

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnSuccessListener

class GoogleSignInSuccessListener (val callback: GoogleSignInResultCallback): OnSuccessListener<GoogleSignInAccount>
{
    override fun onSuccess(googleAccount: GoogleSignInAccount) {

        callback.activity.handleSignInResult(googleAccount)
    }
}
