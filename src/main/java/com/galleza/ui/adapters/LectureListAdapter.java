/*
 * Binds lecture items to rows of a RecyclerView and routes row clicks to a Callback. Subclasses
 * fill mItems from mAllItems, and the adapter shows only mItems. ViewHolder sizes and styles its
 * views once when it is created, then bind rewrites the text, image and button styling for each
 * item. A click on a row whose CrsStatus is nonzero shows an alert when the context is a
 * FragmentActivity, instead of reaching the callback. Each holder copies the callback at bind
 * time, so setCallback reaches a row only when that row is next bound.
 */
package com.galleza.ui.adapters;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ViewDimension;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * path: com.galleza.ui.adapters
 */
public abstract class LectureListAdapter extends RecyclerView.Adapter<LectureListAdapter.ViewHolder> {

    /**
     * Receives clicks with the adapter position and the item. The left and right buttons have
     * their own methods, and every other clickable view (row, wrapper, middle button, image) goes
     * to onDefaultClicked.
     */
    public interface Callback {
        void onDefaultClicked(int position, LectureListItem item);

        void onLeftButtonClicked(int position, LectureListItem item);

        void onRightButtonClicked(int position, LectureListItem item);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Full source list handed to the constructor and kept by reference; subclasses derive mItems
     * from it.
     */
    List<LectureListItem> mAllItems;
    /**
     * Rows actually shown; it starts empty, so nothing displays until a subclass fills it.
     */
    protected List<LectureListItem> mItems;

    protected Callback callback;

