/*
 * Binds a list of SectionListItem rows to download cards and turns button taps into
 * SectionAdapterListener calls, choosing each call from the row's downloadStatus. Download events
 * arrive through notifyStatus and notifyProgress. These change the matching rows in place and then
 * post a refresh runnable to the given parent view, so the redraw runs later on that view's queue.
 * Row indices are mapped to and from sectioned positions through headerAdapter, so
 * setHeaderAdapter must be called before any click, status-6 notification or progress notification
 * arrives. Each holder shows a row's status as icons, visibility and a Korean status text. A
 * status of 6 is rewritten to 7 the first time it is bound, with a short completion animation.
 */
package com.galleza.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.storage.pref.P;
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.DateUtils;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.ViewDimension;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class SectionViewAdapter extends RecyclerView.Adapter<SectionViewAdapter.SimpleViewHolder> {
    /**
     * A position of -1 appends the item at the end. Any other value must lie within 0..size, or
     * ArrayList throws. The insert is announced with the raw list index.
     */
    public void add(SectionListItem listItem, int position) {
        position = position == -1 ? getItemCount() : position;
        sectionListItems.add(position, listItem);
        notifyItemInserted(position);
    }

    /**
     * Indices at or past the end are ignored.
     */
    public void remove(int position) {
        if (position < getItemCount()) {
            sectionListItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setHeaderAdapter(LectureViewAdapter adapter) {
        this.headerAdapter = adapter;
    }

    /**
     * Full refresh posted to a view, so notifyDataSetChanged runs on that view's queue instead of
     * inside notifyStatus. One instance is reused for every post.
     */
    private class AsyncDataChanged implements Runnable {
        @Override
        public void run() {
            SectionViewAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Single-row refresh shared by notifyStatus and notifyProgress. The position field is written
     * before posting and read once when run executes. A second write before that run replaces the
     * first, so only the last written row is refreshed.
     */
    private class AsyncItemChanged implements Runnable {
        volatile int position;

        @Override
        public void run() {
            final int adapterPosition = position;
            SectionViewAdapter.this.notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Maps list indices to sectioned adapter positions and back. It stays null until
     * setHeaderAdapter is called.
     */
    private LectureViewAdapter headerAdapter;


    /**
     * Receives holder clicks, which carry sectioned positions. It maps them to list rows and picks
     * a listener call from the row's status.
     */
    private SimpleViewHolder.Callback callback = new SimpleViewHolder.Callback() {
        @Override
        public void onEnqueueDequeClicked(final int position) {
            // Holder positions count section headers, so they are converted to list indices first.
            // Results outside the list, such as those from a position of -1, end the handler
            // without a call.
            int realPosition = headerAdapter.sectionedPositionToPosition(position);
            if (invalidPosition(realPosition)) return;
            final SectionListItem sectionListItem = sectionListItems.get(realPosition);
            final LectureListItem lectureListItem = sectionListItem.lectureListItem;

            int downloadStatus = sectionListItem.downloadStatus;
            // The action matches the icon onBind gives actionControl: delete for statuses 1, 2 and
            // 4, play for 7, download otherwise. Example: tapping a row in status 2 calls
            // onStopClicked. Tapping a row in status 5 enqueues it with false.
            switch (downloadStatus) {
                case 1:
                case 2:
                case 4:
                    mListener.onStopClicked(lectureListItem, sectionListItem);
                    break;
                case 7:
                    mListener.onPlayClicked(lectureListItem, sectionListItem);
                    break;
                default:
                    mListener.onEnqueueClicked(lectureListItem, sectionListItem, false);
                    break;
            }

        }

        @Override
        public void onStartPauseClicked(final int position) {
            int realPosition = headerAdapter.sectionedPositionToPosition(position);
            if (invalidPosition(realPosition)) return;
            final SectionListItem sectionListItem = sectionListItems.get(realPosition);
            final LectureListItem lectureListItem = sectionListItem.lectureListItem;

            int downloadStatus = sectionListItem.downloadStatus;
            // The action matches actionSwitch. Status 5 shows a delete icon there, so it stops.
            // Status 4 shows stop while the queue is downloading and continue when it is not, so
            // the same check picks pause or continue here.
            switch (downloadStatus) {
                case 3:
                case 5:
                    mListener.onStopClicked(lectureListItem, sectionListItem);
                    break;
                case 4:
                    if (App.videoQueue().isDownloading()) {
                        mListener.onPauseClicked(lectureListItem, sectionListItem);
                    } else {
                        mListener.onContinueClicked(lectureListItem, sectionListItem);
                    }
                    break;
                default:
                    mListener.onContinueClicked(lectureListItem, sectionListItem);
                    break;
            }

        }

        // True for negative indices and for indices at or past the end of sectionListItems.
        private boolean invalidPosition(int position) {
            return position < 0 || position >= sectionListItems.size();
        }

    };
    private AsyncDataChanged asyncDataChanged = new AsyncDataChanged();
    private final AsyncItemChanged asyncItemChanged = new AsyncItemChanged();

    private ArrayList<SectionListItem> sectionListItems;

    private SectionAdapterListener mListener;
    /**
     * Static, so all adapter instances share this one format for the download date in the
     * description line.
     */
    private static DateFormat dateTimeFormat = DateUtils.getAppDateFormat();

    /**
     * A null list becomes a new empty list. A non-null list is kept by reference, not copied, so
     * the caller's changes to it show up here.
     */
    public SectionViewAdapter(SectionAdapterListener listener, ArrayList<SectionListItem> list) {
        sectionListItems = list == null ? new ArrayList<>() : list;

        this.mListener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_download_item, parent, false);
        return new SimpleViewHolder(callback, itemView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // Holder state is rebuilt on every bind, because holders are recycled between rows.
        SectionListItem listItem = sectionListItems.get(position);
        holder.onBind(listItem);
    }

    /**
     * Updates row states after a queue event for course crsCode, section secNo. crsCode must not
     * be null, because equals is called on it. For status 3, the row at the queue head becomes 2.
     * Non-target rows in status 2 drop back to 1, and the target row takes fileId and the new
     * status. Example: a call with ("A", 3, f, 3) while the queue head is ("A", 4) sets row A/4
     * from 1 to 2 and row A/3 to status 3 with fileId f, and drops row B/1 from 2 to 1. If the
     * head is A/3 itself, that row becomes 2, and its fileId is left unchanged.
     */
    public void notifyStatus(ViewGroup parent,
                             String crsCode, int secNo, int fileId, int downloadStatus) {
        String peekCrsCode = "";
        int peekSecNo = 0;
        Pair<String, Integer> peek;
        // The queue is peeked only for status 3. A null section number in the pair leaves
        // peekSecNo at 0.
        if (downloadStatus == 3 && (peek = App.videoQueue().peek()) != null) {
            peekCrsCode = peek.first;
            if (peek.second != null) {
                peekSecNo = peek.second;
            }
        }
        for (int i = 0; i < sectionListItems.size(); i++) {
            final SectionListItem listItem = sectionListItems.get(i);
            LectureListItem lectureListItem = listItem.lectureListItem;
            // A row already downloading (4) keeps its status even when it is the queue head.
            if (downloadStatus == 3
                    && listItem.downloadStatus != 4
                    && (peekCrsCode != null && peekCrsCode.equals(lectureListItem.CrsCode))
                    && peekSecNo == listItem.SecNo) {
                listItem.downloadStatus = 2;
                continue;
            } else if (!crsCode.equals(lectureListItem.CrsCode) || listItem.SecNo != secNo) {
                if (listItem.downloadStatus == 2) {
                    listItem.downloadStatus = 1;
                }
                continue;
            }

            listItem.fileId = fileId;
            listItem.downloadStatus = downloadStatus;
            // If several rows match, the last one's position wins. If none match, asyncItemChanged
            // keeps whatever position it held before.
            if (downloadStatus == 6) {
                asyncItemChanged.position = headerAdapter.positionToSectionedPosition(i);
            }
        }
        // Status 6 posts the single-row refresh with the position of the matching row.
        // Other statuses can change several rows (2 back to 1, queue head to 2), so every row is
        // redrawn.
        if (downloadStatus == 6) {
            parent.post(asyncItemChanged);
        } else {
            parent.post(asyncDataChanged);
        }
    }

    /**
     * Only the first row matching course and section is updated, and only that row's refresh is
     * posted. If no row matches, nothing is posted. Example: max 200 and progress 50 make onBind
     * show 25% for status 4.
     */
    public void notifyProgress(ViewGroup parent,
                               String crsCode, int secNo, int downloadStatus, int max, int progress) {

        for (int i = 0; i < sectionListItems.size(); i++) {
            final SectionListItem listItem = sectionListItems.get(i);
            LectureListItem lectureListItem = listItem.lectureListItem;
            if (crsCode.equals(lectureListItem.CrsCode) && listItem.SecNo == secNo) {
                listItem.downloadStatus = downloadStatus;
                listItem.progressValue = progress;
                listItem.progressMax = max;
                asyncItemChanged.position = headerAdapter.positionToSectionedPosition(i);
                parent.post(asyncItemChanged);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return sectionListItems.size();
    }


    /**
     * Caches the row views and sizes them once in the constructor. It paints one SectionListItem
     * per bind and reports clicks by view id to the Callback.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageButton actionControl;
        private final ImageButton actionSwitch;
        private final TextView progressView;

        void onBind(SectionListItem listItem) {
            // A recycled holder may still have a completion animation pending from its previous
            // row, so that state is undone before this row is painted.
            animationCancelCallbacks();

            Date downloadDate = null;

            // Default icon for actionControl; most cases below set their own.
            actionControl.setImageResource(R.drawable.download_icon_btn);
            switch (listItem.downloadStatus) {
                case 1:
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    actionSwitch.setVisibility(View.GONE);
                    // Status 1 is waiting in the queue. Only the delete action is offered, and
                    // actionSwitch is hidden.
                    progressView.setText("다운로드 대기");
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 2://다운로드 대기열
                    // actionSwitch offers continue only while the queue is not running.
                    if (App.videoQueue().isDownloading()) {
                        actionSwitch.setVisibility(View.GONE);
                    } else {
                        actionSwitch.setImageResource(R.drawable.continuation_play_btn);
                        actionSwitch.setVisibility(View.VISIBLE);
                    }
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    progressView.setText("다운로드 대기");
                    progressView.setVisibility(View.VISIBLE);
                    break;

                case 4://다운로드
                    // A max of 0 means no progress event has arrived yet. Checking for it also
                    // avoids dividing by zero.
                    boolean progressMaxIsNotSet = listItem.progressMax == 0;
                    if (progressMaxIsNotSet) {
                        progressView.setText("다운로드 대기");
                    } else {
                        // Integer percent, rounded down. Example: progress 30 of max 120 gives
                        // 3000 / 120 = 25, shown as 25%.
                        int downloadProgress = (listItem.progressValue * 100) / listItem.progressMax;
                        progressView.setText(String.format(Locale.KOREAN, "다운로드(%d%%)", downloadProgress));
                    }
                    actionSwitch.setVisibility(View.VISIBLE);
                    if (App.videoQueue().isDownloading()) {
                        actionSwitch.setImageResource(R.drawable.stop_icon_btn);
                    } else {
                        actionSwitch.setImageResource(R.drawable.continuation_play_btn);
                    }
                    actionControl.setImageResource(R.drawable.delete_icon_btn);
                    progressView.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    // Status 5 offers download again on actionControl and delete on actionSwitch,
                    // which onStartPauseClicked maps to stop.
                    actionControl.setImageResource(R.drawable.download_icon_btn);
                    actionControl.setVisibility(View.VISIBLE);
                    actionSwitch.setImageResource(R.drawable.delete_icon_btn);
                    actionSwitch.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    break;

                case 6://다운로드 완료
                    // The model is rewritten to 7, so the next bind of this row shows the plain
                    // playable state and does not replay the animation.
                    listItem.downloadStatus = 7;
                    actionSwitch.setVisibility(View.GONE);

                    actionControl.setImageResource(R.drawable.play_icon_btn);

                    progressView.setText("다운로드완료");
                    progressView.setVisibility(View.VISIBLE);

                    animateOnComplete();
                    // A stored time of 0 or less leaves downloadDate null, so the description uses
                    // the undownloaded template.
                    long completedMillis = P.sectionList(listItem.userId, listItem.CrsCode).getVideoDownloadDate(listItem.SecNo);
                    if (completedMillis > 0) {
                        downloadDate = new Date(completedMillis);
                    }
                    break;

                case 7://재생 가능
                    actionSwitch.setVisibility(View.GONE);
                    actionControl.setImageResource(R.drawable.play_icon_btn);
                    progressView.setVisibility(View.GONE);
                    long downloadMillis = P.sectionList(listItem.userId, listItem.CrsCode).getVideoDownloadDate(listItem.SecNo);
                    if (downloadMillis > 0) {
                        downloadDate = new Date(downloadMillis);
                    }

                    break;

                default:
                    actionSwitch.setVisibility(View.GONE);
                    actionControl.setImageResource(R.drawable.download_icon_btn);
                    progressView.setVisibility(View.GONE);
                    break;

            }

            titleView.setText(HtmlUtils.fromHtml(listItem.SecName));
            String dateFormat;
            // downloadDate is set only in cases 6 and 7, and only when a positive download time is
            // stored.
            if (downloadDate == null) {
                dateFormat = String.format(Locale.KOREAN,
                        "%d강 ｜ %d%% ｜ %d분/%d분 ｜ 미다운 ｜ -",
                        listItem.SecNo,
                        listItem.getStudyProgressPercent(),
                        listItem.SecStudyTime,
                        listItem.SecTime);
            } else {
                dateFormat = String.format(Locale.KOREAN,
                        "%d강 ｜ %d%% ｜ %d분/%d분 ｜ <font color=\"#ff6600\">다운완료</font> ｜ %s",
                        listItem.SecNo,
                        listItem.getStudyProgressPercent(),
                        listItem.SecStudyTime,
                        listItem.SecTime,
                        dateTimeFormat.format(downloadDate));
            }
            // Both templates go through the HTML parser. The second one colors its downloaded
            // label with a font tag.
            descriptionView.setText(HtmlUtils.fromHtml(dateFormat));
        }

        /**
         * itemView must be a CardView, because the background cast needs it. The title and select
         * button must use ConstraintLayout and FrameLayout params, or the casts below throw.
         */
        SimpleViewHolder(final Callback callback, View itemView) {
            super(itemView);
            this.callback = callback;

            itemView.setOnClickListener(this);

            ViewDimension.setMinimumHeight(itemView, 230);
            final CompoundButton selectButton = (CompoundButton) itemView.findViewById(R.id.select_button);
            selectButton.setVisibility(View.GONE);

            titleView = (TextView) itemView.findViewById(R.id.section_title);
            ViewDimension.setTextStyle(titleView, 48);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            FrameLayout.LayoutParams checkLayoutParams = (FrameLayout.LayoutParams) selectButton.getLayoutParams();
            // The select button is hidden, but its left margin is copied onto the title, which
            // keeps the title at the button's inset.
            layoutParams.leftMargin = checkLayoutParams.leftMargin;

            actionControl = (ImageButton) itemView.findViewById(R.id.action_control);
            ViewDimension.setSize(actionControl, 116, 116);
            actionControl.setOnClickListener(this);

            actionSwitch = (ImageButton) itemView.findViewById(R.id.action_switch);
            ViewDimension.setSize(actionSwitch, 116, 116);
            actionSwitch.setOnClickListener(this);

            descriptionView = (TextView) itemView.findViewById(R.id.section_description);
            ViewDimension.setTextStyle(descriptionView, 30);

            progressView = (TextView) itemView.findViewById(R.id.progress);
            ViewDimension.setTextStyle(progressView, 54);
            // A click listener makes the progress label consume its own taps, so they do not reach
            // the card's listener. onClick only logs them.
            progressView.setOnClickListener(this);

            Drawable color = ContextCompat.getDrawable(itemView.getContext(), R.drawable.section_selector_download);
            ViewCompat.setBackground((CardView) itemView, color);

        }

        private Callback callback;

        /**
         * These hold the runnables of the most recent completion animation, so a later cancel can
         * remove them from itemView. They are null until the first animation.
         */
        private Runnable completeStart;
        private Runnable completeEnd;

        /**
         * Undoes animateOnComplete for a recycled holder. It restores the progress background and,
         * on Lollipop and later, drops pending callbacks and restores the text alpha and pressed state.
         */
        private void animationCancelCallbacks() {
            progressView.setBackgroundResource(R.color.download_progress_background);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                progressView.clearAnimation();
            } else {
                itemView.removeCallbacks(completeStart);
                itemView.removeCallbacks(completeEnd);
                itemView.setPressed(false);
                titleView.setAlpha(1.0f);
                descriptionView.setAlpha(1.0f);
            }
        }

        /**
         * Tints the progress label, then plays one of two animations depending on the API level.
         * Before Lollipop, the label fades in over 500 ms and then fades out over 1000 ms to GONE.
         * From Lollipop on, the row text dims to 0.1 and the card shows its pressed state for 2000
         * ms, then the label hides and everything is restored.
         */
        private void animateOnComplete() {
            int orange = ContextCompat.getColor(progressView.getContext(), R.color.orange);
            int background = ResUtils.getColor(R.color.download_progress_background);
            // Bitwise AND of the two colors, with bit 0x40 forced on in the alpha byte. If both
            // colors are opaque, the AND already has alpha 0xFF and the OR changes nothing.
            progressView.setBackgroundColor(0x40000000 | (orange & background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AnimationUtils.fadeIn(progressView, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AnimationUtils.fadeOut(progressView, 1000, View.GONE);
                    }
                });
            } else {
                completeEnd = () -> {
                    progressView.setVisibility(View.GONE);
                    itemView.setPressed(false);
                    titleView.setAlpha(1.0f);
                    descriptionView.setAlpha(1.0f);
                };
                completeStart = () -> {
                    titleView.setAlpha(0.1f);
                    descriptionView.setAlpha(0.1f);
                    itemView.setPressed(true);
                    itemView.postDelayed(completeEnd, 2000);
                };
                // completeStart schedules completeEnd itself, so cancelling both from the fields
                // stops the sequence at either stage.
                itemView.post(completeStart);
            }
        }

        private interface Callback {
            void onEnqueueDequeClicked(int position);

            void onStartPauseClicked(int position);
        }

        @Override
        public void onClick(View v) {
            // Progress taps stop here. actionSwitch taps go to start/pause. Every other tap goes
            // to enqueue/dequeue, including actionControl and the card itself.
            int id = v.getId();
            if (id == R.id.progress) {
                Timber.d("Event Consumed...");
            } else if (id == R.id.action_switch) {
                callback.onStartPauseClicked(getAdapterPosition());
            } else {
                callback.onEnqueueDequeClicked(getAdapterPosition());
            }
        }
    }

}
