/*
 * Hosts the task screen's list, group and map views as child fragments, one at a time, and routes
 * update messages to whichever child is shown. onCreateView restores the last tab from
 * preferences, paints the tab headers and swaps in the child through onNavigationItemSelected,
 * which also saves the choice. The map tab is used by default, and also on the first creation
 * while Storage's isActive flag is unset. The static hSearchHandler forwards search and map
 * messages to the static handler of the child matching currentSelectedItem. Children report picks
 * through onTaskItemSelected and onTaskItemsGroupSelected, which remove the child and pass the
 * selection on via BaseActivity's handlers.
 */
package com.evmedex.streetbee.screens.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.FragmentX;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import ru.streetbee.app.R;

public class NewTaskFragment extends FragmentX implements View.OnClickListener {

	/**
	 * Tab indices. They are saved in preferences and read back on the next creation, so changing
	 * their values changes which tab a saved choice restores.
	 */
	protected static final int LIST = 0;
	protected static final int GROUP = 1;
	protected static final int MAP = 2;
	
	/**
	 * Message codes accepted by hSearchHandler. Each is forwarded to a child fragment's handler
	 * under that child's own constant.
	 */
	public static final int UPDATE_PLACE = 1;
	public static final int UPDATE_ORDER = 3;
	public static final int MAP_SEARCHE = 4;
	
	public static final int MAP_DISABLE = 6;
	public static final int MAP_ENABLE = 7;
	
	private static final String KEY_CURRENT_SELECTED = "KEY_CURRENT_SELECTED";
	
	private Storage s;
	
	private View cornerList, cornerMap;
	private ImageView ivList, ivMap;
	private TextView textList, textMap;

	/**
	 * Static, so senders reach the current instance without holding a reference. It is created in
	 * onCreateView and set to null in onDestroyView, so senders have to check it for null.
	 */
	public static Handler hSearchHandler;
	
	/**
	 * Handed once to the next list or group child and then cleared; choosing the map leaves it
	 * set.
	 */
	public boolean forceUpdate = false;

	/**
	 * Stays -1 until onCreateView assigns the restored tab. MAP_DISABLE and MAP_ENABLE are
	 * forwarded only while it equals MAP.
	 */
	private int currentSelectedItem = -1;

