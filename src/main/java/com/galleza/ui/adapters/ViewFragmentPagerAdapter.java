/*
 * Pages a list of titled fragments and saves enough in a Bundle to reattach the same fragment
 * instances after the host is recreated. Pages are added in order with addFragment, and
 * instantiateItem records each page's FragmentManager tag as the page is attached.
 * onSaveInstanceState writes a position:title list plus one tag per title. onRestoreInstanceState
 * reads these back into mState, which addFragment and getItem then use to look up existing
 * fragments by tag. For that lookup to work, onRestoreInstanceState has to run before the pages
 * are added again.
 */
package com.galleza.ui.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galleza.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ViewFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Maps position to fragment. addFragment fills keys 0, 1, 2 and so on in order, so the size
     * equals the page count.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
    /**
     * Maps position to the FragmentManager tag seen in instantiateItem or restored from saved
     * state.
     */
    private final SparseArray<String> mTags = new SparseArray<String>();
    private final List<CharSequence> mTitles = new ArrayList<>();

    private final FragmentManager mFragmentManager;
    /**
     * Maps a tag-name key to its saved tag. Only onRestoreInstanceState fills it, and every save
     * clears it.
     */
    private Bundle mState = new Bundle();

    /**
     * A title "Notes" gives the key "com.galleza.ui.adapters.ViewFragmentPagerAdapter:Notes".
     */
    private String makeTagName(int position) {
        return makeTagName(mTitles.get(position));
    }

    private String makeTagName(CharSequence title) {
        return ViewFragmentPagerAdapter.class.getName() + ":" + title;
    }

    public ViewFragmentPagerAdapter(FragmentManager manager) {
        super(manager);
        mFragmentManager = manager;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragments.get(position);
        // When no fragment was added for this position, falls back to one the FragmentManager
        // still holds under the tag saved for this page's title.
        if (fragment == null) {
            String tag = mState.getString(makeTagName(position));
            if (!TextUtils.isEmpty(tag)) {
                fragment = mFragmentManager.findFragmentByTag(tag);
            }
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // The super call may return a fragment the FragmentManager already holds rather than a new
        // one. Either way, the fragment's real tag is recorded so it can be saved.
        String tag = ((Fragment) item).getTag();
        mTags.put(position, tag);
        return item;
    }

    public void addFragment(CharSequence title, Fragment fragment) {
        mTitles.add(title);
        // If the FragmentManager already holds a fragment under this title's saved tag, that
        // instance replaces the one passed in and becomes the page.
        String tag = mState.getString(makeTagName(title));
        if (!TextUtils.isEmpty(tag)) {
            Fragment f = mFragmentManager.findFragmentByTag(tag);
            if (f != null) fragment = f;
        }

        // The key is the next index. For example, the third call puts its fragment at position 2.
        mFragments.put(mFragments.size(), fragment);
    }

    public void onRestoreInstanceState(Bundle state) {
        mState.clear();
        if (state == null) return;

        try {
            String values = state.getString("values", "");
            if (StringUtils.isNullOrEmpty(values)) return;

            // For example, "0:Notes;1:Lectures" restores position 0 under the key for Notes and
            // position 1 under the key for Lectures. An entry without a colon, or with a
            // non-numeric position, throws and is handled below.
            String[] entries = values.split(";");
            for (String s : entries) {
                String[] temp = s.split(":");
                int position = Integer.parseInt(temp[0]);
                String key = makeTagName(temp[1]);
                String tag = state.getString(key);
                if (StringUtils.isNotBlank(tag)) {
                    mState.putString(key, tag);
                    mTags.put(position, tag);
                }
            }
        } catch (Exception e) {
            // Malformed saved data resets titles, fragments, tags and restored state together, so
            // no partial state survives.
            Timber.e(e);
            mState.clear();
            mTitles.clear();
            mTags.clear();
            mFragments.clear();
        }
    }

    public void onSaveInstanceState(Bundle state) {
        // Pairs are written as position:title joined by semicolons, the format
        // onRestoreInstanceState splits apart.
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < mTags.size(); i++) {
            if (values.length() > 0) {
                values.append(";");
            }
            int position = mTags.keyAt(i);
            // Skipping positions that have no title keeps mTitles.get within range.
            if (position < mTitles.size()) {
                CharSequence title = mTitles.get(position);
                values.append(position).append(":").append(title);
            }
        }
        state.putString("values", values.toString());

        for (int i = 0; i < mTags.size(); i++) {
            int position = mTags.keyAt(i);
            if (position < mTitles.size()) {
                String tag = mTags.get(position);
                // Each tag is stored under the key built from its page title, the same key
                // onRestoreInstanceState rebuilds from the saved title.
                state.putString(makeTagName(position), tag);
            }
        }
        mState.clear();
    }
}
