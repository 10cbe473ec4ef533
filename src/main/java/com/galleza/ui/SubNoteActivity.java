/*
 * Shows one section's sub note for a course and lets the user view, create, modify or delete it
 * through a single text field. A static show overload puts the course data, the section and a
 * starting mode in the intent. onCreate rebuilds the course info, restores or creates the note
 * item, and then wires the views. Every mode change goes through setMode, which posts one shared
 * AsyncSetMode runnable that switches editability and button bars and reloads the text. View,
 * write and delete requests each run an AsyncSubNoteDownloader on the same note item and report
 * back through the SubNoteInterface callbacks; a view fetch cut off by onPause is started again in
 * onResume.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.data.SubNoteListItem;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.SubNoteDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.KeyboardUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;

import java.lang.ref.WeakReference;

public class SubNoteActivity extends AppCompatActivity implements SubNoteDownloader.SubNoteInterface {

    /**
     * Keys shared by the launch intent and the saved state: ARG_MODE carries the starting mode in
     * the intent and the current mode in saved state.
     */
    private static final String ARG_MODE = "m";
    private static final String ARG_ITEM = "i";

    /**
     * Values of the "DataFrom" extra, which tell initializeData which parcelable holds the course
     * data.
     */
    private static final int DATA_FROM_SUBNOTE_LISTITEM = 1;
    private static final int DATA_FROM_LECTURE_LISTITEM = 2;

    /**
     * CREATE and MODIFY make the text editable, while VIEW, DELETE and any other value leave it
     * read-only (see AsyncSetMode.run). The same values are passed to each downloader as its
     * request mode.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_VIEW = 1;
    public static final int MODE_MODIFY = 2;
    public static final int MODE_DELETE = 3;

    /**
     * Saved-state key for viewFetchPending, so a fetch that did not finish before recreation is
     * run again.
     */
    private static final String STATE_VIEW_FETCH = "f";

    /**
     * The request now running, or null when none is running; onPostCall and onPause clear it.
     */
    AsyncSubNoteDownloader mAsyncSubNoteDownloader;
    /**
     * Set when the first view fetch starts and cleared only when a view request reaches
     * onPostCall, so onResume can tell that the fetch still has to happen.
     */
    private boolean viewFetchPending;
    /**
     * The note handed to every downloader: it holds the stored content, the unsaved tempContent
     * and the SERVER_RESPONSE_STATE flag that showMessage reads.
     */
    private SubNoteListItem mItem;
    private SubNoteCrsListItem subNoteCrsListItem;
    private SectionListItem sectionListItem;
    /**
     * Holds the text field's key listener while read-only mode has removed it, so that edit mode
     * can put it back; it is null until the first read-only switch.
     */
    private KeyListener noteContentKeyListener;
    public ImageButton SubNoteSaveBtn;
    public View modeLayout;
    public EditText subNoteContent;
    public TextView subNoteTitle;
    /**
     * Created in initializeData and reused by every setMode call, so setMode must not run before
     * initializeData.
     */
    private AsyncSetMode asyncSetMode;
    /**
     * Changes only when the posted runnable runs, so for a short time after setMode it still holds
     * the previous mode.
     */
    public int displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.sub_note_activity);
        MlToolBar.init(this, getString(R.string.title_sub_note), true);
        // Views are set up only when the intent data can be used; in the failing cases that call
        // finish, the activity closes without any view work.
        if (initializeData(savedInstanceState)) {
            initializeViews(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
        // Restarts a fetch that onPause cancelled or that was pending across recreation; the null
        // check stops a second request from starting while one is already running.
        if (viewFetchPending && mAsyncSubNoteDownloader == null) {
            startViewFetch();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any running request, including a write or a delete, but onResume restarts only a
        // pending view fetch.
        BaseTask.safeCancel(mAsyncSubNoteDownloader);
        mAsyncSubNoteDownloader = null;
    }

    @Override
    public void onBackPressed() {
        // When the text has unsaved changes, a yes/no dialog is shown: one choice runs the same
        // save as the check button and the other runs exitSavingListener.
        if (mItem.isDirty(subNoteContent.getText())) {
            DialogUtils.initYesNoDialog(
                    this,
                    getString(R.string.msg_want_to_save_changes),
                    rightButtonOnClickListener,
                    exitSavingListener
            ).show();
        } else {
            // On small screens, pressing back in modify mode returns to view mode instead of
            // closing. Clearing tempContent makes loadItem show the stored content again.
            if (!WindowUtils.isLargeScreen() && displayMode == MODE_MODIFY) {
                mItem.tempContent = null;
                WindowUtils.hideSoftInput(this);
                setMode(MODE_VIEW);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unsaved edits are kept in tempContent only when the item reports them as dirty, so after
        // recreation loadItem shows them in place of the stored content.
        if (mItem.isDirty(subNoteContent.getText()))
            mItem.tempContent = subNoteContent.getText().toString();
        else
            mItem.tempContent = null;
        outState.putParcelable(ARG_ITEM, mItem);
        outState.putInt(ARG_MODE, displayMode);
        outState.putBoolean(STATE_VIEW_FETCH, viewFetchPending);
    }

    /**
     * Reports RESULT_OK to the parent activity when this one is embedded in it, otherwise sets its
     * own result, and then closes; showMessage calls it after a successful server response.
     */
    final void finishDirty() {
        final Intent intent = new Intent();
        final Activity parentActivity = this.getParent();
        if (parentActivity == null) {
            this.setResult(RESULT_OK, intent);
        } else {
            parentActivity.setResult(RESULT_OK, intent);
        }
        finish();
    }

    private boolean initializeData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing "DataFrom" extra reads as 0, which falls to the default branch and closes the
        // activity.
        switch (intent.getIntExtra("DataFrom", 0)) {
            case DATA_FROM_SUBNOTE_LISTITEM:
                subNoteCrsListItem = intent.getParcelableExtra("SubNoteCrsListItem");
                break;
            case DATA_FROM_LECTURE_LISTITEM: {
                LectureListItem lectureListItem = intent.getParcelableExtra("LectureListItem");
                if (lectureListItem == null) {
                    finish();
                    return false;
                } else {
                    // A lecture item is converted into the course form that the URL builders read,
                    // using "" and 0 for the two values a lecture does not provide.
                    subNoteCrsListItem = new SubNoteCrsListItem(
                            lectureListItem.LectureType,
                            lectureListItem.CrsName,
                            lectureListItem.OpenCrsCode,
                            lectureListItem.CrsCode,
                            lectureListItem.ApplySeq,
                            "",
                            lectureListItem.getProfId(),
                            0);
                }
                break;
            }
            default: {
                finish();
                return false;
            }
        }
        sectionListItem = intent.getParcelableExtra("SectionListItem");
        if (sectionListItem == null) {
            return false;
        }
        // On recreation, the mode, the note and the pending flag come from saved state and the
        // intent's mode is ignored.
        if (savedInstanceState != null) {
            displayMode = savedInstanceState.getInt(ARG_MODE, MODE_CREATE);
            mItem = savedInstanceState.getParcelable(ARG_ITEM);
            viewFetchPending = savedInstanceState.getBoolean(STATE_VIEW_FETCH, false);
        } else {
            // On a fresh launch with no mode extra, the screen starts in MODE_VIEW with an empty
            // note item.
            displayMode = intent.getIntExtra(ARG_MODE, MODE_VIEW);
            mItem = new SubNoteListItem();
        }
        asyncSetMode = new AsyncSetMode();
        return true;
    }

    protected void initializeViews(Bundle savedInstanceState) {
        View moreLayout = findViewById(R.id.SubNoteBtn);
        if (moreLayout != null) {
            moreLayout.setVisibility(View.GONE);
        }
        subNoteTitle = findViewById(R.id.sub_note_title);
        ViewDimension.setTextStyle(subNoteTitle, 45.0F);
        subNoteTitle.setText(sectionListItem.getFormattedSecName());

        View.OnFocusChangeListener focusChangeListener = KeyboardUtils.getFocusChangeListener(this);
        subNoteContent = findViewById(R.id.sub_note_content);
        // Starts empty; the text arrives only through loadItem when a mode switch runs or a
        // request reports back.
        subNoteContent.setText("");
        subNoteContent.setOnFocusChangeListener(focusChangeListener);
        ViewDimension.setTextStyle(subNoteContent, 45.0F);

        modeLayout = findViewById(R.id.sub_note_mode_layout);
        // The modify and delete buttons sit in modeLayout, which is shown only in the read-only
        // modes.
        View btn = modeLayout.findViewById(R.id.sub_note_modify);
        ViewDimension.setTextStyle(((Button) btn), 40.0F);
        btn.setOnClickListener(modifyOnClickListener);
        btn = modeLayout.findViewById(R.id.sub_note_delete);
        ViewDimension.setTextStyle(((Button) btn), 40.0F);
        btn.setOnClickListener(deleteOnClickListener);

        // The save button reuses the toolbar's right navigation button and is visible only in the
        // edit modes.
        SubNoteSaveBtn = findViewById(R.id.navigation_right);
        ViewDimension.setSize(SubNoteSaveBtn, 165.0F, 151.0F);
        SubNoteSaveBtn.setVisibility(View.VISIBLE);
        SubNoteSaveBtn.setImageResource(R.drawable.top_select_menu_check1);
        SubNoteSaveBtn.setOnClickListener(rightButtonOnClickListener);

        setMode(displayMode);

        if (sectionListItem.subNoteAvailable()) {
            // Fetches on first creation. After recreation, mItem and its unsaved text come from
            // saved state, and an unfinished fetch is started again in onResume.
            if (savedInstanceState == null) {
                viewFetchPending = true;
                startViewFetch();
            }
        } else {
            // A section without a note is forced into create mode. Both setMode calls post the
            // same runnable, so with a starting mode of VIEW, mode is CREATE before either post
            // runs, and both runs apply CREATE.
            setMode(MODE_CREATE);
        }
    }

    private void startViewFetch() {
        // The view URL is built from the course's open code, course code and apply sequence plus
        // the section number; the write and delete URLs use the same four values.
        String url = UrlHelper.getSubNoteViewUrl(
                subNoteCrsListItem.OpenCrsCode,
                subNoteCrsListItem.CrsCode,
                subNoteCrsListItem.ApplySeq,
                sectionListItem.SecNo);
        // Passing mItem means the request and this activity's callbacks work on the same note
        // object.
        mAsyncSubNoteDownloader = new AsyncSubNoteDownloader(SubNoteActivity.this, MODE_VIEW, url, mItem);
        mAsyncSubNoteDownloader.execute();
    }

    // The mode switch is posted so it runs after the views are laid out.
    private void setMode(int mode) {
        // Because the runnable is shared, the last mode written here applies to every post that is
        // still queued.
        asyncSetMode.mode = mode;
        subNoteTitle.post(asyncSetMode);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void loadItem() {
        // Unsaved text restored from saved state takes precedence over the stored content, and
        // blank tempContent falls back to the stored content. AsyncSetMode calls this on every
        // mode switch, and exitSavingListener calls it too.
        if (StringUtils.isNotBlank(mItem.tempContent)) {
            subNoteContent.setText(mItem.tempContent);
        } else {
            subNoteContent.setText(mItem.getContent());
        }
        String subNoteTitleStr = sectionListItem.getFormattedSecName();
        subNoteTitle.setText(subNoteTitleStr);
    }

    @Override
    public void showMessage(int successID, int errorID) {
        // The shared item's server flag decides the outcome: on success the activity closes with
        // RESULT_OK, and on error only the toast is shown and the screen stays open.
        if (mItem.SERVER_RESPONSE_STATE) {
            showToast(successID);
            finishDirty();
        } else {
            showToast(errorID);
        }
    }

    @Override
    public void showToast(int successID) {
        ToastUtils.showToast(this, successID);
    }

    @Override
    public void hideInterface() {
        // Closes without setting a result, unlike finishDirty.
        finish();
    }

    /**
     * Static, holding the activity only weakly, so a request still in flight does not keep a
     * destroyed activity alive.
     */
    private static class AsyncSubNoteDownloader extends SubNoteDownloader {

        private final WeakReference<SubNoteActivity> refActivity;
        private final int mode;

        AsyncSubNoteDownloader(SubNoteActivity activity, int moduleFlag, String url, SubNoteListItem item) {
            super(activity, moduleFlag, url, item);
            // The mode is kept so that only view requests clear viewFetchPending when they finish.
            this.mode = moduleFlag;
            refActivity = new WeakReference<>(activity);
        }
        @Override
        public void onPostCall(Boolean result) {
            super.onPostCall(result);
            SubNoteActivity activity = refActivity.get();
            if (activity != null) {
                // Clearing the field lets onResume and later requests see that nothing is running.
                activity.mAsyncSubNoteDownloader = null;
                if (mode == MODE_VIEW) {
                    activity.viewFetchPending = false;
                }
            }
        }
    }

    private class AsyncSetMode implements Runnable {

        public int mode;

        /**
         * Switches between the editable and the read-only layout and then reloads the text from
         * the item.
         */
        private void updateViews(boolean editMode) {
            int subNoteVisibility;
            int modeLayoutVisibility;
            if (editMode) {
                subNoteVisibility = View.VISIBLE;
                modeLayoutVisibility = View.GONE;
                // Puts back the key listener saved on an earlier read-only switch; before any such
                // switch, the field keeps its current listener.
                if (noteContentKeyListener != null)
                    subNoteContent.setKeyListener(noteContentKeyListener);
            } else {
                // In read-only mode the save button becomes INVISIBLE, so it keeps its space,
                // while in edit mode modeLayout is GONE.
                subNoteVisibility = View.INVISIBLE;
                modeLayoutVisibility = View.VISIBLE;
                // Removing the key listener stops typing but keeps the text visible; the listener
                // is saved first so edit mode can restore it.
                noteContentKeyListener = subNoteContent.getKeyListener();
                subNoteContent.setKeyListener(null);
            }
            loadItem();
            SubNoteSaveBtn.setVisibility(subNoteVisibility);
            modeLayout.setVisibility(modeLayoutVisibility);
            subNoteContent.setSelected(editMode);
            if (editMode) {
                // Edit mode moves focus to the text and opens the keyboard; read-only mode closes
                // the keyboard.
                subNoteContent.requestFocus();
                WindowUtils.showSoftInput(SubNoteActivity.this, subNoteContent);
            } else {
                WindowUtils.hideSoftInput(SubNoteActivity.this);
            }
        }

        @Override
        public void run() {
            final int mode = this.mode;
            // Only CREATE and MODIFY are editable; VIEW, DELETE and any other value take the
            // read-only branch.
            if (mode == MODE_CREATE || mode == MODE_MODIFY) {
                updateViews(true);
            } else {
                updateViews(false);
            }
            // Updated only after the views change, so displayMode always describes what is on
            // screen.
            displayMode = mode;
        }
    }

    private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

        // Built on the first click and reused after that, so its confirm listener is wired only
        // once.
        MyAlertDialog dialog = null;

        final View.OnClickListener onPositiveButtonRListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deleteUrl = UrlHelper.getSubNoteDeleteUrl(
                        subNoteCrsListItem.OpenCrsCode,
                        subNoteCrsListItem.CrsCode,
                        subNoteCrsListItem.ApplySeq,
                        sectionListItem.SecNo);
                // The delete request uses MODE_DELETE, and its result arrives through showMessage
                // like the other requests.
                mAsyncSubNoteDownloader = new AsyncSubNoteDownloader(SubNoteActivity.this, MODE_DELETE, deleteUrl, mItem);
                mAsyncSubNoteDownloader.execute();
                // The dialog closes once the request has started, not when it finishes.
                dialog.dismiss();
            }
        };

        @Override
        public void onClick(View view) {
            if (dialog == null) {
                dialog = DialogUtils.initYesNoDialog(
                        SubNoteActivity.this,
                        getString(R.string.msg_delete_confirm),
                        onPositiveButtonRListener);

            }
            DialogUtils.safeShow(SubNoteActivity.this, dialog);
        }
    };


    /**
     * Shared by the check button and the save choice of the back-press dialog.
     */
    final private View.OnClickListener rightButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Editable subNoteText = subNoteContent.getText();
            // Empty or whitespace-only text is rejected with a toast, and no request is made.
            if (validateContentData(subNoteText.toString())) {
                // The text is copied into the item before the URL is built, because
                // getSubNoteWriteUrl reads mItem.
                mItem.setNoteContent(subNoteText);
                String url = UrlHelper.getSubNoteWriteUrl(
                        subNoteCrsListItem.OpenCrsCode,
                        subNoteCrsListItem.CrsCode,
                        subNoteCrsListItem.ApplySeq,
                        sectionListItem.SecNo,
                        mItem);
                // The current displayMode is passed as the request mode.
                mAsyncSubNoteDownloader = new AsyncSubNoteDownloader(SubNoteActivity.this, displayMode, url, mItem);
                mAsyncSubNoteDownloader.execute();
            }
        }

        final boolean validateContentData(String writing) {
            if (StringUtils.isNullOrWhitespace(writing)) {
                ToastUtils.showToast(SubNoteActivity.this, R.string.msg_enter_content);
                return false;
            }
            return true;
        }
    };

    private final View.OnClickListener exitSavingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Discarding edits in modify mode drops tempContent, shows the stored text and returns
            // to view mode; in any other mode the activity closes without saving.
            if (displayMode == MODE_MODIFY) {
                mItem.tempContent = null;
                loadItem();
                WindowUtils.hideSoftInput(SubNoteActivity.this);
                setMode(MODE_VIEW);
            } else {
                finish();
            }
        }
    };


    /**
     * Only switches to modify mode; nothing is sent until the user saves.
     */
    private final View.OnClickListener modifyOnClickListener = v -> setMode(MODE_MODIFY);


    /**
     * Returns false and starts nothing when either item is null. The two overloads differ only in
     * the "DataFrom" value and extra name, which decide what initializeData reads.
     */
    public static boolean show(Context context, LectureListItem lectureListItem, SectionListItem sectionListItem, int MODE) {
        if (lectureListItem != null && sectionListItem != null) {
            Intent intent = new Intent(context, SubNoteActivity.class);
            intent.putExtra("DataFrom", DATA_FROM_LECTURE_LISTITEM);
            intent.putExtra(ARG_MODE, MODE);
            intent.putExtra("LectureListItem", lectureListItem);
            intent.putExtra("SectionListItem", sectionListItem);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same as the lecture overload but passes a ready course item, so initializeData stores it
     * without conversion.
     */
    public static boolean show(Context context, SubNoteCrsListItem subNoteCrsListItem, SectionListItem sectionListItem, int MODE) {
        if (subNoteCrsListItem != null && sectionListItem != null) {
            Intent intent = new Intent(context, SubNoteActivity.class);
            intent.putExtra("DataFrom", DATA_FROM_SUBNOTE_LISTITEM);
            intent.putExtra(ARG_MODE, MODE);
            intent.putExtra("SubNoteCrsListItem", subNoteCrsListItem);
            intent.putExtra("SectionListItem", sectionListItem);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }
}
