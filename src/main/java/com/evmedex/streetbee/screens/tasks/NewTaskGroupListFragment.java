/*
 * Shows the stored list of available tasks as a pull-to-refresh expandable list, with one group
 * per task group key and each group's tasks sorted by distance or by price. Data flows from
 * Storage's available-task list through getGroupedList, which fills the parallel lists groups and
 * groupsName, then through sortData into a fresh ExpListAdapter. A reload can come from a pull
 * gesture, from an UPDATE_PLACE message on the static hUpdateDataHandler, or from forceUpdate when
 * the view is created. GetTaskListRequest then calls loadingCompleted, which stores the result and
 * rebuilds the adapter, or loadingFailed, which may show a dialog. Tapping a task row forwards it
 * to BaseActivity.hFragmentControl, and favorite toggles are written to the storage task cache.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evmedex.streetbee.customviews.IconsFunctions;
import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.utils.ExpandableListFragment;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetTaskListRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.streetbee.app.R;

public class NewTaskGroupListFragment extends ExpandableListFragment implements AdapterView.OnItemClickListener, GetTaskListRequest.GetTaskListListener {
	/**
	 * Message codes for hUpdateDataHandler: UPDATE_PLACE reloads from the server without error
	 * dialogs, and UPDATE_ORDER rebuilds the list from stored data so sortData applies the current
	 * search type.
	 */
	static public final int UPDATE_PLACE = 1;
	static public final int UPDATE_ORDER = 2;
	/**
	 * When true as the view is created, onCreateView starts a load with execute instead of
	 * executeSilent, and error dialogs stay enabled.
	 */
	public boolean forceUpdate = false;

	@Override
	public void onResume() {
		super.onResume();
		BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.NAV_BAR_SHOW);
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.setNavigationBarTitle(getString(R.string.main_menu_task_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.setActiveFragment(this);
		// The handler is created here and set to null in onDestroyView, so the static field is
		// null while this fragment has no view. Its cases use s and dataTask, which are both
		// assigned further down in this method.
		hUpdateDataHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_PLACE:
					// This is a background reload, so loadingFailed is told to show no dialog.
					isShowDialog = false;
					dataTask.executeSilent(s.getSearchSettings());
					if (!s.isLocationEnable()) {
						Utils.showNoGpsDialog(getActivity());
					}
					break;
				case UPDATE_ORDER:
					initAdapter();
					break;
				default:
					break;
				}
			}
		};
		// s must be set before initAdapter runs, because sortData reads the search settings from
		// it.
		s = Storage.getInstance(getActivity());
		View root = inflater.inflate(R.layout.expandable_list, container, false);
		mPullRefreshListView = (PullToRefreshExpandableListView)
				root.findViewById(R.id.pull_refresh_expandable_list);
		tvEmptyHint = (TextView) root.findViewById(R.id.text_view_empty_list_hint);
		tvEmptyHint.setVisibility(View.VISIBLE);
		tvEmptyHint.setText(R.string.avalible_list_empty);

		// The last-updated label is kept under NewTaskListFragment's class name, the same key that
		// onRefresh writes below, so both screens share one timestamp.
		String labelText = Utils.getPullToRefString(getActivity(), NewTaskListFragment.class.getName());

		if(!labelText.isEmpty()){
			mPullRefreshListView.setLastUpdatedLabel(labelText);
		}
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener <ExpandableListView>() {
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				String label = getString(R.string.pull_to_ref_updated_in)
						+ DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME);

				Utils.saveLongToPref(getActivity(), NewTaskListFragment.class.getName(), Calendar.getInstance().getTimeInMillis());

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull is started by the user, so a failed load may show a dialog.
				isShowDialog = true;
				dataTask.executeSilent(s.getSearchSettings());
				if (!s.isLocationEnable()){
					Utils.showNoGpsDialog(getActivity());
				}
			}
		});
		// The adapter is built from the stored tasks before any request starts, so cached tasks
		// appear at once.
		initAdapter();
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);

		dataTask = new GetTaskListRequest(getActivity(), root);
		dataTask.setTaskListListener(this);
		if (forceUpdate) {
			isShowDialog = true;
			dataTask.execute(s.getSearchSettings());
		}
		if(getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("tasks_groups_tab");
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The static handler no longer points at this fragment's destroyed views.
		hUpdateDataHandler = null;
	}

	/**
	 * groupsName is replaced before getGroupedList, which clears and refills it. Its entries line
	 * up by index with groups, and the adapter reads group names by group position. A new adapter
	 * is created on every rebuild instead of notifying the old one.
	 */
	private void initAdapter(){
		groupsName = new ArrayList<GroupItem>();
		groups = getGroupedList(Storage.getInstance(getActivity()).getAvalibleTasksList());
		sortData();
		mAdapter = new ExpListAdapter(getActivity(), groups);
		setListAdapter(mAdapter);
	}


	/**
	 * Tasks are bucketed by getGroup in a HashMap, so the group order is the map's key iteration
	 * order, reversed, and is not sorted. For example, A(g1), B(g2), C(g1) yields the buckets
	 * g1:[A,C] and g2:[B]. Each group's icon is taken from its first task.
	 */
	private ArrayList<ArrayList<TaskItem>> getGroupedList(ArrayList<TaskItem> targetList) {

		ArrayList<ArrayList<TaskItem>> result = new ArrayList<ArrayList<TaskItem>>();

		//create table, like HashMap
		Map<String, List<TaskItem>> map = new HashMap<String, List<TaskItem>>();

		//grouping items by group
		for (TaskItem i: targetList) {
			List<TaskItem> list = map.get(i.getGroup());

			if(list == null) {
				list = new ArrayList<TaskItem>();
				map.put(i.getGroup(), list);
			}
			list.add(i);
		}

		groupsName.clear();
		Set<String> groupNames = map.keySet();
		Iterator<String> iInGroups = groupNames.iterator();

		while (iInGroups.hasNext()) {


			String key = iInGroups.next();

			//get HashMap items by key
			ArrayList<TaskItem> groupedItems = (ArrayList<TaskItem>) map.get(key);

			//add to list
			result.add(groupedItems);

			String imgLocalUrl = "";
			if(groupedItems.size() > 0){
				imgLocalUrl = groupedItems.get(0).getGroupIcon();
			}
			GroupItem gi = new GroupItem();
			gi.name = key;
			gi.url = imgLocalUrl;
			groupsName.add(gi);
		}
		// Both lists are reversed together, so groupsName.get(i) still names groups.get(i).
		Collections.reverse(groupsName);
		Collections.reverse(result);
		return result;
	}
	/**
	 * Outer index is the group position; inner lists hold that group's tasks, sorted by sortData.
	 */
	private ArrayList<ArrayList<TaskItem>> groups;
	private ArrayList<GroupItem> groupsName;
	private ExpListAdapter mAdapter;
	private PullToRefreshExpandableListView mPullRefreshListView;
	private TextView tvEmptyHint;
	private GetTaskListRequest dataTask;

	private Storage s;

	/**
	 * Read by loadingFailed to decide whether an error dialog may appear; true by default.
	 */
	private boolean isShowDialog = true;


	/**
	 * Static, so senders reach only the most recently created view's handler.
	 */
	public static Handler hUpdateDataHandler;

	@Override
	public void onItemClick(AdapterView<?> adpView, View view, int position, long id) {
		// Only logs the click; task selection is handled by the row click listener set in
		// getChildView.
		Log.d("StreetBee","ListItem click "+position+"  id = "+id);
	}

	/**
	 * With the NEARER search type, tasks are sorted by ascending distance. Otherwise they are
	 * sorted by ascending price and then reversed, so prices 50, 200, 100 come out as 200, 100,
	 * 50, and the reversal also flips the order of equal prices. Only the order within each group
	 * changes. The empty-list hint is shown when there are no groups.
	 */
	protected void sortData() {
		for(int i = 0; i < groups.size(); i++){
			if (s.getSearchSettings().getType() == SearchSettings.SearchType.NEARER){
				Collections.sort(groups.get(i),new TaskItemDistComparator());				
			}
			else{
				Collections.sort(groups.get(i),new TaskItemPriceComparator());
				Collections.reverse(groups.get(i));
			}			
		}
		if(groups.size() == 0){
			tvEmptyHint.setVisibility(View.VISIBLE);
		}else{
			tvEmptyHint.setVisibility(View.INVISIBLE);
		}
	}

	public class TaskItemPriceComparator implements Comparator<TaskItem> {
		@Override
		public int compare(TaskItem o1, TaskItem o2) {
			return Double.compare(o1.getPrice(), o2.getPrice());
		}		
	}

	public class TaskItemDistComparator implements Comparator<TaskItem> {
		@Override
		public int compare(TaskItem o1, TaskItem o2) {
			return Double.compare(o1.getDistance(), o2.getDistance());
		}
	}

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result) {
		// initAdapter rebuilds groups from Storage, so the result must be stored before it is
		// called. onRefreshComplete ends the pull spinner on both success and failure.
		groups.clear();
		Storage.getInstance(getActivity()).setAvalibleTasksList(result);
		initAdapter();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void loadingFailed(String text) {
		Log.d("loadingFailed", text);
		mPullRefreshListView.onRefreshComplete();
		// A dialog appears only for a non-empty message while isShowDialog is set. When offline,
		// it shows the no-internet dialog; otherwise it shows an OK dialog containing the message.
		if (!text.isEmpty() && isShowDialog) {
			if (!Utils.isOnLine(getActivity())){
				Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
			}else{
				Utils.showOkDialog(text, this, getActivity().getSupportFragmentManager());
			}
		}
	}

	/**
	 * name holds the group key, and url holds the first task's group icon, which is passed to the
	 * image loader for the header.
	 */
	private class GroupItem{
		public String name;
		public String url;
	}

	/**
	 * Holds the fragment's groups list itself, so changes to those TaskItems show on rebind. Ids
	 * are plain positions, yet hasStableIds reports true.
	 */
	public class ExpListAdapter extends BaseExpandableListAdapter {
		private ArrayList<ArrayList<TaskItem>> mGroups;
		private Context mContext;
		private LayoutInflater inflater;
		protected ImageLoader imageLoader = ImageLoader.getInstance(); 
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		private class ViewHolderGroup {
			public TextView textGroup,
			textGroupCount,
			textGroupMarker;
			public ImageView image;
		}
		
		private class ViewHolderChild {
			public TextView textChild,
			textDistance,
			textAddress,
			textPrice;
			public IconsFunctions icons;
			public ImageView ivLike,ivCategory;
			public FrameLayout flLike, flBg;

		}
		
		public ExpListAdapter(Context context, ArrayList<ArrayList<TaskItem>> groups) {			
			mContext = context;
			mGroups = groups;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
		
			View view;

			// Group headers are inflated fresh on every call and convertView is ignored. The first
			// group uses its own layout, and each layout has a variant for old API levels.
			if(groupPosition == 0){
				if (Utils.isOldAPI()) {
					view = inflater.inflate(R.layout.expandable_list_group_first_old, parent, false);
				}else{
					view = inflater.inflate(R.layout.expandable_list_group_first, parent, false);
				}
		    }else{
				if (Utils.isOldAPI()) {
					view = inflater.inflate(R.layout.expandable_list_group_old, parent, false);
				}else{
					view = inflater.inflate(R.layout.expandable_list_group, parent, false);
				}
		    }
			ViewHolderGroup holder = new ViewHolderGroup();
			holder.textGroup = (TextView) view.findViewById(R.id.textGroup);
			holder.textGroupCount = (TextView) view.findViewById(R.id.textGroupCount);
			holder.textGroupMarker = (TextView) view.findViewById(R.id.text_view_group_marker);
			holder.image = (ImageView)view.findViewById(R.id.image_view_group_icon);
			view.setTag(holder);
				
			if (isExpanded)
				holder.textGroupMarker.setText("-");
			else
				holder.textGroupMarker.setText("+");
			holder.textGroup.setText(groupsName.get(groupPosition).name);
			holder.textGroupCount.setText("" + getChildrenCount(groupPosition));
		
			imageLoader.displayImage(groupsName.get(groupPosition).url, holder.image , animateFirstListener);
			return view;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final View view;

			final ViewHolderChild holder;
			// Child rows are recycled through convertView, with the holder kept in the view tag.
			// flBg is looked up only on newer API levels, which are also the only ones that get
			// the touch listener below.
			if (convertView == null) {
				if (Utils.isOldAPI()) {
					view = inflater.inflate(R.layout.expandable_list_item_old, null);
				}else{
					view = inflater.inflate(R.layout.expandable_list_item, null);
				}
				holder = new ViewHolderChild();
				holder.textChild = (TextView) view.findViewById(R.id.textChild);
				holder.textDistance = (TextView) view.findViewById(R.id.text_view_distance);
				holder.textAddress = (TextView) view.findViewById(R.id.text_sub_title);
				holder.textPrice = (TextView) view.findViewById(R.id.text_view_price);
				holder.icons = (IconsFunctions) view.findViewById(R.id.viewer_icons_finctions);
				holder.ivLike = (ImageView)view.findViewById(R.id.image_view_like_image);
				holder.flLike = (FrameLayout)view.findViewById(R.id.frame_layout_view_like);
				if (!Utils.isOldAPI()) {
					holder.flBg = (FrameLayout)view.findViewById(R.id.frame_layout_task_item_bg);
				}
				holder.ivCategory = (ImageView)view.findViewById(R.id.image_view_category_img);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolderChild) view.getTag();
			}

			holder.textChild.setText(mGroups.get(groupPosition).get(childPosition).getTitle());
			// The icon set is built on every bind, so a recycled view shows its current task's icons.
			holder.icons.build(mGroups.get(groupPosition).get(childPosition).getIconsSet());


			if(!mGroups.get(groupPosition).get(childPosition).getAddress().isEmpty()){
				holder.textAddress.setText(mGroups.get(groupPosition).get(childPosition).getAddress());
			}else{
				holder.textAddress.setText(R.string.address_any_plase);
			}

			imageLoader.displayImage(mGroups.get(groupPosition).get(childPosition).getGroupIcon(), holder.ivCategory, animateFirstListener);
			double dist = mGroups.get(groupPosition).get(childPosition).getDistance();
			// A task without an address shows a distance of 0 and the "any place" text instead of
			// its stored distance.
			if(mGroups.get(groupPosition).get(childPosition).getAddress().isEmpty())dist = 0;
			Utils.updateDistance(dist,holder.textDistance,getActivity());
			
			String currency = getString(R.string.statistic_currency);
			
			holder.textPrice.setText(Utils.intFmt(mGroups.get(groupPosition).get(childPosition).getPrice())+currency);
			holder.ivLike.setImageResource(mGroups.get(groupPosition).get(childPosition).getFavoriteIcon());
			// The listener is replaced on every bind, so it acts on this row's current positions.
			// It flips the task's favorite flag, updates the icon, and saves the new value in the
			// task cache under the task id.
			holder.flLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGroups.get(groupPosition).get(childPosition).setFavorite(!mGroups.get(groupPosition).get(childPosition).isFavorite());
					holder.ivLike.setImageResource(mGroups.get(groupPosition).get(childPosition).getFavoriteIcon());
					
					s.getTaskCache().setFavorite(mGroups.get(groupPosition).get(childPosition).getId(),
						mGroups.get(groupPosition).get(childPosition).isFavorite());
					s.saveTaskCache();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Message m = new Message();
					// What TASK_ITEM_SELECTED asks for is decided by BaseActivity's fragment
					// handler; it receives the clicked TaskItem in obj.
					m.what = BaseActivity.TASK_ITEM_SELECTED;
					m.obj = mGroups.get(groupPosition).get(childPosition);
					BaseActivity.hFragmentControl.sendMessage(m);
				}
			});

			
			if (!Utils.isOldAPI()) {
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returns false so the touch is not consumed and the row's click listener
						// still fires.
						Utils.updateSelectedView(holder.flBg, event, getActivity());
						return false;
					}
				});
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	/**
	 * The static synchronized list is shared by every adapter, so each image URI fades in over 500
	 * ms only on its first successful load while the process lives. Nothing here removes entries,
	 * so the list grows with each distinct URI.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
