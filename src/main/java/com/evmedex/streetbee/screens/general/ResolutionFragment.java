/*
 * Runs the disputes screen, from which the user can open a dispute on a rejected task and reach
 * the chats of disputes already open. On creation it starts three requests. The completed-task
 * request fills the dispute picker with rejected tasks only. The task request, keyed by the
 * discussion ids kept in the task cache, fills the list of open discussions. The dispute request
 * runs only from the button and, on success, records the new discussion id and opens a
 * ChatFragment. Rows never act directly: they post ITEM_SELECTED or ITEM_DELETED to hUIHandler
 * with the row position, and the handler opens the chat or drops the discussion from the cache.
 */
package com.evmedex.streetbee.screens.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.DiscussTaskRequest;
import com.evmedex.streetbee.webapi.GetCompletedTaskListRequest;
import com.evmedex.streetbee.webapi.GetTaskRequest;

import java.util.ArrayList;

import ru.streetbee.app.R;

public class ResolutionFragment extends BaseFragment implements
		View.OnClickListener,
		GetCompletedTaskListRequest.GetCompletedTaskListListener, GetTaskRequest.GetTaskListener,DiscussTaskRequest.DiscussTaskListener {
	
	/**
	 * Codes read from msg.what by hUIHandler; for both, msg.obj holds the row position as an
	 * Integer.
	 */
	static final int ITEM_SELECTED = 1;
    static final int ITEM_DELETED = 2;

	TextView tvSelectTask;
	ListView lvDiscuss;
	
	DiscussionAdapter adapterDiscussion;
	ArrayAdapter<String> adapterSpiner;

	/**
	 * Backs adapterDiscussion, which holds this same list, so it is cleared and refilled in place
	 * rather than replaced, followed by notifyDataSetChanged.
	 */
	ArrayList<TaskItem> items = new ArrayList<TaskItem>();
	/**
	 * Parallel to itemsToDiscasTask: the title at index i belongs to the task at index i, so one
	 * dialog index (selectedDiscId) picks from both lists.
	 */
	ArrayList<String> itemsToDiscas = new ArrayList<String>();
	ArrayList<TaskItem> itemsToDiscasTask = new ArrayList<TaskItem>();
	
	GetCompletedTaskListRequest requstCompletedTasks;
	GetTaskRequest requestTask;
	DiscussTaskRequest requestDiscuss;
	/**
	 * Index chosen in the picker dialog; it is read only when disscusionAvalible is true.
	 */
	int selectedDiscId;

	/**
	 * Static so the row listeners post to it; each call of initHandler replaces it, so messages go
	 * to the handler of the last created view.
	 */
	public static Handler hUIHandler;
	/**
	 * Gates the dispute button; only a pick in the dialog sets it to true.
	 */
	boolean disscusionAvalible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.resolution_fragment, null);

        Utils.setNavigationBarTitle(getString(R.string.main_menu_resolution));
        Utils.setEnableSliding(true);
		
		tvSelectTask = (TextView) root.findViewById(R.id.text_view_resolution_select_task);
		lvDiscuss=(ListView) root.findViewById(R.id.list_view_resolution);
		
		root.findViewById(R.id.button_resolution_disput).setOnClickListener(this);
		tvSelectTask.setOnClickListener(this);

		initSpinner();

		adapterDiscussion = new DiscussionAdapter(getActivity(), items);
		lvDiscuss.setAdapter(adapterDiscussion);
		initHandler();
		
		// Results arrive in loadingCompleted(ArrayList, String), which keeps only rejected tasks
		// for the picker.
		requstCompletedTasks = new GetCompletedTaskListRequest(getActivity(),root);
		requstCompletedTasks.setListener(this);
		requstCompletedTasks.execute();

		// Takes the values of the cached discussion map; if it is empty the request is skipped and
		// items keeps its current contents.
		ArrayList<Integer> ids=new ArrayList<Integer>(Storage.getInstance(getActivity()).getTaskCache().getmDiscussionIdsMap().values());
		requestTask = new GetTaskRequest(getActivity(),root);
		requestTask.setTaskListener(this);
		if(ids.size()>0){
			requestTask.execute(ids);
		}
		
		// Created here but only executed from onClick, with the task chosen in the picker.
		requestDiscuss = new DiscussTaskRequest(getActivity(),root);
		requestDiscuss.setListener(this);
        if(getActivity() instanceof BaseActivity){
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("resolutions_screen");
        }
		return root;
	}

	// Spiner
	private void initSpinner() {
	    // Runs at each view creation, before the list is loaded again, so the dispute button
	    // starts disabled: a list kept from an earlier view has no shown selection.
	    itemsToDiscas.clear();
	    itemsToDiscasTask.clear();
	    if(itemsToDiscas.size()==0){
	    	disscusionAvalible=false;
	    }else{
	    	disscusionAvalible=true;
	    }
	}

	@Override
	public void onBackPressed() {
		// do nothing for exit
	}


	public void initHandler() {
		// A Handler made without a Looper binds to the calling thread, here the one running
		// onCreateView, so handleMessage can touch views and the adapter.
		this.hUIHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case ITEM_SELECTED:
					int pos =  (Integer)msg.obj;
                    Log.d(" List item ", "Selected "+pos);
					ChatFragment c=new ChatFragment();
					// pos is the adapter position captured when the row was bound, used as an
					// index into items.
					c.mTask = items.get(pos);
					Utils.openFragment(getActivity().getSupportFragmentManager(),c);

					break;
				case ITEM_DELETED:
					int posTask =  (Integer)msg.obj;
                    Log.d(" List item ", "Deleted "+posTask);
					// posTask is an int, so this removes by index and returns the task; its
					// discussion id is then dropped and the cache saved, so the next
					// GetTaskRequest leaves it out.
					TaskItem task=items.remove(posTask);
					s.getTaskCache().removeDiscussionId(task.getId());
					s.saveTaskCache();
					adapterDiscussion.notifyDataSetChanged();
					break;
				default:
					break;
				}

			}
		};

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_view_resolution_select_task:
            	showSelectedList();
            	break;
            case R.id.button_resolution_disput:
            	if(disscusionAvalible){
            		TaskItem task= itemsToDiscasTask.get(selectedDiscId);

            		// The reserved id is looked up by task id and attached to the task before it
            		// is sent.
            		int reservedId=s.getTaskCache().getReservedId(task.getId());
            		task.setReservedTaskId(reservedId);
            		requestDiscuss.execute(task);
            	}
                break;
        }
	}

	private void showSelectedList() {
		// With no rejected tasks loaded, tapping the selector opens nothing.
		if(itemsToDiscas.size()!=0){
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// -1 shows the list with no entry checked.
		int selected = -1; 
		
		String[] choiceList = itemsToDiscas.toArray(new String[itemsToDiscas.size()]);
		
		builder.setSingleChoiceItems(choiceList, selected,
		    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// which indexes choiceList, built from itemsToDiscas, so it indexes itemsToDiscasTask
			// too.
			selectedDiscId = which;
			disscusionAvalible=true;
			tvSelectTask.setText(itemsToDiscas.get(which));
		}
		});

        AlertDialog alert = builder.create();
		alert.show();
		}
	}

	public class DiscussionAdapter extends ArrayAdapter<TaskItem> {
		public DiscussionAdapter(Context context, ArrayList<TaskItem> tasks) {
			// Resource 0 is passed because getView inflates its own row layout.
			super(context, 0, tasks);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.resolution_list_item, null);
			}

			TextView text=(TextView)convertView.findViewById(R.id.text_view_resolution_row_desc);
			final Button btDel =(Button)convertView.findViewById(R.id.button_resolution_row_delete);
			// Reset at every bind so a recycled row does not keep a delete button shown for
			// another item.
			btDel.setVisibility(View.GONE);
			
			text.setText(getItem(position).getTitle());

			btDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("ActiveDialog", "Delete pressed");

                    Message m = new Message();
                    m.what = ITEM_DELETED;
                    m.obj = position;
                    hUIHandler.sendMessage(m);
                }
            });
			
			convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ActiveDialog", "item pressed");

                    Message m = new Message();
                    m.what = ITEM_SELECTED;
                    m.obj = position;
                    hUIHandler.sendMessage(m);
                }
            });
			
			// long press toggles the delete button
			convertView.setOnLongClickListener(new View.OnLongClickListener(
					) {
						@Override
						public boolean onLongClick(View v) {
							Log.d("ActiveDialog", "item long pressed");
							if(btDel.getVisibility()==View.GONE){
								btDel.setVisibility(View.VISIBLE);
							}else{
								btDel.setVisibility(View.GONE);
							}
							// Returning true consumes the long press, so no click follows it.
							return true;
						}
					});
			return convertView;
		}

	}

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result, String error) {
	    // Example: a result with statuses COMPLETED, REJECTED, REJECTED gives two picker entries,
	    // indexes 0 and 1, pointing at the second and third tasks.
	    if (result != null) {
	    	itemsToDiscas.clear();
	    	itemsToDiscasTask.clear();
	    	for(TaskItem item:result){
	    		if(item.getStatus() == TaskItem.TaskStatus.REJECTED){
	    			itemsToDiscas.add(item.getTitle());
	    			itemsToDiscasTask.add(item);
	    		}
	    	}
	    }else{
	    	// A null result counts as failure: offline shows the no-internet dialog, otherwise the
	    	// error text.
	    	if (!Utils.isOnLine(getActivity())) {
		        Utils.showNoInternetDialog(getActivity(),getActivity().getSupportFragmentManager());
		    } else {
		    	Utils.showOkDialog(error, this,getActivity().getSupportFragmentManager());
		    }
	    }
		
	}

	@Override
	public void loadingCompleted(ArrayList<TaskItem> result) {
		
		 items.clear();
		 for(TaskItem item:result){
			 items.add(item);
		 }
		 adapterDiscussion.notifyDataSetChanged();
		
	}

	@Override
	public void loadingFailed(String failedRiason) {
		if (!Utils.isOnLine(getActivity())) {
	        Utils.showNoInternetDialog(getActivity(),getActivity().getSupportFragmentManager());
	    } else {
	    	Utils.showOkDialog(failedRiason, this,getActivity().getSupportFragmentManager());
	    }
		
	}

	@Override
	public void loadingCompleted(boolean isSuccess, int discussionId,
			String error, TaskItem task) {
		if (isSuccess) {
			// Maps the new discussion id to the task id and saves it, so the next creation of this
			// screen loads this discussion into the list.
			s.getTaskCache().setDisscusionId(discussionId, task.getId());
			s.saveTaskCache();
			ChatFragment c=new ChatFragment();
			c.mTask = task;
			Utils.openFragment(getActivity().getSupportFragmentManager(),c);
	    }else{
	    	if (!Utils.isOnLine(getActivity())) {
		        Utils.showNoInternetDialog(getActivity(),getActivity().getSupportFragmentManager());
		    } else {
		    	Utils.showOkDialog(error, this,getActivity().getSupportFragmentManager());
		    }
	    }
		
	}

}
