/*
 * Ends a failed Drive file read: it hides the loading dialog shown by the click listener and shows
 * a long toast with the exception message.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener

class GoogleDriveFileFailureListener(val clickListener: GoogleDriveFileClickListener):
    OnFailureListener {
    override fun onFailure(e: Exception) {
        clickListener.activity.loading.dismiss()

        Toast.makeText(clickListener.activity, "Error opening file ${e.message}", Toast.LENGTH_LONG)
            .show()
    }

}
