/*
 * Runs one Q&A board request in the background, in a mode fixed at construction. Modes 0 and 2
 * post Subject and Message, mode 1 reads the reply text into the item as its content, and mode 3
 * just requests the URL. For every mode except 1, the reply is parsed as XML and the first Result
 * element sets item.SERVER_RESPONSE_STATE. onPostCall then reports to the listener according to
 * the mode. The item and listener are held weakly, so an item that has been collected makes the
 * call return false.
 */
package com.galleza.net.downloaders;

import android.util.Xml;

import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

public class QnaExecutor extends NetworkTask {
    public final int mode;
    private final String mUrl;
    private final WeakReference<BoardListItem> refItem;
    private final WeakReference<QnaExecutorListener> refCallback;
    /**
     * Built only for modes 0 and 2; null in every other mode.
     */
    Map<String, String> params;

    /**
     * For modes 0 and 2 the item must be non-null, because its title and raw content are read
     * here.
     */
    public QnaExecutor(QnaExecutorListener callback, int mode, String url, BoardListItem item) {
        this.mode = mode;
        this.mUrl = url;

        // mode 0: create, 1: load detail, 2: modify, 3: delete
        if (mode == 0 || mode == 2) {
            params = new HashMap<>();
            params.put("Subject", item.Title);
            params.put("Message", item.getContentRaw());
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

            if (mode == 1) {
                final BoardListItem item = refItem.get();
                // Mode 1 succeeds only when the item is still reachable to receive the text.
                if (item != null) item.setContent(InStream.toString(reader));
                else return false;
                return true;
            } else {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setInput(reader);
                int eventType = xpp.getEventType();

                // Slot 0 holds the current progress and slot 1 the total, which is set to 100 at
                // the document start.
                Integer[] p = new Integer[2];
                p[1] = 0; // t reset

                while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            p[0] = 0; // i init progress
                            p[1] = 100; // t init
                            break;
                        case XmlPullParser.START_TAG:
                            if (xpp.getName().equals("Result")) {
                                String value = xpp.nextText().trim();

                                final BoardListItem item = refItem.get();
                                if (item != null) {
                                    // Only the exact text "1" sets the state true. Any other value
                                    // still makes call() return true, because true here means a
                                    // Result was read.
                                    item.SERVER_RESPONSE_STATE = (value.equals("1"));
                                    p[0] = 50; // i done
                                    return true;
                                } else return false;
                            }
                    }
                    publishProgress(p);

                    eventType = xpp.next(); // next event
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            return false;
        } finally {
            IOUtils.safeClose(reader);
        }
        // Reached when the document ends without a Result element or the task is cancelled.
        return false;
    }

    @Override
    public void onPostCall(Boolean success) {
        final QnaExecutorListener callback = refCallback.get();
        if (callback != null) {
            // A successful mode 1 asks the listener to load the item, and so does any mode value
            // other than 0, 2 or 3.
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
                // Only a failed detail load also triggers errorWhileLoading; the other modes just
                // show the disconnect toast.
                if (mode == 1) callback.errorWhileLoading();
            }
        }
        super.onPostCall(success);
    }

    public interface QnaExecutorListener {
        void errorWhileLoading();

        void showToast(int message);

        void showMessage(int successMessage, int failedMessage);

        void loadItem();
    }
}
