/*
 * Static helpers that keep downloaded lectures in step across the ContentsDatabase2 download
 * records, the app's section and lecture tables, and files under the lecture and course paths. The
 * two public delete methods remove every download record for site "45", or a single section,
 * together with its video file, section row and section directory. softUpdateLocalLectures and
 * hardUpdateLocalLectures copy server fields from freshly fetched lectures onto stored ones
 * matched by CrsCode. The hard variant also drops expired lectures and those missing from the new
 * list, then stores the update time in preferences.
 */
package com.galleza.data.parsers;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.storage.pref.P;
import com.galleza.utils.DateUtils;
import com.galleza.utils.IOUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

import timber.log.Timber;

public final class CrsListUpdater {

    /**
     * Results are ANDed, so one failed step leaves false while the loop still processes the
     * remaining records.
     */
    public static boolean deleteAllLocalLectures() {
        boolean success = true;
        final ContentsDatabase2 db = ContentsDatabase2.getInstance(App.i());
        final List<ZoneDownloadData> list = db.getFileInfoBySiteID("45");
        for (ZoneDownloadData file : list) {
            // The download record is deleted first; if a later step throws, the record is already
            // gone.
            success &= db.deleteFileInfoDetail(file) > 0;
            try {
                // Delete also from CrsList, SectionList
                final String courseCode = file.courseId;
                // A lectureId that is not an integer throws here, which sets success false and
                // skips the file and section cleanup for that record.
                final int sectionNo = Integer.parseInt(file.lectureId);
                // MediaPlayer file
                if (!StringUtils.isBlank(file.filePath)) {
                    final File videoFile = new File((file.filePath));
                    // File.delete returns false when the file does not exist, which also counts as
                    // failure.
                    success &= videoFile.delete();
                }
                App.db().sectionList().deleteSectionListItem(App.auth().getUserID(), "mltests", courseCode, sectionNo);
                final String sectionPath = PathUtils.getLecturesPath(courseCode, sectionNo);
                if (!StringUtils.isBlank(sectionPath)) {
                    IOUtils.deleteRecursive(new File(sectionPath));
                }
            } catch (Exception e) {
                Timber.e(e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Unlike the bulk version, the video delete result is ignored; success reflects only the
     * removal of the download record.
     */
    public static boolean deleteLocalLecture(SectionListItem sectionItem) {
        boolean success = true;
        final ContentsDatabase2 db = ContentsDatabase2.getInstance(App.i());
        final ZoneDownloadData file = db.getFileInfoDetail(sectionItem.fileId);
        success &= db.deleteFileInfoDetail(file) > 0;
        App.db().sectionList().deleteSectionListItem(App.auth().getUserID(), "mltests", sectionItem.CrsCode, sectionItem.SecNo);
        final String sectionPath = PathUtils.getLecturesPath(sectionItem.CrsCode, sectionItem.SecNo);
        if (!StringUtils.isBlank(file.filePath)) {
            final File videoFile = new File((file.filePath));
            videoFile.delete();
        }
        if (!StringUtils.isBlank(sectionPath)) {
            IOUtils.deleteRecursive(new File(sectionPath));
        }
        return success;
    }

    /**
     * Not delete local lectures when updating
     */
    public static List<LectureListItem> softUpdateLocalLectures(int auth, ArrayList<LectureListItem> newItems, boolean forMLTests) {
        // An empty input is returned as is, without loading local lectures.
        if (newItems.size() <= 0) return newItems;
        List<LectureListItem> list = null;
        if (forMLTests) {
            list = App.db().lectureList().select(App.auth().getUserID(auth), "mltests");
        } else {
            list = App.db().lectureList().select(App.auth().getUserID(auth));
        }
        // Matches by CrsCode and takes the first match; unmatched local items stay unchanged and
        // unmatched new items are not added. Changes are made only on the returned objects, with
        // no database update here.
        for (LectureListItem localItem : list) {
            String courseCode = localItem.CrsCode;
            for (LectureListItem newItem : newItems) {
                if (newItem.CrsCode.equals(courseCode)) {
                    localItem.CrsTabMode = newItem.CrsTabMode;
                    localItem.CrsTabName = newItem.CrsTabName;
                    localItem.CrsTypeName = newItem.CrsTypeName;
                    localItem.Subject = newItem.Subject;
                    localItem.LastStudyTime = newItem.LastStudyTime;
                    localItem.NumOfStudiedCourse = newItem.NumOfStudiedCourse;
                    localItem.NumOfCourse = newItem.NumOfCourse;
                    localItem.CourseTime = newItem.CourseTime;
                    localItem.setProfId(newItem.getProfId());
                    // The limit time never decreases: local 30 and new 20 keep 30.
                    localItem.CrsLimitTime = Math.max(localItem.CrsLimitTime, newItem.CrsLimitTime);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Delete local lectures which are out of date
     */
    public static List<LectureListItem> hardUpdateLocalLectures(int auth, List<LectureListItem> newItems, boolean forMLTests) {
        final Date today = DateUtils.getTodayDateOnly();
        List<LectureListItem> localItems = null;
        if (forMLTests) {
            localItems = App.db().lectureList().select(App.auth().getUserID(auth), "mltests");
        } else {
            localItems = App.db().lectureList().select(App.auth().getUserID(auth));
        }

        // Iterates backwards so that remove(i) inside deleteLocalLecture does not shift indices
        // still to be visited.
        for (int i = localItems.size() - 1; i >= 0; --i) {
            LectureListItem localItem = localItems.get(i);
            final String courseCode = localItem.CrsCode;
            boolean deleted = true;
            // These flags are only read when no match was found, and in that case the loop has
            // scanned every new item, so they then describe the whole new list.
            boolean hasPaid = false, hasFree = false, hasBonus = false;
            for (LectureListItem newItem : newItems) {
                hasFree |= newItem.isFree();
                hasPaid |= newItem.isPaid();
                hasBonus |= newItem.isBonus();
                if (newItem.CrsCode.equals(courseCode)) {
                    // This local lecture has same CrsCode with a new lecture
                    deleted = false;
                    final Date finishDate = DateUtils.getExpireDate(localItem.CrsTerm);
                    // Expired only when today is strictly after the expiry date; a null expiry
                    // date counts as not expired.
                    final boolean outOfDate = finishDate != null && today.getTime() > finishDate.getTime();
                    // Is the local lecture out of date or not
                    if (outOfDate) {
                        deleteLocalLecture(localItems, localItem, i);
                    } else {
                        // Update info
                        localItem.CrsTabMode = newItem.CrsTabMode;
                        localItem.CrsTabName = newItem.CrsTabName;
                        localItem.CrsTypeName = newItem.CrsTypeName;
                        localItem.Subject = newItem.Subject;
                        localItem.LastStudyTime = newItem.LastStudyTime;
                        localItem.NumOfStudiedCourse = newItem.NumOfStudiedCourse;
                        localItem.NumOfCourse = newItem.NumOfCourse;
                        localItem.CourseTime = newItem.CourseTime;
                        localItem.setProfId(newItem.getProfId());
                        localItem.CrsLimitTime = Math.max(localItem.CrsLimitTime, newItem.CrsLimitTime);
                        App.db().lectureList().updateLectureListItem(localItem);

                    }
                    break;
                }
            }
            // If same CrsCode was not found in new lectures list
            if (deleted && ((hasPaid && localItem.isPaid()) || (hasFree && localItem.isFree()) || (hasBonus && localItem.isBonus()))) {
                deleteLocalLecture(localItems, localItem, i);
            }
        }
        // Stored on every run, even when nothing changed.
        P.offline().putLastRateUpdateTime(System.currentTimeMillis());
        return localItems;
    }

    /**
     * Course files and section rows are removed only when sections exist and the directory delete
     * succeeds; the item is always dropped from the in-memory list.
     */
    private static void deleteLocalLecture(List<LectureListItem> localItems, LectureListItem localItem, int i) {
        List<SectionListItem> sections = App.db().sectionList().getSectionList(App.auth().getUserID(), "mltests", localItem, true);
        if (sections.size() > 0) {
            String coursePath = PathUtils.getCoursePath(localItem.CrsCode);
            boolean deleted = IOUtils.deleteRecursive(new File(coursePath));
            if (deleted) {
                App.db().sectionList().deleteSectionList(App.auth().getUserID(), "mltests", localItem.CrsCode);
            }
        }
        localItems.remove(i);
    }

}
