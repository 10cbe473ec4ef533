package com.galleza.net.downloaders;

import android.util.Xml;

import com.galleza.R;
import com.galleza.data.SubNoteListItem;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

/**
 * Sends one sub note request; the modes are SubNoteActivity's (0 create, 1 view, 2 modify,
 * 3 delete).
 * <ul>
 * <li>View (SubNoteV.asp) answers with the note as in the course list, SecTime first:
 * {@code <NoteTurn><SecTime>..</SecTime><NoteContent>..</NoteContent></NoteTurn>}, under any root.
 * An answer without NoteContent counts as a failure.</li>
 * <li>Create and modify (SubNoteW.asp) POST the form field NoteContent, the item's escaped text,
 * as QnaExecutor sends Subject and Message. Write and delete (SubNoteD.asp) answer
 * {@code <Result>1</Result>} under any root; "1" is success.</li>
 * </ul>
 */
public class SubNoteDownloader extends NetworkTask {
    public final int mode;
    private final String mUrl;
    private final WeakReference<SubNoteListItem> refItem;
    private final WeakReference<SubNoteInterface> refCallback;
    private Map<String, String> params;

    public SubNoteDownloader(SubNoteInterface callback, int moduleFlag, String url, SubNoteListItem item) {
        this.mode = moduleFlag;
        this.mUrl = url;

        // mode 0: create, 1: view, 2: modify, 3: delete
        if (mode == 0 || mode == 2) {
            params = new HashMap<>();
            params.put("NoteContent", item.getContentRaw());
        }

        this.refItem = new WeakReference<>(item);
        this.refCallback = new WeakReference<>(callback);
    }

    @Override
    public Boolean call() {
        Reader reader = null;
        try {
            if (mode == 0 || mode == 2) reader = super.getInputReader(mUrl, params);
            else reader = super.getInputReader(mUrl);

            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(reader);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The item is held weakly; if it has been collected, the call counts as failed.
                    final SubNoteListItem item = refItem.get();
                    if (item == null) return false;
                    final String tag = xpp.getName();
                    if (mode == 1) {
                        if (tag.equals("SecTime")) {
                            item.SecTime = xpp.nextText().trim();
                        } else if (tag.equals("NoteContent")) {
                            // Stored as the course list parser stores it.
                            item.setContentRaw(xpp.nextText().trim());
                            return true;
                        }
                    } else if (tag.equals("Result")) {
                        item.SERVER_RESPONSE_STATE = xpp.nextText().trim().equals("1");
                        return true;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            IOUtils.safeClose(reader);
        }
        return false;
    }

    @Override
    public void onPostCall(Boolean success) {
        final SubNoteInterface callback = refCallback.get();
        if (callback != null) {
            if (success) {
                if (mode == 0) {
                    callback.showMessage(R.string.msg_create_success, R.string.msg_create_failed);
                } else if (mode == 2) {
                    callback.showMessage(R.string.msg_save_success, R.string.msg_modify_failed);
                } else if (mode == 3) {
                    callback.showMessage(R.string.msg_delete_success, R.string.msg_delete_failed);
                } else {
                    callback.loadItem();
                }
            } else {
                callback.showToast(R.string.msg_network_disconnect);
                // A note that cannot be loaded leaves nothing to show.
                if (mode == 1) callback.hideInterface();
            }
        }
        super.onPostCall(success);
    }

    public interface SubNoteInterface {
        void loadItem();

        void showMessage(int successId, int errorId);

        void showToast(int resId);

        void hideInterface();
    }
}
