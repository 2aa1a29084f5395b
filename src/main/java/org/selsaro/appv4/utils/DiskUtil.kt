package org.selsaro.appv4.utils

object DiskUtil {

    /**
     * A folder or file name safe on every file system: characters that aren't allowed become "_",
     * leading/trailing dots and spaces go, and the result is at most 240 characters ("(invalid)"
     * when nothing is left).
     */
    fun buildValidFilename(name: String): String {
        val valid = name.trim('.', ' ').map { if (it.code < 32 || it in "\"*/:<>?\\|") '_' else it }
            .joinToString("").take(240).trim('.', ' ')
        return if (valid.isEmpty()) "(invalid)" else valid
    }
}
