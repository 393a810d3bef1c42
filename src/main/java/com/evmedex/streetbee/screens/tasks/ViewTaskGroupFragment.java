/*
 * Shows the tasks of one group as a list whose rows the inner adapter builds from the storage's
 * group tasks. onCreateView gets the shared storage, restores the title resource, binds the
 * adapter and, through checkOngoingTasks, leaves the screen at once when the group is empty.
 * onStart then puts the title on the navigation bar. Each row reads its task through getItem,
 * writes favourite toggles back to the storage's task cache, and hands row taps to the activity's
 * static fragment control handler. The image listener shares one process-wide list of URIs, so
 * each icon fades in only once.
 */
package com.evmedex.streetbee.screens.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evmedex.streetbee.customviews.IconsFunctions;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.streetbee.app.R;

public class ViewTaskGroupFragment extends Fragment {

    /**
     * The argument picks the navigation bar title resource. It is kept in the saved state, so a
     * fragment that the system recreates through the no-argument constructor shows it again.
     */
    @SuppressLint("ValidFragment")
        public ViewTaskGroupFragment(int titleId){
        this.titleId = titleId;
    }

    /**
     * Default constructor, also for framework recreation; it starts with the generic group title,
     * which a recreated fragment replaces with its saved one.
     */
    public ViewTaskGroupFragment(){
        this(R.string.viewer_group_title);
    }

    /**
     * The list that shows the rows; it is assigned once the layout is inflated.
     */
    private ListView mListView;
    private TaskAdapter mAdapter;
    /**
     * Title string resource for the navigation bar; it is written to the saved state under the key
     * "titleId" and read back from there.
     */
    private int titleId;
    /**
     * Set in onCreateView and read later by the favourite click listeners, which can only fire
     * after the views exist.
     */
    private Storage storage;

    /**
     * onStart runs after onCreateView, so the title shown here is the one restored from saved
     * state, if there was one.
     */
    @Override
    public void onStart() {
        super.onStart();
        Utils.setNavigationBarTitle(getString(titleId));
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        storage = Storage.getInstance(getActivity());
        // The current value is the fallback, so a bundle without the key keeps the constructor's
        // title.
        if (savedInstanceState != null) titleId = savedInstanceState.getInt("titleId", titleId);

        View root = inflater.inflate(R.layout.list_simple, container, false);
        mListView = (ListView)root.findViewById(R.id.list_view_group);
        mAdapter = new TaskAdapter(getActivity(), storage.getGroupTasks());
        mListView.setAdapter(mAdapter);
        // This runs after the adapter is bound, so the empty check counts the tasks that were just
        // loaded.
        checkOngoingTasks();

        // Screen tracking applies only when the host is a BaseActivity; any other host skips it.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("tasks_groups_screen");
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleId", titleId);
    }

    /**
     * Refreshes the list, and with zero tasks pops the top back stack entry so the previous screen
     * returns. Because onCreateView calls it, an empty group closes as soon as it opens.
     */
    private void checkOngoingTasks() {

        mAdapter.notifyDataSetChanged();

        if (mAdapter.getCount() == 0) {
            // Go back, if adapter is empty.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Task network image download  adapter.
     */
    public class TaskAdapter extends ArrayAdapter<TaskItem> {

        /**
         * This is the shared loader singleton; the listener below is created per adapter but keeps
         * its state in a static list.
         */
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        /**
         * Constructor.
         */
        public TaskAdapter(Context context, ArrayList<TaskItem> items) {
            // Layout resource 0 is passed because getView inflates every row itself and never uses
            // the adapter's default row view.
            super(context, 0, items);
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent){

            // get row view

            // Rows are not recycled, so a first-row layout cannot end up on a later row or the
            // reverse.
            View rowView = null;

            if (rowView == null) {

                // Position 0 gets a distinct "first" layout.
                if (position == 0) {
                    // Old API devices get the "_old" layouts, and the touch highlight at the end
                    // of getView is skipped for them too.
                    if (Utils.isOldAPI()) {
                    rowView  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_first_old, null);
                    } else {
                        rowView  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_first, null);
                    }

                } else {
                    if (Utils.isOldAPI()) {
                        rowView  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_old, null);
                    } else {
                        rowView  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item, null);
                    }
                }
            }

