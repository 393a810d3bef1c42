/*
 * Shows the user's ongoing tasks in a pull-to-refresh list. The list is filled either from the
 * Storage cache or from a GetOngoingTaskListRequest, whose result comes back through
 * loadingCompleted. A Handler loop ticks once a second from onStart until onStop, drops tasks
 * whose deadline has passed and toggles the empty-list hint. The shouldUpdate flag decides in
 * onCreateView whether to fetch or reuse the cache; updateTasksList and clearTaskList set it so
 * that an empty list forces a fetch next time. Tapping a row posts TASK_ITEM_SELECTED with the
 * task to BaseActivity.hFragmentControl.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evmedex.streetbee.customviews.IconsFunctions;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetOngoingTaskListRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.streetbee.app.R;

public class ActiveTaskListFragment extends BaseFragment implements GetOngoingTaskListRequest.GetOngoingTaskListListener {

	/**
	 * Storage singleton, assigned in onCreateView; it supplies the cached list when no fetch is
	 * needed and receives each non-null result in loadingCompleted.
	 */
	private Storage s;
	private GetOngoingTaskListRequest requstActiveTasks;
	private PullToRefreshListView mPullRefreshListView;
	private ActiveAdapter mAdapter;
	private TextView tvEmptyHint;

	/**
	 * Static, so the handler built by the most recently created view replaces any earlier one;
	 * onStart relies on onCreateView having already assigned it.
	 */
	public static Handler hDeadlineTimer;
	private static final int DELAY_MILLI = 1000;//1 sec = 1000 milli
	/**
	 * Message codes: UPDATE_TIMER runs one deadline check and reschedules itself, START_TIMER
	 * posts the first UPDATE_TIMER, and STOP_TIMER drops every pending message.
	 */
	private final static int UPDATE_TIMER = 10;
	private final static int START_TIMER = 11;
	private final static int STOP_TIMER = 12;

	@Override
	public void onStart() {
		super.onStart();
		Utils.setNavigationBarTitle(getString(R.string.main_menu_active));
		Utils.setEnableSliding(true);
		// Restarts the deadline loop each time the fragment becomes visible.
		hDeadlineTimer.sendEmptyMessage(START_TIMER);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing all pending messages breaks the self-rescheduling chain; without it ticks would
		// keep arriving while the fragment is stopped.
		hDeadlineTimer.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		s = Storage.getInstance(getActivity());

		View root = inflater.inflate(R.layout.list, null);

		// Ticks once a second, dropping tasks whose deadline has passed
		hDeadlineTimer = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_TIMER:

					updateTimerText();

					// Each tick queues the next one DELAY_MILLI later, so the loop only ends when
					// the queue is cleared.
					Message m = new Message();
					m.what = UPDATE_TIMER;
					hDeadlineTimer.sendMessageDelayed(m, DELAY_MILLI);	

					break;
				case START_TIMER: 
					// The first tick is sent with no delay, so tasks that expired while the screen
					// was hidden disappear at once.
					Message timerMsg = new Message();
					timerMsg.what = UPDATE_TIMER;		
					hDeadlineTimer.sendMessage(timerMsg);	
					break;

				case STOP_TIMER:
					hDeadlineTimer.removeCallbacksAndMessages(null);
					break;
				}
			}
		};


		tvEmptyHint = (TextView) root.findViewById(R.id.text_view_empty_list_hint);
		tvEmptyHint.setVisibility(View.INVISIBLE);
		tvEmptyHint.setText(R.string.active_list_empty);

		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// Restores the saved "last updated" label for this fragment; an empty string means nothing
		// was saved, and the library's default label stays.
		String labelText = Utils.getPullToRefString(getActivity(), ActiveTaskListFragment.class.getName());
		if (!labelText.isEmpty()){
			mPullRefreshListView.setLastUpdatedLabel(labelText);
		}

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label and the saved timestamp are updated before the request starts; the
				// pull animation is ended later by loadingCompleted.
				String label = getString(R.string.pull_to_ref_updated_in) + DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
				Utils.saveLongToPref(getActivity(), ActiveTaskListFragment.class.getName(), Calendar.getInstance().getTimeInMillis());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				requstActiveTasks
				.executeSilent();
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new ActiveAdapter(getActivity());


		actualListView.setAdapter(mAdapter);

		// The request is tied to the root view and reports back to this fragment through
		// setListener.
		requstActiveTasks = new GetOngoingTaskListRequest(getActivity(), root);
		requstActiveTasks.setListener(this);

		// True on the first show or after the list ended up empty; otherwise the cached tasks are
		// redrawn without a network call.
		if (shouldUpdate) {
			requstActiveTasks.execute();
		} else {
			updateTasksList(s.getActiveTasks());
		}

		if (getActivity() instanceof BaseActivity)			
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("active_tasks_screen");

		return root;
	}


	/**
	 * Converts each listed task's remaining time to whole seconds and removes the task from the
	 * adapter when fewer than one second is left, then shows or hides the empty hint.
	 */
	private void updateTimerText() {
		TaskItem item;
		Date currentTime;
		long time;

		for (int i = 0; i < mAdapter.getCount(); i++) {
			item = mAdapter.getItem(i);
			currentTime = new Date();
			// Integer division truncates: a deadline 1500 ms ahead gives 1 and the task stays, 999
			// ms ahead gives 0 and it is removed, and past deadlines give negative values.
			time = (item.getDeadline().getTime() - currentTime.getTime())/1000;
			if (time < 1){
				mAdapter.remove(item);
			}
		}
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount()== 0) {
			tvEmptyHint.setVisibility(View.VISIBLE);
		} else {
			tvEmptyHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result, String errorDetails) {
		if (result != null) {
			// Cached before filtering, so Storage also holds tasks that updateTasksList drops as
			// already expired.
			s.setActiveTasks(result);
			updateTasksList(result);
			// there are some errors
			if (!errorDetails.isEmpty()) {
				// Clearing also sets shouldUpdate, so the next time the view is created it fetches
				// again instead of reusing the cached result.
				clearTaskList();
				if (!Utils.isOnLine(getActivity())) {
					Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
				} else {
					Utils.showOkDialog(errorDetails, this, getActivity().getSupportFragmentManager());
				}
			}
		} else {
			clearTaskList();
			if (!Utils.isOnLine(getActivity())) {
				Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
			} else {
				Utils.showOkDialog(errorDetails, this, getActivity().getSupportFragmentManager());
			}
			
		}
		// Reached on every path, so the pull-to-refresh spinner stops whether the load succeeded
		// or failed.
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Rebuilds the adapter from result and keeps only tasks with more than one whole second left.
	 * For example, 1999 ms left truncates to 1 and is skipped. An empty outcome sets shouldUpdate
	 * so the next onCreateView fetches; otherwise it is cleared.
	 */
	private void updateTasksList(
			ArrayList<com.evmedex.streetbee.data.TaskItem> result) {

		mAdapter.clear();
		Date currentTime;
		long time;


		for (com.evmedex.streetbee.data.TaskItem item : result) {
			currentTime = new Date();
			time = (item.getDeadline().getTime() - currentTime.getTime())/1000;

			if (time > 1){
				mAdapter.add(item);
			}

		}
		mAdapter.notifyDataSetChanged();

		if (mAdapter.getCount()== 0) {
			tvEmptyHint.setVisibility(View.VISIBLE);
			shouldUpdate = true;
		} else {
			tvEmptyHint.setVisibility(View.INVISIBLE);
			shouldUpdate = false;
		}
	}

	/**
	 * Empties the list, shows the hint and sets shouldUpdate so the next onCreateView fetches
	 * rather than reading the cache.
	 */
	private void clearTaskList() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		tvEmptyHint.setVisibility(View.VISIBLE);
		shouldUpdate = true;
	}

	/**
	 * Resource id 0 is passed to ArrayAdapter because getView inflates its own row layouts.
	 */
	public class ActiveAdapter extends ArrayAdapter<TaskItem> {	
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


		public ActiveAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates only when no recycled row is supplied, picking the layout variant by
			// Utils.isOldAPI; a reused row gets every field and listener reset below.
			if (convertView == null) {
				if (Utils.isOldAPI()) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.expandable_list_item_old, null);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.expandable_list_item, null);
				}
			}

			TextView textChild = (TextView) convertView.findViewById(R.id.textChild);
			TextView textAddress = (TextView) convertView.findViewById(R.id.text_sub_title);
			TextView textDistance = (TextView) convertView.findViewById(R.id.text_view_distance);

			IconsFunctions icons = (IconsFunctions) convertView.findViewById(R.id.viewer_icons_finctions);

			TextView textProgress = (TextView) convertView.findViewById(R.id.text_view_progress);
			TextView textPrice = (TextView) convertView.findViewById(R.id.text_view_price);
			ImageView ivCategory = (ImageView) convertView.findViewById(R.id.image_view_category_img);
			// The shared listener fades an icon in only the first time its URI loads.
			imageLoader.displayImage(getItem(position).getGroupIcon(), ivCategory, animateFirstListener);

			textChild.setText(getItem(position).getTitle());

			// An empty address is shown as the "any place" string.
			if (!getItem(position).getAddress().isEmpty()){
				textAddress.setText(getItem(position).getAddress());
			} else {
				textAddress.setText(R.string.address_any_plase);
			}

			icons.build(getItem(position).getIconsSet());

			textProgress.setVisibility(View.VISIBLE);
			textProgress.setText(getItem(position).getProgress());

			String currency = getString(R.string.statistic_currency);
			textPrice.setText(Utils.intFmt(getItem(position).getPrice()) + currency);

			// Tasks with an empty address pass 0 to updateDistance instead of their stored
			// distance.
			double dist = getItem(position).getDistance();
			if (getItem(position).getAddress().isEmpty()){
				dist = 0;
			}
			
			Utils.updateDistance(dist, textDistance, getActivity());

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Message m = new Message();
					// TASK_ITEM_SELECTED is the message code hFragmentControl handles for opening
					// the tapped task; the task item goes in obj.
					m.what = BaseActivity.TASK_ITEM_SELECTED;
					m.obj = getItem(position);
					BaseActivity.hFragmentControl.sendMessage(m);
					
				}
			});

			// The touch highlight is attached only when Utils.isOldAPI is false, using the frame
			// from the newer layout.
			if (!Utils.isOldAPI()) {
				final FrameLayout flBg = (FrameLayout) convertView.findViewById(R.id.frame_layout_task_item_bg);
				convertView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Utils.updateSelectedView(
								flBg,
								event,getActivity()
								);
						// Returning false leaves the event unconsumed, so the click listener above
						// still fires.
						return false;
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Fades in each image URI only once. The static list is shared by all instances and records
	 * URIs that have already animated, so later loads of the same image appear without the fade.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load with a null bitmap is not recorded, so a later successful load still
			// fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Disable system behavior for back button

	}
}
