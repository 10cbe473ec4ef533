/*
 * Downloads a course's section list XML into a cache file and parses it into secItems. onPreCall,
 * when the refresh is not forced and the device is online, first parses whatever file is already
 * cached. call() downloads, parses, and downloads once more if parsing failed or produced no
 * items. Online, the parsed list is used directly. Offline, it is replaced by the user database's
 * list, enriched with saved video positions and with study times matched from the parsed file.
 * isLastStudied switches both the download URL and the cache file.
 */
package com.galleza.net.downloaders;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.data.parsers.SectionListXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.storage.pref.P;
import com.galleza.storage.pref.SectionList;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.InStream;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import timber.log.Timber;

public class SectionListDownloader extends NetworkTask {

    private final LectureListItem mLectureListItem;
    protected final SectionListItems secItems;
    private final boolean isLastStudied;
    protected final boolean force;

    public SectionListDownloader(LectureListItem lectureListItem, boolean force) {
        this(lectureListItem, force, false);
    }

    public SectionListDownloader(LectureListItem lectureListItem, boolean force, boolean loadLastStudied) {
        this.force = force;
        mLectureListItem = lectureListItem;
        secItems = new SectionListItems();

        isLastStudied = loadLastStudied;
    }

    @Override
    public void onPreCall() {
        super.onPreCall();

        // Parses the existing file without real section numbers, so a list is available before the
        // download finishes.
        if (!force && App.hasNetwork()) loadItems(false);
    }

    @Override
    public Boolean call() {
        // Offline, cacheSection returns false, so the first load is skipped. The retry's
        // cacheSection is also false, and the method ends with loadItems(false) on the existing
        // file.
        boolean cached = cacheSection();
        if (isCancelled()) return false;

        if (cached) {
            boolean result = loadItems(true);
            if (isCancelled()) return false;
            // A successful parse that gives zero items still goes to the retry.
            if (result && secItems.size() > 0) return true;
        }

        Timber.i("no-items retrying...");
        boolean recached = cacheSection();
        return !isCancelled() && loadItems(recached);
    }

    /**
     * 새로운 개체에 파일의 목록을 얻은 뒤,
     * 온라인 모드면 그대로 리스트 업데이트,
     * 오프라인 모드면 유저 DB 의 목록(시청 위치 포함)과 종합해서 업데이트
     */
    protected boolean loadItems(boolean concrete) {
        // Parses into a temporary list so that a failed parse leaves the current secItems
        // untouched.
        SectionListItems tmpItems = new SectionListItems();
        if (!loadFromFile(tmpItems, concrete)) return false;

        secItems.clear();
        if (App.hasNetwork()) {
            secItems.loadItems(tmpItems);
        } else {
            List<SectionListItem> userList = syncLectures(tmpItems, false);
            secItems.loadItems(userList);
        }

        return true;
    }

    /**
     * 파일 목록 로드
     */
    protected boolean loadFromFile(SectionListItems sectionItems, boolean loadRealSectionNo) {
        try {
            // A missing or unreadable cache file ends in the IOException branch and returns false.
            Reader reader = InStream.readerFromFile(getOfflineSection());
            if (new SectionListXmlParser(this, mLectureListItem, sectionItems).parse(reader, loadRealSectionNo)) {
                return true;
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * 유저 DB 목록(시청 위치 포함)과 galleza 수강 현황(누적 시간 포함) 목록을 종합해서 제공
     */
    protected List<SectionListItem> syncLectures(SectionListItems lectureListItems, boolean loadTemporarySecNo) {
        List<SectionListItem> userList = App.db().sectionList().getSectionList(mLectureListItem.userId, "mltests", mLectureListItem, loadTemporarySecNo);
        if (userList.size() > 0) {
            SectionList lectureState = P.sectionList(mLectureListItem.userId, mLectureListItem.CrsCode);
            for (SectionListItem userResource : userList) {
                // Each database section takes its saved video position from the course's
                // preference store.
                userResource.SecPosition = lectureState.getVideoPosition(userResource.SecNo);

                // assign time from KL sectionlist
                for (int i = 0; i < lectureListItems.size(); i++) {
                    SectionListItem remoteResource = lectureListItems.get(i);
                    if (remoteResource.CrsCode.equals(userResource.CrsCode) && remoteResource.SecNo == userResource.SecNo) {
                        userResource.SecStudyTime = remoteResource.SecStudyTime;
                        break;
                    }
                }
            }
        }
        return userList;
    }

    private boolean cacheSection() {
        if (App.hasNetwork()) {
            final String url = isLastStudied ? UrlHelper.getLastStudiedCrsUrl(mLectureListItem) : UrlHelper.getSectionListUrl(mLectureListItem);
            // Writes the response into the same file that loadFromFile reads.
            return httpRequestGet(getOfflineSection(), url);
        }
        return false;
    }

    private File getOfflineSection() {
        if (isLastStudied) return PathUtils.getOfflineLastViewed(mLectureListItem.CrsCode);
        else return PathUtils.getOfflineSection(mLectureListItem.CrsCode);
    }
}
