/*
 * Wraps a DocumentFile and caches its answers in nullable fields that are filled on first use and
 * cleared by invalidate. Children are new wrappers that point back to this parent. On Android O
 * and later, one content query over this document prefetches each child's display name and MIME
 * type, so later getName and getType calls skip the provider. createDirectory, createFile and
 * delete keep the parent's cached child list consistent. With cacheChildren false, every listFiles
 * call rebuilds the list.
 */
package com.galleza.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Pair;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import com.galleza.App;
import com.galleza.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class CachedDocumentFile {
    final DocumentFile mWrapped;
    final CachedDocumentFile mParent;
    /**
     * Null means the value has not yet been fetched from the wrapped file; each getter fills its
     * field once and reuses it until invalidate.
     */
    Boolean mCanRead, mCanWrite, mExists, mIsDirectory;
    Long mLastModified, mLength;
    String mName, mType;
    /**
     * Null until listFiles runs with caching on; createFile and invalidate reset it.
     */
    ArrayList<CachedDocumentFile> mListFiles;
    final boolean mCacheChildren;

    //#region Getters
    public DocumentFile getWrappedDocumentFile() {
        return mWrapped;
    }
    public CachedDocumentFile getParentFile() {
        return mParent;
    }
    //#endregion

    //#region Constructors
    public CachedDocumentFile(CachedDocumentFile parent, DocumentFile wrapped) {
        // Name and type start null so they are fetched lazily, and this wrapper caches its
        // children.
        this(parent, wrapped, null, null);
    }
    public CachedDocumentFile(CachedDocumentFile parent, DocumentFile wrapped, String name, String type) {
        this(parent, wrapped, name, type, true);
    }

    //#endregion

    public CachedDocumentFile(CachedDocumentFile parent, DocumentFile wrapped, String name, String type, boolean cacheChildren) {
        this.mParent = parent;
        this.mWrapped = wrapped;
        this.mCacheChildren = cacheChildren;
        this.mName = name;
        this.mType = type;
    }
    //#region Extra Methods
    public void invalidate() {
        // Clears every cached value so the next getter asks the wrapped file again; the parent and
        // wrapped references are kept.
        mCanRead = mCanWrite = mExists = null;
        mName = mType = null;
        mIsDirectory = null;
        mLastModified = mLength = null;
        mListFiles = null;
    }
    //#endregion

    //#region Wrapped Method Calls
    public boolean canRead() {
        if (mCanRead == null) {
            mCanRead = mWrapped.canRead();
        }
        return mCanRead;
    }

    public boolean canWrite() {
        if (mCanWrite == null) {
            mCanWrite = mWrapped.canWrite();
        }
        return mCanWrite;
    }

    public CachedDocumentFile createDirectory(String displayName) {
        // When the child list is already cached, the new wrapper is appended so listFiles sees it
        // without a new query.
        DocumentFile newfile = mWrapped.createDirectory(displayName);
        CachedDocumentFile result = new CachedDocumentFile(this, newfile);
        if (mListFiles != null) {
            mListFiles.add(result);
        }
        return result;
    }

    public static final String MIME_TYPE_DIR = "vnd.android.document/directory";

    public CachedDocumentFile createFile(String mimeType, String extension) {
        DocumentFile newfile = mWrapped.createFile(mimeType, extension);
        CachedDocumentFile result = new CachedDocumentFile(this, newfile);
        if (mListFiles != null) {
            mListFiles.add(result);
        }
        // Unlike createDirectory, the cached list is then dropped, so the next listFiles queries
        // the provider again.
        mListFiles = null;
        return result;
    }

    public boolean delete() {
        boolean result = mWrapped.delete();
        if (result) {
            invalidate();
            // Removal relies on the inherited identity equals, so only this exact wrapper leaves
            // the parent's cached list.
            if (mParent != null && mParent.mListFiles != null) mParent.mListFiles.remove(this);
        }
        return result;
    }

    public boolean exists() {
        if (mExists == null)
            mExists = mWrapped.exists();
        return mExists;
    }

    public String getName() {
        // An empty cached name counts as missing, so it is fetched again on each call.
        if (StringUtils.isNullOrEmpty(mName))
            mName = mWrapped.getName();
        return mName;
    }

    public String getType() {
        if (StringUtils.isNullOrEmpty(mType))
            mType = mWrapped.getType();
        return mType;
    }

    public Uri getUri() {
        return mWrapped.getUri();
    }

    public boolean isDirectory() {
        if (mIsDirectory == null) {
            // On Android O and later the MIME type decides the answer, and it is often prefetched
            // by the parent's listing. The wrapped isDirectory is called only when that type is
            // empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String type = getType();
                if (!StringUtils.isNullOrEmpty(type)) {
                    return mIsDirectory = MIME_TYPE_DIR.equals(type);
                }
            }
            mIsDirectory = mWrapped.isDirectory();
        }
        return mIsDirectory;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public long length() {
        if (mLength == null)
            mLength = mWrapped.length();
        return mLength;
    }

    public CachedDocumentFile findFile(String displayName) {
        // Lists the children, possibly from cache, and returns the first one whose name matches
        // exactly, or null.
        for (CachedDocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    public ArrayList<CachedDocumentFile> listFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return initListFiles19();
        } else {
            return initListFilesLegacy();
        }

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private ArrayList<CachedDocumentFile> initListFiles19() {
        if (mListFiles == null) {
            DocumentFile[] docfilelist = mWrapped.listFiles();
            HashMap<String, Pair<String, String>> dict = listFilesNamesInit();
            ArrayList<CachedDocumentFile> list = new ArrayList<>(docfilelist.length);
            for (DocumentFile file : docfilelist) {
                // Children are matched to the prefetched names and types by document id; a child
                // missing from the map gets a wrapper that looks up its own name and type later.
                String docId = DocumentsContract.getDocumentId(file.getUri());
                Pair<String, String> nameType;
                CachedDocumentFile newcachedDoc;
                if (!dict.containsKey(docId) || (nameType = dict.get(docId)) == null) {
                    newcachedDoc = new CachedDocumentFile(this, file);
                } else {
                    newcachedDoc = new CachedDocumentFile(this, file, nameType.first, nameType.second);
                }
                list.add(newcachedDoc);
            }
            // With caching off, the fresh list is returned but not kept, so each call queries the
            // provider again.
            if (mCacheChildren) {
                mListFiles = list;
            }
            return list;
        }
        return mListFiles;
    }

    private ArrayList<CachedDocumentFile> initListFilesLegacy() {
        if (mListFiles == null) {
            DocumentFile[] docfilelist = mWrapped.listFiles();
            ArrayList<CachedDocumentFile> list = new ArrayList<>(docfilelist.length);
            for (DocumentFile file : docfilelist) {
                CachedDocumentFile newcachedDoc = new CachedDocumentFile(this, file);
                list.add(newcachedDoc);
            }
            if (mCacheChildren) {
                mListFiles = list;
            }
            return list;
        }
        return mListFiles;
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private HashMap<String, Pair<String, String>> listFilesNamesInit() {
        HashMap<String, Pair<String, String>> result = new HashMap<>();
        ContentResolver resolver = App.i().getContentResolver();
        try {
            Uri childrenUri = this.getUri();
            final String[] cursorFields = {
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE,
            };
            // If the query yields no cursor, moveToNext throws and the outer catch leaves the map
            // empty, so every child falls back to lazy lookups.
            try (Cursor c = resolver.query(childrenUri, cursorFields, null, null, null)) {
                while (c.moveToNext()) {
                    String documentId = c.getString(0);
                    String displayName = c.getString(1);
                    String type = c.getString(2);
                    result.put(documentId, new Pair<>(displayName, type));
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }
    //#endregion

}
