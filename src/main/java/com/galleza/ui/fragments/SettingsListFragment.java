/*
 * Shows a settings list in a RecyclerView and hands each row selection to the hosting activity,
 * which must implement OnItemSelectedListener. The adapter is built once in onCreate with this
 * fragment as its callback, and onItemSelected records the position before passing it on. The
 * chosen position survives recreation through the saved-state bundle; on a fresh start it is read
 * from the activity's intent extras under the same key.
 */
package com.galleza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.ui.adapters.DividerItemDecoration;
import com.galleza.ui.adapters.SettingsListAdapter;

public class SettingsListFragment extends Fragment implements SettingsListAdapter.Callback {

    SettingsListAdapter mAdapter;
    OnItemSelectedListener mCallback;
    /**
     * -1 means no row has been chosen; onSaveInstanceState stores the value only when it is above
     * -1.
     */
    int mCurrentPosition = -1;

    static final String ARG_POSITION = "position";

    @Override
    public void onItemSelected(int position, int id) {
        mCurrentPosition = position;
        // mCallback is assigned in onAttach; only the position is forwarded, and the id is
        // dropped.
        mCallback.onItemSelected(position);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnItemSelectedListener) context;
        } catch (ClassCastException e) {
            // Rethrown with the context's text so that a host lacking the interface fails at
            // attach time with a clear message.
            throw new ClassCastException(context.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPosition > -1) {
            outState.putInt(ARG_POSITION, mCurrentPosition);
        }
    }

    private void initState(Bundle savedInstanceState) {
        if (savedInstanceState != null) { // Restore value of members from saved state
            // A bundle without the key leaves the position at -1.
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION, -1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SettingsListAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Saved state wins over the intent; intent extras may be null, which initState ignores.
        if (savedInstanceState != null) {
            initState(savedInstanceState);
        } else {
            Activity activity = getActivity();
            if (activity != null)
                initState(activity.getIntent().getExtras());
        }
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // The layout must hold a RecyclerView with id android.R.id.list, or the next line fails.
        RecyclerView recyclerView = rootView.findViewById(android.R.id.list);
        recyclerView.setAdapter(mAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), R.drawable.section_list_divider);
        recyclerView.addItemDecoration(itemDecoration);
        return rootView;
    }
}