            // Get elements
            TextView textChild = (TextView)rowView.findViewById(R.id.textChild);
            TextView textAddress = (TextView)rowView.findViewById(R.id.text_sub_title);
            com.evmedex.streetbee.customviews.IconsFunctions icons = (IconsFunctions)rowView.findViewById(R.id.viewer_icons_finctions);
            final ImageView ivLike = (ImageView)rowView.findViewById(R.id.image_view_like_image);
            FrameLayout flLike = (FrameLayout)rowView.findViewById(R.id.frame_layout_view_like);
            TextView textPrice = (TextView)rowView.findViewById(R.id.text_view_price);
            TextView textDistance = (TextView)rowView.findViewById(R.id.text_view_distance);

            double dist = getItem(position).getDistance();
            String mert = getString(R.string.km_metres);

            // The distance goes through Utils.intFmt and is followed by the units string.
            textDistance.setText(Utils.intFmt(dist) + mert);

            // A distance of 0 or less hides the label but keeps its space, since INVISIBLE views
            // still take part in layout. For example, 0 gives a blank gap, while any positive
            // value shows the text.
            if ( dist > 0) {
                textDistance.setVisibility(View.VISIBLE);
            } else {
                textDistance.setVisibility(View.INVISIBLE);
            }

            String currency = getString(R.string.statistic_currency);

            textChild.setText(getItem(position).getTitle());

            ImageView ivCategory = (ImageView)rowView.findViewById(R.id.image_view_category_img);
            // The icon loads asynchronously; the listener fades it in only the first time its URI
            // finishes loading in this process.
            imageLoader.displayImage(getItem(position).getGroupIcon(), ivCategory, animateFirstListener);

            // An empty address falls back to the address_any_plase string resource.
            if (!getItem(position).getAddress().isEmpty()) {
                textAddress.setText(getItem(position).getAddress());
            } else {
                textAddress.setText(R.string.address_any_plase);
            }

            // Reserved tasks get an orange left stripe and all others the main blue; the map
            // balloon's price uses the same pair of colours.
            if (getItem(position).isReservedStateReserved()) {
                rowView.findViewById(R.id.v_left_line).setBackgroundResource(R.color.orange);
            } else {
                rowView.findViewById(R.id.v_left_line).setBackgroundResource(R.color.blue_main_theme);
            }

            icons.build(getItem(position).getIconsSet());

            // The price is formatted like the distance and followed by the currency string.
            textPrice.setText(Utils.intFmt(getItem(position).getPrice()) + currency);

            ivLike.setImageResource(getItem(position).getFavoriteIcon());

            // The listener closes over this row's position, which stays valid because rows are not
            // reused. A tap flips the item's favourite flag, redraws the icon from the new state,
            // then stores the flag in the task cache by task id and saves the cache, so the choice
            // outlasts this screen.
            flLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getItem(position).setFavorite(!getItem(position).isFavorite());
                    ivLike.setImageResource(getItem(position).getFavoriteIcon());
                    // The cache receives the value that was already flipped, so this line must
                    // stay after the toggle.
                    storage.getTaskCache().setFavorite(getItem(position).getId(), getItem(position).isFavorite());
                    storage.saveTaskCache();
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Message code TASK_ITEM_SELECTED hands the tapped task to the activity's
                    // fragment control handler.
                    Message m = new Message();
                    m.what = BaseActivity.TASK_ITEM_SELECTED;
                    m.obj = getItem(position);
                    BaseActivity.hFragmentControl.sendMessage(m);
                }
            });

            // Only the newer API layouts carry the background frame that updateSelectedView
            // highlights.
            if ( ! Utils.isOldAPI()) {
                final FrameLayout flBg = (FrameLayout) rowView.findViewById(R.id.frame_layout_task_item_bg);
                rowView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.updateSelectedView(flBg, event, getActivity());
                        // Returning false leaves the event unconsumed, so the row's click listener
                        // still fires.
                        return false;
                    }
                });
            }
            return rowView;
        }
    }

    /**
     * Fades each image URI in once per process. The static synchronized list is shared by every
     * adapter and entries are only added, so a URI that was seen before is shown without
     * animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load passes null and gets no animation and no entry, so a later successful
            // load of that URI can still fade in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
