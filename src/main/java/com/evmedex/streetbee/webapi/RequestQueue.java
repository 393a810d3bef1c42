/*
 * Keeps one process-wide list of pending API requests and sends them one at a time through AQuery
 * while the network is up. run picks the first NOT_STARTED task, marks it LOADING and posts it,
 * naming callback as the reply method. callback finds the finished task by url, removes it and
 * calls run again, so each reply starts the next task. updateStatus sets the online flag from the
 * connectivity type, and a change back to online resumes sending.
 */
package com.evmedex.streetbee.webapi;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton list queue for async request. 
 * New request add to last position and whait not completed indexes.
 */
public class RequestQueue {
 
	enum TaskStatus {
		LOADING,
		COMPLETED,
		NOT_STARTED
	}
	
	public class QueueTask {
		String url;
		Map<String, Object> params = new HashMap<String, Object>();
		TaskStatus status = TaskStatus.NOT_STARTED;
		
		QueueTask() {}
		
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		public Map<String, Object> getParams() {
			return params;
		}
		
		public void setParams(Map<String, Object> params) {
			this.params = params;
		}
		
		public TaskStatus getStatus() {
			return status;
		}
		
		public void setStatus(TaskStatus status) {
			this.status = status;
		}
		
	}
	
	private static RequestQueue instance = null;
	
	private ArrayList<QueueTask> tasks = new ArrayList<QueueTask>();
	/**
	 * Starts false, so nothing is sent until updateStatus reports a mobile or wifi connection.
	 */
	private boolean isOnline;
	private AQuery aq;
	
	private RequestQueue(Context context) {
		aq = new AQuery(context);
	}
	
	public static RequestQueue getInstance(Context context) {
		// Only the first caller's context builds the shared AQuery; contexts passed later are
		// ignored.
		if (instance == null) {
			instance = new RequestQueue(context);
		}
		return instance;
	}
	
	public void addTask(QueueTask queueTask) {
		tasks.add(queueTask);
		// A task added to an empty queue starts it; otherwise the running one goes on to it.
		if (tasks.size() == 1) {
			run();
		}
	}
	
	public void clearTask() {
		tasks.clear();
	}
	
	public void updateStatus(int connectivityStatus) {
		// Any other connectivity type counts as offline; run then only logs, and tasks stay listed
		// until the next switch to online.
		if (NetworkUtil.TYPE_MOBILE == connectivityStatus || connectivityStatus == NetworkUtil.TYPE_WIFI) {
			if (!isOnline) {
				isOnline = true;
				run();
			}
		} else {
			isOnline = false;
		}
	}
		
	private void run() {
		if (isOnline) {
			Log.d("Queue", "Start");
			
			QueueTask currentItem = null;
			for (QueueTask e : tasks) {
				if (e.status == TaskStatus.NOT_STARTED) {
					currentItem = e;
					break;
				}
			}
			
			if (currentItem != null) {
				currentItem.status = TaskStatus.LOADING;
				aq.ajax(currentItem.url, currentItem.params, JSONObject.class, this, "callback");
			}
		} else { 
			Log.d("Queue", "Stop");
		} 
	}
	
	public void callback(String url, JSONObject json, AjaxStatus status) { 
		QueueTask currentItem = null;
		for (QueueTask e : tasks) {
			// A task matches when its url contains the callback url, and the first match in list
			// order is taken.
			if (e.url.contains(url)) {
				currentItem = e;
				break;
			}
		}
		
		currentItem.status = TaskStatus.COMPLETED;
		tasks.remove(currentItem);
		
		run();
	}
}
