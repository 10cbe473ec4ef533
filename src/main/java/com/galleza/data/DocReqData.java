/*
 * Describes one lecture document to download, with its course, section, title and download
 * bookkeeping. PathUtils maps it to two locations: a temporary file in the lectures documents
 * directory and the final offline file.
 */
package com.galleza.data;

import android.net.Uri;

import com.galleza.utils.PathUtils;

import java.io.File;
import java.util.Locale;

public final class DocReqData {

    public String downloadUrl;
    public String crsCode;
    public String crsName;
    public int secNo;
    public String secName;
    public String docTitle;

    public int downloadStatus;
    public long downloadId;
    public long downloadQueueId;
    public long id;

    public Uri getUri() { return Uri.parse(downloadUrl); }

    public File tmpFile() {
        File fileDir = PathUtils.getLecturesDocumentsDir(crsCode, secNo);
        // Names the temporary file after the URL's last path segment plus ".tmp", so a segment
        // "notes.pdf" becomes "notes.pdf.tmp".
        return new File(fileDir, String.format("%s.%s", getUri().getLastPathSegment(), "tmp"));
    }

    public CachedDocumentFile offlineFile() {
        return offlineFile(false);
    }

    public CachedDocumentFile offlineFile(boolean force) {
        return PathUtils.getDownloadFile(crsName, secName, docTitle, force);
    }

    public DocReqData() {}

    public DocReqData(String aUrl, String aTitle, String aCrsCode, String aCrsName, int aSecNo, String aSecName) {
        downloadUrl = aUrl;
        crsCode = aCrsCode;
        crsName = aCrsName;
        secNo = aSecNo;
        secName = aSecName;
        docTitle = aTitle;
    }

    public static DocReqData createItem(SectionFile sf) {
        // SectionFile's name becomes docTitle, and the download status and id fields keep their
        // default of zero.
        DocReqData result = new DocReqData(sf.url, sf.name, sf.CrsCode, sf.CrsName, sf.SecNo, sf.SecName);
        return result;
    }

    @Override
    public String toString() {
        // Gives "ReqData: C01-3-Intro" for course C01, section 3 and title Intro.
        return String.format(Locale.KOREAN, "ReqData: %s-%d-%s", crsCode, secNo, docTitle);
    }
}
