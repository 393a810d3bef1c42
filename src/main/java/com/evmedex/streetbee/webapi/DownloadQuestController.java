/*
 * Prepares a task for offline work on a background thread in three stages: reserving the task,
 * fetching its questions, then saving each question's normal image as a PNG in the app questions
 * directory. run counts steps. Each pass sets mNeedWait, starts one asynchronous stage, and waits
 * on this object until the stage's callback calls resume, or dispose to stop. A stage that is
 * already done is skipped: a task that is not vacant, questions already in the task cache, or an
 * image file already on disk. removeQuestionsImage deletes the saved files.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import ru.streetbee.app.R;

public class DownloadQuestController implements Runnable {

	protected static final String TAG= DownloadQuestController.class.getName();
	
    protected Thread mThread;
    protected boolean mRun = true;
    /**
     * Set before each stage and cleared by resume. If a callback calls resume before run reaches
     * wait, the flag lets run skip the wait, so that wakeup is not lost.
     */
    protected boolean mNeedWait = false;

	private ApplyForTaskRequest mRequestApplyForTask;
	private GetQuestionsForTaskRequest mRequestGetQuests;
	
	private IDownloadQuestEvent mListener;
	private TaskItem mTaskItem;

	private Storage mStorage;
	/**
	 * Normal image URLs of the current task's questions, filled by createPathList; run downloads
	 * them by index.
	 */
	private ArrayList<String> mImageURLs;
	private AQuery mAq;
	
	public enum State{
		apply,getTask,downloadImage
	}
	
	public DownloadQuestController(Activity act, View root) {
		
		mRequestApplyForTask=new ApplyForTaskRequest(act, root);
		mRequestGetQuests=new GetQuestionsForTaskRequest(act, root);
		mImageURLs =new ArrayList<String>();
		mStorage= Storage.getInstance(act);
		
		mAq = new AQuery(act,root);
	}
	
	//remove images
	public static void removeQuestionsImage(int reservedId, Context context){
		// Names are built the same way as in downloadImage: user id, then reserved id, then
		// Utils.getFileName of the URL. They are built for both the normal and the thumbnail URL
		// of each cached question, and deletion runs on an AsyncTask.
		ArrayList<String> paths = new ArrayList<String>();
		Storage s= Storage.getInstance(context);
		
		ArrayList<QuestionItem> cacheList=s.getTaskCache().getQustions(reservedId);
		Log.d(TAG, "delete images for "+ reservedId+" size "+cacheList.size());
		
		if(cacheList.size()>0){
			for(QuestionItem item: cacheList){
				Log.v(TAG, "item.getTaskReservedId() "+item.getTaskReservedId());
				if (item.getNormalUrl() != null){
					String fileName  = s.getUser().getUserId()+item.getTaskReservedId()+Utils.getFileName(item.getNormalUrl());
					paths.add(fileName);
				}
				if (item.getThumbRectUrl() != null){					
					String fileName  = s.getUser().getUserId()+item.getTaskReservedId()+Utils.getFileName(item.getThumbRectUrl());
					paths.add(fileName);
				}
			}
		}
		new Remover().execute(paths.toArray());
		paths.clear();
	}

	public boolean start(TaskItem taskItem, IDownloadQuestEvent listener) {
		// Only one run at a time: while a thread exists start returns false, and run resets
		// mThread to null when it exits.
		if(mThread != null)
			return false;

		mImageURLs.clear();			
		mTaskItem = taskItem;
		mListener = listener;

		Log.v(TAG, "Starting");

		mRun = true;

		mThread = new Thread(this,TAG);
		mThread.start();

        return true;
    }
	
	@Override
	public void run() {
		Log.v(TAG, "Running");

		// Step counter: 0 applies, 1 fetches questions, and each value from 2 up downloads
		// mImageURLs.get(i-2). With three URLs, i from 2 to 4 downloads and i = 5 finishes.
		int i = 0;
		
        try {
    		while(mRun){
                synchronized (this) {
                	mNeedWait = true;
                }
                
                switch (i) {
				case 0:
					requestApplyForTask();
					break;
				case 1:
					requestGetQuests();
					break;
				default:
					if((i-2)<mImageURLs.size()) 					
					{
						String path = mImageURLs.get(i-2);
						downloadImage(path);
					}
					else 
					{
						// Clearing mNeedWait stops run from waiting, and the loop then ends
						// because mRun is false. The task is removed from the want-cache list and
						// the cache is saved before onComplete.
						mRun = false;
						mNeedWait = false; 
						mStorage.getTaskCache().removeWantCache(mTaskItem.getId());
						mStorage.saveTaskCache();
						mListener.onComplete();
					}
					break;
				}
               
                i++; 
                
    			synchronized (this) {
    			// A failed stage calls dispose, which clears mRun and mNeedWait, so the loop ends
    			// without waiting.
    			if (mNeedWait) {
                    wait();
    			}  
    			}  
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
        Log.v(TAG, "Disposing");
	}
	
	synchronized void resume() {
		Log.v(TAG, "Resume");
		mNeedWait = false;
        notify();
    }

	synchronized void dispose() {
		Log.v(TAG, "Dispose");
		mRun = false;
		resume();
		
	}
	
	private void requestApplyForTask() {
		// A task that is not vacant is treated as already reserved and reported with
		// allready_downloaded set to true.
		if (mTaskItem.getStatus() != TaskItem.TaskStatus.VACANT){
			Log.d(TAG,"task already accepted");
			mListener.onRequestComplete(State.apply,true);
			resume();
		}
		else {
			mRequestApplyForTask.setTaskListener( new ApplyForTaskRequest.ApplyForTaskListener(){
				public void applyForTaskCompleted(Boolean success, TaskItem item, String error, int status){
					Log.d(TAG, "applyForTaskCompleted");
					if(success){
						// The local task takes the ONGOING status, reserved id and deadline from
						// the reply. The task cache records the status, the want-cache flag and
						// the reserved id before saving, so later stages and restarts see the task
						// as reserved.
						mTaskItem.setStatus(TaskItem.TaskStatus.ONGOING);
						mTaskItem.setReservedTaskId(item.getReservedTaskId());
						mTaskItem.setDeadline(item.getDeadline());
						if(mStorage.getAvalibleTasksList().remove(item)){
							Log.d(TAG, "removed obj = "+item.getTitle());
						}
						mStorage.getTaskCache().setStatus(TaskItem.TaskStatus.ONGOING, item.getId());
						mStorage.getTaskCache().addWantCache(item.getId());
						mStorage.getTaskCache().setReservedId(item.getReservedTaskId(), item.getId());
						mStorage.saveTaskCache();
						
						mListener.onRequestComplete(State.apply,false);
						resume();
					}
					else {
						mListener.onError(State.apply, error, -1, status);
						dispose();
					}
				};
			} );
			mRequestApplyForTask.execute(mTaskItem);
		}
	}
	
	private void requestGetQuests() {
		ArrayList<QuestionItem> cacheList=
				mStorage.getTaskCache().getQustions(mTaskItem.getReservedTaskId());
		// If questions are cached for this reserved id, the fetch is skipped. The count sent to
		// the listener is the number of images to download, not the number of questions.
		if(cacheList.size()>0){
			Log.d(TAG,"quests already downloaded");
			createPathList(cacheList);
			mListener.onRequestComplete(State.getTask,true,mImageURLs.size());
			resume();
		}else{
			mRequestGetQuests.setListener(new GetQuestionsForTaskRequest.GetQuestionsForTaskListener(){
                public void getQuestionsForTaskCompleted(ArrayList<QuestionItem> items, String error, int reservedId,
                		int status){
                	Log.d(TAG, "getQuestionsForTaskCompleted"); 
                	if(items==null){
                		Log.d(TAG, " qustion items NULL");
                		mListener.onError(State.getTask, error, -1, status);
						dispose();
                	}
                	else if(items.size()>0){
                		Log.d(TAG," qustion items not 0");
                		createPathList(items);
                		mStorage.getTaskCache().setQustions(items, reservedId);
                		mStorage.saveTaskCache();
                		mStorage.setQustions(items);
                		mListener.onRequestComplete(State.getTask,false,mImageURLs.size());
                		resume();
                	}else{
                		Log.d("QustionsPager", " qustion items EMPTY");
                		mListener.onError(State.getTask, null, R.string.qustions_answers_empty, status);
						dispose();
                	}
                	
                };
           });
			mRequestGetQuests.execute(mTaskItem.getReservedTaskId());
		}
	}

	private void createPathList(ArrayList<QuestionItem> items) {
		for(QuestionItem item: items){
			// A question whose normal URL is null or empty adds nothing, so there can be fewer
			// downloads than questions.
			if (!(item.getNormalUrl() == null || item.getNormalUrl().isEmpty()))
				mImageURLs.add(item.getNormalUrl());
		}
	}
	
	private void downloadImage(String url) {
		
		//if it's not exist > download it
		String fileName = mStorage.getUser().getUserId()+mTaskItem.getReservedTaskId()+Utils.getFileName(url);
		Log.v(TAG, "mTaskItem.getReservedTaskId() "+mTaskItem.getReservedTaskId());
		// An existing file with this name counts as downloaded, so a restarted run skips the
		// images it saved before.
		final File file = new File(Utils.getAppQuestionsDir()+fileName);
		if(file.exists()){
			Log.d(TAG,"image already downloaded "+file.getName());
			mListener.onRequestComplete(State.downloadImage, true);
			resume();
		}else{
			mAq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
	
				@Override
				public void callback(String url, final Bitmap image, AjaxStatus status) {
					if (image != null) {
						Log.v(TAG, "saving "+url);
						// The PNG is written on its own thread, and the listener call and resume
						// come from that thread once the write is done.
						Thread thread = new Thread(){
							public void run() {
								ImageUtils.bitmapToPNGFile(image, file);
								Log.v(TAG, "saving is completed"+ file.getName());
								 mListener.onRequestComplete(DownloadQuestController.State.downloadImage, false);
								 DownloadQuestController.this.resume();
							};
						};
						thread.setPriority(Thread.MAX_PRIORITY);
						thread.start();
					}else{
						Log.d(TAG," unexpexted error: "+status.getCode());
						// On failure the AQuery status code is passed as error_code and the run is
						// stopped.
						mListener.onError(State.downloadImage, null, -1, status.getCode());
						DownloadQuestController.this.dispose();
					}
				}
			});
		}
	}
	
	public interface IDownloadQuestEvent{
		void onRequestComplete(State state, boolean allready_downloaded, Integer... count);
        void onError(State state, String message, int message_res_id, int error_code);
        
        //finish downloading
        void onComplete();
	}
	
	private static class Remover extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... params) {
			for(Object fileName:params){
				File file=new File(Utils.getAppQuestionsDir() + (String) fileName);
				if (file.exists()){
					file.delete();
				}
			}
			return null;
		}
		
	}
	
}
