package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;

/**
 * Bottom sheet with the media information (e.g. the video size) and the player information (app
 * name and version). Tapping a row reports it to the listener, as type {@link #TYPE_MEDIA_INFO}
 * or {@link #TYPE_PLAYER_INFO} with the row's view id, and closes the sheet.
 */
public class MoreBottomSheet extends BottomSheetDialogFragment {

    public static final int TYPE_MEDIA_INFO = 0;
    public static final int TYPE_PLAYER_INFO = 1;

    private static final String KEY_MEDIA_INFO = "media_info";
    private static final String KEY_PLAYER_INFO = "player_info";

    private BottomSheetListener listener;

    /**
     * The listener is held in a field, not in the arguments, so a fragment the system recreates
     * has none.
     */
    public static MoreBottomSheet getInstance(String mediaInfo, String playerInfo, BottomSheetListener listener) {
        MoreBottomSheet sheet = new MoreBottomSheet();
        sheet.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putString(KEY_MEDIA_INFO, mediaInfo);
        bundle.putString(KEY_PLAYER_INFO, playerInfo);
        sheet.setArguments(bundle);

        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle bundle = getArguments();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.zp_panel));
        layout.addView(createRow(context, R.id.zp_media_info, TYPE_MEDIA_INFO,
                getString(R.string.zp_media_info) + " : " + bundle.getString(KEY_MEDIA_INFO)));
        layout.addView(createRow(context, R.id.zp_player_info, TYPE_PLAYER_INFO,
                getString(R.string.zp_player_info) + " : " + bundle.getString(KEY_PLAYER_INFO)));
        return layout;
    }

    private View createRow(Context context, int viewId, final int type, String text) {
        int margin = context.getResources().getDimensionPixelSize(R.dimen.zp_margin);
        TextView row = new TextView(context);
        row.setId(viewId);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.zp_row_height)));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(margin * 2, 0, margin * 2, 0);
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(context, R.color.zp_white));
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.zp_text));
        row.setBackgroundResource(R.drawable.zp_btn_bg);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBottomSheetListen(type, v.getId());
                }
                dismiss();
            }
        });
        return row;
    }
}
