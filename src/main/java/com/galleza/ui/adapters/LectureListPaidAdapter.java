/*
 * Shows one of several views over the full lecture set: items of the current course tab narrowed
 * by subject, professor and category; favorites; hidden items; or the current list with swiping
 * locked. Each view runs mAllItems through CollectionFilter.filterAND with one of three predicate
 * lists and copies the result into mItems, which onBindViewHolder reads by position. The predicate
 * objects are shared mutable state that each filter method reassigns before filtering, so
 * initFilters must run before any method that reads mFilter. Each row offers a swipe-revealed
 * hide/show action and a favorite star, reports both through Callback, and reads the stored hidden
 * and favorite flags from P.lectureList for the item's user.
 */
package com.galleza.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureFilter;
import com.galleza.data.LectureListItem;
import com.galleza.storage.pref.P;
import com.galleza.utils.CollectionFilter;
import com.galleza.utils.ViewDimension;
import com.galleza.views.Utils;
import com.galleza.views.like.LikeButton;
import com.galleza.views.like.OnLikeListener;
import com.galleza.views.swipereveal.SwipeRevealLayout;
import com.galleza.views.swipereveal.ViewBinderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class LectureListPaidAdapter extends LectureListAdapter {
    /**
     * Display modes. mode picks which ViewBinderHelper binds rows and whether rows may swipe;
     * MODE_ALL is the start value and the fallback in onBindViewHolder.
     */
    private static final int MODE_ALL = 0;
    private static final int MODE_FAVORITES = 1;
    private static final int MODE_HIDDEN = 2;
    private static final int MODE_DISABLED = 3;
    private int mode = MODE_ALL;
    /**
     * One helper per mode, so whatever a helper records under a CrsCode (including the lockSwipe
     * done in MODE_DISABLED) stays in that mode's helper and does not carry into the others.
     */
    private final ViewBinderHelper defaultBinder = new ViewBinderHelper();
    private final ViewBinderHelper favBinder = new ViewBinderHelper();
    private final ViewBinderHelper hidBinder = new ViewBinderHelper();
    private final ViewBinderHelper disabledBinder = new ViewBinderHelper();

    // region Filtering
    private final List<CollectionFilter.Predicate<LectureListItem>> predicatesMain = new ArrayList<>(5);
    /**
     * All three lists share the same predicateMain instance, so the favorite and hidden views
     * filter by whatever tab mode was last set on it by another method.
     */
    private final List<CollectionFilter.Predicate<LectureListItem>> predicatesFavorites = new ArrayList<>(2);
    private final List<CollectionFilter.Predicate<LectureListItem>> predicatesHidden = new ArrayList<>(2);
    /**
     * Set only by initFilters; setMainFilter and the get*Filters methods dereference it, so
     * calling them earlier throws NullPointerException.
     */
    private LectureFilter mFilter;
    private final FilterSubjectPredicate predicateSubject = new FilterSubjectPredicate();
    private final FilterProfessorPredicate predicateProfessor = new FilterProfessorPredicate();
    private final CategoryPredicate predicateCategory = new CategoryPredicate();
    private final FilterMainPredicate predicateMain = new FilterMainPredicate();

    /**
     * Adds favorite and hide events to the base callback; the boolean is the state the user asked
     * for, not the current stored one.
     */
    public interface Callback extends LectureListAdapter.Callback {
        void onLectureFavorite(int position, final LectureListItem lectureListItem, boolean isFavorite);
        void onLectureHide(int position, final LectureListItem lectureListItem, boolean isHide);
    }

    private Callback callback;

    /**
     * Kept in this class as well because the base class field lacks the favorite and hide methods
     * the holders call.
     */
    public void setCallback(Callback callback) {
        super.setCallback(callback);
        this.callback = callback;
    }

    public LectureListPaidAdapter(List<LectureListItem> items) {
        super(items);

        // The main view keeps items of the current tab that are not hidden and match subject,
        // professor and category, while the favorite and hidden views check only tab mode plus
        // their own flag.
        predicatesMain.add(predicateMain);
        predicatesMain.add(new FilterVisiblePredicate());
        predicatesMain.add(predicateSubject);
        predicatesMain.add(predicateProfessor);
        predicatesMain.add(predicateCategory);

        FilterFavoritePredicate predicateFavorite = new FilterFavoritePredicate();
        predicatesFavorites.add(predicateMain);
        predicatesFavorites.add(predicateFavorite);

        FilterHiddenPredicate predicateHidden = new FilterHiddenPredicate();
        predicatesHidden.add(predicateMain);
        predicatesHidden.add(predicateHidden);
    }
    // endregion Filtering

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lecture_paid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LectureListAdapter.ViewHolder holder, int position) {
        // Every branch binds the same way and differs only in the helper passed, and the mode that
        // the holder uses to decide whether swiping is allowed.
        switch (mode) {
            case MODE_ALL:
            default: {
                ((ViewHolder) holder).bind(mItems.get(position), defaultBinder, callback, mode);
                break;
            }

            case MODE_FAVORITES: {
                ((ViewHolder) holder).bind(mItems.get(position), favBinder, callback, mode);
                break;
            }

            case MODE_HIDDEN:
                ((ViewHolder) holder).bind(mItems.get(position), hidBinder, callback, mode);
                break;

            case MODE_DISABLED:
                ((ViewHolder) holder).bind(mItems.get(position), disabledBinder, callback, mode);
                break;
        }
    }

    // region filter
    public void initFilters(LectureFilter filter) {
        clear();
        mFilter = filter;
        setMainFilter();
    }

    /**
     * Returns a new sorted list with "전체" inserted first; null or empty input yields just ["전체"].
     * For example {"B","A"} becomes ["전체","A","B"].
     */
    private ArrayList<String> getSortedFilters(Set<String> filterSet) {
        ArrayList<String> filters;
        if (filterSet != null && filterSet.size() > 0) {
            filters = new ArrayList<>(filterSet);
            Collections.sort(filters);
        } else {
            filters = new ArrayList<>();
        }
        filters.add(0, "전체");
        return filters;
    }

    /**
     * Sets the subject predicate to its match-all value so the choices reflect only the other
     * three criteria. If mFilter has professor P, the result holds every subject that P teaches in
     * the current tab among non-hidden items. It leaves the subject predicate at match-all until
     * setMainFilter or another method resets it.
     */
    public List<String> getSubjectFilters() {
        predicateMain.setCrsTabMode(mFilter.getCrsTabMode());
        predicateSubject.setSubject("전체");
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType(mFilter.getCategory());
        ArrayList<LectureListItem> mainLectures = getAllMainLectures();
        Set<String> subjectSet = new HashSet<>();
        for (LectureListItem item : mainLectures) {
            if (item.CrsTabMode == mFilter.getCrsTabMode()) {
                subjectSet.add(item.Subject);
            }
        }
        return getSortedFilters(subjectSet);
    }

    /**
     * Same as getSubjectFilters, but professor is opened up instead, listing ProfName values under
     * the chosen subject and category.
     */
    public List<String> getProfessorFilters() {
        predicateMain.setCrsTabMode(mFilter.getCrsTabMode());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor("전체");
        predicateCategory.setLectureType(mFilter.getCategory());
        ArrayList<LectureListItem> mainLectures = getAllMainLectures();
        Set<String> professorSet = new HashSet<>();
        for (LectureListItem item : mainLectures) {
            if (item.CrsTabMode == mFilter.getCrsTabMode()) {
                professorSet.add(item.ProfName);
            }
        }
        return getSortedFilters(professorSet);
    }

    /**
     * Same pattern for CrsTypeName values, with the category predicate opened up.
     */
    public List<String> getCategoryFilters() {
        predicateMain.setCrsTabMode(mFilter.getCrsTabMode());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType("전체");
        ArrayList<LectureListItem> mainLectures = getAllMainLectures();
        Set<String> categorySet = new HashSet<>();
        for (LectureListItem item : mainLectures) {
            if (item.CrsTabMode == mFilter.getCrsTabMode()) {
                categorySet.add(item.CrsTypeName);
            }
        }
        return getSortedFilters(categorySet);
    }

    /**
     * The result depends on the values last pushed into the shared predicates, so callers set them
     * first, as each method here does.
     */
    public ArrayList<LectureListItem> getAllMainLectures() {
        return (ArrayList<LectureListItem>) CollectionFilter.filterAND(mAllItems, predicatesMain);
    }

    public ArrayList<LectureListItem> getFavoriteVisibleLectures() {
        return (ArrayList<LectureListItem>) CollectionFilter.filterAND(mAllItems, predicatesFavorites);
    }

    public ArrayList<LectureListItem> getAllHiddenLectures() {
        return (ArrayList<LectureListItem>) CollectionFilter.filterAND(mAllItems, predicatesHidden);
    }

    public boolean isDisabledFiltered() {
        return mode == MODE_DISABLED;
    }

    /**
     * Changes only the mode and leaves mItems as it is, so rows keep their current content but
     * rebind with swiping locked once the list is redrawn. It always returns true.
     */
    public boolean setDisabledFilter() {
        mode = MODE_DISABLED;
        return true;
    }

    public boolean isFavoriteFiltered() {
        return mode == MODE_FAVORITES;
    }

    /**
     * Rebuilds mItems from the favorite list and returns false when there is nothing to show,
     * letting the caller react to an empty view.
     */
    public boolean setFavoriteVisibleFilter() {
        mode = MODE_FAVORITES;
        mItems.clear();
        ArrayList<LectureListItem> mainLectures = getFavoriteVisibleLectures();
        mItems.addAll(mainLectures);
        return mItems.size() > 0;
    }

    public boolean isHiddenFiltered() {
        return mode == MODE_HIDDEN;
    }

    /**
     * Like setFavoriteVisibleFilter, but lists the items whose stored hidden flag is set for the
     * current tab.
     */
    public boolean setHiddenFilter() {
        mode = MODE_HIDDEN;
        mItems.clear();
        ArrayList<LectureListItem> mainLectures = getAllHiddenLectures();
        mItems.addAll(mainLectures);
        return mItems.size() > 0;
    }

    /**
     * Applies all of filter's values at once and resets any of subject, professor or category that
     * no remaining item carries to "전체". If subject A and professor B never occur together,
     * nothing passes, all three sets stay empty, and all three fields are reset. It mutates and
     * returns the same filter and leaves the shared predicates set to its original values.
     */
    public LectureFilter validateFilter(LectureFilter filter) {
        predicateMain.setCrsTabMode(filter.getCrsTabMode());
        predicateSubject.setSubject(filter.getSubject());
        predicateProfessor.setProfessor(filter.getProfessor());
        predicateCategory.setLectureType(filter.getCategory());
        ArrayList<LectureListItem> mainLectures = getAllMainLectures();
        Set<String> subjectSet = new HashSet<>();
        Set<String> professorSet = new HashSet<>();
        Set<String> categorySet = new HashSet<>();
        for (LectureListItem item : mainLectures) {
            if (item.CrsTabMode == filter.getCrsTabMode()) {
                subjectSet.add(item.Subject);
                professorSet.add(item.ProfName);
                categorySet.add(item.CrsTypeName);
            }
        }

        if (!subjectSet.contains(filter.getSubject())) {
            filter.setSubject("전체");
        }
        if (!professorSet.contains(filter.getProfessor())) {
            filter.setProfessor("전체");
        }
        if (!categorySet.contains(filter.getCategory())) {
            filter.setCategory("전체");
        }

        return filter;
    }

    public boolean isMainFiltered() {
        return mode == MODE_ALL;
    }

    /**
     * Pushes every mFilter value into the predicates before filtering, which undoes the match-all
     * values left behind by the get*Filters methods.
     */
    public void setMainFilter() {
        mode = MODE_ALL;
        mItems.clear();
        predicateMain.setCrsTabMode(mFilter.getCrsTabMode());
        predicateSubject.setSubject(mFilter.getSubject());
        predicateProfessor.setProfessor(mFilter.getProfessor());
        predicateCategory.setLectureType(mFilter.getCategory());
        ArrayList<LectureListItem> mainLectures = getAllMainLectures();
        mItems.addAll(mainLectures);
    }

    /**
     * Returns the position the item had before removal, so the caller can notify that slot, or -1
     * if it was not in mItems. For [a,b,c], removing b returns 1 and leaves [a,c].
     */
    public int removeItem(LectureListItem item) {
        int index = mItems.indexOf(item);
        if (mItems.remove(item)) {
            return index;
        } else {
            return -1;
        }
    }
    // endregion filter

    private class FilterVisiblePredicate implements CollectionFilter.Predicate<LectureListItem> {
        @Override
        public boolean apply(LectureListItem item) {
            // Reads the stored flag on every call, so a hide toggled elsewhere shows up on the
            // next filtering pass without any cached state here.
            return item != null &&
                    !P.lectureList(item.userId).getHidden(item.CrsCode, item.OpenCrsCode);
        }
    }

    private class FilterHiddenPredicate implements CollectionFilter.Predicate<LectureListItem> {
        @Override
        public boolean apply(LectureListItem item) {
            return item != null &&
                    P.lectureList(item.userId).getHidden(item.CrsCode, item.OpenCrsCode);
        }
    }

    private class FilterFavoritePredicate implements CollectionFilter.Predicate<LectureListItem> {
        @Override
        public boolean apply(LectureListItem item) {
            return item != null &&
                    P.lectureList(item.userId).getFavorite(item.CrsCode, item.OpenCrsCode);
        }
    }

    private class FilterMainPredicate implements CollectionFilter.Predicate<LectureListItem> {
        /**
         * Stays 0 until setCrsTabMode runs, so before that the predicate matches only items whose
         * CrsTabMode is 0.
         */
        private int crsTabMode;

        FilterMainPredicate() {
        }

        void setCrsTabMode(int crsTabMode) {
            this.crsTabMode = crsTabMode;
        }

        @Override
        public boolean apply(LectureListItem item) {
            return item != null &&
                    crsTabMode == item.CrsTabMode;
        }
    }

    private class FilterProfessorPredicate implements CollectionFilter.Predicate<LectureListItem> {
        private String professor = "전체";
        /**
         * Starts false even though professor starts as "전체", so until setProfessor runs the
         * predicate matches only items whose ProfName equals that string. setProfessor needs a
         * non-null argument because it calls equals on it.
         */
        private boolean isDefault;

        void setProfessor(String professor) {
            this.professor = professor;
            isDefault = professor.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem item) {
            // && binds tighter than ||, so in the match-all state every item passes, null
            // included; otherwise a null item fails.
            return isDefault || item != null &&
                    professor.equals(item.ProfName);
        }
    }

    private class CategoryPredicate implements CollectionFilter.Predicate<LectureListItem> {
        private String lectureType = "전체";
        /**
         * Same rules as FilterProfessorPredicate: false until setLectureType runs, and
         * setLectureType needs a non-null argument.
         */
        private boolean isDefault;

        CategoryPredicate() {
        }

        public void setLectureType(String lectureType) {
            this.lectureType = lectureType;
            isDefault = lectureType.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem item) {
            return isDefault || item != null &&
                    lectureType.equals(item.CrsTypeName);
        }
    }

    private class FilterSubjectPredicate implements CollectionFilter.Predicate<LectureListItem> {
        private String subject = "전체";
        /**
         * Same rules as FilterProfessorPredicate: false until setSubject runs, and setSubject
         * needs a non-null argument.
         */
        private boolean isDefault;

        FilterSubjectPredicate() {
        }

        public void setSubject(String subject) {
            this.subject = subject;
            isDefault = subject.equals("전체");
        }

        @Override
        public boolean apply(LectureListItem item) {
            return isDefault || item != null &&
                    subject.equals(item.Subject);
        }
    }

    /**
     * Resets the displayed list and the three string predicates to match-all, but leaves the tab
     * mode and mode as they were.
     */
    private void clear() {
        mItems.clear();
        predicateSubject.setSubject("전체");
        predicateProfessor.setProfessor("전체");
        predicateCategory.setLectureType("전체");
    }

    // region ViewHolder
    @SuppressWarnings("WeakerAccess")
    protected static class ViewHolder extends LectureListAdapter.ViewHolder implements OnLikeListener,
            SwipeRevealLayout.DragStateChangeListener {

        private SwipeRevealLayout swipeLayout;
        private ImageView swipeIndicator;

        // Hide / show view
        private ImageView hideIcon;
        private TextView hideText;

        private LikeButton favButton;

        private Callback callback;

        /**
         * The callback is stored on each bind because recycled holders may come from an adapter
         * whose callback changed. Swiping is enabled in every mode except MODE_DISABLED.
         */
        void bind(LectureListItem item, ViewBinderHelper binderHelper, Callback callback, int mode) {
            this.callback = callback;
            final boolean isSwipeEnabled = (mode != MODE_DISABLED);
            // The helper is keyed by CrsCode, so the open state read by getState() below belongs
            // to this lecture, not to the recycled view's previous item, and the indicator image
            // follows it.
            binderHelper.bind(swipeLayout, item.CrsCode);
            // state 2: swipe layout is open
            setSwipeIndicatorState(swipeLayout.getState() == 2, isSwipeEnabled);
            super.bind(item, callback);

            // Set main_layout background clickable
            final View mainLayout = layoutWrapper.findViewById(R.id.main_layout);
            // Clicks on the row body go through this holder's onClick, which passes any id other
            // than the hide and indicator layouts to the base class.
            mainLayout.setOnClickListener(this);

            // region Show / hide lecture, favorite lecture
            if (isSwipeEnabled) {
                // A hidden lecture shows the "show" action and no star, since favoriting applies
                // only to visible lectures; a visible one shows the "hide" action and a star
                // reflecting the stored favorite flag.
                boolean isHidden = P.lectureList(item.userId).getHidden(lectureListItem.CrsCode, lectureListItem.OpenCrsCode); //강의 가시 설정값

                if (isHidden) {//강의 숨김-> 보이기 전환
                    hideIcon.setImageResource(R.drawable.hidden_lecture_plus_btn);
                    hideText.setText(R.string.action_show);
                    favButton.setVisibility(View.INVISIBLE);//별찜버튼 비가시화
                } else {//강의 보이기 -> 숨김 전환
                    hideIcon.setImageResource(R.drawable.hidden_lecture_btn);
                    hideText.setText(R.string.action_hide);
                    boolean isFavorite = P.lectureList(item.userId).getFavorite(lectureListItem.CrsCode, lectureListItem.OpenCrsCode);
                    favButton.setLiked(isFavorite);
                    favButton.setVisibility(View.VISIBLE);//별찜 버튼 가시화
                }
            } else {
                // Lock swipe
                binderHelper.lockSwipe(item.CrsCode);
                // Disabled rows cannot swipe and show no star, and the indicator was already made
                // invisible by setSwipeIndicatorState above.
                favButton.setVisibility(View.INVISIBLE);//별찜버튼 비가시화
            }
            // endregion Show / hide lecture, favorite lecture
        }

        /**
         * Finds and sizes the swipe, hide and favorite views once per holder and makes the holder
         * the listener for all of them, so bind only updates state.
         */
        ViewHolder(View itemView) {
            super(itemView);
            final ViewDimension viewDimension = ViewDimension.i();
            titleView.setOnClickListener(this);

            swipeLayout = itemView.findViewById(R.id.reveal_layout);
            swipeLayout.setViewHolderListener(this);

            // region Swipe indicator right-left
            final View swipeIndicatorLayout = swipeLayout.findViewById(R.id.swipe_indicator_layout);
            swipeIndicatorLayout.setOnClickListener(this);
            swipeIndicator = swipeIndicatorLayout.findViewById(R.id.swipe_indicator);
            ViewDimension.setSize(swipeIndicator, 41.0F, 78.0F);
            // endregion Swipe indicator right-left

            // region Show / hide lecture
            final View rootLayout = swipeLayout.findViewById(R.id.right_layout);
            rootLayout.setMinimumWidth(viewDimension.getScaledPxInt(164.0F));
            rootLayout.setOnClickListener(this);

            hideIcon = rootLayout.findViewById(R.id.hide_button);//강의 가시/비가시설정 이미지
            ViewDimension.setSize(hideIcon, 124.0F, 124.0F);

            hideText = rootLayout.findViewById(R.id.hide_text);//강의 가시/비가시설정 글씨
            ViewDimension.setTextStyle(hideText, 40.0F);

            // endregion Show / hide lecture

            // region Favorite lecture
            favButton = itemView.findViewById(R.id.fav_button);
            favButton.setOnLikeListener(this);
            favButton.setIconSizePx(viewDimension.getScaledPxInt(100.0F));
            ViewDimension.setSize(favButton, 100.0F, 100.0F);

            // The star images are decoded and recolored per holder: an orange filled star for the
            // liked state and a grey outlined star for the unliked state.
            int orangeColor = ContextCompat.getColor(itemView.getContext(), R.color.orange);
            Bitmap filledStar = Utils.changeImageColor(
                    BitmapFactory.decodeResource(App.getAppResources(), R.drawable.ic_star_white_24dp), orangeColor);
            favButton.setLikeDrawable(new BitmapDrawable(itemView.getResources(), filledStar));

            int greyColor = Color.parseColor("#C0C0C0");
            Bitmap emptyStar = Utils.changeImageColor(
                    BitmapFactory.decodeResource(App.getAppResources(), R.drawable.ic_star_border_white_24dp), greyColor);
            favButton.setUnlikeDrawable(new BitmapDrawable(itemView.getResources(), emptyStar));

            // endregion Favorite lecture
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is negative while the holder is not tied to an adapter item, and
            // then every click, like a missing callback, falls through to the base handler.
            int position = getAdapterPosition();
            if (position >= 0 && callback != null) {
                int id = v.getId();
                if (id == R.id.right_layout) {
                    boolean isHide = P.lectureList(lectureListItem.userId).getHidden(lectureListItem.CrsCode, lectureListItem.OpenCrsCode);
                    // Sends the opposite of the stored hidden flag as the requested state; the
                    // flag itself is not written here.
                    callback.onLectureHide(position, lectureListItem, !isHide);
                    return;
                }
                if (id == R.id.swipe_indicator_layout) {
                    // state 2: swipe layout is open
                    if (swipeLayout.getState() != 2) {
                        // Toggles the revealed action panel from the indicator, using the same
                        // state 2 as "open" that bind checks.
                        swipeLayout.open(true);
                    } else {
                        swipeLayout.close(true);
                    }
                    return;
                }
            }

            // Reached for the title, main layout and any other id, and for every click when there
            // is no position or no callback.
            super.onClick(v);
        }

        @Override
        public void liked(LikeButton likeButton) {
            // Forwards the new star state with the current position; the stored favorite flag is
            // not changed here.
            int position = getAdapterPosition();
            if (position >= 0 && callback != null) {
                callback.onLectureFavorite(position, lectureListItem, true);
            }
        }

        @Override
        public void unLiked(LikeButton likeButton) {
            int position = getAdapterPosition();
            if (position >= 0 && callback != null) {
                callback.onLectureFavorite(position, lectureListItem, false);
            }
        }

        /**
         * isOpen picks the arrow direction and isVisible hides the arrow entirely; INVISIBLE keeps
         * its space in the layout.
         */
        private void setSwipeIndicatorState(boolean isOpen, boolean isVisible) {
            swipeIndicator.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            swipeIndicator.setImageResource(isOpen
                    ? R.drawable.right_slide_indicator_reverse
                    : R.drawable.right_slide_indicator);
        }

        @Override
        public void onDragStateChanged(int state) {
            // Only the closed and open states update the arrow; other drag states leave it as it
            // was, and both branches make it visible.
            switch (state) {
                case 0: {
                    // closed
                    setSwipeIndicatorState(false, true);
                    break;
                }

                case 2: {
                    // open
                    setSwipeIndicatorState(true, true);
                    break;
                }
            }
        }
    }
    // endregion ViewHolder
}