	@Override
	public void onStart() {
		super.onStart();
		s.onStart();
		// The title goes to the activity as a message rather than being set here.
		Message msg = new Message();
		msg.what = BaseActivity.UPDATE_TITLE;
		msg.obj = getString(R.string.main_menu_task);
		BaseActivity.hTabControl.sendMessage(msg);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		s.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View root;
		
		s = Storage.getInstance(getActivity());

		hSearchHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					switch (msg.what)
					{
						case UPDATE_PLACE:
							Log.d("NewTaskView", "Update info");
							// Goes to the visible child only; any other value of
							// currentSelectedItem drops the message.
							switch (currentSelectedItem)
							{
								case LIST:
									NewTaskListFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskListFragment.UPDATE_PLACE);
									break;
									
								case GROUP:
									NewTaskGroupListFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskGroupListFragment.UPDATE_PLACE);
									break;
									
								case MAP:
									NewTaskMapFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskMapFragment.UPDATE_PLACE);
									break;
							}
							break;
							
						case UPDATE_ORDER:
							Log.d("NewTaskView", "Update order");
							// Reaches only the list and group children; it is never sent to the
							// map child.
							switch (currentSelectedItem)
							{
								case LIST:
									NewTaskListFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskListFragment.UPDATE_ORDER);
									break;
									
								case GROUP:
									NewTaskGroupListFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskGroupListFragment.UPDATE_ORDER);
									break;
							}
							break;
							
						// Sent to the map child whatever tab is shown. If that child's static
						// handler is null the call throws, and the outer catch prints the
						// exception.
						case MAP_SEARCHE:
							NewTaskMapFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskMapFragment.MAP_SEARCHE);
							break;
							
						case MAP_DISABLE:
							if (currentSelectedItem == MAP)
							{
								try
								{
									NewTaskMapFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskMapFragment.DISABEL_MAP);
								}
								catch (Exception e) {}
							}
							break;
							
						case MAP_ENABLE:
							if (currentSelectedItem == MAP)
							{
								try
								{
									// MAP_ENABLE is sent on as ENABLE_MAP and MAP_DISABLE as
									// DISABEL_MAP, whose codes differ from these.
									NewTaskMapFragment.hUpdateDataHandler.sendEmptyMessage(NewTaskMapFragment.ENABLE_MAP);
								}
								catch (Exception e) {}
								
							}
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		
		// inflate layout
		root = inflater.inflate(R.layout.new_task_fragment, container, false);
		
		root.findViewById(R.id.button_task_list).setOnClickListener(this);
		root.findViewById(R.id.button_task_map).setOnClickListener(this);
		
		cornerList = root.findViewById(R.id.view_corner_list);
		cornerMap = root.findViewById(R.id.view_corner_map);
		
		ivList = (ImageView) root.findViewById(R.id.image_view_list);
		ivMap = (ImageView) root.findViewById(R.id.image_view_map);
		
		textList = (TextView) root.findViewById(R.id.text_view_list);
		textMap = (TextView) root.findViewById(R.id.text_view_map);
		
		// Map search is cleared first; selectMap turns it back on if the map tab is restored.
		Storage.getInstance(getActivity()).getSearchSettings().setMapSearch(false);
		
		// Init selected item
		int initSelectionItem = Utils.loadIntFromPref(getActivity(), KEY_CURRENT_SELECTED);
		
		// -1 is taken to mean no saved tab, which makes the map the default.
		if (initSelectionItem == -1)
			initSelectionItem = MAP;
		
		// On a creation while isActive is false, the saved tab is ignored and the map is forced.
		// The flag is then set, so later creations use the saved tab.
		if (!Storage.getInstance(getActivity()).isActive)
		{
			initSelectionItem = MAP;
			Storage.getInstance(getActivity()).isActive = true;
		}
		currentSelectedItem = initSelectionItem;
		
		// init current tab/fragment
		clearSelection();
		Utils.disableRigthMenu(true);
		
		if (!s.isLocationEnable()) 
			Utils.showNoGpsDialog(getActivity());
		
		// select fragment
		switch (currentSelectedItem)
		{
			case LIST:
				selectList();
				Utils.disableRigthMenu(false);
				break;
				
			case GROUP:
				selectGroup();
				Utils.disableRigthMenu(false);
				break;
				
			case MAP:
				selectMap();
				Utils.setEnableSliding(false);
				Utils.disableRigthMenu(true);
				break;
		}
		
		return root;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		hSearchHandler = null;
	}
	
	//-----------------
	// Clearing selection for tabs
	private void clearSelection()
	{
		cornerList.setBackgroundResource(R.drawable.task_top_corner_fill);
		cornerMap.setBackgroundResource(R.drawable.task_top_corner_fill);
		
		ivList.setImageResource(R.drawable.icon_task_list);
		ivMap.setImageResource(R.drawable.icon_task_map);
		
		textList.setTextColor(getResources().getColor(R.color.grey_font_lite));
		textMap.setTextColor(getResources().getColor(R.color.grey_font_lite));
	}
	
	//-----------------
	// Selecting current tab (list)
	private void selectList()
	{
		Storage.getInstance(getActivity()).getSearchSettings().setMapSearch(false);
		cornerList.setBackgroundResource(R.drawable.task_top_corner_lite);
		ivList.setImageResource(R.drawable.icon_task_list_selected);
		textList.setTextColor(getResources().getColor(R.color.blue_main_theme));
		onNavigationItemSelected(LIST);
	}
	
	//-----------------
	// Selecting current tab (Group)
	private void selectGroup()
	{
		Storage.getInstance(getActivity()).getSearchSettings().setMapSearch(false);
		onNavigationItemSelected(GROUP);
	}
	
	//-----------------
	// Selecting current tab (Map)
	private void selectMap()
	{
		Storage.getInstance(getActivity()).getSearchSettings().setMapSearch(true);
		cornerMap.setBackgroundResource(R.drawable.task_top_corner_lite);
		ivMap.setImageResource(R.drawable.icon_task_map_selected);
		textMap.setTextColor(getResources().getColor(R.color.blue_main_theme));
		onNavigationItemSelected(MAP);
	}

	//-----------------
	// Handling tabs
	@Override
	public void onClick(View v)
	{
		// clear all selections
		clearSelection();

		// check GPS status
		if (!s.isLocationEnable())
			Utils.showNoGpsDialog(getActivity());
		
		s.servicesConnected();
		
		// find out, which tab was selected and select it
		switch (v.getId())
		{
			case R.id.button_task_list:
				selectList();
				Utils.disableRigthMenu(false);
				break;
				
			case R.id.button_task_map:
				selectMap();
				Utils.disableRigthMenu(true);
				break;
		}
	}

	/**
	 * Saves the index and, for the map, asks the activity to close its active item. It then
	 * replaces the child in content_frame_task with a new fragment. commit() is asynchronous, so
	 * the new child exists only once the transaction runs. The return value is always false.
	 */
	public boolean onNavigationItemSelected(int itemPosition) {
		
		Log.d("onNavigationItemSelected", "" + itemPosition);
		
		currentSelectedItem = itemPosition;
		
		Utils.saveIntToPref(getActivity(), KEY_CURRENT_SELECTED, currentSelectedItem);
		
		if (currentSelectedItem == MAP)
			BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.ON_CLOSE_ACTIVE);
		
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		        fragmentTransaction.replace(R.id.content_frame_task, getNewTaskFragmentByItem(itemPosition));
		        
		        fragmentTransaction.commit();
		        
		        return false;
    }
	
	private Fragment getNewTaskFragmentByItem(int id)
	{
		// The group list is the fallback for an unknown id. Sliding is enabled here and turned off
		// again only for the map.
		Fragment f = new NewTaskGroupListFragment();
		
		Utils.setEnableSliding(true);

		switch(id)
		{
			case LIST:
				f = new NewTaskListFragment();
				// The flag is passed on and reset, so a forced refresh applies to one list or
				// group child only.
				if (forceUpdate)
				{
					((NewTaskListFragment)f).forceUpdate = forceUpdate;
					forceUpdate = false;
				}
				break;
				
			case GROUP:
				f = new NewTaskGroupListFragment();
				if (forceUpdate)
				{
					((NewTaskGroupListFragment)f).forceUpdate = forceUpdate;
					forceUpdate = false;
				}
				break;
				
			case MAP:
				Utils.setEnableSliding(false);
				f = new NewTaskMapFragment();
				break;
		}
		
		return f;
	}

	public void onTaskItemSelected(TaskItem taskItem) {
		
		// commitNow removes the child synchronously, so it is already gone when the activity
		// receives the selected item.
		clearChildFragments();
		
        Message m = new Message();
        m.what = BaseActivity.TASK_ITEM_SELECTED;
        m.obj = taskItem;
        BaseActivity.hFragmentControl.sendMessage(m);
	}
	
	public void onTaskItemsGroupSelected(List<TaskItem> taskItems) {

		clearChildFragments();
		
		// The list is copied into Storage because the message carries no payload; the receiver has
		// to read the group from there.
		s.setGroupTasks(new ArrayList<TaskItem>(taskItems));
		
		BaseActivity.hFragmentControl.sendEmptyMessage(BaseActivity.TASK_GROUP_ITEM_SELECTED);
	}

	private void clearChildFragments()
	{
		// Nothing is done when the frame holds no child.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_frame_task);

		if(fragment != null)
		    getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
	}

}
