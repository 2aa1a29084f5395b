/*
 * Receives the Google sign-in activity result and, only for RESULT_OK with intent data, gets the
 * signed-in account task. Success goes to GoogleSignInSuccessListener and failure to
 * GoogleSignInFailureListener, and both reach the activity through this callback.
 */
package org.selsaro.appv4.ui.profile.setting

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn

class GoogleSignInResultCallback(val activity: SettingActivity): ActivityResultCallback<ActivityResult>
{
    override fun onActivityResult(result: ActivityResult) {
        result.let { _result ->
            if (_result.resultCode == Activity.RESULT_OK)
            {
                _result.data?.let { _data ->

                    GoogleSignIn.getSignedInAccountFromIntent(_data)
                        .addOnSuccessListener(GoogleSignInSuccessListener(this))
                        .addOnFailureListener(GoogleSignInFailureListener(this))

                }
            }
        }
    }
}
