package org.selsaro.appv4.utils

import android.content.ContentResolver
import com.hippo.unifile.UniFile
import java.io.File
import java.io.IOException

object UniFileUtils {

    /**
     * The named file in the folder, created when missing.
     */
    fun getOrCreateFile(directory: UniFile, name: String): UniFile = directory.getOrCreateFile(name)

    /**
     * The named folder inside the folder, created (with missing parents) when missing.
     */
    fun getOrCreateSubDirectory(directory: UniFile, name: String): UniFile = directory.getOrCreateSubDirectory(name)

    /**
     * Replaces the file's content with the text.
     */
    fun writeStringToFile(contentResolver: ContentResolver, file: UniFile, text: String) {
        (contentResolver.openOutputStream(file.uri, "wt") ?: file.openOutputStream()).use {
            it.write(text.toByteArray(Charsets.UTF_8))
        }
    }
}

/**
 * The named file in this folder, created (with this folder, when it is a plain one) when missing.
 */
fun UniFile.getOrCreateFile(name: String): UniFile {
    filePath?.let { File(it).mkdirs() }
    return findFile(name) ?: createFile(name) ?: throw IOException("Can't create $name in $uri")
}

/**
 * The named folder inside this one, created with its missing parents; a null name fails.
 */
fun UniFile.getOrCreateSubDirectory(name: String?): UniFile =
    createDirectory(name ?: throw IOException("No folder name")) ?: throw IOException("Can't create $name in $uri")
