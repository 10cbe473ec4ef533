/*
 * Listens to one ViewPager at a time and draws from currentPage and the scroll offset toward the
 * next page. When not snapped, onPageScrolled updates both, so the filled dot slides between
 * positions. When snapped, only onPageSelected moves currentPage, and the offset is ignored when
 * drawing. Nothing is drawn until setViewPager has been given a pager with an adapter that holds
 * pages.
 */
package com.galleza.views.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.galleza.R;

/**
 * One dot per page of a ViewPager, the current page's dot filled. Snapped, the filled dot jumps
 * from page to page; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private boolean snap;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(ContextCompat.getColor(context, R.color.gray_text));
        currentPaint.setColor(ContextCompat.getColor(context, R.color.pager_bullet_on));
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager stops it from moving the dots.
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) return;
        // The radius fits both the height and four radii per page across the width; 5 pages on a
        // 200 x 40 view give min(20, 200 / 20) = 10, with dots 40 apart.
        final float radius = Math.min(getHeight() / 2f, getWidth() / (count * 4f));
        final float spacing = radius * 4;
        // Centres the row of dots: (200 - 40 * 4) / 2 = 20, so the dots sit at 20, 60, 100, 140
        // and 180.
        final float left = (getWidth() - spacing * (count - 1)) / 2f;
        final float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) canvas.drawCircle(left + i * spacing, cy, radius, pagePaint);
        // For example, page 1 with offset 0.5 draws the filled dot at 20 + 1.5 * 40 = 80, halfway
        // between the second and third dots.
        final float position = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + position * spacing, cy, radius, currentPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!snap) currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (snap) {
            currentPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
