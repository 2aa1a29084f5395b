/*
 * Reports a failed Google account lookup with a short toast that includes the exception message,
 * shown on the result callback's activity.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener

class GoogleSignInFailureListener (val callback: GoogleSignInResultCallback): OnFailureListener
{
    override fun onFailure(e: Exception) {
        Toast.makeText(callback.activity, "Your Google Sign is fail ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
