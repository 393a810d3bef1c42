/*
 * Shows available tasks in a pull-to-refresh list, first filled from the task list cached in
 * Storage and then reloaded through GetTaskListRequest. A successful load replaces the rows and
 * stores them, then starts GetOngoingTaskListRequest, whose result is appended to both the stored
 * list and the rows before they are sorted and the refresh indicator is stopped. The public static
 * Handler lets other code ask for a reload (UPDATE_PLACE) or a re-sort (UPDATE_ORDER) while the
 * view exists. Favorite flags are toggled in the adapter and written to the task cache, which the
 * cached load reads back.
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
import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.ListFragmentX;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetOngoingTaskListRequest;
import com.evmedex.streetbee.webapi.GetTaskListRequest;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.streetbee.app.R;

public class NewTaskListFragment extends ListFragmentX implements GetTaskListRequest.GetTaskListListener, GetOngoingTaskListRequest.GetOngoingTaskListListener{

    /**
     * Message codes for hUpdateDataHandler; UPDATE_UI reaches the default branch and changes
     * nothing.
     */
    public static final int UPDATE_PLACE = 1;
    public static final int UPDATE_ORDER = 2;
    public static final int UPDATE_UI = 3;
    /**
     * A new handler is created in every onCreateView and set to null in onDestroyView, so any
     * sender must null-check it first.
     */
    public static Handler hUpdateDataHandler;
    GetTaskListRequest dataTask;
    GetOngoingTaskListRequest requstActiveTasks;
    /**
     * When set before the view is created, onCreateView starts a load with execute instead of the
     * executeSilent used by the other load paths.
     */
    public boolean forceUpdate = false;
    /**
     * Backing list shared with mAdapter; after changing it, call notifyDataSetChanged (sortData
     * does this) so the ListView matches it.
     */
    private ArrayList<TaskItem> items = new ArrayList<TaskItem>();
    private Storage s;
	private TaskAdapter mAdapter;
	/**
	 * Read in loadingFailed to decide whether an error dialog is shown: true for a pull-to-refresh
	 * or a forced load, false for a reload started by UPDATE_PLACE.
	 */
	private boolean isShowDialog = true;
    private PullToRefreshListView mPullRefreshListView;
    private TextView tvEmptyHint;
    /**
     * Request code given to the GPS information dialog as its target-fragment code.
     */
    private static final int INFORM_GPS_DIALOG = 0;

    @Override
	public void onStart() {
		super.onStart();
		Utils.setNavigationBarTitle(getString(R.string.main_menu_task_title));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Utils.setActiveFragment(this);
		
		// The no-argument Handler binds to the looper of the calling thread, which is the main
		// thread in onCreateView. Messages run after this method returns, so dataTask and s are
		// already set when handleMessage uses them.
		hUpdateDataHandler = new Handler(){
		      @Override
		      public void handleMessage(Message msg) {
		          switch (msg.what) {
		          case UPDATE_PLACE:
		        	  isShowDialog = false;
		        	  dataTask.executeSilent(s.getSearchSettings());
		              if (!s.isLocationEnable()) Utils.showNoGpsDialog(getActivity());
		              break;
		          case UPDATE_ORDER:
		        	  sortData();
		        	  break;
		          default:
		                break;
		          }
		      }
		};
		
		// Must be assigned before the cached list is read below and before any handler message is
		// handled.
		s = Storage.getInstance(getActivity());
    	
		View root = inflater.inflate(R.layout.list_pull_to_refresh, container, false);
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		tvEmptyHint = (TextView) root.findViewById(R.id.text_view_empty_list_hint);
		tvEmptyHint.setVisibility(View.VISIBLE);
		tvEmptyHint.setText(R.string.avalible_list_empty);
		// Set a listener to be invoked when the list should be refreshed.
		String labelText = Utils.getPullToRefString(getActivity(), NewTaskListFragment.class.getName());
        if (!labelText.isEmpty()) mPullRefreshListView.setLastUpdatedLabel(labelText);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        String label = getString(R.string.pull_to_ref_updated_in) + 
		        		DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
		        // Saves the refresh time under the same key read above, so the next onCreateView
		        // can show it.
		        Utils.saveLongToPref(getActivity(), NewTaskListFragment.class.getName(), Calendar.getInstance().getTimeInMillis());
		        // Update the LastUpdatedLabel
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label); 
	        	isShowDialog = true;
	        	dataTask.executeSilent(s.getSearchSettings());
	        	if (!s.isLocationEnable()) Utils.showNoGpsDialog(getActivity());
		    }
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// заполняем список данными из адаптера
		mAdapter = new TaskAdapter(getActivity(), items);
		actualListView.setAdapter(mAdapter);
				
		dataTask = new GetTaskListRequest(getActivity(), root);
		// Both requests report back to this fragment: the task list goes to
		// loadingCompleted(result) or loadingFailed, and ongoing tasks go to
		// loadingCompleted(result, error).
		dataTask.setTaskListListener(this);
		requstActiveTasks = new GetOngoingTaskListRequest(getActivity(), root);
		requstActiveTasks.setListener(this);
		
		if (forceUpdate) {
			isShowDialog = true;
			dataTask.execute(s.getSearchSettings());
		}
		
		// Загрузим данные из хранилища
		if (s.getAvalibleTasksList().size() != 0) {
			items.clear();
			for (TaskItem item : s.getAvalibleTasksList()){
				items.add(item);
				Boolean isFavorite = s.getTaskCache().isFavorite(item.getId());
				item.setFavorite(isFavorite);
			}
			sortData();
			
			mAdapter.notifyDataSetChanged();
		}
		
		Utils.isFirstRun(getActivity(), "GpsWarning");
		
		// Google Analytics
		if (getActivity() instanceof BaseActivity) ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("tasks_tab");
        
		return root;
	}
	
	/**
	 * Clearing the static handler means messages sent after this point are not posted to a
	 * fragment that has lost its view.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		Utils.setActiveFragment(null);
		hUpdateDataHandler = null;
	}
	
	private void showGpsInformDialog() {
		SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
			.setMessage(R.string.dialog_gps_info_text)
			.setTitle(R.string.dialog_information_title)	
			.setPositiveButtonText(R.string.dialog_ok_btn)
			.setTargetFragment(this, INFORM_GPS_DIALOG)
			.show();
	}
	
	/**
	 * For NEARER the rows sort by ascending distance; otherwise they sort by ascending price and
	 * are then reversed to give highest price first. For example, prices 100, 300, 200 become 100,
	 * 200, 300 and then 300, 200, 100. The reverse also flips the order of items with equal
	 * prices.
	 */
	protected void sortData() {
		if (s.getSearchSettings().getType() == SearchSettings.SearchType.NEARER){
			//Сортируем по дистанции
			Collections.sort(items, new TaskItemDistComparator());
		}else{
			//Сортируем по цене
			Collections.sort(items, new TaskItemPriceComparator());
			Collections.reverse(items);
		}
		
    	// The empty-list hint is shown only when no rows remain after sorting.
    	if (items.size() == 0) tvEmptyHint.setVisibility(View.VISIBLE);
    	else tvEmptyHint.setVisibility(View.INVISIBLE);
    	
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void loadingCompleted(ArrayList<TaskItem> result) {
		items.clear();
		for (TaskItem item : result){
			items.add(item);
		}
		
		// The ongoing-task callback later appends to whatever list Storage returns, so this must
		// be stored before that request starts.
		s.setAvalibleTasksList(result);
		
		requstActiveTasks.executeSilent();
	};
		
	@Override
	public void loadingFailed(String text) {
		Log.d("loadingFailed", text);
		if (!text.isEmpty()) {
			if (isShowDialog) {
				if (!Utils.isOnLine(getActivity())) {
					Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
				} else Utils.showOkDialog(text, this, getActivity().getSupportFragmentManager());
			}
		}
		
		mPullRefreshListView.onRefreshComplete();		
	};
	
	/**
	 * getView inflates a new row on every call and does not reuse convertView. Row 0 uses its own
	 * "first" layout, and old API levels use separate layouts.
	 */
	public class TaskAdapter extends ArrayAdapter<TaskItem>{
		
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public TaskAdapter(Context context, ArrayList<TaskItem> items) {
			super(context, 0, items);		
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
				
			if ( position == 0 ) {
				if (Utils.isOldAPI()) view  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_first_old, null);
				else view  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_first, null);
			} else {
				if (Utils.isOldAPI()) view  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item_old, null);
				else view  = LayoutInflater.from(getContext()).inflate(R.layout.expandable_list_item, null);
			}
	    
			TextView textChild = (TextView) view.findViewById(R.id.textChild);
	    	TextView textAddress = (TextView) view.findViewById(R.id.text_sub_title);
	    	IconsFunctions icons = (IconsFunctions) view.findViewById(R.id.viewer_icons_finctions);
	    	final ImageView ivLike = (ImageView) view.findViewById(R.id.image_view_like_image);	    	    
	    	FrameLayout flLike = (FrameLayout) view.findViewById(R.id.frame_layout_view_like);
	    
	    	TextView textPrice = (TextView) view.findViewById(R.id.text_view_price);
	    	TextView textDistance = (TextView) view.findViewById(R.id.text_view_distance);
	    
	    	ImageView ivCategory = (ImageView) view.findViewById(R.id.image_view_category_img);
	        //Картинка
	    	imageLoader.displayImage(getItem(position).getGroupIcon(), ivCategory, animateFirstListener);
	        //Дистанция
	    	double dist = getItem(position).getDistance();
	    	// A task with no address shows distance 0, and its address line shows the any-place
	    	// string.
	    	if (getItem(position).getAddress().isEmpty()) dist = 0;
	    	Utils.updateDistance(dist, textDistance, getContext());
	    
	    	//Код валюты
	    	String currency = getString(R.string.statistic_currency);
	        //заголовок
	        textChild.setText(getItem(position).getTitle());
	        //Адрес
	        if (!getItem(position).getAddress().isEmpty()) textAddress.setText(getItem(position).getAddress());
	        else textAddress.setText(R.string.address_any_plase);
	        //Иконка функционала
	        icons.build(getItem(position).getIconsSet());
	        
	        //Цена
	        textPrice.setText(Utils.intFmt(getItem(position).getPrice()) + currency);
	        
	        //Полоса цена/бронь
	        if (getItem(position).isReservedStateReserved()) view.findViewById(R.id.v_left_line).setBackgroundResource(R.color.orange);
	        else view.findViewById(R.id.v_left_line).setBackgroundResource(R.color.blue_main_theme);
	        
	        //Иконка закладки
	        ivLike.setImageResource(getItem(position).getFavoriteIcon());
	        // Flips the favorite flag of the item at this position, updates the icon, and saves
	        // the flag to the task cache, which the cached load above reads back.
	        flLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getItem(position).setFavorite(!getItem(position).isFavorite());
					ivLike.setImageResource(getItem(position).getFavoriteIcon());
					s.getTaskCache().setFavorite(getItem(position).getId(), getItem(position).isFavorite());
					s.saveTaskCache();
					
					
				}
			});
	       
	        view.setOnClickListener(new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {
							onTaskItemSelected(getItem(position));
							
						}
					});
			
	        // On newer API levels the touch listener returns false, so the touch is not consumed
	        // and the row click listener above still runs.
	        if (!Utils.isOldAPI()){
	        	final FrameLayout flBg = (FrameLayout) view.findViewById(R.id.frame_layout_task_item_bg);
	        	view.setOnTouchListener(new View.OnTouchListener() {  
	        		    @SuppressWarnings("deprecation")
						@Override
        		    	public boolean onTouch(View v, MotionEvent event) {
	        		    	Utils.updateSelectedView(flBg, event, getActivity());
        		    		return false;
	        		    }
        		});
	        }
			
	        return view;
		}
	}
	
	/**
	 * Orders by ascending price; sortData reverses the result for the non-NEARER search type.
	 */
	public class TaskItemPriceComparator implements Comparator<TaskItem>{
	    public int compare(TaskItem o1, TaskItem o2) {
	        return Double.compare(o1.getPrice(), o2.getPrice());
	    }  
	}
	
	public class TaskItemDistComparator implements Comparator<TaskItem>{
	    public int compare(TaskItem o1, TaskItem o2) {
	        return Double.compare(o1.getDistance(), o2.getDistance());
	    }
	}
	
	/**
	 * The selection is passed on only when the parent fragment is a NewTaskFragment; otherwise
	 * nothing happens.
	 */
	private void onTaskItemSelected(TaskItem taskItem) {
		if (getParentFragment() instanceof NewTaskFragment) {
			((NewTaskFragment)getParentFragment()).onTaskItemSelected(taskItem);
		}
	}
	
	/**
	 * Fades in an image only the first time its URI finishes loading. The static synchronized list
	 * is shared by all adapters and gains one entry for each new URI.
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

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result, String error) {
		if (result != null) {
			ArrayList<TaskItem> storedTasks = Storage.getInstance(getActivity()).getAvalibleTasksList();
			if (storedTasks != null) {
				storedTasks.addAll(result);
				items.addAll(result);
			}
			// Writes the extended list back so the next cached load includes the ongoing tasks.
			Storage.getInstance(getActivity()).setAvalibleTasksList(storedTasks);
		}
		
		sortData();
		// UPDATE_UI is posted after 300 ms. The handler is null once the view is destroyed, and
		// then nothing is posted.
		if (hUpdateDataHandler != null) hUpdateDataHandler.sendEmptyMessageDelayed(UPDATE_UI, 300);
		mPullRefreshListView.onRefreshComplete();	
	}
}
