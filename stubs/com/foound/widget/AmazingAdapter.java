// Stand-in for the AmazingListView library's AmazingAdapter: a sectioned adapter. getView builds
// each row with getAmazingView and lets bindSectionHeader show the section header on the first row
// of each section; AmazingListView asks configurePinnedHeader to fill the header pinned at its top.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Paging hook: asks for the given page of rows. The library calls it when more pages were
     * announced and the last row comes into view; nothing here announces pages, so it is not
     * called.
     */
    protected abstract void onNextPageRequested(int page);

    /** Shows or hides the section header inside a row. */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** Builds the row at the given position. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Fills the pinned header for the section of the given position. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View res = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(res, position,
                section >= 0 && getPositionForSection(section) == position);
        return res;
    }
}
