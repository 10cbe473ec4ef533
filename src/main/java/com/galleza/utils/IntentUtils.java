/*
 * Builds and starts Android intents for sharing text, email, dialing, opening documents, web pages
 * and app settings. Most launches go through safeLaunchActivity, which refuses to start anything
 * while the app is in the background and turns exceptions into a false result, optionally with a
 * toast. launchSend and launchDocument call startActivity themselves but first check
 * App.isForeground. launchDocument picks a MIME type from the file extension, may extract a zip
 * archive instead of opening it, and otherwise shows a viewer chooser. If that launch fails, it
 * falls back to a store page for a known viewer package.
 */
package com.galleza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.CachedDocumentFile;
import com.galleza.storage.pref.P;

import java.util.List;

import timber.log.Timber;

public final class IntentUtils {

    /**
     * Each supported extension has a MIME type and a viewer package id; the package id is only
     * used to build the store link when no viewer can be launched.
     */
    private static final String zip = "zip";
    private static final String zipMime = "application/zip";
    private static final String zipPkg = "com.alphainventor.filemanager";
    private static final String rar = "rar";
    private static final String rarPkg = "ru.zdevs.zarchiver";
    private static final String rarMime = "application/zip";
    private static final String hwp = "hwp";
    private static final String hwpMime = "application/x-hwp";
    private static final String hwpPkg = "com.tf.thinkdroid.viewer";
    private static final String pdf = "pdf";
    private static final String pdfMime = "application/pdf";
    private static final String pdfPkg = "com.adobe.reader";

    /**
     * Launch an intent for sending a chooser
     *
     * @param title   chooser title
     * @param subject subject
     * @param text    content
     * @return true if app is launched
     */
    public static boolean launchSend(Activity activity, String title, String subject, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // A blank subject or text is left out rather than sent as an empty extra.
            if (subject.trim().length() > 0) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (text.trim().length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            if (App.isForeground()) {
                activity.startActivity(Intent.createChooser(intent, title));
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    public static boolean launchEmail(Activity activity, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

        if (subject.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text.trim().length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return safeLaunchActivity(activity, intent, R.string.intent_no_email_app);
    }

    public static boolean launchDialer(Activity activity, String phone) {
        // Accepts numbers with or without the "tel:" scheme; for example "123" becomes "tel:123".
        if (!phone.startsWith("tel:")) {
            phone = "tel:" + phone;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return safeLaunchActivity(activity, intent, R.string.intent_no_phone);
    }

    public static boolean launchDocument(Activity activity, CachedDocumentFile file) {
        String filename = file.getName();
        if (filename == null) return false;

        // Lower-cased so "Report.PDF" matches "pdf".
        String ext = StringUtils.substringAfterLast(filename.toLowerCase(), ".");
        String intentType;
        String mimeType;
        String intentPkg = null;
        if (ext.equals(zip)) {
            intentType = zipMime;
            mimeType = zipMime;
            intentPkg = zipPkg;
        } else if (ext.equals(rar)) {
            intentType = rarMime;
            mimeType = rarMime;
            intentPkg = rarPkg;
        } else if (ext.equals(hwp)) {
            intentType = hwpMime;
            mimeType = hwpMime;
            intentPkg = hwpPkg;
        } else if (ext.equals(pdf)) {
            intentType = pdfMime;
            mimeType = pdfMime;
            intentPkg = pdfPkg;
        } else {
            // Other extensions use the platform's MIME table; no match leaves nothing to open the
            // file with, so false is returned.
            intentType = mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (StringUtils.isNullOrWhitespace(mimeType)) {
                return false;
            }
        }

        try {
            // Any type equal to the zip MIME type is first handed to ZipUtils.extract; on success
            // a toast names the destination under the download root and no viewer is shown. A
            // false result or an exception falls through to the viewer path.
            if (intentType.equals(zipMime) && ZipUtils.extract(file)) {
                CachedDocumentFile docRoot = P.docDownloads().getDocRoot();
                if (docRoot != null) {
                    String msg = ResUtils.getString(R.string.msg_extracted_to,
                            String.format("%s/%s", docRoot.getName(), "SampleAcademyM"));
                    ToastUtils.showToast(App.i(), msg);
                }
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        try {
            Uri fileUri;
            // From API 26 the document's own URI is used; older versions share the downloaded file
            // through a FileProvider URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fileUri = file.getUri();
            } else {
                fileUri = FileProvider.getUriForFile(activity, String.format("%s.DocProvider",
                        "com.galleza.mlearning3"), PathUtils.getDownloadFile(file));
            }

            Intent docIntent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces all flags, so it must come before the addFlags calls; the read
            // grant lets the chosen app open the URI.
            docIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            docIntent.addCategory(Intent.CATEGORY_DEFAULT);
            docIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            docIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            docIntent.setDataAndType(fileUri, intentType);
            // While the app is in the background nothing is started and false is returned.
            if (App.isForeground()) {
                activity.startActivity(Intent.createChooser(docIntent,
                        activity.getString(R.string.app_name)));
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
            // A launch failure shows a toast and, for the four known extensions, tries to open the
            // store page of the matching viewer package.
            ToastUtils.showToast(activity, R.string.intent_no_pdf_viewer);
            if (StringUtils.isNotBlank(intentPkg)) {
                try {
                    String link = activity.getString(R.string.link_store, intentPkg);
                    return safeLaunchActivity(activity, new Intent(
                            Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception ee) {
                    Timber.e(ee);
                }
            }
        }
        return false;
    }

    public static boolean launchWeb(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/html");
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Launches only when at least one activity resolves the intent; otherwise returns false
        // without trying.
        if (infos.size() > 0) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return safeLaunchActivity(context, intent);
        }
        return false;
    }

    public static boolean launchAppSettings(Context context, String pkgName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + pkgName));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return safeLaunchActivity(context, intent);
    }

    public static boolean safeLaunchActivity(Context context, Intent intent) {
        if (App.isBackground()) return false;

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Returns true if the activity was launched; on failure a toast is shown and false is returned.
     */
    private static boolean safeLaunchActivity(Context context, Intent intent, int errMsgId) {
        if (!IntentUtils.safeLaunchActivity(context, intent)) {
            // An errMsgId of 0 suppresses the toast.
            if (errMsgId != 0) ToastUtils.showToast(context, errMsgId);
            return false;
        }
        return true;
    }
}
