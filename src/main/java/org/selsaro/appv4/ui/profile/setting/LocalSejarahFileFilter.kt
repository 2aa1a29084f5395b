/*
 * Chooser filter that keeps directories, so the user can browse, plus files ending in .bak.
 */
package org.selsaro.appv4.ui.profile.setting

import java.io.File

internal object LocalSejarahFileFilter: ((File) -> Boolean) {
    override fun invoke(file: File): Boolean
    {
        return file.isDirectory || file.name.endsWith(".bak")
    }
}
