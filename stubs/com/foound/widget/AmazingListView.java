// Stand-in for the AmazingListView library's AmazingListView: a ListView of an AmazingAdapter that
// draws a pinned header naming the section of its top row. When the top row is the last of its
// section, the next section's row pushes the pinned header up (and configurePinnedHeader is given
// a falling alpha).
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderOffset;
    private AmazingAdapter mAdapter;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after every layout and scroll step of the list.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                configureHeaderView(firstVisibleItem);
            }
        });
    }

    /** The view drawn over the top of the list; it is not a child of the list. */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    /** Takes an AmazingAdapter. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = (AmazingAdapter) adapter;
        super.setAdapter(adapter);
    }

    private void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null || mAdapter.getCount() == 0
                || getChildCount() == 0) {
            mHeaderVisible = false;
            return;
        }
        int section = mAdapter.getSectionForPosition(position);
        if (section < 0) {
            mHeaderVisible = false;
            return;
        }

        int height = layoutHeaderView();

        int offset = 0;
        int alpha = 255;
        boolean lastOfSection = section + 1 < mAdapter.getSections().length
                && mAdapter.getPositionForSection(section + 1) == position + 1;
        if (lastOfSection && height > 0) {
            int bottom = Math.max(0, getChildAt(0).getBottom() - getPaddingTop());
            if (bottom < height) {
                offset = bottom - height;
                alpha = 255 * bottom / height;
            }
        }
        mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
        // Laid out again for the text just set.
        layoutHeaderView();
        mHeaderOffset = offset;
        mHeaderVisible = true;
        invalidate();
    }

    private int layoutHeaderView() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A fixed height from the header's layout params is kept; otherwise it takes its own.
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        int heightSpec = lp != null && lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = mHeaderView.getMeasuredHeight();
        mHeaderView.layout(0, 0, width, height);
        return height;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
            mHeaderView.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
