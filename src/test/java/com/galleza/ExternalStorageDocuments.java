/*
 * Maps document ids of the form "primary:" plus a relative path onto real files under the external
 * storage directory, so that tree code using DocumentFile can list, open, create and delete files
 * in tests. install registers an instance for the device provider's authority. query, openFile and
 * call each turn the id in the request URI into a File through file(), and id() forms the ids of
 * children. addRow reads each row from the file's state at query time, so nothing is cached
 * between calls.
 */
package com.galleza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stands in for the system's external storage documents provider, which a device has and
 * Robolectric has not: the documents are the files under Environment.getExternalStorageDirectory(),
 * the id of one is "primary:" + its path under it. Only what DocumentFile's tree documents ask:
 * queries of a document or its children, opening, and the create and delete calls of
 * DocumentsContract. (A plain provider, as Robolectric's resolver queries in the form
 * DocumentsProvider refuses.)
 */
public class ExternalStorageDocuments extends ContentProvider {

    /**
     * The real external storage provider's authority, so that document and tree URIs built for it
     * resolve to this provider.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    /**
     * The projection used when a query passes none; addRow fills these same columns.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Must run before any URI with AUTHORITY is resolved; creating the provider with this
     * ProviderInfo is what ties it to the authority.
     */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
    }

    /**
     * Drops the prefix and resolves the rest against the storage root: "primary:Download/a.mp4"
     * becomes root/Download/a.mp4, and "primary:" alone is the root. Any other id throws, which
     * query turns into null and openFile passes on.
     */
    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT)) throw new FileNotFoundException(documentId);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length()));
    }

    /**
     * Keeps ids in the shape file() expects: the root id ends in a colon, so "primary:" with
     * "Movies" gives "primary:Movies", and a deeper child gets a slash, "primary:Movies/x.mp4".
     */
    private static String id(String parentDocumentId, String name) {
        return parentDocumentId.endsWith(":") ? parentDocumentId + name : parentDocumentId + "/" + name;
    }

    /**
     * MatrixCursor's row builder skips columns missing from the projection, so this works for any
     * requested subset. Deletion is always flagged; directories also allow creating children, and
     * files allow writing.
     */
    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean dir = file.isDirectory();
        // A name without a known extension gives null here, and the type falls back to
        // application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                        | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document (…/document/&lt;id&gt;) or its children (…/document/&lt;id&gt;/children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        try {
            File file = file(documentId);
            // A children URI ends in "children"; listFiles gives null for a missing path or a
            // plain file, which leaves the cursor empty. A missing single document also yields an
            // empty cursor, not null.
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) addRow(cursor, id(documentId, child.getName()), child);
            } else if (file.exists()) {
                addRow(cursor, documentId, file);
            }
        } catch (FileNotFoundException e) {
            // Only ids outside "primary:" reach this.
            return null;
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "r", "w", "rw" and the like into open flags.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The DocumentsContract helpers pass the target in EXTRA_URI: the parent directory for
        // create, the document itself for delete.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File file = new File(file(documentId), name);
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // mkdir and createNewFile return false when the name already exists, so a
                // duplicate name fails rather than getting a new name.
                if (dir ? !file.mkdir() : !file.createNewFile()) throw new IOException(file.getPath());
                // The new document's URI stays on the caller's tree, with its id formed as query
                // would list it.
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id(documentId, name)));
            } else if ("android:deleteDocument".equals(method)) {
                // File.delete fails on a directory that still has files, so such deletes throw.
                if (!file(documentId).delete()) throw new IOException(documentId);
            }
        } catch (IOException e) {
            // call cannot throw checked exceptions, so failures reach the caller as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Any other method name gets this empty bundle.
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only query, openFile and call serve the contract's requests.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
