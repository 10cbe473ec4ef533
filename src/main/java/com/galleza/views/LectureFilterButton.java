/*
 * A checkable filter button whose look switches between an off state and an on state. The off
 * state shows the default label 전체, and the on state shows a chosen filter name. setText decides
 * the state from the text. setState then applies the label, background, text colour, arrow icon
 * and indicator together, so they always match.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galleza.R;
import com.galleza.utils.ViewDimension;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class LectureFilterButton extends CheckableRelativeLayout {

    private final TextView titleView;
    private final ImageView arrowView;
    private final View indicatorView;

    public LectureFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.lecture_filter_button, this, true);
        super.setClickable(true);

        titleView = findViewById(R.id.title_view);
        ViewDimension.setTextStyle(titleView, 40.0F);
        arrowView = findViewById(R.id.arrow_view);
        ViewDimension.setSize(arrowView, 31.0F, 18.0F);
        indicatorView = findViewById(R.id.indicator_view);
    }

    public void setText(String text) {
        // Blank text and 전체 both lead to the off state, so the label reads 전체 either way; any
        // other text turns the button on. Example: setText("") shows 전체 in gray with no indicator.
        if (StringUtil.isBlank(text) || text.equals("전체"))
            setState("전체", false);
        else
            setState(text, true);
    }

    /**
     * The two states swap the ripple background, text colour, arrow image and indicator visibility
     * as one set.
     */
    private void setState(String text, boolean isOn) {
        titleView.setText(text);
        if (isOn) {
            setBackgroundResource(R.drawable.white_gray_ripple_button);
            titleView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.orange));
            arrowView.setImageResource(R.drawable.select_menu_on);
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            setBackgroundResource(R.drawable.white_orange_ripple_button);
            titleView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.gray_text));
            arrowView.setImageResource(R.drawable.select_menu);
            // GONE rather than INVISIBLE, so in the off state the indicator gives up its space in
            // the layout.
            indicatorView.setVisibility(View.GONE);
        }
    }
}
