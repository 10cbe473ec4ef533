package com.galleza.utils;

import android.content.ContentResolver;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.galleza.ARGS;
import com.galleza.data.CachedDocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Lecture documents in a document tree: root/&lt;app folder&gt;/&lt;course&gt;/&lt;lecture&gt;/&lt;file&gt;.
 * The app folder is the one PathUtils uses for the File view of the same documents.
 */
public final class DocumentFileUtils {

    private static final String MIME_DEFAULT = "application/octet-stream";

    private DocumentFileUtils() {
    }

    /**
     * The document for fileName in the lecture folder. With create false it is only looked up:
     * null when it or one of its folders is missing. With create true, missing folders and the
     * file itself are created (an existing file is returned as it is, so no name gets a
     * provider's " (1)" suffix). Also null when root is null or a creation fails.
     */
    public static CachedDocumentFile getDownloadFile(CachedDocumentFile root, String courseTitle,
                                                     String lectureTitle, String fileName,
                                                     boolean create) {
        if (root == null) {
            return null;
        }
        CachedDocumentFile dir = root;
        for (String name : new String[]{ARGS.DOWNLOAD_DIR_NAME, courseTitle, lectureTitle}) {
            dir = directory(dir, name, create);
            if (dir == null) {
                return null;
            }
        }
        CachedDocumentFile file = dir.findFile(fileName);
        if (file == null && create) {
            file = createFile(dir, fileName);
        }
        return file;
    }

    private static CachedDocumentFile directory(CachedDocumentFile parent, String name, boolean create) {
        CachedDocumentFile dir = parent.findFile(name);
        if (dir != null) {
            return dir.isDirectory() ? dir : null;
        }
        if (!create) {
            return null;
        }
        dir = parent.createDirectory(name);
        return dir.getWrappedDocumentFile() != null ? dir : null;
    }

    private static CachedDocumentFile createFile(CachedDocumentFile dir, String name) {
        if (ContentResolver.SCHEME_FILE.equals(dir.getUri().getScheme())) {
            // A plain-file DocumentFile appends the MIME type's extension to the name it is
            // given, so the file is made directly to keep the name exact.
            File file = new File(dir.getUri().getPath(), name);
            try {
                if (!file.createNewFile() && !file.isFile()) {
                    return null;
                }
            } catch (IOException e) {
                Timber.e(e);
                return null;
            }
            // drops the folder's cached listing, which lacks the new file
            dir.invalidate();
            return new CachedDocumentFile(dir, DocumentFile.fromFile(file));
        }
        CachedDocumentFile file = dir.createFile(mimeType(name), name);
        return file.getWrappedDocumentFile() != null ? file : null;
    }

    /**
     * From the extension, e.g. "a.pdf" gives "application/pdf"; unknown ones give
     * application/octet-stream, with which providers keep the name as given.
     */
    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
        return type != null ? type : MIME_DEFAULT;
    }
}
