/*
 * Passes the second value of a successful Drive read's pair to the activity's sejarah restore,
 * with a null second value becoming an empty string.
 */
package org.selsaro.appv4.ui.profile.setting

import androidx.core.util.Pair
import com.google.android.gms.tasks.OnSuccessListener

class GoogleDriveFileSuccessListener(val clickListener: GoogleDriveFileClickListener):
    OnSuccessListener<Pair<String, String>> {

    override fun onSuccess(result: Pair<String, String>) {

        clickListener.activity.handleOnRestoreSejarah(result.second ?: "")

    }
}
