/*
 * Records the tapped item index in a shared IntRef without closing the dialog; for example,
 * tapping the third item stores 2.
 */
package org.selsaro.appv4.ui.profile.setting

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class LoadModeClickListener(private val loadMode: Ref.IntRef) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, element: Int) {
        loadMode.element = element
    }
}
