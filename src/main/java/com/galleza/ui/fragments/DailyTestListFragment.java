/*
 * Lists a fixed set of daily tests under two section headers and forwards a tap on an item to the
 * hosting activity. onCreateView builds name and URL pairs, wraps the item adapter in a header
 * adapter that holds the sections, and attaches the wrapper to the RecyclerView. The item adapter
 * reports taps back through onItemClicked. The callback is held only between onAttach and
 * onDetach.
 */
package com.galleza.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.net.UrlHelper;
import com.galleza.ui.adapters.DailyTestHeaderAdapter;
import com.galleza.ui.adapters.DailyTestListAdapter;
import com.galleza.ui.adapters.DailyTestListAdapter.DailyTestListAdapterListener;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.utils.ViewDimension;

import java.util.ArrayList;

public final class DailyTestListFragment extends Fragment implements DailyTestListAdapterListener {
    private DailyTestListAdapterListener callback;

    /**
     * Taps that arrive while the fragment is detached are dropped, because callback is null then.
     */
    @Override
    public void onItemClicked(String name, String url) {
        if (callback != null) {
            callback.onItemClicked(name, url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement DailyTestListAdapterListener. The cast is unchecked, so
        // any other host fails here with a ClassCastException.
        callback = (DailyTestListAdapterListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_test_list_fragment, container, false);

        // For each item, String.format fills this pattern with the group, the test code and the
        // default message, passed in that order.
        String baseUrl = UrlHelper.getDailyTestUrl();
        String defTestMsg = UrlHelper.getDefaultMsg();

        ArrayList items = new ArrayList<>();
        String landspaGroup = "landspa";
        String copGroup = "cop_c";
        // The first six entries use landspaGroup and the remaining seven use copGroup. Within each
        // group the codes count up from A1.
        items.add(new Pair("부동산학개론", String.format(baseUrl, landspaGroup, "A1", defTestMsg)));
        items.add(new Pair("민법 및 민사특별법", String.format(baseUrl, landspaGroup, "A2", defTestMsg)));
        items.add(new Pair("부동산공법", String.format(baseUrl, landspaGroup, "A3", defTestMsg)));
        items.add(new Pair("공인중개사법 및 실무", String.format(baseUrl, landspaGroup, "A4", defTestMsg)));
        items.add(new Pair("부동산공시법령", String.format(baseUrl, landspaGroup, "A5", defTestMsg)));
        items.add(new Pair("부동산세법", String.format(baseUrl, landspaGroup, "A6", defTestMsg)));
        items.add(new Pair("형법", String.format(baseUrl, copGroup, "A1", defTestMsg)));
        items.add(new Pair("형소법", String.format(baseUrl, copGroup, "A2", defTestMsg)));
        items.add(new Pair("영어", String.format(baseUrl, copGroup, "A3", defTestMsg)));
        items.add(new Pair("경찰학", String.format(baseUrl, copGroup, "A4", defTestMsg)));
        items.add(new Pair("수사", String.format(baseUrl, copGroup, "A5", defTestMsg)));
        items.add(new Pair("한국사", String.format(baseUrl, copGroup, "A6", defTestMsg)));
        items.add(new Pair("행정법", String.format(baseUrl, copGroup, "A7", defTestMsg)));

        DailyTestListAdapter adapter = new DailyTestListAdapter(this, items);
        // The 6 here equals the index of the first copGroup entry above, so adding or removing
        // items before that entry changes which index it sits at.
        DailyTestHeaderAdapter.Section[] sections = {
                new DailyTestHeaderAdapter.Section(0, "박문각공인중개사"),
                new DailyTestHeaderAdapter.Section(6, "박문각경찰(채용/승진)"),
        };
        DailyTestHeaderAdapter wrappedAdapter = new DailyTestHeaderAdapter(adapter);
        // The item adapter and the header adapter refer to each other. The RecyclerView is given
        // the wrapper, not the item adapter.
        adapter.setHeaderAdapter(wrappedAdapter);
        wrappedAdapter.setSections(sections);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));

        TextView footerView = (TextView) view.findViewById(R.id.footer_view);
        ViewDimension.setHeight(footerView, 160);
        ViewDimension.setTextStyle(footerView, 45);

        return view;
    }

    public DailyTestListFragment newInstance() {
        return new DailyTestListFragment();
    }
}
