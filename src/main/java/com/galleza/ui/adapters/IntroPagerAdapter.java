/*
 * Supplies the pages of the intro pager: six full-page images on white backgrounds, listed once in
 * the constructor. getView builds a new ImageView for each request and tags it with its position.
 * The scale type depends on orientation: the image fills the page in portrait and is shown whole
 * in landscape.
 */
package com.galleza.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.galleza.R;
import com.galleza.utils.ColorUtils;
import com.galleza.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Image pages displayed when introducing the app.
 */

public class IntroPagerAdapter extends ViewPagerAdapter {

    private final List<IntroItem> items;
    public IntroPagerAdapter() {
        items = initInto();
    }

    private static ArrayList<IntroItem> initInto() {
        final ArrayList<IntroItem> items = new ArrayList<>(5);

        items.add(new IntroItem(R.drawable.beginner_guide_img06, "#ffffff"));
        items.add(new IntroItem(R.drawable.beginner_guide_img01, "#ffffff"));
        items.add(new IntroItem(R.drawable.beginner_guide_img02, "#ffffff"));
        items.add(new IntroItem(R.drawable.beginner_guide_img03, "#ffffff"));
        items.add(new IntroItem(R.drawable.beginner_guide_img04, "#ffffff"));
        items.add(new IntroItem(R.drawable.beginner_guide_img05, "#ffffff"));

        return items;
    }

    @Override
    public View getView(int position, ViewPager parent) {
        final IntroItem item = this.items.get(position);
        final ImageView iv = new ImageView(parent.getContext());
        iv.setImageResource(item.resId);
        iv.setBackgroundColor(item.color);
        iv.setScaleType(WindowUtils.isPortrait() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The Integer tag lets code find the page view by its position.
        iv.setTag(position); // identifies the page
        return iv;
    }
    @Override
    public int getCount() {
        return this.items.size();
    }

    //PROPERTIES
    private static final class IntroItem {
        final int resId;
        final int color;
        /**
         * The hex string is parsed once into an int color at construction, so getView only sets a
         * value it already has.
         */
        IntroItem(int resId, String hexColor) {
            this.resId = resId;
            this.color = ColorUtils.parseColor(hexColor);
        }
    }
}