    LectureListAdapter(List<LectureListItem> allItems) {
        mAllItems = allItems;
        mItems = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lecture_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder gets the adapter's current callback on every bind, replacing whatever
        // callback it held before.
        holder.bind(mItems.get(position), callback);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Callback callback;
        protected View layoutWrapper;
        protected LectureListItem lectureListItem;

        protected Button leftButton;
        protected Button middleButton;

        private TextView crsTerm, lastStudied;

        protected Button rightButton;
        private ImageView professorView;
        protected TextView titleView;
        private TextView metaData;

        ViewHolder(View itemView) {
            super(itemView);
            // The item view, wrapper, buttons and image all share this one listener, and onClick
            // tells them apart by view id.
            itemView.setOnClickListener(this);

            layoutWrapper = itemView.findViewById(R.id.layout_wrapper);
            layoutWrapper.setOnClickListener(this);

            TextView textView = (TextView) itemView.findViewById(R.id.crs_term_title);
            ViewDimension.setTextStyle(textView, 33f);
            crsTerm = (TextView) itemView.findViewById(R.id.crs_term);
            ViewDimension.setTextStyle(crsTerm, 33f);

            textView = (TextView) itemView.findViewById(R.id.last_studied_title);
            ViewDimension.setTextStyle(textView, 33f);
            lastStudied = (TextView) itemView.findViewById(R.id.last_studied);
            ViewDimension.setTextStyle(lastStudied, 33f);

            leftButton = (Button) itemView.findViewById(R.id.left_button);
            ViewDimension.setSize(leftButton, 392f, 125f);
            ViewDimension.setTextStyle(leftButton, 50f);
            leftButton.setOnClickListener(this);

            middleButton = (Button) itemView.findViewById(R.id.middle_button);
            ViewDimension.setSize(middleButton, 392f, 125f);
            ViewDimension.setTextStyle(middleButton, 50f);
            middleButton.setOnClickListener(this);

            rightButton = (Button) itemView.findViewById(R.id.right_button);
            // The right button gets half the width of the left and middle ones (196 against 392),
            // at the same height.
            ViewDimension.setSize(rightButton, 196f, 125f);
            ViewDimension.setTextStyle(rightButton, 50f);
            rightButton.setOnClickListener(this);

            professorView = (ImageView) itemView.findViewById(R.id.prof_image);
            ViewDimension.setSize(professorView, 275f, 300f);
            professorView.setOnClickListener(this);

            metaData = (TextView) itemView.findViewById(R.id.meta_data);
            ViewDimension.setTextStyle(metaData, 40f);

            titleView = (TextView) itemView.findViewById(R.id.lecture_title);
            ViewDimension.setTextStyle(titleView, 50f);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while the holder is being removed or the
            // data is changing, so negative positions are ignored.
            int position = getAdapterPosition();
            if (position < 0) return;
            if (callback != null) {
                // A nonzero CrsStatus replaces any callback with the alert, but only when the
                // context is a FragmentActivity; with any other context the click falls through to
                // the switch below.
                if (lectureListItem.CrsStatus != 0 && (v.getContext() instanceof FragmentActivity))
                    DialogUtils.showAlertDialog((FragmentActivity) v.getContext(), R.string.lectures_reserved);
                else {
                    switch (v.getId()) {
                        case R.id.left_button:
                            callback.onLeftButtonClicked(position, lectureListItem);
                            break;
                        case R.id.right_button:
                            callback.onRightButtonClicked(position, lectureListItem);
                            break;
                        // Middle button, professor image, wrapper and the row itself all land
                        // here.
                        default:
                            callback.onDefaultClicked(position, lectureListItem);
                            break;
                    }
                }
            }
        }

        /**
         * Each call rewrites every view, so a recycled holder keeps nothing from its previous
         * item; onClick relies on the item and callback stored here.
         */
        void bind(LectureListItem item, Callback callback) {
            lectureListItem = item;
            this.callback = callback;

            File profImage = item.getProfImageFile();
            // A missing or nonexistent file loads the placeholder drawable directly, while a file
            // that fails to load falls back to the same drawable through error().
            if (profImage != null && profImage.exists()) {
                Picasso.with(professorView.getContext()).load(profImage).error(R.drawable.prof_noimg).into(professorView);
            } else {
                Picasso.with(professorView.getContext()).load(R.drawable.prof_noimg).into(professorView);
            }

            String metaDataString;

            // Joins subject and professor with a dot and drops whichever is blank; for example,
            // Subject "A" with a blank ProfName gives "A", and both present gives "A.B".
            if (StringUtil.isBlank(item.Subject) && StringUtil.isBlank(item.ProfName)) {
                metaDataString = "";
            } else if (StringUtil.isBlank(item.Subject)) {
                metaDataString = item.ProfName;
            } else if (StringUtil.isBlank(item.ProfName)) {
                metaDataString = item.Subject;
            } else {
                metaDataString = String.format("%s.%s", item.Subject, item.ProfName);
            }

            // Items with a nonzero status get a colored HTML suffix, which is why the text goes
            // through HtmlUtils.fromHtml rather than being set directly.
            if (item.CrsStatus != 0)
                metaDataString += " <font color=\"#FF6600\">(예약)</font>";
            SpannableString spanned = new SpannableString(HtmlUtils.fromHtml(metaDataString));
            metaData.setText(spanned);
            titleView.setText(item.CrsName);

            crsTerm.setText(item.getCrsTerm());
            lastStudied.setText(item.getLastStudyTime());

            // Valid rows get the ripple selector and orange styles, and others get the plain
            // background and disabled drawables. The buttons are not disabled either way, so
            // blocking clicks is left to the status check in onClick.
            boolean isValid = item.CrsStatus == 0;
            if (isValid) {
                layoutWrapper.setBackgroundResource(R.drawable.drawer_selector);
                setButtonState(leftButton, R.drawable.orange_ripple_button, R.color.ripple_background);
                setButtonState(middleButton, R.drawable.orange_white_ripple_button, R.color.orange);
                setButtonState(rightButton, R.drawable.orange_white_ripple_button, R.color.orange);
            } else {
                layoutWrapper.setBackgroundResource(R.color.background);
                setButtonState(leftButton, R.drawable.orange_disabled_button, R.color.ripple_background);
                setButtonState(middleButton, R.drawable.orange_white_disabled_button, R.color.gray_meta_title);
                setButtonState(rightButton, R.drawable.orange_white_disabled_button, R.color.gray_meta_title);
            }

            int leftButtonLabel;
            // Without a network the label is always play; with one, it is open when LastStudyTime
            // is empty and continue otherwise.
            if (!App.hasNetwork()) {
                leftButtonLabel = R.string.action_lectures_play;
            } else {
                if (StringUtils.isEmpty(lectureListItem.LastStudyTime)) {
                    leftButtonLabel = R.string.action_lectures_open;
                } else {
                    leftButtonLabel = R.string.action_lectures_continue;
                }
            }
            leftButton.setText(leftButtonLabel);
        }

        /**
         * Applies one background resource and one text color resource to whichever button is
         * passed in, despite the parameter names.
         */
        private void setButtonState(Button rightButton, int left_drawable, int disabled_color) {
            rightButton.setBackgroundResource(left_drawable);
            rightButton.setTextColor(ContextCompat.getColor(rightButton.getContext(), disabled_color));
        }
    }
}
