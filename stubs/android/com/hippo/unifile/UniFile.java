// Replacement for UniFile (com.hippo.unifile): one file or folder, either a plain java.io.File or a Storage Access
// Framework document reached through androidx.documentfile.
package com.hippo.unifile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import androidx.documentfile.provider.DocumentFile;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public final class UniFile {
    private final Context context;
    private File file;
    private final DocumentFile document;

    private UniFile(Context context, File file, DocumentFile document) {
        this.context = context;
        this.file = file;
        this.document = document;
    }

    public static UniFile fromFile(File file) {
        return file == null ? null : new UniFile(null, file, null);
    }

    /** A file: (or scheme-less) Uri gives a plain file, a content: document or tree Uri a document; else null. */
    public static UniFile fromUri(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) return uri.getPath() == null ? null : fromFile(new File(uri.getPath()));
        DocumentFile document = null;
        if (DocumentsContract.isTreeUri(uri)) document = DocumentFile.fromTreeUri(context, uri);
        else if (DocumentsContract.isDocumentUri(context, uri)) document = DocumentFile.fromSingleUri(context, uri);
        return document == null ? null : new UniFile(context, null, document);
    }

    private UniFile child(DocumentFile d) {
        return d == null ? null : new UniFile(context, null, d);
    }

    public Uri getUri() {
        return file != null ? Uri.fromFile(file) : document.getUri();
    }

    public String getName() {
        return file != null ? file.getName() : document.getName();
    }

    /** The path of a plain file; null for a document. */
    public String getFilePath() {
        return file != null ? file.getPath() : null;
    }

    /** The MIME type, from the extension for a plain file; null for a folder. */
    public String getType() {
        if (document != null) return document.getType();
        if (file.isDirectory()) return null;
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : URLConnection.guessContentTypeFromName(name);
    }

    public boolean exists() {
        return file != null ? file.exists() : document.exists();
    }

    public boolean isDirectory() {
        return file != null ? file.isDirectory() : document.isDirectory();
    }

    public UniFile[] listFiles() {
        if (file != null) {
            File[] files = file.listFiles();
            if (files == null) return null;
            UniFile[] result = new UniFile[files.length];
            for (int i = 0; i < files.length; i++) result[i] = fromFile(files[i]);
            return result;
        }
        if (!document.isDirectory()) return null;
        DocumentFile[] docs = document.listFiles();
        UniFile[] result = new UniFile[docs.length];
        for (int i = 0; i < docs.length; i++) result[i] = child(docs[i]);
        return result;
    }

    public UniFile findFile(String displayName) {
        if (file != null) {
            File f = new File(file, displayName);
            return f.exists() ? fromFile(f) : null;
        }
        return child(document.findFile(displayName));
    }

    /** The named file in this folder, made empty if it did not exist; null when it cannot be made. */
    public UniFile createFile(String displayName) {
        if (file != null) {
            File f = new File(file, displayName);
            try {
                return f.createNewFile() || f.isFile() ? fromFile(f) : null;
            } catch (IOException e) {
                return null;
            }
        }
        DocumentFile existing = document.findFile(displayName);
        if (existing != null) return existing.isFile() ? child(existing) : null;
        return child(document.createFile("application/octet-stream", displayName));
    }

    /** The named folder in this folder, made with its missing parents; null when it cannot be made. */
    public UniFile createDirectory(String displayName) {
        if (file != null) {
            File f = new File(file, displayName);
            return f.mkdirs() || f.isDirectory() ? fromFile(f) : null; // another thread may make it first
        }
        DocumentFile existing = document.findFile(displayName);
        if (existing != null) return existing.isDirectory() ? child(existing) : null;
        return child(document.createDirectory(displayName));
    }

    /** Deletes this file, or this folder with everything in it. */
    public boolean delete() {
        return file != null ? deleteRecursively(file) : document.delete();
    }

    private static boolean deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        return f.delete();
    }

    /** Renames this file within its folder. */
    public boolean renameTo(String displayName) {
        if (file == null) return document.renameTo(displayName);
        File target = new File(file.getParentFile(), displayName);
        if (!file.renameTo(target)) return false;
        file = target;
        return true;
    }

    public InputStream openInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(document.getUri());
    }

    public OutputStream openOutputStream() throws IOException {
        return file != null ? new FileOutputStream(file) : context.getContentResolver().openOutputStream(document.getUri());
    }
}
