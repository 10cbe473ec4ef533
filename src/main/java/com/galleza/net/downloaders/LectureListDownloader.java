/*
 * Builds the lecture list for one lecture type from cached XML files: paid or bonus courses from a
 * per-api "my courses" file, and free courses from a shared file. Each file is first refreshed
 * from the network. onPreCall may fill mItems from the existing files first. call downloads and
 * parses, and if the parse fails or yields no items it downloads and parses again with
 * alternatives included. Off the main thread it also warms a professor image cache, throttled per
 * professor by stored timestamps. For paid types, subjects derived from course codes drive the
 * push-topic subscriptions kept in preferences.
 */
package com.galleza.net.downloaders;

import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.LectureListMeta;
import com.galleza.data.consts.LECTURES;
import com.galleza.data.parsers.CrsListXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.services.FCMMessagingService;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public abstract class LectureListDownloader extends NetworkTask {
    public final ArrayList<LectureListItem> mItems;
    public final LectureListMeta meta;

    /**
     * Tab mode to tab name, rebuilt from mItems after each paid or bonus parse; when items share a
     * mode, the last one's name wins.
     */
    public final SparseArray<String> crsTabs = new SparseArray<>();

    protected final boolean force;
    private final boolean includeBoth;
    private final int api;
    protected int lectureType;

    /**
     * meta exists only for paid types; other types pass null to the parser.
     */
    private LectureListDownloader(int lectureType, int api, boolean force, boolean includeBoth) {
        super();
        this.lectureType = lectureType;
        this.api = api;
        this.force = force;
        this.includeBoth = includeBoth;
        this.meta = LectureListItem.isPaid(lectureType) ? new LectureListMeta() : null;
        this.mItems = new ArrayList<>();
    }

    /**
     * Uses lecture type 0 and api 0.
     */
    protected LectureListDownloader(boolean force, boolean includeBoth) {
        this(0, 0, force, includeBoth);
    }

    /**
     * Derives the lecture type from the api through LECTURES.apiLectureType.
     */
    protected LectureListDownloader(int api, boolean force, boolean includeBoth) {
        this(LECTURES.apiLectureType(api), api, force, includeBoth);
    }

    @Override public void onPreCall() {
        super.onPreCall();
        // The preload runs only when not forced and the network is up; it reads the existing files
        // with neither free nor alternative items, before call refreshes them.
        if (!force && App.hasNetwork()) {
            // load from offline file
            loadItemsFromFile(false, false);
        }
    }

    @Override public Boolean call() {
        boolean result;
        this.cacheMyCrs(includeBoth);
        if (isCancelled()) return false;
        // On the first pass alternatives are included only for api 1; the retry below always
        // includes them.
        result = loadItemsFromFile(includeBoth, api == 1);
        if (isCancelled()) return false;
        // retry with cacheMyCrs when items zero
        if (!result || mItems.size() == 0) {
            Timber.i("no-items retrying...");
            cacheMyCrs(includeBoth);
            if (isCancelled()) return false;
            result = loadItemsFromFile(includeBoth, true);
        }
        return result;
    }

    /**
     * Clears mItems, then parses the my-courses file for paid or bonus types; other types skip
     * straight to the free step with result true. The free file is appended only if the earlier
     * step succeeded and either includeFree is set or the type is free, so the result reflects the
     * last parse performed.
     */
    protected boolean loadItemsFromFile(boolean includeFree, boolean includeAlternative) {
        boolean result;
        try {
            mItems.clear();
            Reader input;
            if (LectureListItem.isPaid(lectureType) || LectureListItem.isBonus(lectureType)) {
                input = InStream.readerFromFile(getOfflineMyCrs(api));
                CrsListXmlParser parser = new CrsListXmlParser(this, App.auth().getUserID(), lectureType, mItems, meta);
                result = parser.parse(input, includeAlternative);
                crsTabs.clear();
                for (LectureListItem it : mItems) {
                    crsTabs.put(it.CrsTabMode, it.CrsTabName);
                }
            } else {
                result = true;
            }
            if (result && (includeFree || LectureListItem.isFree(lectureType))) {
                input = InStream.readerFromFile(getOfflineFreeCrs());
                // Free courses are parsed with a fixed id string in place of the user id and
                // without meta.
                CrsListXmlParser parser = new CrsListXmlParser(this, "mltests", lectureType, mItems, null);
                result = parser.parse(input, false);
            }

            // professor images are only cached off the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Progress is published once, before image caching starts.
                publishProgress(null);
                OkHttpClient client = App.getClient();
                for (LectureListItem it : mItems) {
                    if (isCancelled()) return false;

                    String profId = it.getProfId();
                    if (!StringUtils.isNotBlank(profId)) continue; // no cache needed
                    // True when this professor's cache interval has elapsed; it is turned off
                    // again if getProfImageFile already finds a file.
                    boolean loadImage = P.lectureList("mltests").professorImageCacheElapsed(profId);
                    if (loadImage) {
                        File file = it.getProfImageFile();
                        if (file != null) {
                            loadImage = false;
                        }
                    }
                    if (loadImage) {
                        // Tries the new URL first and the old one as a fallback. The timestamp is
                        // stored either way, so a professor whose downloads both failed is not
                        // retried until the interval elapses again.
                        boolean cached = downloadSync(client, it.newProfImageUrl);
                        if (!cached) {
                            downloadSync(client, it.oldProfImageUrl);
                        }
                        P.lectureList("mltests").setProfessorImageCacheTime(profId, System.currentTimeMillis());
                    }
                }
            }

        } catch (IOException e) {
            Timber.e(e);
            result = false;
        }
        return result;
    }

    /**
     * Returns true at once when the cache file for the URL already exists. Otherwise it runs a
     * blocking GET and closes the response without reading the body. Success needs code 200
     * exactly, so a 204 counts as failure and any file at the cache path is deleted.
     */
    private boolean downloadSync(OkHttpClient client, String url) {
        boolean result = true;
        File dest = IOUtils.getCacheFile(url, 1);
        if (dest.exists()) {
            return true;
        }
        try {
            Uri uri = Uri.parse(url);
            Request.Builder builder = new Request.Builder().url(uri.toString());

            Response response = client.newCall(builder.build()).execute();
            response.close();

            result = result && response.isSuccessful();
            result = result && response.code() == 200;

            if (!result) {
                if (dest.exists()) {
                    dest.delete();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
        return result;
    }

    /**
     * Downloads the my-courses file only when the network is up, the type is paid or bonus, and
     * the user is paid. Downloads the free file when the network is up and the type is free, or
     * whenever includeFree is set. Because result starts false and the free step uses &=, a run
     * where only the free branch executes returns false. call ignores this value.
     */
    private boolean cacheMyCrs(boolean includeFree) {
        boolean result = false;
        if (App.hasNetwork() && (LectureListItem.isPaid(lectureType) || LectureListItem.isBonus(lectureType)) && App.auth().isPaidUser()) {
            String url = getMyCrsUri(api);
            result = super.httpRequestGet(getOfflineMyCrs(api), url);
            // update subjects for firebase
            if (LectureListItem.isPaid(lectureType)) {
                // The subjects are computed from mItems as it stands now, which holds the previous
                // parse rather than the file just downloaded.
                refreshSubjectsSubscriptions();
            }
        }
        if ((App.hasNetwork() && LectureListItem.isFree(lectureType)) || includeFree) {
            String url = UrlHelper.getFreeCrsUrl();
            result &= super.httpRequestGet(getOfflineFreeCrs(), url);
        }
        return result;
    }

    /**
     * Reads item.CrsCode. Longer prefixes are tested before shorter ones, so "020301..." maps to
     * "Cop" while "0201..." falls through to "Gov".
     */
    private String getSubjectForOpenCrsCode(LectureListItem item) {
        String fcm;
        String OpenCrsCode = item.CrsCode;
        if (OpenCrsCode.startsWith("0203") || OpenCrsCode.startsWith("0304")) {
            fcm = "Cop";
        } else if (OpenCrsCode.startsWith("0101") || OpenCrsCode.startsWith("0103") || OpenCrsCode.startsWith("0105") || OpenCrsCode.startsWith("0110")) {
            fcm = "Land";
        } else if (OpenCrsCode.startsWith("02")) {
            fcm = "Gov";
        } else if (OpenCrsCode.startsWith("06")) {
            fcm = "Teach";
        } else if (OpenCrsCode.startsWith("10")) {
            fcm = "Language";
        } else {
            fcm = "Etc";
        }
        return fcm;
    }

    /**
     * building list of unique subjects from remote list to check against saved ones and refresh
     */
    private void refreshSubjectsSubscriptions() {
        // An empty set leaves subscriptions untouched. Otherwise the saved topics are replaced
        // whenever the sets differ. For example, saved {Gov} against new {Gov, Land} differ in
        // size, so Gov is unsubscribed and both are subscribed. Debug topics are added on every
        // call.
        Set<String> courses = new HashSet<>();
        for (LectureListItem it : mItems) {
            courses.add(getSubjectForOpenCrsCode(it));
        }
        FCMMessagingService.addDebugTopics();
        Set<String> saved = P.notifications().getSubjects();
        if (courses.size() != 0 && (courses.size() != saved.size() || !saved.containsAll(courses))) {
            FCMMessagingService.removeSubjectTopics(saved);
            FCMMessagingService.addSubjectTopics(courses);
            P.notifications().putSubjects(courses);
        }
    }

    /**
     * Api values 0 and 1 select the paid feed; 2 and above select bonus.
     */
    private static String getMyCrsUri(int api) {
        return api < 2 ? UrlHelper.getMyCrsPaidUrl() : UrlHelper.getMyCrsBonusUrl();
    }

    private static File getOfflineMyCrs(int api) {
        return api < 2 ? PathUtils.getOfflineMyCrsPaid() : PathUtils.getOfflineMyCrsBonus();
    }

    private static File getOfflineFreeCrs() {
        return PathUtils.getOfflineFreeCrs();
    }

}
