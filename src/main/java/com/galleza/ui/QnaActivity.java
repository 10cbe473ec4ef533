/*
 * Shows one Qna board item and lets its writer create, edit or delete it, switching a single set
 * of views between a read-only view mode and an editable create/modify mode. Intent extras or
 * saved state supply the item and mode; view and modify starts fetch the item through
 * AsyncQnaExecutor, whose listener callbacks fill the views, close the screen on error and finish
 * with RESULT_OK after a successful request. mQnaExecutor holds the one in-flight request: set
 * when a request starts, cleared by onPostCall or onPause, and blocking new saves while set. Every
 * mode change goes through setMode, which posts a shared Runnable that applies it to the views.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.QnaExecutor;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.KeyboardUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.ProgressView;
import com.galleza.views.SoftKeyboardStateHelper;

import java.lang.ref.WeakReference;

public class QnaActivity extends AppCompatActivity implements QnaExecutor.QnaExecutorListener {
    /**
     * Keys shared by the launch intent and the saved-instance bundle, so initializeData reads both
     * sources under the same names.
     */
    private static final String ARG_MODE = "m";
    private static final String ARG_ITEM = "i";
    private static final String ARG_PENDING = "p";

    /**
     * Mode codes carried in the intent, the bundle and each executor request; CREATE and MODIFY
     * make the fields editable, VIEW is read-only, and DELETE is the mode of a delete request.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_VIEW = 1;
    public static final int MODE_MODIFY = 2;
    public static final int MODE_DELETE = 3;
    /**
     * Mode currently applied to the views; only AsyncSetMode.run assigns it, so it lags behind
     * setMode until the posted runnable executes.
     */
    public int displayMode;
    /**
     * One runnable reused for every mode change; setMode overwrites its mode before posting it.
     */
    private AsyncSetMode asyncSetMode;
    private BoardListItem mItem;
    private QnaExecutor mQnaExecutor;
    private ProgressView progress;
    public View QnaTitleLayout;
    public EditText QnaTitleText;
    public EditText QnaContent;
    private View QnaDescLayout;
    public View modeLayout;
    public TextView QnaCreateDateText;
    public TextView QnaCreateByText;
    public TextView QnaViewCountText;
    public ImageButton QnaSaveBtn;
    /**
     * Key listeners saved when view mode strips them from the text fields and put back when
     * editing resumes; they stay null until view mode has run once.
     */
    private KeyListener QnaTitleTextKeyListener;
    private KeyListener QnaContentKeyListener;
    private SoftKeyboardStateHelper mKeyboardStateHelper;
    /**
     * True when a view fetch was cut off by onPause; kept in saved state so onResume can start it
     * again, even after recreation.
     */
    private boolean mViewPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.qna_activity);
        MlToolBar.init(this, getString(R.string.title_qna), true);
        initializeData(savedInstanceState);
        initializeViews(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
        if (mViewPending) {
            mViewPending = false;
            mQnaExecutor = new AsyncQnaExecutor(this, MODE_VIEW, UrlHelper.getQnaViewUrl(mItem.Id), mItem);
            mQnaExecutor.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drop any pending request on pause; a view request is fetched again on resume. onPostCall
        // also clears the field when a request completes.
        if (mQnaExecutor != null && mQnaExecutor.mode == MODE_VIEW) {
            mViewPending = true;
        }
        BaseTask.safeCancel(mQnaExecutor);
        mQnaExecutor = null;
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits raise a yes/no dialog: yes runs the same save path as the toolbar check
        // button, no finishes without saving.
        if (mItem.isDirty(QnaTitleText.getText(), QnaContent.getText())) {
            // ask whether to save the changes
            DialogUtils.initYesNoDialog(
                    QnaActivity.this,
                    getString(R.string.msg_want_to_save_changes),
                    rightButtonOnClickListener,
                    exitWithoutSavingListener).show();
        } else if (!WindowUtils.isLargeScreen() && displayMode == MODE_MODIFY) {
            mItem.tempTitle = mItem.tempContent = null;
            WindowUtils.hideSoftInput(this);
            setMode(MODE_VIEW);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Edited text is stashed in the item's temp fields only when isDirty reports changes, so
        // loadItem can restore it after recreation; otherwise old temp text is cleared so it
        // cannot override the item later.
        if (mItem.isDirty(QnaTitleText.getText(), QnaContent.getText())) {
            mItem.tempTitle = QnaTitleText.getText().toString();
            mItem.tempContent = QnaContent.getText().toString();
        } else {
            mItem.tempTitle = mItem.tempContent = null;
        }
        outState.putParcelable(ARG_ITEM, mItem);
        outState.putInt(ARG_MODE, displayMode);
        outState.putBoolean(ARG_PENDING, mViewPending);
    }

    private void showCircularProgress() {
        if (progress != null) {
            progress.setRefreshing(true);
        }
    }

    private void dismissCircularProgress() {
        if (progress != null) {
            progress.setRefreshing(false);
        }
    }

    /**
     * Reports RESULT_OK to the parent activity when embedded in one, otherwise to this activity,
     * then closes; QnaListActivity answers that result by resetting its list fragment.
     */
    final void finishDirty() {
        final Intent data = new Intent();
        Activity parent = getParent();
        if (parent == null) {
            setResult(RESULT_OK, data);
        } else {
            parent.setResult(RESULT_OK, data);
        }
        finish();
    }


    /**
     * Opens an empty item in create mode; request code 0 is the value
     * QnaListActivity.ACTIVITY_RESULT checks for.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, QnaActivity.class);
        intent.putExtra(ARG_MODE, MODE_CREATE);
        activity.startActivityForResult(intent, 0);
    }
    /**
     * Opens an existing item; initializeData keeps this item only for VIEW and MODIFY, and any
     * other mode starts from a new empty item.
     */
    public static void show(Activity activity, BoardListItem item, int mode) {
        Intent intent = new Intent(activity, QnaActivity.class);
        intent.putExtra(ARG_MODE, mode);
        intent.putExtra(ARG_ITEM, item);
        activity.startActivityForResult(intent, 0);
    }

    private void initializeData(Bundle savedInstanceState) {
        // Saved state wins: when it holds an item, the intent is not read. A missing saved mode
        // falls back to CREATE.
        if (savedInstanceState != null) {
            displayMode = savedInstanceState.getInt(ARG_MODE, MODE_CREATE);
            mItem = savedInstanceState.getParcelable(ARG_ITEM);
            mViewPending = savedInstanceState.getBoolean(ARG_PENDING);
        }

        // Reached on a fresh start, or when the bundle held no item. Without a mode extra the
        // intent defaults to VIEW; show(activity) passes CREATE, so mItem becomes a new
        // BoardListItem.
        if (mItem == null) {
            Intent intent = getIntent();
            displayMode = intent.getIntExtra(ARG_MODE, MODE_VIEW);
            if (displayMode == MODE_VIEW || displayMode == MODE_MODIFY) {
                mItem = intent.getParcelableExtra(ARG_ITEM);
            } else {
                mItem = new BoardListItem();
            }
        }
        // Seeded with the starting mode before initializeViews calls setMode.
        asyncSetMode = new AsyncSetMode();
        asyncSetMode.mode = displayMode;
    }

    protected void initializeViews(Bundle savedInstanceState) {
        // qna title
        QnaTitleLayout = findViewById(R.id.QnaTitleLayout);
        View.OnFocusChangeListener focusChangeListener = KeyboardUtils.getFocusChangeListener(this);
        QnaTitleText = QnaTitleLayout.findViewById(R.id.QnaTitleText);
        QnaTitleText.setOnFocusChangeListener(focusChangeListener);
        ViewDimension.setTextStyle(QnaTitleText, 45f);
        // qna date, createdBy, views
        QnaDescLayout = QnaTitleLayout.findViewById(R.id.QnaDescLayout);
        QnaDescLayout.setVisibility(View.GONE);
        ViewDimension.setTextStyle((TextView) QnaDescLayout.findViewById(R.id.QnaCreateDateTitle), 32f);
        ViewDimension.setTextStyle(QnaCreateDateText = QnaDescLayout.findViewById(R.id.QnaCreateDateText), 32f);
        ViewDimension.setTextStyle((TextView) QnaDescLayout.findViewById(R.id.QnaCreateByTitle), 32f);
        ViewDimension.setTextStyle(QnaCreateByText = QnaDescLayout.findViewById(R.id.QnaCreateByText), 32f);
        ViewDimension.setTextStyle((TextView) QnaDescLayout.findViewById(R.id.QnaViewCountTitle), 32f);
        ViewDimension.setTextStyle(QnaViewCountText = QnaDescLayout.findViewById(R.id.QnaViewCountText), 32f);
        // qna content
        QnaContent = findViewById(R.id.QnaContent);
        QnaContent.setText("");
        QnaContent.setOnFocusChangeListener(focusChangeListener);
        ViewDimension.setTextStyle(QnaContent, 41f);
        // progress
        progress = findViewById(R.id.progress);
        // buttons
        modeLayout = findViewById(R.id.qna_mode_layout);
        ViewDimension.setHeight(modeLayout, 150f);
        Button button = modeLayout.findViewById(R.id.qna_modify);
        ViewDimension.setTextStyle(button, 40f);
        button.setOnClickListener(modifyOnClickListener);
        button = modeLayout.findViewById(R.id.qna_delete);
        ViewDimension.setTextStyle(button, 40f);
        button.setOnClickListener(deleteOnClickListener);

        QnaSaveBtn = findViewById(R.id.navigation_right);
        ViewDimension.setSize(QnaSaveBtn, 165f, 151f);
        QnaSaveBtn.setVisibility(View.VISIBLE);
        QnaSaveBtn.setImageResource(R.drawable.top_select_menu_check1);
        QnaSaveBtn.setOnClickListener(rightButtonOnClickListener);


        // Fetch only on a fresh start. After recreation the saved item is shown, and a view
        // request cut off by a pause is fetched again in onResume.
        setMode(displayMode);
        if (displayMode == MODE_VIEW || displayMode == MODE_MODIFY) {
            if (savedInstanceState == null) {
                String url = UrlHelper.getQnaViewUrl(mItem.Id);
                mQnaExecutor = new AsyncQnaExecutor(this, MODE_VIEW, url, mItem);
                mQnaExecutor.execute();
            }
        } else {
            // Any mode other than VIEW or MODIFY is shown as CREATE: an intent mode of 3 (DELETE)
            // first posts setMode(3), then setMode(0) rewrites the shared runnable, so both posted
            // runs apply CREATE.
            setMode(MODE_CREATE);
        }
        // Only large screens track the soft keyboard; opening or closing it just requests a new
        // layout of the decor view.
        if (WindowUtils.isLargeScreen()) {
            mKeyboardStateHelper = new SoftKeyboardStateHelper(this);
            mKeyboardStateHelper.addSoftKeyboardStateListener(getKeyBoardStateChangeListener());
        }
    }

    /**
     * Hints change at once (empty in view mode, prompts otherwise), while the rest of the switch
     * is posted to the title field and runs later on the UI thread.
     */
    private void setMode(int mode) {
        if (mode == MODE_VIEW) {
            QnaTitleText.setHint("");
            QnaContent.setHint("");
        } else {
            QnaTitleText.setHint(R.string.qNa_title_hint);
            QnaContent.setHint(R.string.qNa_description_hint);
        }
        asyncSetMode.mode = mode;
        QnaTitleText.post(asyncSetMode);
    }

    private class AsyncSetMode implements Runnable {
        public int mode;

        /**
         * Read-only mode removes the key listeners so nothing can be typed, shows the
         * date/writer/views block and hides the save button; edit mode restores the saved
         * listeners, keeps the title to one line and opens the keyboard on it.
         */
        private void updateViews(boolean isEditModeOn) {
            int descLayoutVisibility = View.GONE;
            // 0 is View.VISIBLE, so the save button stays visible unless the read-only branch
            // changes it.
            int saveButtonVisibility = 0;
            if (isEditModeOn) {
                if (QnaContentKeyListener != null) {
                    QnaContent.setKeyListener(QnaContentKeyListener);
                }
                if (QnaTitleTextKeyListener != null) {
                    QnaTitleText.setKeyListener(QnaTitleTextKeyListener);
                }
                QnaTitleText.setMaxLines(1);
                QnaTitleLayout.setBackgroundResource(R.drawable.edit_text_background);
                QnaTitleText.setTextColor(ContextCompat.getColor(QnaTitleText.getContext(), R.color.gray_text1));
            } else {
                descLayoutVisibility = View.VISIBLE;
                saveButtonVisibility = View.INVISIBLE;
                QnaContentKeyListener = QnaContent.getKeyListener();
                QnaContent.setKeyListener(null);
                QnaTitleTextKeyListener = QnaTitleText.getKeyListener();
                QnaTitleText.setKeyListener(null);
                QnaTitleText.setBackgroundColor(Color.TRANSPARENT);
                QnaTitleText.setMaxLines(Integer.MAX_VALUE);
                QnaTitleLayout.setBackgroundResource(R.drawable.board_title);
                QnaTitleText.setTextColor(ContextCompat.getColor(QnaTitleText.getContext(), R.color.orange));
            }
            // Texts are reloaded on every switch, so typed text is replaced by the item's values
            // unless it has been stashed in the temp fields.
            loadItem();
            QnaTitleText.setSingleLine(isEditModeOn);
            QnaSaveBtn.setVisibility(saveButtonVisibility);
            QnaDescLayout.setVisibility(descLayoutVisibility);
            // Modify and delete buttons appear only in view mode and only when the item's writer
            // equals the logged-in user's ID; a null writer hides them.
            if (!isEditModeOn && mItem.Writer != null && mItem.Writer.equals(App.auth().getUserID())) {
                modeLayout.setVisibility(descLayoutVisibility);
            } else {
                modeLayout.setVisibility(View.GONE);
            }
            QnaContent.setSelected(isEditModeOn);
            QnaTitleText.setEnabled(isEditModeOn);
            QnaTitleText.setSelected(isEditModeOn);

            if (isEditModeOn) {
                WindowUtils.showSoftInput(QnaActivity.this, QnaTitleText);
                QnaTitleText.requestFocus();
            } else {
                WindowUtils.hideSoftInput(QnaActivity.this);
            }
        }

        @Override
        public void run() {
            if (mode == MODE_CREATE || mode == MODE_MODIFY) {
                updateViews(true);
            } else {
                updateViews(false);
            }
            // displayMode changes only here, so code that reads it before this posted run still
            // sees the previous mode.
            displayMode = this.mode;
        }
    }

    private SoftKeyboardStateHelper.SoftKeyboardStateListener getKeyBoardStateChangeListener() {
        return new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(View decorView, int keyboardHeightInPx) {
                decorView.requestLayout();
            }

            @Override
            public void onSoftKeyboardClosed(View decorView) {
                decorView.requestLayout();
            }
        };
    }

    @Override
    public void errorWhileLoading() {
        finish();
    }

    @Override
    public final void loadItem() {
        if (StringUtils.isNotBlank(mItem.tempTitle) || StringUtils.isNotBlank(mItem.tempContent)) {
            QnaContent.setText(mItem.tempContent);
            QnaTitleText.setText(mItem.tempTitle);
        } else {
            QnaContent.setText(mItem.getContent());
            QnaTitleText.setText(mItem.Title);
        }
        QnaCreateByText.setText(mItem.Writer);
        QnaCreateDateText.setText(mItem.Date);
        QnaViewCountText.setText(String.valueOf(mItem.ReadCnt));
    }


    @Override
    public void showMessage(int successMessageId, int failureMessageId) {
        // SERVER_RESPONSE_STATE on the shared item picks the outcome: success shows the success
        // toast and finishes with RESULT_OK, failure shows the failure toast and keeps the screen
        // open for another try.
        if (mItem.SERVER_RESPONSE_STATE) {
            showToast(successMessageId);
            finishDirty();
        } else {
            showToast(failureMessageId);
        }
    }

    @Override
    public void showToast(int messageId) {
        ToastUtils.showToast(this, messageId);
    }

    //--------------------------------------------------------------------------------
    // Static Inner Class
    //--------------------------------------------------------------------------------
    private static class AsyncQnaExecutor extends QnaExecutor {
        /**
         * Weak reference so a pending request does not keep a closed activity reachable; once it
         * is collected, onPostCall skips the UI work and only runs the base handling.
         */
        private final WeakReference<QnaActivity> refActivity;

        AsyncQnaExecutor(QnaActivity qnaActivity, int mode, String url, BoardListItem item) {
            super(qnaActivity, mode, url, item);
            refActivity = new WeakReference<>(qnaActivity);
            // The spinner starts as soon as the request object is built, before execute is called.
            qnaActivity.showCircularProgress();
        }

        @Override
        public void onPostCall(Boolean result) {
            QnaActivity qnaActivity = refActivity.get();
            if (qnaActivity != null) {
                qnaActivity.dismissCircularProgress();
                // Clearing the field lets the save button start a new request and makes onPause
                // see no pending view fetch.
                qnaActivity.mQnaExecutor = null;
            }
            super.onPostCall(result);
        }
    }


    // region View Click Listeners

    private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        // Built lazily on the first click and reused for later clicks.
        MyAlertDialog dialog = null;
        final View.OnClickListener onPositiveButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final String url = UrlHelper.getQnaDeleteUrl(mItem.Id);
                // Delete uses the same single-request field, so a save tap while it runs is
                // ignored.
                mQnaExecutor = new AsyncQnaExecutor(QnaActivity.this, QnaActivity.MODE_DELETE, url, mItem);
                mQnaExecutor.execute();
                dialog.dismiss();
            }
        };

        @Override
        public void onClick(View view) {
            if (null == dialog) {
                dialog = DialogUtils.initYesNoDialog(
                        QnaActivity.this,
                        getString(R.string.msg_delete_confirm),
                        onPositiveButtonListener);
            }
            DialogUtils.safeShow(QnaActivity.this, dialog);
        }
    };

    private final View.OnClickListener exitWithoutSavingListener = view -> finish();

    private final View.OnClickListener modifyOnClickListener = view -> setMode(MODE_MODIFY);

    private final View.OnClickListener rightButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A request is already in flight; the tap is ignored rather than starting a second
            // one.
            if (mQnaExecutor != null) {
                return;
            }
            final String title = QnaTitleText.getText().toString();
            final Editable content = QnaContent.getText();
            // Both fields need non-whitespace text, and the first failing check shows its own
            // toast; only then is the item updated and sent, with displayMode as the request mode.
            if (validateTitleData(title) && validateContentData(content.toString())) {
                mItem.Title = title;
                mItem.setContent(content);
                final String url = UrlHelper.getQnaWriteUrl(mItem);
                mQnaExecutor = new AsyncQnaExecutor(QnaActivity.this, displayMode, url, mItem);
                mQnaExecutor.execute();
            }
        }

        final boolean validateTitleData(final String title) {
            if (StringUtils.isNullOrWhitespace(title)) {
                ToastUtils.showToast(QnaActivity.this, R.string.msg_enter_title);
                return false;
            }
            return true;
        }

        final boolean validateContentData(final String content) {
            if (StringUtils.isNullOrWhitespace(content)) {
                ToastUtils.showToast(QnaActivity.this, R.string.msg_enter_content);
                return false;
            }
            return true;
        }
    };

    private final View.OnClickListener onQnaExecutorCancelled = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            BaseTask.safeCancel(mQnaExecutor);
            if (mQnaExecutor.mode == MODE_VIEW) {
                finish();
            }
            mQnaExecutor = null;
        }
    };

    // endregion View Click Listeners
}
