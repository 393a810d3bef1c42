/*
 * Walks the user through a task's questions one page at a time, showing each question as a child
 * fragment in a frame, with Prev/Next buttons, a progress bar and an "n of size" title.
 * onCreateView reads the task arguments, loads the cached questions for the reserved id, shares
 * that list with Storage, and init opens the first unanswered question, or the check list if every
 * question is answered. Next asks the current page to validate and may follow an Action delivered
 * through the static hButtonsControl handler, while Prev pops a list of visited positions. While
 * started, a second static handler checks the deadline once a second and leaves to the main menu
 * once it has passed.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evmedex.streetbee.data.Action;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.screens.qustionscheck.QuestionCheckListFragment;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import ru.streetbee.app.R;

public class QuestionsPagerFragment extends Fragment implements View.OnClickListener,QuestionCheckListFragment.QuestionCheckListener, FragmentManager.OnBackStackChangedListener{

	/**
	 * Filled from the task cache only while empty; the same list object is handed to Storage, so
	 * changes through either reference are shared.
	 */
	private ArrayList<QuestionItem> mQustions = new ArrayList<QuestionItem>();
	private ProgressBar brogressBar;
	
	private LinearLayout llNavBtnsContainer;
	private Button btnNext;
	private Button btnPrev;
	
	private int currentPosition;
	
	public static final int DISABLE_BUTTON_NEXT = 110;
	public static final int DISABLE_BUTTON_PREV = 120;
	public static final int ENABLE_BUTTON_NEXT = 140;
	public static final int ENABLE_BUTTON_PREV = 130;
	public static final int HIDE_BUTTONS = 170;
	public static final int SHOW_BUTTONS = 180;
	
	public static final int SET_NEXT_ACTION = 150;
	public static final int SET_PREV_ACTION = 160;
	/**
	 * One-shot: set by a SET_NEXT_ACTION message and cleared by the next successful Next press.
	 */
	private Action actionNext;
	private Fragment currentFragment;
	private Storage storage;
	
	private Integer reservedId;
	private Integer taskId;
	public static Handler hButtonsControl;

	/**
	 * -1 means init has not yet computed where to resume; once it is set, init opens this position
	 * without scanning.
	 */
	private int lastPosition = -1;
	
	/**
	 * Positions left by each Next press, so Prev can return along the same path: 0 -> 1 -> 4 (via
	 * GOTONUMBER) leaves [0, 1], and Prev then opens 1 and leaves [0].
	 */
	private ArrayList<Integer> backStack = new ArrayList<Integer>();

	private Date deadline;

	private String name = "";
	private int time = 0;
	private double lat = 0,lng = 0;

	public static Handler hDeadlineTimer;

	private static final int START_TIMER = 11;
	private static final int STOP_TIMER = 12;
	private static final int UPDATE_TIMER = 10;
	private static final int DELAY_MILLI = 1000;

	/**
	 * The bundle starts empty, so the caller must add the task keys read in onCreateView; a
	 * missing DEADLINE_TASK reads as 0, which is already past, so the deadline check fires at
	 * once.
	 */
	public static Fragment newInstance() {
		QuestionsPagerFragment fragment = new QuestionsPagerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onStart() {
		Log.d("QustionsPager", "onStart");
		super.onStart();
		
		// Restarts the once-a-second deadline check that onStop cancels.
		updateButtons(lastPosition);
		updateProgress(lastPosition);
		Utils.setEnableSliding(true);
		hDeadlineTimer.sendEmptyMessage(START_TIMER);
		
		updateTitle();
	}

	protected void updateTitle() {
		int size = 0;
		if(mQustions != null)
			size = mQustions.size();
		else 
			size = currentPosition+1;
		// Position is shown 1-based: index 2 of 10 questions formats as 3 and 10.
		Utils.setNavigationBarTitle(getString(R.string.q_screen_title,currentPosition+1,size));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Utils.setEnableSliding(true);
		// Clears every pending UPDATE_TIMER message, which ends the self-reposting loop.
		hDeadlineTimer.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks once right away so an expired task is caught before the first timer tick.
		updateTimerInfo();
	}

	@Override
	public void onClick(View v) {
		BaseQuestionFragment sp;

		switch (v.getId()) {
		case R.id.q_pager_btn_prev:
			if(currentFragment != null) {
				sp = (BaseQuestionFragment) currentFragment;
				// The result is ignored here, so invalid answers never block going back.
				sp.isValidAanswers();
			}
			if(backStack.size() > 0) {
				openFragmentByQustion(backStack.get(backStack.size()-1));
				backStack.remove(backStack.size()-1);
			}
			break;
		case R.id.q_pager_btn_next:
			if(currentFragment != null) {
				sp = (BaseQuestionFragment) currentFragment;
				// Next stays on the page when its answers fail validation.
				if(!sp.isValidAanswers()) break;
			}
			if(currentPosition < mQustions.size() - 1) {
				lastPosition = currentPosition;
				// Saves the position being left before any move, so Prev can return to it.
				backStack.add(lastPosition);
				if(actionNext == null) {
					Log.d("Action", "Empty");
					currentPosition++;
					openFragmentByQustion(currentPosition);
				}
				else {
					switch (actionNext.type) {
					// END opens the check list from mid-list; the saved position stays on
					// backStack.
					case END:
						openCheckAnswers();
						break;
					case NEXT:
						currentPosition++;
						openFragmentByQustion(currentPosition);
						break;
					case GOTONUMBER:
						// A target past the end is clamped by openFragmentByQustion: with 10
						// questions, 12 opens index 9.
						currentPosition = actionNext.goToNumber;
						openFragmentByQustion(currentPosition);
						break;
					}		
					actionNext = null;
				}
			} else if(currentPosition == mQustions.size() - 1) {
				lastPosition = currentPosition;
				openCheckAnswers();
			}
			break;
		}
	}

	/**
	 * Passes the task arguments on and makes this fragment the target, so the check list can
	 * report a selected question through OnQuestionItemSelected; deadline must already be set by
	 * onCreateView.
	 */
	private void openCheckAnswers() {
		Log.d("Pager","Open check qustions list with reservedId = " + reservedId);
		Utils.hideKeyBoard(getActivity());
		Bundle bundle = new Bundle();
		bundle.putInt("RESERVED_TASK_ID_INT", reservedId);
		bundle.putInt("TASK_ID_INT", taskId);
		bundle.putLong("DEADLINE_TASK", deadline.getTime());
		bundle.putString("TASK_NAME", name);
		bundle.putInt("TASK_TIME", time);
		bundle.putDouble("TASK_LAT", lat);
		bundle.putDouble("TASK_LONG", lng);

		// create the fragment and data bundle
		Fragment f = new QuestionCheckListFragment();
		f.setArguments(bundle);
		f.setTargetFragment(this, 1);

		Utils.openFragment(getActivity().getSupportFragmentManager(),f);
	}

	private void updateProgress(int flatPosition) {
		// Progress is 1-based against the max set in init: position 0 shows 1.
		brogressBar.setProgress(flatPosition+1);
	}
	
	/**
	 * Resets both buttons to enabled, with Prev disabled only on the first question; later
	 * hButtonsControl messages can override this.
	 */
	private void updateButtons(int position) {
		btnNext.setEnabled(true);
		btnPrev.setEnabled(true);
		if(position==0){
			btnPrev.setEnabled(false);
		} 
			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("QustionsPager", "addOnBackStackChangeListener onCreateView");
		getChildFragmentManager().addOnBackStackChangedListener(this);
		
		storage = Storage.getInstance(getActivity());

		// Replaced on each onCreateView, so messages go to the buttons of the newest view.
		hButtonsControl = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DISABLE_BUTTON_NEXT:
					if(btnNext != null){ 
						btnNext.setEnabled(false);
					}
					break;
				case DISABLE_BUTTON_PREV:
					if(btnPrev != null){
						btnPrev.setEnabled(false);
					}
					break;
				case ENABLE_BUTTON_PREV:
					if(btnPrev != null){
						btnPrev.setEnabled(true);
					}
					break;
				case ENABLE_BUTTON_NEXT:
					if(btnNext != null){
						btnNext.setEnabled(true);
					}
					break;
				case SET_NEXT_ACTION:
					actionNext = (Action) msg.obj;
					break;
				case HIDE_BUTTONS:
					llNavBtnsContainer.setVisibility(View.GONE);
					break;
				case SHOW_BUTTONS:
					llNavBtnsContainer.setVisibility(View.VISIBLE);
					break;
				}
			}
		};

		// UPDATE_TIMER reposts itself every DELAY_MILLI ms and then checks the deadline, so the
		// check runs once per second until the messages are removed, as the check does at expiry.
		hDeadlineTimer = new Handler(){
			public void handleMessage(android.os.Message msg) {

				switch (msg.what) {
				case UPDATE_TIMER:
					// Reposts before checking, so the removal done at expiry also drops this
					// repost.
					Message m = new Message();
					m.what = UPDATE_TIMER;
					hDeadlineTimer.sendMessageDelayed(m, DELAY_MILLI);
					updateTimerInfo();
					break;
				case START_TIMER:
					hDeadlineTimer.sendEmptyMessage(UPDATE_TIMER);
					break;
				case STOP_TIMER:
					hDeadlineTimer.removeCallbacksAndMessages(null);
					break;
				}
			};
		};
		
		Log.d("QustionP", "onCreateView");

		View root = inflater.inflate(R.layout.qustions_fragment, container, false);
		
		brogressBar = (ProgressBar) root.findViewById(R.id.q_progress_bar);

		btnNext = (Button) root.findViewById(R.id.q_pager_btn_next);
		btnPrev = (Button) root.findViewById(R.id.q_pager_btn_prev);

		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);

		llNavBtnsContainer = (LinearLayout) root.findViewById(R.id.linear_layout_qustions_nav_buttons_container);

		// Missing keys read as 0, or null for TASK_NAME.
		long deadlineTime = getArguments().getLong("DEADLINE_TASK");
		deadline = new Date(deadlineTime);
		name = getArguments().getString("TASK_NAME");
		time = getArguments().getInt("TASK_TIME");

		reservedId = getArguments().getInt("RESERVED_TASK_ID_INT");
		Log.d("QustionsPager", "ReservedId "+reservedId);

		taskId = getArguments().getInt("TASK_ID_INT");
		
		
		Log.d("QustionsPager", "taskId "+taskId);
		
		lat = getArguments().getDouble("TASK_LAT");
		lng = getArguments().getDouble("TASK_LONG");
		 
		// Copying only into an empty list keeps a rebuilt view from appending the cache twice.
		ArrayList<QuestionItem> cacheList = storage.getTaskCache().getQustions(reservedId);
		if(cacheList.size() != 0 && mQustions.size() == 0) {
			mQustions.addAll(cacheList);
		}
		
		Log.d("QustionsPager","mQustions size = " + mQustions.size());
		
		storage.setQustions(mQustions);
		init();
		
		hDeadlineTimer.sendEmptyMessage(START_TIMER);
		
		return root;
	}



	private void updateTimerInfo() {
		Date currentTime = new Date();
		// Whole seconds left, truncated: 1500 ms gives 1, while -500 ms gives 0 and counts as
		// expired.
		long secondsCross = (deadline.getTime() - currentTime.getTime())/1000;
		if(secondsCross <= 0) {
			String message = getText(R.string.notification_1)+name+getText(R.string.notification_2);
			Utils.openMainMenuWithMessage(message);
			
			hDeadlineTimer.removeCallbacksAndMessages(null);
		}
	}


	private void init() {
		// Counts the leading answered questions: answers [yes, yes, no, yes] give lastPosition 2
		// and backStack [0, 1].
		if(lastPosition == -1) {
			lastPosition = 0;
			for (QuestionItem qi : mQustions) { 
				if(qi.getUserResponse().isAnswered) {
					backStack.add(lastPosition);
					lastPosition++;
				} else {
					break;
				}
			}
			// All answered: resets to the first page and goes straight to the check list,
			// returning before setMax and openQustion.
			if(lastPosition == mQustions.size()) {
				Log.d("QustionsPager", "init check page");
				backStack.clear();
				lastPosition = 0;
				openCheckAnswers();
				return;
			}
		}
		
		Log.d("QustionsPager", "init size "+mQustions.size());
		Log.d("QustionsPager", "init posz "+lastPosition);
		brogressBar.setMax(mQustions.size());
		openQustion(lastPosition);
	}
	
	
	private void openQustion(int index) {
		updateProgress(index);
		updateButtons(index);
		openFragmentByQustion(index);
	}


	private void openFragmentByQustion(int position) {
		Log.d("QustionsPager", "openFragmentByQustion "+position);
		currentPosition = position;		
		
		// Clamps to the last index.
		if(currentPosition > mQustions.size()-1) {
			currentPosition = mQustions.size()-1;
			Log.d("QustionsPager", "openFragmentByQustion updated"+currentPosition);
		}
		mQustions.get(currentPosition).setQustionPosition(currentPosition);
		// QuestionsHelper picks the page fragment for the item.
		currentFragment = QuestionsHelper.getFragmentByType(mQustions.get(currentPosition));

		// At once, so that when this view is rebuilt (back from the check list) the page shown
		// before goes before its view is rebuilt too and can't set its next action again.
		getChildFragmentManager()
		.beginTransaction()
		.replace(R.id.frame_qustions,currentFragment )
		.commitNow();

		updateProgress(currentPosition);
		updateButtons(currentPosition);
		updateTitle();
	}


	/**
	 *  was clicker QuestionCheckItem in Check Fragment
	 */
	@Override
	public void OnQuestionItemSelected(int qustionIndex) {
		// Because lastPosition is no longer -1, init opens this question directly when the view is
		// created again, and onStart refreshes the buttons and progress from it.
		lastPosition = qustionIndex;
		updateBackStack(qustionIndex);
	}

	private void updateBackStack(int qustionIndex) {
		Log.d("QustionsPager", "updateBackStack");
		ArrayList<Integer> newback = new ArrayList<Integer>();
		// Keeps only the first qustionIndex entries by count: [0, 1, 4, 5] with index 2 becomes
		// [0, 1].
		for (int i = 0; i < backStack.size(); i++) {
			if(i < qustionIndex) {
				newback.add(backStack.get(i));
			}
		}
		backStack.clear();
		backStack.addAll(newback);
	}

	@Override
	public void onBackStackChanged() {
		Log.v("QustionsPager", "onBackStackChange");
		// Forwards each back-stack change to the current page's onBackPressed; once this fragment
		// is no longer added, it removes itself as a listener from the page's child manager.
		if(currentFragment!=null) {
			BaseQuestionFragment f = (BaseQuestionFragment) currentFragment;
			f.onBackPressed();
			if(!isAdded()) {
				Log.d("QustionsPager", "removeOnBackStackChangeListener");
				currentFragment.getChildFragmentManager().removeOnBackStackChangedListener(this);
			}
		}
	}
	
	@Override
	public void onDetach() {
		// Removes the listener from this fragment's own child manager only when no page has been
		// opened.
		if(currentFragment == null) {
			Log.d("QustionsPager", "removeOnBackStackChangeListener onDetach");
			this.getChildFragmentManager().removeOnBackStackChangedListener(this);
		}

		super.onDetach();
	}
}
