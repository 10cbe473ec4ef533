/*
 * Shows one offline lecture's header and hosts its section list fragment, with a footer for
 * multi-select deletion, select-all and a link to the download queue. The lecture arrives as a
 * parcelable extra written by show. An invalid one finishes the activity before any view is
 * inflated. The two flags deleteMultiSelect and deleteSelectAll survive recreation through the
 * instance bundle and are pushed back into the checkboxes and the fragment on each resume. The
 * activity finds the fragment by its tag and calls it through the UiSelectAll, UiSelectAllMode and
 * UiDeleteMany interfaces, and it skips a call when the fragment does not implement that
 * interface.
 */
package com.galleza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.ui.fragments.SectionsOfflineFragment;
import com.galleza.ui.fragments.UiDeleteMany;
import com.galleza.ui.fragments.UiSelectAll;
import com.galleza.ui.fragments.UiSelectAllMode;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;

import java.util.Locale;

public class SectionsOfflineActivity extends AppCompatActivity implements UiSelectAll {

    /**
     * Tag under which the list fragment is added; every later lookup in this class finds the
     * fragment by this same string.
     */
    private static final String TAG_SECTION_FRAG = "SecOfflineListFragment";
    /**
     * Bundle keys for the two footer flags; onSaveInstanceState writes them and onCreate reads
     * them back under the same names.
     */
    static final String ARG_DELETE_SELECT_MULT = "del_sel_mul";
    static final String ARG_DELETE_SELECT_ALL = "del_sel_all";

    private TextView subject;
    private TextView title;
    private TextView crsTerm;
    private TextView lastStudied;

    private View multiSelectLayout;
    private CheckBox multiSelectButton;

    private View selectAllLayout;
    private CheckBox selectAllButton;

    private Button deleteManyButton;
    private TextView deleteQueueButton;
    private Button cancelManyButton;
    /**
     * Set from the "l" extra in onCreate and read by bindViews after LectureListItem.isValid has
     * accepted it.
     */
    private LectureListItem lectureListItem;

    /**
     * Mirrors the multi-select checkbox: onMultiSelectChanged updates it for user taps and for
     * programmatic setChecked alike.
     */
    private boolean deleteMultiSelect = false;
    /**
     * Mirrors the select-all checkbox; both the checkbox click and onSelectChanged change it.
     */
    private boolean deleteSelectAll = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the two footer flags so onCreate can restore them after recreation; onResume then
        // applies them to the checkboxes again.
        outState.putBoolean(ARG_DELETE_SELECT_MULT, deleteMultiSelect);
        outState.putBoolean(ARG_DELETE_SELECT_ALL, deleteSelectAll);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtils.setRequestedOrientationSettings(this);

        final Intent intent = getIntent();
        // Reads the extra under the key "l", the same key show writes, and keeps it in both a
        // local and the field.
        final LectureListItem lectureListItem = this.lectureListItem = intent.getParcelableExtra("l");

        // Returning right after finish skips setContentView, initViews and bindViews, so no view
        // field is assigned for an invalid item.
        if(!LectureListItem.isValid(lectureListItem)) {
            finish();
            return;
        }

        super.setContentView(R.layout.sections_offline_activity);

        MlToolBar.init(this, getString(R.string.title_lectures_offline), true);

        // With saved state the fragment manager re-creates the fragment under its tag, so a new
        // one is added only on a first launch; adding again would put a second list into the same
        // container.
        if(savedInstanceState != null) {
            deleteMultiSelect = savedInstanceState.getBoolean(ARG_DELETE_SELECT_MULT);
            deleteSelectAll = savedInstanceState.getBoolean(ARG_DELETE_SELECT_ALL);
        } else {

            final FragmentManager fragMgr = getSupportFragmentManager();
            final FragmentTransaction fragTrans = fragMgr.beginTransaction();
            final SectionsOfflineFragment f = SectionsOfflineFragment.i(lectureListItem);
            fragTrans.add(R.id.fragment_container, f, TAG_SECTION_FRAG);
            fragTrans.commit();
        }

