/*
 * Shows one task passed in as a serialized argument and lets the user accept it, give it up,
 * continue it or finish it. onCreateView reads the task and binds the views, then calls
 * setUiByStatus and updateUI, which decide the visible buttons, status icon, timer and end time
 * from the task's status; onStart repeats the status pass whenever the fragment becomes visible. A
 * static Handler drives a once-per-second countdown to the deadline for ONGOING tasks and switches
 * the task to SENT when time runs out. Clicks open confirmation dialogs whose answers return
 * through the ISimpleDialogListener callbacks by request code, and those callbacks start the
 * accept download, the cancel request or the login screen.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.evmedex.streetbee.customviews.IconsFunctions;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.dialogs.AnimatedProgressDialog;
import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionsPagerFragment;
import com.evmedex.streetbee.screens.tasks.map.ImageOverlayItem;
import com.evmedex.streetbee.screens.tasks.notifications.Receiver;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.IOUtil;
import com.evmedex.streetbee.utils.LoadImageHelper;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.CancelTaskRequest;
import com.evmedex.streetbee.webapi.DownloadQuestController;
import com.evmedex.streetbee.webapi.GetTaskRequest;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Acts as the click listener for every interactive view and as the target fragment of every dialog
 * it shows, so one onClick switch and the two button callbacks route all user actions.
 */
