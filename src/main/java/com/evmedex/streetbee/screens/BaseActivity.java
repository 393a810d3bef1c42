/*
 * Base screen that hosts a sliding menu, an action bar with a custom title view, and fragment
 * navigation driven by messages. onCreate installs two static Handlers: hTabControl reacts to
 * menu, title and right-button codes, and hFragmentControl opens task screens. When opening a task
 * screen throws IllegalStateException, the target is kept in mNeedGoToOtheFragment and mGoToTask
 * and opened again in onStart. A back-stack listener switches between the menu icon with sliding
 * enabled and the back arrow with sliding disabled. The right button is captured in
 * onPrepareOptionsMenu, so hideRigthMenu and disableRigthMenu do nothing until the menu has been
 * prepared.
 */
package com.evmedex.streetbee.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.NavigateMenuHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.evmedex.streetbee.StreetBeeApplication;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.qustionsform.QuestionPhotoFragment;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.screens.tasks.ViewTaskFragment;
import com.evmedex.streetbee.screens.tasks.ViewTaskGroupFragment;
import com.evmedex.streetbee.utils.Utils;

import java.util.List;

import ru.streetbee.app.R;

public class BaseActivity extends SlidingFragmentActivity implements
SlidingMenu.OnCloseListener
{

	/**
	 * Codes 11 to 17, 23 and 24 are handled by hTabControl; codes 21, 22 and 25 by
	 * hFragmentControl.
	 */
	public static final int NAV_BAR_HIDE = 11;
	public static final int NAV_BAR_SHOW = 12;
	public static final int DISABLE_SLIDING = 13;
	public static final int ENABLE_SLIDING = 14;
	public static final int UPDATE_TITLE = 15;
	public static final int HIDE_RIGTH_MENU = 16;
	public static final int ON_CLOSE_ACTIVE = 17;
	public static final int TASK_ITEM_SELECTED = 21;
	public static final int TASK_GROUP_ITEM_SELECTED = 22;
	public static final int RIGTH_BUTTON_DISABLE = 23;
	public static final int RIGTH_BUTTON_ENABLE = 24;
	public static final int TASK_GLOBAL_ITEMS_SELECTED = 25;


	/**
	 * Static and reassigned in each onCreate, so messages posted through these fields reach the
	 * most recently created activity.
	 */
	public static Handler hTabControl = null;
	public static Handler hFragmentControl = null;
	public ArrayAdapter<String> aAdpt;
	private MenuItem mRightMenuButton;
	private int mTitleRes;
	public boolean isCloseActionsEnable= false;
	public ActionBar actionBar;
    /**
     * Starts true, so hideRigthMenu(false) leaves the button alone until disableRigthMenu(false)
     * clears this flag.
     */
    private boolean isRigthButtonDisabled=true;
	private boolean mNeedGoToOtheFragment = false;
    private TaskItem mGoToTask=null;

	/**
	 * The string resource id is shown as the title in onCreate through setTitle(int).
	 */
	public BaseActivity(int titleRes)
	{
		this.mTitleRes = titleRes;
	}



	@Override
	protected void onStart() {
        // The Flurry session is started only below API level 14; onStop ends it under the same
        // check.
        if (Build.VERSION.SDK_INT < 14)
        {
            FlurryAgent.onStartSession(this);
        }
        super.onStart();

        // Finish a navigation that could not be done while the state was saved
        if (mNeedGoToOtheFragment)
        {
            // The flag is cleared before navigating; a null mGoToTask means the group screen was
            // the pending target.
            this.mNeedGoToOtheFragment = false;

            if (mGoToTask != null)
            {
                this.toTaskItemSelected(mGoToTask);
                mGoToTask = null;


            }
            else
            {
                this.toTaskGroupSelected();
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT < 14)
        {
            FlurryAgent.onEndSession(this);

        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);



		NavigateMenuHelper.hideNavigateionMenu(this);

		// Create the Handler object (on the main thread by default)
		hTabControl = new Handler()
		{
			// Define how to handle any incoming messages here
			@Override
			public void handleMessage(Message msg)
			{
				// HIDE_RIGTH_MENU toggles only when the secondary menu is showing, so this code
				// closes it and never opens it.
				switch (msg.what)
				{
				case NAV_BAR_HIDE:
				{
					hideRigthMenu(true);
					break;
				}

				case HIDE_RIGTH_MENU:
				{

					
					Log.d("BaseActivity","ToggleSeconderyMenu");
					if (getSlidingMenu().isSecondaryMenuShowing()) {
						toggleSecondary();
					}

					
					break;
				}
				case ON_CLOSE_ACTIVE:
				{
					Log.d("BaseActivity","ON_CLOSE_ACTIVE");
					// Nothing in this class sets the flag back to false, so from now on every
					// onClose sends MAP_ENABLE.
					isCloseActionsEnable=true;
					break;
				}
				case NAV_BAR_SHOW:
				{
					hideRigthMenu(false);
					break;
				}
				case DISABLE_SLIDING:
				{
					getSlidingMenu().setSlidingEnabled(false);
					break;
				}
				case ENABLE_SLIDING:
				{
					getSlidingMenu().setSlidingEnabled(true);
					break;
				}
				case UPDATE_TITLE:
				{
					// msg.obj must be a String, or the cast throws ClassCastException.
					String name = (String) msg.obj;
					setTitle(name);
					break;
				}
				case RIGTH_BUTTON_DISABLE:
				{
					disableRigthMenu(true);
					break;
				}
				case RIGTH_BUTTON_ENABLE:
				{
					disableRigthMenu(false);
					break;
				}
				
				}

			}

		};

		hFragmentControl = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case TASK_ITEM_SELECTED:
					try
					{

						mNeedGoToOtheFragment = false;
						// If this throws, the catch records the task so onStart can open it later.
						toTaskItemSelected((TaskItem) msg.obj);
					}
					catch (IllegalStateException ex)
					{
						ex.printStackTrace();

						mNeedGoToOtheFragment = true;
						mGoToTask = (TaskItem) msg.obj;
					}
					break;
				
				case TASK_GROUP_ITEM_SELECTED:
					try
					{
						mNeedGoToOtheFragment = false;
						toTaskGroupSelected();
					}
					catch (IllegalStateException ex)
					{
						ex.printStackTrace();
						mNeedGoToOtheFragment = true;
						mGoToTask = null;

					}
					break;
                // This path opens the group screen with a title resource and has no catch to retry
                // it later.
                case TASK_GLOBAL_ITEMS_SELECTED:
                    hideRigthMenu(true);
                    ViewTaskGroupFragment f =new ViewTaskGroupFragment(R.string.viewer_interrogations);
                    Utils.openFragment(getSupportFragmentManager(),f);
                    break;
				
				}
			}
		};



		SlidingMenu sm = getSlidingMenu();

		// customize the SlidingMenu
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setOnCloseListener(this);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.actionbar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(this.mTitleRes);

		FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				// With any entry on the back stack, the home button becomes a back arrow and
				// sliding is disabled; with none, the menu icon returns and sliding is enabled.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					getSlidingMenu().setSlidingEnabled(false);

							actionBar
									.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

				}
				else
				{
					getSlidingMenu().setSlidingEnabled(true);
							actionBar
									.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
				}
				
			}
		};

		// Run once by hand so the icon and sliding state match the current back stack before any
		// change is reported.
		listener.onBackStackChanged();
		getSupportFragmentManager().addOnBackStackChangedListener(listener);

	}

	private void toTaskItemSelected(TaskItem task)
	{

		// A null task is ignored without opening anything.
		if (task != null)
		{
			Log.d(" List item ", "Selected "+task.getTitle());

            hideRigthMenu(true);

            ViewTaskFragment fragment = new ViewTaskFragment();

			Bundle args = new Bundle();
			args.putSerializable(ViewTaskFragment.ARGUMENT_TASK, task);

			fragment.setArguments(args);

            Utils.openFragment(getSupportFragmentManager(),fragment);

            // Logs a content-view event with the task's title and id.
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(task.getTitle())
                    .putContentId(String.valueOf(task.getId())));
		}
	}

	private void toTaskGroupSelected()
	{

        hideRigthMenu(true);

        ViewTaskGroupFragment fragment = new ViewTaskGroupFragment();

        Utils.openFragment(getSupportFragmentManager(),fragment);
	}

	public void setTitle(String text)
	{
		if (actionBar != null)
		{
			TextView title = (TextView) actionBar.getCustomView()
					.findViewById(R.id.text_view_title);

			TextView title_streetbee = (TextView) actionBar.getCustomView()
					.findViewById(R.id.text_view_title_streetbee);

			// Only the main task title uses the alternate title view; the plain view still
			// receives the text at the end in both branches.
			if (text.contentEquals(getString(R.string.main_menu_task_title)))
			{
				title.setVisibility(View.GONE);
				title_streetbee.setVisibility(View.VISIBLE);
				title_streetbee.setText(text);
			}
			else
			{
				title.setVisibility(View.VISIBLE);
				title_streetbee.setVisibility(View.GONE);
			}
			title.setText(text);

		}
	}

	@Override
	public void setTitle(int res)
	{
		String text = getResources().getString(res);

		setTitle(text);
	}

	protected void hideRigthMenu(boolean isHide)
	{
		// Runs when the button exists and either the call hides it or the button is not disabled.
		// For example, with isRigthButtonDisabled true, hideRigthMenu(true) proceeds while
		// hideRigthMenu(false) does nothing.
		if (mRightMenuButton != null && (!isRigthButtonDisabled || isHide))
		{
			mRightMenuButton.setEnabled(!isHide);

			if (isHide)
			{
				mRightMenuButton.setIcon(R.drawable.icon_main_menu_empty);
			}
			else
			{

				mRightMenuButton.setIcon(R.drawable.icon_main_menu_serach);
			}

			if (isHide)
			{
				// LEFT mode drops the right-hand menu so it cannot be slid open while hidden;
				// LEFT_RIGHT restores it.
				this.getSlidingMenu().setMode(SlidingMenu.LEFT);

			}
			else
			{
				this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
			}
		}

	}


	protected void disableRigthMenu(boolean isDisabled)
	{
		if (mRightMenuButton!=null){
            // The disabled state is recorded only when the button exists, so a call made before
            // onPrepareOptionsMenu is lost.
            isRigthButtonDisabled=isDisabled;
            mRightMenuButton.setEnabled(!isDisabled);

            if (isDisabled)
            {
                mRightMenuButton.setIcon(R.drawable.icon_main_menu_serach_disable);
            }
            else
            {
                mRightMenuButton.setIcon(R.drawable.icon_main_menu_serach);
            }

            if (isDisabled)
            {
                this.getSlidingMenu().setMode(SlidingMenu.LEFT);

            }
            else
            {
                this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
            }
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{

		case android.R.id.home:

			try
			{
				// Tells the search screen to stop its map before navigating; any exception,
				// including a null handler, is swallowed so navigation still happens.
				NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.MAP_DISABLE);
			}
			catch (Exception ex)
			{

			}
			// With an empty back stack the home button toggles the sliding menu; otherwise it acts
			// as Back.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			{
				toggle();
			}
			else
			{
				onBackPressed();
			}
			break;

		case R.id.filter:

			try
			{
				NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.MAP_DISABLE);
			}
			catch (Exception ex)
			{

			}
			toggleSecondary();

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Takes the first item of the inflated menu as the right button; it is captured again each
		// time the menu is prepared.
		mRightMenuButton = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClose()
	{
		
		try {
			
			// The map is re-enabled on close only after ON_CLOSE_ACTIVE has been received.
			if (isCloseActionsEnable==true)
			{
				NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.MAP_ENABLE);
			}
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if ((fragments != null) && (fragments.size() > 0))
		    {
		      for (Fragment fragment : fragments)
		        if ((fragment != null) && ((fragment instanceof QuestionPhotoFragment)) && (fragment.isVisible()))
		        {
		        	Utils.setEnableSliding(false);
		        }
		       
		    }
		} catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Sends a screen-view hit with the given name to the application's app tracker.
	 */
	public void sentScreenGoogleAnalytics(String screenName)
	{
		Tracker t = ((StreetBeeApplication) getApplication()).getTracker(StreetBeeApplication.TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Sends an event hit in the "userflow" category, with eventName as the action.
	 */
	public void sentEventGoogleAnalytics(String eventName)
	{
		Tracker t = ((StreetBeeApplication) getApplication()).getTracker(StreetBeeApplication.TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder()
			      .setCategory("userflow")
			      .setAction(eventName)
			      .build());
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		// Logs the request code after the activity has been started.
		Log.v("AA", "requestCode " + requestCode);
	}

	
}
