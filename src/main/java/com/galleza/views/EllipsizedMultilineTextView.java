/*
 * A TextView that keeps text within mMaxLines lines and shortens only the last allowed line,
 * ending it with an ellipsis inside a given pixel width. setText(text, rightPadding) first sets
 * the full text. It then finds the line breaks from the current layout, or from a StaticLayout if
 * none exists yet. Lines before the last allowed one are kept, the remainder is ellipsized, and
 * spans from a Spanned input are copied onto the result.
 */
package com.galleza.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EllipsizedMultilineTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Passing this value as rightPadding skips the shortening and leaves the full text set.
     */
    public static final int ALL_AVAILABLE = -1;
    private int mMaxLines;

    public EllipsizedMultilineTextView(Context context) {
        super(context);
        init(context, null);
    }

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Reads android:maxLines from XML and defaults to 2 when it is absent; the TypedArray must
        // be recycled once read.
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        int maxLines = attrsArray.getInt(0, 2); // Set a default number of max lines
        setMaxLines(maxLines);
        attrsArray.recycle();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Kept so that setText can find the start of the last allowed line.
        mMaxLines = maxLines;
    }

    /**
     * Returns the text that was finally set; null or empty input is returned unchanged without
     * touching the view.
     */
    public CharSequence setText(CharSequence text, int rightPadding) {
        if(TextUtils.isEmpty(text))
            return text;

        //if the is no max line specified, set the text as specified
        setEllipsize(null);
        setText(text);

        if(rightPadding == ALL_AVAILABLE)
            return text;

        // Before the first layout there is no Layout, so a StaticLayout built with the current
        // paint and inner width predicts the line breaks; getWidth() is 0 then, and hspace clamps
        // to 0.
        Layout layout = getLayout();
        if(layout==null){
            //this method called before widget is drawn.
            int hspace = Math.max(0, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
            layout = new StaticLayout(text, 0, text.length(),
                    getPaint(), hspace, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        // Example: with mMaxLines 2 and text that wraps to four lines, start is the offset of line
        // index 1. Line one is kept, and lines two to four are ellipsized together into
        // rightPadding pixels.
        int start = layout.getLineStart(mMaxLines - 1);
        CharSequence lastLine = text.subSequence(start, text.length());

        CharSequence ellipsized = TextUtils.ellipsize(lastLine, getPaint(), rightPadding, TextUtils.TruncateAt.END);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text.toString(), 0, start);
        // TextUtils.ellipsize can return empty text when nothing fits, in which case only the kept
        // lines remain.
        if(!TextUtils.isEmpty(ellipsized))
            ssb.append(ellipsized.toString());

        // Reapply the original spans to the shortened text
        if(text instanceof Spanned) {
            Spanned spannedText = (Spanned) text;
            Object[] spans = spannedText.getSpans(0, spannedText.length(), Object.class);
            int len = ssb.length();
            for (Object span : spans) {
                int sstart = spannedText.getSpanStart(span);
                int send = spannedText.getSpanEnd(span);
                int sflags = spannedText.getSpanFlags(span);
                // Spans are clipped to the new length, and a span starting beyond it is dropped. A
                // span that becomes zero-length is kept only if its flags are not
                // SPAN_EXCLUSIVE_EXCLUSIVE, which SpannableStringBuilder rejects with an
                // exception.
                if (sstart >= 0 && send <= spannedText.length()
                        && sstart <= len
                        && (sstart < Math.min(send, len)
                            || (sflags & Spanned.SPAN_POINT_MARK_MASK) != Spanned.SPAN_EXCLUSIVE_EXCLUSIVE))
                    ssb.setSpan(span, sstart, Math.min(send, len), sflags);
            }
        }

        setText(ssb);
        return ssb;
    }
}
