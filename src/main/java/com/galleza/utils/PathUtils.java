/*
 * Builds and creates the app's file locations. These are a settings-chosen external files root
 * that every lecture path is appended to, public Documents download targets, and per-user offline
 * cache files under internal storage. getExternalStoragePath picks the root and always returns it
 * with a trailing slash, which the "%sLectures/..." formats rely on because they add no separator.
 * Download titles go through fixPathFragment before reaching DocumentFileUtils. Offline files are
 * named after the signed-in user through getOfflineFile.
 */
package com.galleza.utils;

import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.galleza.App;
import com.galleza.data.CachedDocumentFile;
import com.galleza.storage.pref.P;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public final class PathUtils {

    public static final String ASSET_BASE_URL = "file:///android_asset/";
    public static final String CONF_FILE_NAME = ".conf";

    public static final String HTML_FILE_EXT = ".html";

    /**
     * Parallel to SubstituteChars: the string at each index here is replaced by the string at the
     * same index there, so both arrays must keep the same length and order.
     */
    private static final String[] ReservedChars = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
    private static final String[] SubstituteChars = { "-", "_", "_", "", "-", "(", "", "-", ")"};


    /**
     * Reports a second entry (index 1) from getExternalFilesDirs, which the platform returns for
     * secondary storage; a null entry or blank path counts as absent. Before KitKat it is always
     * false.
     */
    public static boolean hasSDCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files =  App.i().getExternalFilesDirs(null);
            return  (files.length > 1 && files[1] != null && isNotBlank(files[1].getAbsolutePath()));
        } else {
            return false;
        }
    }


    /**
     * True only when settings select an index above 0 and the directory at that index is currently
     * returned non-null; index 0 or a missing volume gives false.
     */
    public static boolean usingExternalStoragePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int filesLocationIndex = P.settings().getFilesLocationIndex();
            if (filesLocationIndex > 0) {
                File[] files =  App.i().getExternalFilesDirs(null);
                if (files.length > filesLocationIndex && files[filesLocationIndex] != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolution order is the settings-selected external files directory, then the primary
     * external files directory, then the storage root plus the fixed path from getAbsoluteAppPath.
     * Each branch yields a path ending in "/"; for example "/storage/x/files" becomes
     * "/storage/x/files/".
     */
    public static String getExternalStoragePath() {
        File dir = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int filesLocationIndex = P.settings().getFilesLocationIndex();
            File[] files =  App.i().getExternalFilesDirs(null);
            if (files.length > filesLocationIndex && files[filesLocationIndex] != null) {
                dir = files[filesLocationIndex];
            }
        }

        if (dir == null) {
            dir = App.i().getExternalFilesDir(null);
        }

        String absDir;
        if (dir != null) {
            absDir = dir.getAbsolutePath();
            if (!absDir.endsWith("/"))
                absDir = String.format("%s/", absDir);
            return absDir;
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath() + getAbsoluteAppPath();
    }

    /**
     * Debuggable builds keep the cache in a ".cache" folder under the external root; other builds
     * use the private internal cache directory.
     */
    public static String getCacheDirPath() {
        if (App.debuggable)
            return new File(getExternalStoragePath(), CACHE_FILE_NAME).getAbsolutePath();
        else
            return App.i().getCacheDir().getAbsolutePath();
    }

    public static final String CACHE_FILE_NAME = ".cache";

    private static String getAbsoluteAppPath() {
        return "/Android/data/com.galleza.mlearning3/files/";
    }

    public static final String NO_MEDIA_NAME = ".nomedia";

    /**
     * Yields <root>Lectures/<classIndex>/, the same layout as getCoursePath.
     */
    public static String getVideoPath(String classIndex) {
        return String.format("%sLectures/%s/", getExternalStoragePath(), classIndex);
    }


    public static String getLecturesPath() {
        return String.format("%sLectures/", getExternalStoragePath());
    }

    public static String getCoursePath(String classIndex) {
        return String.format("%sLectures/%s/", getExternalStoragePath(), classIndex);
    }

    /**
     * Locale.ENGLISH keeps %d in ASCII digits whatever the device locale; e.g. root "/r/", class
     * "C7", lecture 3 gives "/r/Lectures/C7/3/".
     */
    public static String getLecturesPath(String classIndex, int lectureIndex) {
        return String.format(Locale.ENGLISH, "%sLectures/%s/%d/", getExternalStoragePath(), classIndex, lectureIndex);
    }

    /**
     * Unlike the documents path this has no trailing slash, e.g. "/r/Lectures/C7/3/video";
     * getLecturesVideoDir passes it to IOUtils.ensureDir.
     */
    public static String getLecturesVideoPath(String classIndex, int lectureIndex) {
        return String.format(Locale.ENGLISH, "%sLectures/%s/%d/%s", getExternalStoragePath(), classIndex, lectureIndex, "video");
    }

    public static File getLecturesVideoDir(String classIndex, int lectureIndex) {
        String path = getLecturesVideoPath(classIndex, lectureIndex);
        return IOUtils.ensureDir(path);
    }

    public static String getLecturesDocumentsPath(String classIndex, int lectureIndex) {
        return String.format(Locale.ENGLISH, "%sLectures/%s/%d/%s/", getExternalStoragePath(), classIndex, lectureIndex, "docs");
    }

    public static File getLecturesDocumentsDir(String classIndex, int lectureIndex) {
        String path = getLecturesDocumentsPath(classIndex, lectureIndex);
        return IOUtils.ensureDir(path);
    }

    /**
     * Prefix test only, so both http and https URLs match; a null url throws.
     */
    public static boolean isRemoteMedia(String url) {
        return url.startsWith("http");
    }

    public static String getLastBitFromUrl(URI url){
        return url.toString().replaceFirst(".*/([^/?]+).*", "$1");
    }

    public static String getLastBitFromUrl(String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * The mkdirs result is not checked, so the returned File may not exist if creation failed.
     */
    public static File makeDirectory(String path) {
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }


    /**
     * Makes File (filepath) system-compatible
     * @return New valid file path
     */
    private static String fixPathFragment(String path)
    {
        String retVal = path;

        // e.g. "a:b?c" becomes "a-bc", since ":" maps to "-" and "?" to an empty string.
        for (int i = 0 ; i < ReservedChars.length ; i++)
            retVal = retVal.replace(ReservedChars[i], SubstituteChars[i]);

        // A fragment longer than 127 characters is cut to its first 126 before trimming, so spaces
        // exposed at the cut are removed as well.
        retVal = retVal.length() > 127 ? retVal.substring(0, 126) : retVal;

        return retVal.trim();
    }


    /**
     * Below API 19 the Documents folder is built by hand under the storage root; later versions
     * ask the platform for the public Documents directory. The named subfolder is created if
     * missing.
     */
    public static File getExternalDocumentsDir(String folderName) {
        final String ExternalDir = "/Documents";

        File downloads;
        if (Build.VERSION.SDK_INT < 19)
            downloads = new File(Environment.getExternalStorageDirectory() + ExternalDir);
        else
            downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        File dir = new File(downloads, folderName);
        if (!dir.exists()) dir.mkdirs();

        return dir;
    }


    /**
     * Maps a cached document to <Documents>/<fixed app folder>/<course>/<lecture>/<name>, taking
     * the lecture from its parent and the course from its grandparent, so both must exist. Names
     * are used as they are, without fixPathFragment, and only the app folder is created.
     */
    public static File getDownloadFile(CachedDocumentFile cachedFile) {
        String fileName = cachedFile.getName();

        CachedDocumentFile cachedCourse = cachedFile.getParentFile();
        String lectureTitle = cachedCourse.getName();

        String courseTitle = cachedCourse.getParentFile().getName();

        File edusa = getExternalDocumentsDir("에듀스파M");
        edusa = new File(edusa, courseTitle);
        edusa = new File(edusa, lectureTitle);
        edusa = new File(edusa, fileName);
        return edusa;
    }


    /**
     * Each title is sanitised first. Below API 26 the root is the parent of the app folder, the
     * public Documents directory, wrapped in a CachedDocumentFile with no parent; calling
     * getExternalDocumentsDir also creates the app folder. From API 26 the root comes from the
     * stored document-tree preference.
     */
    public static CachedDocumentFile getDownloadFile(String courseTitle, String lectureTitle, String fileName, boolean filename_suffix) {
        courseTitle = fixPathFragment(courseTitle);
        lectureTitle = fixPathFragment(lectureTitle);
        fileName = fixPathFragment(fileName);
        CachedDocumentFile downloads;
        if (Build.VERSION.SDK_INT < 26) {
            DocumentFile folder = DocumentFile.fromFile(getExternalDocumentsDir("에듀스파M").getParentFile());
            downloads = new CachedDocumentFile(null, folder);
        } else {
            downloads = P.docDownloads().getDocRoot();
        }

        return DocumentFileUtils.getDownloadFile(downloads, courseTitle, lectureTitle, fileName, filename_suffix);
    }


    /**
     * Creates <root><dirName> and an empty .nomedia file in it, so media scanners leave its
     * contents out of galleries.
     */
    public static File getExternalDirectory(String dirName) {
        File dir = new File(getExternalStoragePath(), dirName);
        dir.mkdirs();
        IOUtils.ensureFile(new File(dir, NO_MEDIA_NAME), false);
        return dir;
    }

    public static File getExternalFile(String dirName, String fileName, boolean delete) {
        File dir = new File(getExternalStoragePath(), dirName);
        IOUtils.ensureDir(dir);

        File file = new File(dir, fileName);
        IOUtils.ensureFile(file, delete);
        return file;
    }

    public static File getOfflineNewsList() {
        return getInternalFile("offline", "info.board", false);
    }

    public static File getOfflineNoticeList() {
        return getInternalFile("offline", "notice.board", false);
    }

    public static File getOfflineQnaList() {
        return getInternalFile("offline", "qns.board", false);
    }

    public static File getOfflinePhoneHomeBanners() {
        return getInternalFile("offline", "banners.home", false);
    }

    public static File getOfflineTabletMainHomeBanners() {
        return getInternalFile("offline", "banners.home", false);
    }

    public static File getOfflineTabletSubHomeBanners() {
        return getInternalFile("offline", "banners_sub.home", false);
    }

    public static File getOfflineLargePlayerBanners() {
        return getInternalFile("offline", "banners.player", false);
    }

    public static File getOfflineFreeCrs() {
        return getOfflineFile("crs.free");
    }

    public static File getOfflineSubNoteCrs() {
        return getOfflineFile("subNote");
    }

    public static File getOfflineSection(String courseId) {
        return getOfflineFile(courseId);
    }

    /**
     * getOfflineFile adds the user prefix again, so user "u1" asking for userId "u1" yields
     * "u1.u1.viewed".
     */
    public static File getOfflineLastViewed(String userId) {
        return getOfflineFile(String.format("%s.viewed", userId));
    }

    public static File getOfflineMyCrsPaid() {
        return getOfflineFile("crs.Paid");
    }

    public static File getOfflineMyCrsBonus() {
        return getOfflineFile("crs.bonus");
    }

    public static File getEvents() {
        return getOfflineFile("events");
    }


    /**
     * Prefixes the board id with the signed-in user so each account has its own cache; user "u1"
     * and "crs.free" give "offline/u1.crs.free". The "mltests" account is mapped to "guest" and
     * shares the guest files.
     */
    private static File getOfflineFile(String boardId) {
        String user = App.auth().getUserIDWithoutDomain();
        if (user.equals("mltests"))
            user = "guest";

        String fileName = String.format("%s.%s", user, boardId);
        return getInternalFile("offline", fileName, false);
    }



    /**
     * Resolves under the app's private files directory and creates dirName first; the delete flag
     * is handed to IOUtils.ensureFile unchanged.
     */
    public static File getInternalFile(String dirName, String fileName, boolean delete) {
        File dir = new File(App.i().getFilesDir(), dirName);
        IOUtils.ensureDir(dir);

        File file = new File(dir, fileName);
        IOUtils.ensureFile(file, delete);
        return file;
    }

    /**
     * Checks if a String is whitespace, empty ("") or null.
     */
    public static boolean isBlank(CharSequence str) {
        int strLen;
        // Null and zero length return early; otherwise any non-whitespace character ends the scan,
        // so " \t" is blank and " a" is not.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Checks if a String is not empty (""), not null and not whitespace only.<p/>
     * @param str the String to check, may be null
     * @return {@code true} if the String is
     *  not empty and not null and not whitespace*/
    public static boolean isNotBlank(CharSequence str) {
        return !PathUtils.isBlank(str);
    }

    public static String emptyForNull(String str) {
        return str == null ? "" : str;
    }

}
