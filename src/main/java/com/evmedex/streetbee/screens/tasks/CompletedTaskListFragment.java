/*
 * Shows the user's finished tasks in a pull-to-refresh list, sorted so that the latest end date
 * comes first. The list is drawn from the Storage cache or fetched with
 * GetCompletedTaskListRequest, which reports back through loadingCompleted. In onCreateView,
 * shouldUpdate decides between fetching and reusing the cache, and updateTasksList clears it once
 * a non-empty list is shown. onDestroyView unregisters the fragment as the request's listener.
 * Each row shows a status image and the end time in the view that the active list uses for
 * distance; tapping a row posts TASK_ITEM_SELECTED to BaseActivity.hFragmentControl.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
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
import com.evmedex.streetbee.webapi.GetCompletedTaskListRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.streetbee.app.R;

public class CompletedTaskListFragment extends BaseFragment implements GetCompletedTaskListRequest.GetCompletedTaskListListener {

	/**
	 * Storage singleton, assigned in onCreateView; getCompetedTasks supplies the cached list, and
	 * each non-null result replaces it.
	 */
	private Storage s;
	private GetCompletedTaskListRequest requstCompletedTasks;
	private PullToRefreshListView mPullRefreshListView;
	private CompletedAdapter mAdapter;
	private TextView tvEmptyHint;

	@Override
	public void onStart() {
		super.onStart();
		Utils.setNavigationBarTitle(getString(R.string.main_menu_completed));
		Utils.setEnableSliding(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		s = Storage.getInstance(getActivity());

		View root = inflater.inflate(R.layout.list, null);

		tvEmptyHint = (TextView) root.findViewById(R.id.text_view_empty_list_hint);
		tvEmptyHint.setVisibility(View.INVISIBLE);
		tvEmptyHint.setText(R.string.completed_list_empty);

		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// Restores the saved "last updated" label for this fragment; an empty string means nothing
		// was saved, and the default label stays.
		String labelText = Utils.getPullToRefString(getActivity(), CompletedTaskListFragment.class.getName());
		if (!labelText.isEmpty()){
			mPullRefreshListView.setLastUpdatedLabel(labelText);
		}

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label and the saved timestamp are updated before the request starts;
				// loadingCompleted ends the refresh animation afterwards.
				String label = getString(R.string.pull_to_ref_updated_in) + DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
				Utils.saveLongToPref(getActivity(), CompletedTaskListFragment.class.getName(), Calendar.getInstance().getTimeInMillis());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				requstCompletedTasks
				.executeSilent();
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new CompletedAdapter(getActivity());

		actualListView.setAdapter(mAdapter);
		// The request is tied to the root view and reports to this fragment through setListener.
		requstCompletedTasks = new GetCompletedTaskListRequest(getActivity(), root);
		requstCompletedTasks.setListener(this);

		// Fetches on the first show, or while shouldUpdate is still set because no non-empty list
		// has been shown; otherwise it redraws the cached list.
		if (shouldUpdate) {
			requstCompletedTasks.execute();
		} else {
			updateTasksList(s.getCompetedTasks());
		}

		if (getActivity() instanceof BaseActivity)			
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("completed_tasks_screen");
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (requstCompletedTasks != null) {
			// Clears the listener registered in onCreateView once the views that loadingCompleted
			// updates are destroyed.
			requstCompletedTasks.setListener(null);
		}
	}

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result, String errorDetails) {
		if (result != null) {
			s.setCompetedTasks(result);
			updateTasksList(result);
			// there are some errors
			if (!errorDetails.isEmpty()) {
				if (!Utils.isOnLine(getActivity())) {
					Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
				} else {
					Utils.showOkDialog(errorDetails, this, getActivity().getSupportFragmentManager());
				}
			}
		} else {
			if (!Utils.isOnLine(getActivity())) {
				Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
			} else {
				Utils.showOkDialog(errorDetails, this, getActivity().getSupportFragmentManager());
			}
			// The hint reflects rows still shown from an earlier load, since a failed load leaves
			// them in place.
			if (mAdapter.getCount() == 0) {
				tvEmptyHint.setVisibility(View.VISIBLE);
			} else {
				tvEmptyHint.setVisibility(View.INVISIBLE);
			}
		}
		// Reached on every path, so the pull-to-refresh spinner stops whether the load succeeded
		// or failed.
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Sorts result in place, then copies every item into the adapter without filtering.
	 * shouldUpdate is only cleared here, never set, so an empty result leaves it as it was.
	 */
	private void updateTasksList(
			ArrayList<com.evmedex.streetbee.data.TaskItem> result) {

		// The sort reorders the caller's list object itself, not a copy.
		Collections.sort(result, new TaskItemDateComparator());

		mAdapter.clear();
		for (com.evmedex.streetbee.data.TaskItem item: result){
			mAdapter.add(item);
		}
		mAdapter.notifyDataSetChanged();

		if (result.size() == 0) {
			tvEmptyHint.setVisibility(View.VISIBLE);
		} else {
			tvEmptyHint.setVisibility(View.INVISIBLE);
			shouldUpdate = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Disable system behavior for back button

	}

	// Orders tasks by end date, latest first
	public class TaskItemDateComparator implements Comparator<TaskItem>{

		/**
		 * Returns -1 when first ended later than second, so first sorts ahead. For example, if
		 * first ended at 12:00 and second at 10:00, second is before first and the result is -1.
		 * Equal end dates give 0.
		 */
		@Override
		public int compare(TaskItem first, TaskItem second) {
			if (second.getEndDate().before(first.getEndDate())){
				return -1;
			} else if (second.getEndDate().after(first.getEndDate())){
				return 1;
			}
			return 0;
		}

	}

	/**
	 * Resource id 0 is passed to ArrayAdapter because getView inflates the row layouts itself,
	 * using the same layouts as the active list.
	 */
	public class CompletedAdapter extends ArrayAdapter<TaskItem> {
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public CompletedAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates only when no recycled row is supplied, choosing the variant by
			// Utils.isOldAPI; every field and listener is reset below for reused rows.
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
			TextView textPrice = (TextView) convertView.findViewById(R.id.text_view_price);
			IconsFunctions icons = (IconsFunctions) convertView.findViewById(R.id.viewer_icons_finctions);
			ImageView ivTikeOk = (ImageView) convertView.findViewById(R.id.image_view_completed);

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

			// The status image is chosen from the task's status and made visible on every bind.
			Utils.setTaskImageByStatus(ivTikeOk, getItem(position).getStatus());
			ivTikeOk.setVisibility(View.VISIBLE);

			String currency = getString(R.string.statistic_currency);
			textPrice.setText(Utils.intFmt(getItem(position).getPrice()) + currency);

			// Date
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
			// The distance view is reused for the end time, formatted as hours:minutes then
			// day.month.year with Locale.US; format receives milliseconds, which DateFormat
			// accepts as a Number.
			String result = sdf.format(getItem(position).getEndDate().getTime());

			textDistance.setText(result);
			// Gravity is set on every bind, so recycled rows also show the date right-aligned.
			textDistance.setGravity(Gravity.RIGHT);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Posts TASK_ITEM_SELECTED with the tapped task in obj, the same message the
					// active list sends.
					Message m = new Message();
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
								event,
								getActivity()
								);
						// Returning false leaves the event unconsumed, so the click listener still
						// fires.
						return false;
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * A separate class with its own static URI list, so fade-ins here are tracked apart from the
	 * active list's.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load with a null bitmap is not recorded, so a later successful load of that
			// URI still fades in.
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

}
