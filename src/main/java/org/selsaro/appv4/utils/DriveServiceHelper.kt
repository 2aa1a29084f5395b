package org.selsaro.appv4.utils

import androidx.core.util.Pair
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.util.concurrent.Executors

/**
 * Google Drive v3 calls for the history backups, each run off the main thread as a Task.
 */
class DriveServiceHelper(private val drive: Drive) {

    private val executor = Executors.newSingleThreadExecutor()

    private fun mimeType(isTextData: Boolean) = if (isTextData) "text/plain" else "application/json"

    /**
     * Files matching the Drive query; a search also asks for each file's name and time.
     */
    fun queryFiles(query: String, isSearch: Boolean = false): Task<FileList> = Tasks.call(executor) {
        val request = drive.files().list().setQ(query).setSpaces("drive")
        if (isSearch) request.fields = "files(id, name, modifiedTime)"
        request.execute()
    }

    /**
     * A folder in the Drive's root; gives its id.
     */
    fun createFileFolder(name: String): Task<String> = createFolder(null, name)

    fun createFolder(parentId: String?, name: String): Task<String> = Tasks.call(executor) {
        val metadata = File().setName(name).setMimeType("application/vnd.google-apps.folder")
        if (parentId != null) metadata.parents = listOf(parentId)
        drive.files().create(metadata).setFields("id").execute().id
    }

    /**
     * A new file with the content in the folder; gives its id.
     */
    fun createFile(folderId: String, name: String, content: String, isTextData: Boolean): Task<String> =
        Tasks.call(executor) {
            val metadata = File().setName(name).setMimeType(mimeType(isTextData)).setParents(listOf(folderId))
            val media = ByteArrayContent.fromString(mimeType(isTextData), content)
            drive.files().create(metadata, media).setFields("id").execute().id
        }

    /**
     * Replaces the name and content of the file.
     */
    fun saveFile(fileId: String, name: String, content: String, isTextData: Boolean): Task<Void?> =
        Tasks.call(executor) {
            val metadata = File().setName(name)
            drive.files().update(fileId, metadata, ByteArrayContent.fromString(mimeType(isTextData), content)).execute()
            null
        }

    /**
     * The file's name and its content as text.
     */
    fun readFile(fileId: String): Task<Pair<String, String>> = Tasks.call(executor) {
        val name = drive.files().get(fileId).execute().name
        val content = drive.files().get(fileId).executeMediaAsInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
        Pair(name, content)
    }
}