        // initViews must run after setContentView because it looks up views, and bindViews must
        // run after initViews because it writes into the fields initViews fills.
        initViews();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
        // Re-applies the stored flags so the checkboxes, the footer visibility and the fragment's
        // mode agree after a restore.
        setCheckedState(deleteMultiSelect, deleteSelectAll);
    }

    /**
     * Sets both checkboxes, shows the select-all row and delete button only in multi-select mode,
     * and forwards the mode to the fragment. setChecked on the multi-select box also fires
     * onMultiSelectChanged, which writes doMulti back into deleteMultiSelect.
     */
    private void setCheckedState(boolean doMulti, boolean doAll) {
        multiSelectButton.setChecked(doMulti);
        selectAllButton.setChecked(doAll);
        final int visibility = doMulti ? View.VISIBLE : View.INVISIBLE;
        selectAllLayout.setVisibility(visibility);
        deleteManyButton.setVisibility(visibility);
        setMultiSelectMode(doMulti);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space in the layout. The fragment hears
     * of the mode only when it implements UiSelectAllMode; a missing fragment is null and fails
     * the instanceof check.
     */
    private void setMultiSelectMode(boolean doMulti) {
        final int visibility = doMulti ? View.VISIBLE : View.INVISIBLE;
        selectAllLayout.setVisibility(visibility);
        deleteManyButton.setVisibility(visibility);
        final FragmentManager fragMgr = getSupportFragmentManager();
        final Fragment f = fragMgr.findFragmentByTag(TAG_SECTION_FRAG);
        if(f instanceof UiSelectAllMode)
            ((UiSelectAllMode) f).onModeChanged(doMulti);
    }

    /**
     * The click has already toggled the box, so b is the new state; for example, tapping an
     * unchecked box gives true and makes the select-all row and delete button visible.
     */
    View.OnClickListener onMultiSelectClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final CheckBox button = multiSelectButton;
            final boolean b = button.isChecked();
            setMultiSelectMode(b);
        }
    };

    /**
     * Fires on every checked change, including setChecked from setCheckedState, whereas the click
     * listener runs only on clicks and performClick.
     */
    private CompoundButton.OnCheckedChangeListener onMultiSelectChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            deleteMultiSelect = isChecked;
        }
    };

    /**
     * Stores the new select-all state and passes it to the fragment when the fragment implements
     * UiSelectAll.
     */
    View.OnClickListener onSelectAllClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteSelectAll = selectAllButton.isChecked();
            final FragmentManager fragMgr = getSupportFragmentManager();
            final Fragment f = fragMgr.findFragmentByTag(TAG_SECTION_FRAG);
            if(f instanceof UiSelectAll)
                ((UiSelectAll) f).onSelectChanged(deleteSelectAll);
        }
    };

    private void bindViews() {
        final LectureListItem lectureListItem = this.lectureListItem;
        // Joins subject and professor name with a dot; for example, "Math" and "Prof" give
        // "Math.Prof".
        subject.setText(String.format(Locale.KOREAN, "%s.%s", lectureListItem.Subject, lectureListItem.ProfName));
        title.setText(lectureListItem.CrsName);
        crsTerm.setText(lectureListItem.getCrsTerm());
        lastStudied.setText(lectureListItem.getLastStudyTime());
    }

    /**
     * Shared by the delete-many and queue buttons, which it tells apart by view id; any other id
     * does nothing.
     */
    private View.OnClickListener onFooterButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.delete_many_button:
                    final FragmentManager fragMgr = getSupportFragmentManager();
                    final Fragment f = fragMgr.findFragmentByTag(TAG_SECTION_FRAG);
                    // The delete request goes to the fragment through UiDeleteMany; without that
                    // interface the click has no effect.
                    if(f instanceof UiDeleteMany)
                        ((UiDeleteMany) f).deleteSelected();
                    break;

                case R.id.delete_queue_button:
                    DownloadQueueActivity.show(v.getContext());
                    break;

                default:
                    break;
            }
        }

    };

    private void initViews() {
        // Numbers given to ViewDimension here pass through its scaling, as getScaledPxInt(265)
        // does for the minimum width of the last-studied value.
        final ViewDimension vd = ViewDimension.i();

        subject = findViewById(R.id.lecture_subject);
        ViewDimension.setTextStyle(subject, 40);

        title = findViewById(R.id.lecture_title);
        ViewDimension.setTextStyle(title, 50);

        ViewDimension.setTextStyle((TextView) findViewById(R.id.crs_term_title), 33, true);
        crsTerm = findViewById(R.id.crs_term);
        ViewDimension.setTextStyle(crsTerm, 33);

        ViewDimension.setTextStyle((TextView) findViewById(R.id.last_studied_title), 33, true);
        lastStudied = findViewById(R.id.last_studied);
        ViewDimension.setTextStyle(lastStudied, 33);
        lastStudied.setMinWidth(vd.getScaledPxInt(265));

        final View deleteFooter = findViewById(R.id.delete_footer);
        final float singleToggleButtonSize = 70;

        // The select-all row is looked up in the whole layout, while the multi-select row and the
        // footer buttons are looked up inside the delete footer.
        selectAllLayout = findViewById(R.id.select_all_layout);

        selectAllButton = (CheckBox) selectAllLayout.findViewById(R.id.select_all_button);
        selectAllButton.setOnClickListener(onSelectAllClicked);
        ViewDimension.setSize(selectAllButton, singleToggleButtonSize, singleToggleButtonSize);
        ViewDimension.setTextStyle((TextView) selectAllLayout.findViewById(R.id.select_all_title), 32);
        // Tapping the row calls performClick on the checkbox, which toggles it and runs
        // onSelectAllClicked just as a direct tap would.
        selectAllLayout.setOnClickListener(v -> selectAllButton.performClick());

        multiSelectLayout = deleteFooter.findViewById(R.id.multi_select_layout);

        multiSelectButton = (CheckBox) multiSelectLayout.findViewById(R.id.multi_select_button);
        multiSelectButton.setOnClickListener(onMultiSelectClicked);
        // The box carries two listeners: the click listener switches the fragment's mode, and the
        // checked-change listener records the flag.
        multiSelectButton.setOnCheckedChangeListener(onMultiSelectChanged);
        ViewDimension.setSize(multiSelectButton, singleToggleButtonSize, singleToggleButtonSize);
        ViewDimension.setTextStyle((TextView) multiSelectLayout.findViewById(R.id.multi_select_title), 32);
        // Forwards taps from the row to the checkbox, the same way as for the select-all row.
        multiSelectLayout.setOnClickListener(v -> multiSelectButton.performClick());

        final float footerButtonWidth = 492;
        final float footerButtonHeight = 110;

        deleteManyButton = (Button) deleteFooter.findViewById(R.id.delete_many_button);
        ViewDimension.setSize(deleteManyButton, footerButtonWidth, footerButtonHeight);
        ViewDimension.setTextStyle(deleteManyButton, 46);
        deleteManyButton.setOnClickListener(onFooterButtonsListener);
        deleteQueueButton = (TextView) deleteFooter.findViewById(R.id.delete_queue_button);
        ViewDimension.setSize(deleteQueueButton, footerButtonWidth, footerButtonHeight);
        ViewDimension.setTextStyle(deleteQueueButton, 46);
        deleteQueueButton.setOnClickListener(onFooterButtonsListener);

        cancelManyButton = (Button) deleteFooter.findViewById(R.id.cancel_many_button);
        ViewDimension.setSize(cancelManyButton, footerButtonWidth, footerButtonHeight);
        ViewDimension.setTextStyle(cancelManyButton, 46);

        // The list container keeps its left, top and right padding and takes the toolbar height as
        // its bottom padding.
        final int fragmentPaddingBottom = MlToolBar.getHeight();
        final View fragment = findViewById(R.id.fragment_container);
        fragment.setPadding(fragment.getPaddingLeft(), fragment.getPaddingTop(), fragment.getPaddingRight(), fragmentPaddingBottom);
    }

    /**
     * Starts this activity with the item in the "l" extra that onCreate reads back.
     */
    public static void show(Context context, LectureListItem lectureList) {
        final Intent intent = new Intent(context, SectionsOfflineActivity.class);
        intent.putExtra("l", lectureList);
        context.startActivity(intent);
    }

    @Override
    public void onSelectChanged(boolean newMode) {
        deleteSelectAll = newMode;
        selectAllButton.setChecked(newMode);
    }
}
