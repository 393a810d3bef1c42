package com.evmedex.streetbee.utils;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A fragment showing an ExpandableListView, as ListFragment does for a flat list. The subclass
 * inflates its own view holding an ExpandableListView with the id android.R.id.list (the one
 * inside PullToRefreshExpandableListView has it) and may set the adapter before its view is
 * attached: the adapter is kept and bound once the list is found.
 */
public class ExpandableListFragment extends Fragment {

    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;

    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        // Before the view exists getView is null and the list stays unfound. The adapter is kept
        // and bound in onStart.
        ensureList();
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onDestroyView the list is null again, so the kept adapter is bound to the list of
        // the new view.
        if (mList == null) {
            ensureList();
            if (mList != null && mAdapter != null) {
                mList.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dropped so the old view is not held and the next view's list is looked up afresh.
        mList = null;
        super.onDestroyView();
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            return;
        }
        View list = root.findViewById(android.R.id.list);
        // With no such view, or one of another type, the list stays null and no adapter is bound.
        if (list instanceof ExpandableListView) {
            mList = (ExpandableListView) list;
        }
    }
}