public class ViewTaskFragment extends BaseFragment implements View.OnClickListener,
		GetTaskRequest.GetTaskListener,ISimpleDialogListener {

	/**
	 * Tick period: each UPDATE_TIMER message reposts itself after this many milliseconds while
	 * time remains.
	 */
	private static final int DELAY_MILLI = 1000;
	/**
	 * START_TIMER posts an immediate UPDATE_TIMER, STOP_TIMER drops every queued message, and
	 * UPDATE_TIMER redraws the timer and schedules the next tick.
	 */
	private static final int START_TIMER = 11;
	private static final int STOP_TIMER = 12;
	private static final int UPDATE_TIMER = 10;
	/**
	 * Request codes given to setTargetFragment so the dialog callbacks can tell which dialog
	 * answered; both download error dialogs share DOWNLOAD_ERROR_DIALOG, whose positive answer
	 * retries acceptTask.
	 */
	static final int NOT_LOGINED_DIALOG = 102;
	static final int ACCEPT_DIALOG_DIALOG = 103;
	static final int INFORM_DIALOG = 104;
	static final int CANCEL_DIALOG = 105;
	static final int DOWNLOAD_ERROR_DIALOG = 106;

	/**
	 * Bundle key for the Serializable TaskItem; if the key is absent, mTaskItem stays null.
	 */
	public static final String ARGUMENT_TASK = "ARGUMENT_TASK";

	/**
	 * Static, so all instances share it; it is null before onCreateView and after onDestroyView,
	 * which is why every use checks it for null first.
	 */
	public static Handler hDeadlineTimer;

	private TextView tvAddress;
	private TextView tvDescription;
	private TextView tvTitle;
	private TextView tvPrice;
	private TextView tvTimer;

	private Button btnAccept;
	private Button btnGiveUp;
	private Button btnComplete;
    private View ivTaskStatus;

	private IconsFunctions icons;

	private TaskItem mTaskItem;
	private ImageView ivLike;
	private ImageView ivCategory;
	private ImageView ivTimerIcon;
	private FrameLayout flLike;
	/**
	 * Sets the deadline alarm after a successful apply step in acceptTask and cancels it after a
	 * successful cancel request.
	 */
	private Receiver rAlarm;
    private CancelTaskRequest requestCancel;
	/**
	 * Seconds left until the deadline, recomputed from the clock on every tick and clamped at zero
	 * by updateTimerText.
	 */
	private long timerValueSeconds = 0;
    private TextView tvRejectText;
	private TextView tvEndTime;
    private ImageView ivThumbnail;
    private ImageView ivFullImage;
    private LinearLayout llImageOpenButton;
    private LinearLayout llImageClouseButton;
    private AQuery aq;
	/**
	 * Set when the info dialog threw IllegalStateException on dismissal of the progress dialog;
	 * onStart shows the dialog then and clears the flag.
	 */
	private boolean mNeedShowDialog=false;
	/**
	 * Runs the multi-step accept flow and reports each finished step back to the listener built in
	 * acceptTask.
	 */
	private DownloadQuestController mDownloadQuestController;
	private LinearLayout llFullImageContainer;
	/**
	 * The map view and its controller and overlay manager are bound once in setMapCoordinats.
	 */
	private MapView mapView;
	private MapController mMapController;
	private OverlayManager mOverlayManager;


	/**
	 * Reapplies the status layout whenever the fragment becomes visible, which restarts the
	 * countdown for an ONGOING task after onStop cleared the handler's queue.
	 */
	@Override
	public void onStart() {
		super.onStart();
        s.onStart();
		Utils.setEnableSliding(true );
		
		if (mTaskItem != null)
			setUiByStatus(mTaskItem.getStatus(), mTaskItem.isReservedStateReservedBySomeone());
		// Shows the info dialog that acceptTask could not show earlier.
		if(mNeedShowDialog){
			showInformDialog();
			mNeedShowDialog=false;
		}
	}

	/**
	 * Empties the timer queue so nothing ticks while the fragment is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
        s.onStop();
		if (hDeadlineTimer != null) {
			hDeadlineTimer.removeCallbacksAndMessages(null);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		Utils.setNavigationBarTitle(getString(R.string.viewer_title));
        aq = new AQuery(getActivity());
        rAlarm = new Receiver();
		// A new handler is built for each view; the no-argument constructor binds it to the
		// calling thread's looper, the main thread here, so handleMessage may touch the views.
		hDeadlineTimer = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_TIMER:
					// The static field can be null by the time a queued message is handled, after
					// onDestroyView.
					if (hDeadlineTimer != null) {
						updateTimerText();
						Message m = new Message();
						m.what = UPDATE_TIMER;
						// At zero the countdown has stopped, and the loop ends.
						if (timerValueSeconds > 0)
							hDeadlineTimer.sendMessageDelayed(m, DELAY_MILLI);
					}
					break;
				case START_TIMER:
					// Sends the first tick at once; later ticks are scheduled by the UPDATE_TIMER
					// case itself.
					if (hDeadlineTimer != null) {
						Message m = new Message();
						m.what = UPDATE_TIMER;
						hDeadlineTimer.sendMessage(m);
					}
					break;
				case STOP_TIMER:
					if (hDeadlineTimer != null) {
						hDeadlineTimer.removeCallbacksAndMessages(null);
					}
					break;
				}
			}
		};

		View root = inflater.inflate(R.layout.view_task_fragment, container, false);
		// The fragment must be given an arguments Bundle; the ARGUMENT_TASK entry in it may be
		// missing, leaving mTaskItem null.
		Bundle b= getArguments();
		if(b.containsKey(ARGUMENT_TASK))
			mTaskItem = (TaskItem)b.getSerializable(ARGUMENT_TASK);
		ivCategory = (ImageView) root.findViewById(R.id.image_view_category_tsk_img);
		ivLike = (ImageView) root.findViewById(R.id.image_view_like_image);
		flLike = (FrameLayout) root.findViewById(R.id.frame_layout_view_like);
		btnAccept = (Button) root.findViewById(R.id.viewer_btn_accept);
		btnGiveUp = (Button) root.findViewById(R.id.viewer_btn_give_up);
		btnComplete = (Button) root.findViewById(R.id.viewer_btn_complete);
		icons = (IconsFunctions) root.findViewById(R.id.viewer_icons_finctions);
		tvDescription = (TextView) root.findViewById(R.id.text_view_task_view_description);
		tvTitle = (TextView) root.findViewById(R.id.text_view_task_view_title);
		tvPrice = (TextView) root.findViewById(R.id.text_view_task_view_price);
		tvAddress = (TextView) root.findViewById(R.id.text_view_task_view_address);
		tvTimer = (TextView) root.findViewById(R.id.text_view_task_view_timer);
		mapView = (MapView) root.findViewById(R.id.viewer_map);
        ivTimerIcon = (ImageView) root.findViewById(R.id.image_view_timer_icon);
        ivTaskStatus= root.findViewById(R.id.view_view_task_status);
        tvRejectText = (TextView) root.findViewById(R.id.text_view_reject_reason);
		tvEndTime = (TextView) root.findViewById(R.id.text_view_end_time);
		llImageOpenButton = (LinearLayout) root.findViewById(R.id.linear_layout_task_view_image_btn_open);
		llImageClouseButton = (LinearLayout) root.findViewById(R.id.linear_layout_task_view_image_btn_closed);
		llFullImageContainer = (LinearLayout) root.findViewById(R.id.linear_layout_task_view_image_opened_container);
		ivThumbnail = (ImageView) root.findViewById(R.id.image_view_view_task_img_thub);
		ivFullImage = (ImageView) root.findViewById(R.id.image_view_view_task_img_full);

		// Underlines the whole reject-reason label, from index 0 to its length, so it reads as a
		// link.
		String rejectLabel=getString(R.string.view_task_reject_reason_label);
		SpannableString content = new SpannableString(rejectLabel);
		content.setSpan(new UnderlineSpan(), 0, rejectLabel.length(), 0);
		tvRejectText.setText(content);

        // Every clickable view routes to onClick, which switches on the view id.
        flLike.setOnClickListener(this);
		btnAccept.setOnClickListener(this);
		btnGiveUp.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		mapView.setOnClickListener(this);
		ivTaskStatus.setOnClickListener(this);
		tvRejectText.setOnClickListener(this);
		llImageOpenButton.setOnClickListener(this);
		llImageClouseButton.setOnClickListener(this);

		// A task whose reserved state is exactly "reserved" starts with all three action buttons
		// hidden; the setUiByStatus call below can show some of them again depending on status.
		if(mTaskItem != null && mTaskItem.getReservedState().equals("reserved")) {
			btnAccept.setVisibility(View.GONE);
			btnGiveUp.setVisibility(View.GONE);
			btnComplete.setVisibility(View.GONE);
		}

		// Both loaders check mTaskItem for null themselves, so they run outside the guarded block.
		loadGroupIcon();
		loadTaskImages();

		if(mTaskItem != null) {
			Log.d("ViewTask init", "id = " + mTaskItem.getId() + "; Status " + mTaskItem.getStatus()
					+ "; ReservedId =" + mTaskItem.getReservedTaskId());

			setUiByStatus(mTaskItem.getStatus(), mTaskItem.isReservedStateReservedBySomeone());
			// A non-VACANT task with no cached questions is marked as wanting a cache download;
			// updateProgressInfo then gives the complete button the caching label, and comleteTask
			// runs acceptTask instead of opening the questions.
			if (mTaskItem.getStatus()!= TaskItem.TaskStatus.VACANT
					&& s.getTaskCache().getQustions(mTaskItem.getReservedTaskId()).isEmpty()) {
				s.getTaskCache().addWantCache(mTaskItem.getId());
			}
			updateUI();
		}
		// cancelTask and acceptTask use these instances, which are rebuilt with each new view.
		requestCancel = new CancelTaskRequest(getActivity(), root);
		mDownloadQuestController = new DownloadQuestController(getActivity(), root);

		if (getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("task_detail_screen");

        return root;
    }

	/**
	 * Nulls the shared handler so queued ticks and later status changes no longer reach views that
	 * are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hDeadlineTimer=null;
	}

    /**
     * The image toggle appears only when both the thumbnail and the full-size URLs are non-empty,
     * and both images load at once, so opening the full view needs no further request.
     */
    private void loadTaskImages() {
        if(mTaskItem != null
                && !mTaskItem.getThumbRectUrl().isEmpty()
                && !mTaskItem.getNormalUrl().isEmpty()) {
            llImageOpenButton.setVisibility(View.VISIBLE);
            LoadImageHelper.loadImage(getActivity(), aq, mTaskItem.getThumbRectUrl(), ivThumbnail);
            LoadImageHelper.loadImage(getActivity(), aq, mTaskItem.getNormalUrl(), ivFullImage);
        }
    }

    /**
     * Requires a non-null mTaskItem. Runs on creation, after a successful cancel and after the
     * accept download completes, and each run rebuilds the address, end time, price, timer,
     * favourite icon, map and button label from the task's current fields.
     */
    private void updateUI() {
		tvTitle.setText(mTaskItem.getTitle());
		double dist = mTaskItem.getDistance();
		// The extra TextView is only a throwaway argument to updateDistance; just the returned
		// string is used.
		TextView tv = new TextView(getActivity());
		String distStr = Utils.updateDistance(dist, tv, getActivity());
		// A non-empty result is wrapped as a suffix, so "350 m" becomes " (350 m)"; an empty one
		// adds nothing.
		if(!distStr.isEmpty()) distStr = " ("+distStr+")";

		tvAddress.setText(mTaskItem.getName() + "\n" + mTaskItem.getAddress() + distStr);
		// Only finished states show the end date, formatted as hours:minutes followed by
		// day.month.year with US locale digits.
		if(mTaskItem.getStatus() == TaskItem.TaskStatus.IN_REVIEW
				|| mTaskItem.getStatus() == TaskItem.TaskStatus.ACCEPTED
				|| mTaskItem.getStatus() == TaskItem.TaskStatus.REJECTED) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
			String result = sdf.format(mTaskItem.getEndDate().getTime());
			tvEndTime.setVisibility(View.VISIBLE);
			tvEndTime.setText(result);
		}

		// An empty address replaces the whole name, address and distance text with the "any place"
		// string.
		if(mTaskItem.getAddress().isEmpty()) {
			tvAddress.setText(R.string.address_any_plase);
		}

		tvAddress.setTypeface(null, Typeface.ITALIC);

		tvPrice.setText(Utils.intFmt(mTaskItem.getPrice()) + getString(R.string.statistic_currency));

		tvDescription.setText(Utils.toHtmlFormat(mTaskItem.getDescription()));
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		tvDescription.setLinksClickable(true);

		setMapCoordinats(mTaskItem);
		icons.setSize(30);
		icons.build(mTaskItem.getIconsSet());
		// Sets the initial timer text and seeds timerValueSeconds before any tick arrives.
		updateInitTimerText();

		ivLike.setImageResource(mTaskItem.getFavoriteIcon());

		// The map is hidden only when both coordinates are null.
		if(mTaskItem.getLat() == null && mTaskItem.getLon() == null ) {
			mapView.setVisibility(View.GONE);
		}

		// Runs last because the button label depends on the status and cache state set above.
		updateProgressInfo();
    }

	private void loadGroupIcon() {
		if(mTaskItem != null)
            LoadImageHelper.loadImage(getActivity(), aq, mTaskItem.getGroupIcon(), ivCategory);
	}

	/**
	 * Refreshes the stored progress from Utils by reserved task id, then labels the complete
	 * button: "continue" for an ONGOING task with progress above zero, otherwise the caching label
	 * if the task is marked as wanting a cache, otherwise the plain label; comleteTask branches on
	 * the same conditions.
	 */
	private void updateProgressInfo() {
		mTaskItem.setProgress((int)Utils.getTaskProgressById(mTaskItem.getReservedTaskId()));

		if (mTaskItem.getProgressNumber()>0 &&  mTaskItem.getStatus() == TaskItem.TaskStatus.ONGOING) {
			btnComplete.setText(R.string.viewer_btn_complete_continue);
		} else if (s.getTaskCache().isWantCache(mTaskItem.getId()))
			btnComplete.setText(R.string.viewer_btn_complete_cahce);
		else
			btnComplete.setText(R.string.viewer_btn_complete);
	}

	/**
	 * Any status other than ONGOING shows the task's allotted time; ONGOING shows the seconds left
	 * until the deadline, so a deadline 90 minutes ahead gives 5400.
	 */
	private void updateInitTimerText() {
		if (mTaskItem.getStatus() != TaskItem.TaskStatus.ONGOING){
			tvTimer.setText(Utils.getDurationStringYH((long)mTaskItem.getTime()));
		} else 	if (mTaskItem.getStatus() == TaskItem.TaskStatus.ONGOING){
			Date currentTime = new Date();
			// Integer division truncates, so 1999 ms left gives 1 second; a deadline already past
			// gives a negative count at this point.
			timerValueSeconds = (mTaskItem.getDeadline().getTime() - currentTime.getTime()) / 1000;
			tvTimer.setText(Utils.getDurationStringYHS(timerValueSeconds));
		}
	}

	/**
	 * Called on every tick; it recomputes the remainder from the wall clock rather than
	 * decrementing, so late or skipped ticks do not accumulate error.
	 */
	private void updateTimerText() {
		Date currentTime = new Date();
		timerValueSeconds = (mTaskItem.getDeadline().getTime() - currentTime.getTime()) / 1000;

		// When an ONGOING task reaches its deadline it becomes SENT locally, setUiByStatus takes
		// its default branch (all buttons hidden, queue cleared), and the main menu opens with a
		// message built from the two notification strings around the title.
		if (mTaskItem.getStatus() == TaskItem.TaskStatus.ONGOING && timerValueSeconds <= 0) {
			mTaskItem.setStatus(TaskItem.TaskStatus.SENT);
			setUiByStatus(mTaskItem.getStatus(), mTaskItem.isReservedStateReservedBySomeone());

			String message = getText(R.string.notification_1) + mTaskItem.getTitle() + getText(R.string.notification_2);
			Utils.openMainMenuWithMessage(message);
		}

		// Clamped so the display never shows a negative duration.
		if(timerValueSeconds < 0) timerValueSeconds = 0;

		tvTimer.setText(Utils.getDurationStringYHS(timerValueSeconds));

		if (hDeadlineTimer != null && timerValueSeconds == 0) {
			hDeadlineTimer.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Turns off the my-location overlay, adds one pin built from the task's pin resource and group
	 * icon, centres on it without animation and then disables the map controller; taps on the map
	 * view still go to onClick, which opens the full map screen.
	 */
	private void setMapCoordinats(TaskItem task) {
		mMapController = mapView.getMapController();
		mOverlayManager = mMapController.getOverlayManager();
		mOverlayManager.getMyLocation().setEnabled(false);
		getResources();

		if (task.getLat() != null && task.getLon() != null) {
			Overlay overlay = new Overlay(mMapController);
			GeoPoint p = new GeoPoint(task.getLat(),  task.getLon());
			ImageOverlayItem taskOverlay = new ImageOverlayItem(p, task.getResIdForPin(), task.getGroupIcon(), getActivity());
			overlay.addOverlayItem(taskOverlay);
			mOverlayManager.addOverlay(overlay);

			mMapController.setPositionNoAnimationTo(taskOverlay.getGeoPoint());
		}

		mMapController.setEnabled(false);
	}

	/**
	 * Sets visibility for the status-dependent views and starts or stops the countdown. The
	 * isReserved flag overrides the status: the progress icon shows, all buttons hide and the
	 * timer stops. Otherwise only ONGOING starts the countdown, VACANT and the default branch stop
	 * it, and IN_REVIEW, ACCEPTED and REJECTED leave the queue alone but hide the timer and show
	 * the end time.
	 */
	private void setUiByStatus(TaskItem.TaskStatus taskStatus, boolean isReserved) {

		if (isReserved)	{
			ivTaskStatus.setVisibility(View.VISIBLE);
			ivTaskStatus.setBackgroundResource(R.drawable.ico_progress_btn);
			btnAccept.setVisibility(View.GONE);
			btnGiveUp.setVisibility(View.GONE);
			btnComplete.setVisibility(View.GONE);
			icons.setVisibility(View.VISIBLE);
            if (hDeadlineTimer != null) {
                hDeadlineTimer.removeCallbacksAndMessages(null);
            }
			ivTimerIcon.setVisibility(View.VISIBLE);
			tvTimer.setVisibility(View.VISIBLE);
            tvRejectText.setVisibility(View.GONE);
			tvEndTime.setVisibility(View.GONE);
		} else {
			switch (taskStatus) {
			case VACANT:
				btnAccept.setVisibility(View.VISIBLE);
                btnGiveUp.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
				icons.setVisibility(View.VISIBLE);
                if (hDeadlineTimer != null) {
                    hDeadlineTimer.removeCallbacksAndMessages(null);
                }
                ivTimerIcon.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.VISIBLE);
                ivTaskStatus.setVisibility(View.GONE);
                tvRejectText.setVisibility(View.GONE);
				tvEndTime.setVisibility(View.GONE);
                break;

            case ONGOING:
                btnAccept.setVisibility(View.GONE);
                btnGiveUp.setVisibility(View.VISIBLE);
                btnComplete.setVisibility(View.VISIBLE);
                icons.setVisibility(View.VISIBLE);
                if (hDeadlineTimer != null) {
                    // The only place that starts the countdown; the loop then runs until the
                    // deadline or until the queue is cleared.
                    hDeadlineTimer.sendEmptyMessage(START_TIMER);
                }
                ivTimerIcon.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.VISIBLE);
                ivTaskStatus.setVisibility(View.GONE);
                tvRejectText.setVisibility(View.GONE);
				tvEndTime.setVisibility(View.GONE);
                break;

            case IN_REVIEW:
                ivTaskStatus.setVisibility(View.VISIBLE);
				ivTaskStatus.setBackgroundResource(R.drawable.ico_watch_btn);
				btnAccept.setVisibility(View.GONE);
				btnGiveUp.setVisibility(View.GONE);
				btnComplete.setVisibility(View.GONE);
				ivTimerIcon.setVisibility(View.INVISIBLE);
				tvTimer.setVisibility(View.INVISIBLE);
				tvRejectText.setVisibility(View.GONE);
				tvEndTime.setVisibility(View.VISIBLE);
				break;

			case ACCEPTED:
				ivTaskStatus.setVisibility(View.VISIBLE);
				ivTaskStatus.setBackgroundResource(R.drawable.ico_check_btn);
				btnAccept.setVisibility(View.GONE);
				btnGiveUp.setVisibility(View.GONE);
				btnComplete.setVisibility(View.GONE);
				ivTimerIcon.setVisibility(View.INVISIBLE);
				tvTimer.setVisibility(View.INVISIBLE);
				tvRejectText.setVisibility(View.GONE);
				tvEndTime.setVisibility(View.VISIBLE);
				break;

            // Only REJECTED shows the underlined reject link, whose click opens
            // RejectTextFragment.
            case REJECTED:
                ivTaskStatus.setVisibility(View.VISIBLE);
                ivTaskStatus.setBackgroundResource(R.drawable.ico_cross_btn);
                btnAccept.setVisibility(View.GONE);
                btnGiveUp.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
                ivTimerIcon.setVisibility(View.INVISIBLE);
                tvTimer.setVisibility(View.INVISIBLE);
                tvRejectText.setVisibility(View.VISIBLE);
				tvEndTime.setVisibility(View.VISIBLE);
                break;

            // Any other status, including SENT set by updateTimerText, hides every action and
            // stops the countdown.
            default:
                btnAccept.setVisibility(View.GONE);
                btnGiveUp.setVisibility(View.GONE);
                btnComplete.setVisibility(View.GONE);
                icons.setVisibility(View.VISIBLE);
                if (hDeadlineTimer != null) {
                    hDeadlineTimer.removeCallbacksAndMessages(null);
                }
                ivTimerIcon.setVisibility(View.INVISIBLE);
                tvTimer.setVisibility(View.INVISIBLE);
                ivTaskStatus.setVisibility(View.GONE);
                tvRejectText.setVisibility(View.GONE);
				tvEndTime.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        // Flips the favourite flag, swaps the icon, records the new value in the task cache and
        // saves the cache at once.
        case R.id.frame_layout_view_like:
            boolean isFavorite = mTaskItem.isFavorite();
            mTaskItem.setFavorite(!isFavorite);
            ivLike.setImageResource(mTaskItem.getFavoriteIcon());
            s.getTaskCache().setFavorite(mTaskItem.getId(), mTaskItem.isFavorite());
            s.saveTaskCache();

            break;

        case R.id.text_view_reject_reason:
            openRejectScreen();
            break;

        case R.id.viewer_map:
            openMap();
            break;

        // The open and close buttons swap: opening hides the open button and shows the full image
        // container, and closing reverses both.
        case R.id.linear_layout_task_view_image_btn_open:
            llImageOpenButton.setVisibility(View.GONE);
            llFullImageContainer.setVisibility(View.VISIBLE);
            break;

        case R.id.linear_layout_task_view_image_btn_closed:
            llImageOpenButton.setVisibility(View.VISIBLE);
            llFullImageContainer.setVisibility(View.GONE);
            break;

        // Accepting requires a logged-in user; otherwise the login prompt appears, and its single
        // button opens LoginActivity through onNegativeButtonClicked.
        case R.id.viewer_btn_accept:
			if(Storage.getInstance(getActivity()).getUser().getIsLogged())
				showAcceptDialog();
			else
				showLogin();

            break;
        case R.id.viewer_btn_give_up:
            showCancelTask();
            break;
        case R.id.viewer_btn_complete:
            comleteTask();
            break;
        default:
            break;
        }
    }

    /**
     * Acts only for REJECTED tasks and hands the task to the new fragment by setting its field
     * rather than through arguments.
     */
    private void openRejectScreen() {
        if(mTaskItem.getStatus() == TaskItem.TaskStatus.REJECTED) {
            RejectTextFragment f = new RejectTextFragment();
            f.mTaskItem = mTaskItem;
            Utils.openFragment(getActivity().getSupportFragmentManager(), f);
        }
    }

	private void openMap() {
		MapViewFragment f = new MapViewFragment();
		f.mTaskItem = mTaskItem;
		Utils.openFragment(getActivity().getSupportFragmentManager(),f );
	}

    /**
     * Only a positive answer, returned as CANCEL_DIALOG, reaches cancelTask.
     */
    private void showCancelTask() {
        SimpleDialogFragment.createBuilder(
                getActivity(),
                getActivity().getSupportFragmentManager())
				.setMessage(
						R.string.dialog_cancel_warning_text)
				.setNegativeButtonText(R.string.no)
				.setPositiveButtonText(R.string.yes)
                .setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.CANCEL_DIALOG)
				.show();

    }

    private void showLogin() {
		SimpleDialogFragment.createBuilder(
				getActivity(),
				getActivity().getSupportFragmentManager()).setTitle(R.string.dialog_warning_title).setMessage(
						R.string.view_task_shoudl_login_warning)
				.setNegativeButtonText(R.string.dialog_ok_btn)
                .setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.NOT_LOGINED_DIALOG)
				.show();
    }

    /**
     * Builds the confirmation text from the allotted time: getTime is multiplied by 60 before
     * Utils splits it into hours and minutes, so 1.5 becomes 90.0 first. When the free-space check
     * returns false, no dialog is built.
     */
    private void showAcceptDialog() {
		// 5 MB of free space is required for the task questions
		if(IOUtil.isAvialableSpaceMessage(5242880L,getActivity())) {
			Double time = mTaskItem.getTime() * 60;

			Long hours = Utils.getDurationHours(time.longValue());
			Long minut = Utils.getDurationMinuts(time.longValue());

			Resources res = getResources();
			// getQuantityString picks the plural form by count and also passes the count as the
			// format argument.
			String minutsStr = res.getQuantityString(R.plurals.numberOfMinuts, minut.intValue(),
					minut.intValue());
			String hoursStr = res.getQuantityString(R.plurals.numberOfHours, hours.intValue(),
					hours.intValue());
			String message = String.format( getString(R.string.dialog_warning_text), hoursStr, minutsStr);

			SimpleDialogFragment.createBuilder(
					getActivity(),
					getActivity().getSupportFragmentManager())
					.setMessage(message)
					.setNegativeButtonText(R.string.dialog_negative_btn)
					.setPositiveButtonText(R.string.dialog_accept_btn)
					.setTitle(R.string.dialog_warning_title)
					.setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.ACCEPT_DIALOG_DIALOG)
					.show();
		}
    }

	/**
	 * Shown when the accept progress dialog is dismissed; its OK comes back as INFORM_DIALOG,
	 * which onPositiveButtonClicked ignores.
	 */
	private void showInformDialog() {

		SimpleDialogFragment.createBuilder(
				getActivity(),
				getActivity().getSupportFragmentManager())
				.setMessage(R.string.dialog_info_text)
				.setPositiveButtonText(R.string.dialog_ok_btn)
				.setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.INFORM_DIALOG)
				.show();
	}

    /**
     * A task marked as wanting a cache download reruns acceptTask to fetch its questions.
     * Otherwise, unless the task is ONGOING with progress already above zero, location must be
     * enabled and the user must be within the required distance; then the questions screen opens
     * with the task data in a Bundle.
     */
    private void comleteTask() {
        if (s.getTaskCache().isWantCache(mTaskItem.getId()))
            acceptTask();

        else {
            if(!(mTaskItem.getProgressNumber()>0 && mTaskItem.getStatus() == TaskItem.TaskStatus.ONGOING)) {
                if (!s.isLocationEnable()) {
                    String message = getString(R.string.location_turn_on);
                    Utils.showOkDialog(message, this, getActivity().getSupportFragmentManager());
                    return;
                }
                else if (!checkUserDistanse()) {
                    String message = getString(R.string.please_reach_destination);
                    Utils.showOkDialog(message, this, getActivity().getSupportFragmentManager());
                    return;
                }
            }
			Bundle bundle = new Bundle();
            bundle.putInt("RESERVED_TASK_ID_INT", mTaskItem.getReservedTaskId());
            bundle.putInt("TASK_ID_INT", mTaskItem.getId());
            bundle.putLong("DEADLINE_TASK", mTaskItem.getDeadline().getTime());
            bundle.putString("TASK_NAME", mTaskItem.getTitle());
            // The allotted time is truncated to int here, so 1.5 becomes 1.
            bundle.putInt("TASK_TIME", (int) mTaskItem.getTime());

            // tasks without both coordinates get a fixed default point
            if (mTaskItem.getLat() == null
                    || mTaskItem.getLon() == null) {
                bundle.putDouble("TASK_LAT", Const.MOSCOW_LAT);
                bundle.putDouble("TASK_LONG", Const.MOSCOW_LNG);
            } else {
                bundle.putDouble("TASK_LAT", mTaskItem.getLat());
                bundle.putDouble("TASK_LONG", mTaskItem.getLon());
            }


            QuestionsPagerFragment f=new QuestionsPagerFragment();
            f.setArguments(bundle);
			Utils.openFragment(getActivity().getSupportFragmentManager(), f);
        }
    }

    /**
     * Returns true when the task has no coordinates at all. Otherwise it takes the straight-line
     * distance in metres from the user's last location to the task and passes only if it is
     * strictly below getRequiredDistance, so 120 against a limit of 100 fails; any exception, such
     * as a null last location, also makes it fail.
     */
    private boolean checkUserDistanse() {
        boolean result=true;
        if (mTaskItem.getLat() != null
                || mTaskItem.getLon() != null) {
            try {
                Location taskLocation = new Location("");
                taskLocation.setLatitude(mTaskItem.getLat());
                taskLocation.setLongitude(mTaskItem.getLon());
                float dist = s.getUser().getLastLocation().distanceTo(taskLocation);
                Log.d("Distance: ", " task <-- " + dist + " --> user");
                result = (dist < mTaskItem.getRequiredDistance());
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Sends the cancel request. On success it rolls the task back to VACANT: it deletes the
     * downloaded question images, redraws the layout (which stops the countdown), clears the
     * want-cache mark, status and questions in the cache, saves the cache, refreshes the UI and
     * cancels the alarm. On failure it shows the returned error text.
     */
    private void cancelTask() {
		requestCancel.setTaskListener(new CancelTaskRequest.CancelTaskListener() {
			@Override
			public void cancelTaskCompleted(Boolean success, TaskItem item, String error) {
                if (success) {
					DownloadQuestController.removeQuestionsImage(item.getReservedTaskId(), getActivity());
                    mTaskItem.setStatus(TaskItem.TaskStatus.VACANT);
                    setUiByStatus(TaskItem.TaskStatus.VACANT, mTaskItem.isReservedStateReservedBySomeone());

                    s.getTaskCache().removeWantCache(item.getId());
                    s.getTaskCache().setStatus(TaskItem.TaskStatus.VACANT, item.getId());
                    s.getTaskCache().setQustions(null, item.getReservedTaskId());
                    s.saveTaskCache();
                    updateUI();

                    // Uses the same id, deadline, title, time and reserved id that setOnetimeTimer
                    // received in acceptTask.
                    rAlarm.CancelAlarm(getActivity(), item.getId(), item.getDeadline().getTime(), item.getTitle(), (int) item.getTime(), item.getReservedTaskId());
                } else
                    Utils.showOkDialog(error, ViewTaskFragment.this, getActivity().getSupportFragmentManager());
            }
		});

		requestCancel.execute(mTaskItem);
	}

	/**
	 * Runs the accept flow behind an animated progress dialog. Each finished step arrives in
	 * onRequestComplete and advances the dialog; completion refreshes the UI and dismisses the
	 * dialog, which then shows the info dialog; an error force-dismisses it and shows an error
	 * dialog whose OK retries this method.
	 */
	private void acceptTask() {
		if(IOUtil.isAvialableSpaceMessage(5242880L,getActivity())) {
			Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName(mTaskItem.getTitle()));

			// If showing the info dialog throws IllegalStateException, mNeedShowDialog defers it
			// to the next onStart.
			final AnimatedProgressDialog dialog = new AnimatedProgressDialog(getActivity(), new AnimatedProgressDialog.IOnProgressDialogDismiss() {
				@Override
				public void onDialogDismiss() {
					try {
						showInformDialog();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
						mNeedShowDialog = true;
					}
				}
			});

			dialog.show();

            if(getActivity() instanceof BaseActivity)
                ((BaseActivity)getActivity()).sentEventGoogleAnalytics("obtaining_task");

            mDownloadQuestController.start(mTaskItem, new DownloadQuestController.IDownloadQuestEvent() {
                @Override
                public void onComplete() {
                    // Completion is posted to the UI thread because it touches views and the
                    // dialog.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getActivity() instanceof BaseActivity)
                                ((BaseActivity)getActivity()).sentEventGoogleAnalytics("obtaining_task_is_completed");

                            updateUI();
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onError(DownloadQuestController.State state, final String error, final int resId, final int status) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.forceDismiss();
                            if(error != null)
                                showDialogWithMessage(error);
                            else if(resId > 0)
                                showDialogWithError(getString(resId));
                            else
                                showDialogWithErrorByStatus(status);
                        }
                    });
                }

                @Override
                public void onRequestComplete(DownloadQuestController.State state, boolean always, final Integer... param) {
                    switch (state) {
                        // Each apply report advances the progress; when always is false it also
                        // switches the screen to ONGOING, which starts the countdown, and
                        // schedules the deadline alarm.
                        case apply:
                            dialog.increment();
                            if(!always)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setUiByStatus(TaskItem.TaskStatus.ONGOING, mTaskItem.isReservedStateReservedBySomeone());
                                        rAlarm.setOnetimeTimer(getActivity(),
                                                mTaskItem.getId(),
                                                mTaskItem.getDeadline().getTime(),
                                                mTaskItem.getTitle(),
                                                (int) mTaskItem.getTime(),
                                                mTaskItem.getReservedTaskId());
                                    }
                                });
                            break;
                        // The first parameter, when present, adds that many steps to the progress
                        // total on top of this one, so a value of 3 gives setAdditionalSize(4);
                        // then this step is counted.
                        case getTask:
                            int steps=1;
                            if(param!=null && param.length>0)
                                steps+= param[0];
                            dialog.setAdditionalSize(steps);
                            dialog.increment();
                            break;
                        case downloadImage:
                            dialog.increment();
                            break;
                    }

                }
            });
		}
	}

	@Override
    public void onBackPressed() {
        // back press is ignored on this screen
    }

	
	protected void showDialogWithErrorByStatus(int status) {
		// A status of NETWORK_ERROR is shown as a lost connection. Any other status is shown with
		// its numeric code.
		if(status==AjaxStatus.NETWORK_ERROR)
			showDialogWithError(getString(R.string.dialog_no_connection));
		else 
		 showDialogWithError(getString(R.string.unexpected_error)+" code "+status);
	}
	
	
	 /**
	  * Appends the restart-caching text to the error; OK returns DOWNLOAD_ERROR_DIALOG and retries
	  * acceptTask, and cancel does nothing.
	  */
	 protected void showDialogWithError(String error) {
		
		 SimpleDialogFragment.createBuilder(
					getActivity(),
					getActivity().getSupportFragmentManager())
					.setMessage(error+getString(R.string.restart_caching)).setTitle(R.string.information)
	                .setPositiveButtonText(R.string.dialog_ok_btn)
	                .setNegativeButtonText(R.string.dialog_negative_btn)
	                .setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.DOWNLOAD_ERROR_DIALOG)
					.show();
	    }


	    /**
	     * Has only a negative OK button, so although it shares DOWNLOAD_ERROR_DIALOG, closing it
	     * never retries the download.
	     */
	    protected void showDialogWithMessage(String error) {
	         SimpleDialogFragment.createBuilder(
		                getActivity(),
		                getActivity().getSupportFragmentManager())
		                .setMessage(error).setTitle(R.string.information)
		                .setNegativeButtonText(R.string.dialog_ok_btn)
		                 .setTargetFragment(ViewTaskFragment.this, ViewTaskFragment.DOWNLOAD_ERROR_DIALOG)
		                .show();
	    }
	
	/**
	 * Keeps only the first item of a non-empty list and does not redraw; an empty list leaves the
	 * current task in place.
	 */
	@Override
	public void loadingCompleted(ArrayList<TaskItem> items) {
		if(items.size() > 0) {
			mTaskItem = items.get(0);
		}
	}

	/**
	 * Offline devices get the no-internet dialog; otherwise the failure text is shown as is.
	 */
	@Override
	public void loadingFailed(String failedRiason) {
		if (!Utils.isOnLine(getActivity())) {
			Utils.showNoInternetDialog(getActivity(),
					getActivity().getSupportFragmentManager());
		} else {
			Utils.showOkDialog(failedRiason, this, getActivity().getSupportFragmentManager());
		}

	}




	/**
	 * Routes positive answers by request code to login, accept, cancel or an accept retry after a
	 * download error; any other code, including INFORM_DIALOG, does nothing.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode){
			case NOT_LOGINED_DIALOG:
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, LoginActivity.CODE);
				break;
			case ACCEPT_DIALOG_DIALOG:
						acceptTask();
				break;
			case CANCEL_DIALOG:
				cancelTask();
				break;
			case DOWNLOAD_ERROR_DIALOG: 
				acceptTask();
				break;
			default:
				break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Only the login prompt acts on the negative button, because that button is its only one.
		if (NOT_LOGINED_DIALOG == requestCode) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, LoginActivity.CODE);
		}
	}


}
