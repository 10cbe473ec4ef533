/*
 * Base for pagers whose pages are plain views. Subclasses build each page in getView, and that
 * view is added to the ViewPager and returned as the page key itself. isViewFromObject therefore
 * compares by identity, and destroyItem removes that same view.
 */
package com.galleza.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ViewPagerAdapter extends PagerAdapter {

    public abstract View getView(int position, ViewPager pager);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Casts the container, so this adapter works only inside a ViewPager.
        ViewPager pager = (ViewPager) container;
        View v = getView(position, pager);
        pager.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView( (View)object );
    }
}
