/*
 * Removes downloaded lecture content from disk as a background task that reports progress out of
 * 100. It lists each directory under the lectures path and collects their numerically named
 * subfolders as content roots. By default, roots matching an enrolled section's lectures path, or
 * holding a visible file under docs, are kept. In delete-all mode the local lectures and both
 * section and lecture tables are wiped, so every root is deleted. Remaining roots are deleted
 * recursively, then lecture directories left empty are removed.
 */
package com.galleza.net.downloaders;

import android.content.Context;

import com.galleza.App;
import com.galleza.data.SectionListItem;
import com.galleza.data.parsers.CrsListUpdater;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class PartialContentDeleter extends BaseTask<Boolean> {
    protected final WeakReference<Context> refContext;
    private final boolean onlyInvalid;

    public PartialContentDeleter(Context context, boolean deleteAll) {
        this.refContext = new WeakReference<>(context);
        // onlyInvalid is the inverse of the constructor flag: deleteAll false means only invalid
        // content is removed.
        this.onlyInvalid = !deleteAll;
    }


    @Override
    public Boolean call() {
        Context context = refContext.get();
        // Index 0 carries the current value and index 1 a fixed maximum of 100, and the same array
        // is published at every step.
        Integer[] progress = new Integer[2];
        progress[1] = 100;
        // A cleared context returns true before any work or progress is done.
        if (context == null) return true;
        progress[0] = 10;
        publishProgress(progress);
        List<SectionListItem> enrolledTerms = App.db().sectionList().select();
        progress[0] = 20;
        publishProgress(progress);
        List<File> lecturesRoots = getAllLectureRoot();
        Set<String> contentRoots = getAllContentRoot(lecturesRoots);
        if (onlyInvalid) {
            progress[0] = 30;
            publishProgress(progress);
            excludeValidContent(enrolledTerms, contentRoots);
        } else {
            // Delete-all mode skips the filtering, so every collected content root is deleted
            // below.
            CrsListUpdater.deleteAllLocalLectures();
            App.db().sectionList().deleteAll();
            App.db().lectureList().deleteAll();
        }
        progress[0] = 40;
        publishProgress(progress);
        deleteContentFolders(progress, contentRoots);
        progress[0] = 90;
        publishProgress(progress);
        deleteLectureFolders(lecturesRoots);
        return true;
    }

    private void deleteLectureFolders(List<File> lecturesRoots) {
        for (File lectures : lecturesRoots) {
            // A lecture directory that still has entries, such as a kept content root, is left in
            // place; only empty ones are deleted.
            if (lectures.list().length > 0) {
                continue;
            }
            lectures.delete();
        }
    }

    private void deleteContentFolders(Integer[] progress, Set<String> contentRoots) {
        // Spreads 50 progress points across the roots: with 4 roots c is 12.5, giving 52, 65, 77
        // and 90. With no roots the loop never runs.
        float c = 50f / contentRoots.size();
        int p = 0;
        for (String path : contentRoots) {
            File file = new File(path);
            IOUtils.deleteRecursive(file);
            p++;
            progress[0] = 40 + (int) (p * c);
            publishProgress(progress);
        }
    }

    /**
     * filter valid content root
     *
     * @param enrolledTerms enrolled terms
     * @param contentRoots  content roots
     */
    private void excludeValidContent(List<SectionListItem> enrolledTerms, Set<String> contentRoots) {
        for (SectionListItem section : enrolledTerms) {
            String lecturesPath = PathUtils.getLecturesPath(section.CrsCode, section.SecNo);
            contentRoots.remove(lecturesPath);
        }
        // Iterating over a copy lets matching paths be removed from contentRoots without breaking
        // the iteration of the HashSet.
        Set<String> clone = new HashSet<>(contentRoots);
        for (String path : clone) {
            File folder = new File(path);
            File[] roots = folder.listFiles();
            // Empty or unlistable folders stay in the set and are therefore deleted.
            if (roots == null || roots.length <= 0) {
                continue;
            }
            boolean isContent = false;
            // The labelled break leaves both loops at the first non-hidden file inside a docs
            // folder.
            root_walk:
            for (File content : roots) {
                if (!content.getName().equals("docs")) {
                    continue;
                }
                File[] docs = content.listFiles();
                for (File doc : docs) {
                    // Names starting with "." are ignored, so a docs folder holding only hidden
                    // files does not keep the root.
                    if (doc.getName().startsWith(".")) {
                        continue;
                    }
                    isContent = true;
                    break root_walk;
                }
            }
            if (isContent) {
                contentRoots.remove(path);
            }
        }
    }

    /**
     * get all lecture root
     *
     * @return lecture root
     */
    private List<File> getAllLectureRoot() {
        final List<File> result = new ArrayList<File>();
        File lectures = new File(PathUtils.getLecturesPath());
        File[] roots = lectures.listFiles();
        // listFiles returns null when the path is missing or is not a directory; the empty result
        // then makes every later step a no-op.
        if (roots == null) {
            return result;
        }
        // filter directory
        for (File dir : roots) {
            if (dir.isDirectory()) {
                result.add(dir);
            }
        }
        return result;
    }

    /**
     * get all lecture content
     *
     * @param lectureFiles lecture directory
     * @return content roots
     */
    private Set<String> getAllContentRoot(List<File> lectureFiles) {
        final Set<String> result = new HashSet<String>();
        // content roots are the numerically named subfolders
        for (File dir : lectureFiles) {
            if (!dir.isDirectory()) {
                continue;
            }
            File[] contentRoots = dir.listFiles();
            for (File root : contentRoots) {
                try {
                    // The parse only filters: a name like "12" is accepted, while "abc" throws, is
                    // logged and is skipped.
                    Integer.parseInt(root.getName());
                    // Stored with a trailing "/", the form that excludeValidContent compares
                    // against getLecturesPath results.
                    result.add(String.format("%s/", root.getPath()));
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }
        return result;
    }
}
