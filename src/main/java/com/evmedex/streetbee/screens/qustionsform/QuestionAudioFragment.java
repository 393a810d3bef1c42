/*
 * Lets the user answer a question with an audio clip, either recorded here with MediaRecorder or
 * picked from the gallery, and plays it back with MediaPlayer. The picker dialog from
 * getDialogIcons leads either to startRecording or to a gallery pick whose result comes back in
 * onActivityResult. Both paths end with target pointing at the clip. One play button stops a
 * recording, stops playback or starts playback, depending on state, while a Handler-driven counter
 * shows elapsed seconds. stopRecording and isValidAanswers write the clip path and the answered
 * flag into the question's user response, and onCreateView restores the clip from that path.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmedex.streetbee.customviews.SwitchButton;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.AudioUtils;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.io.IOException;

import ru.streetbee.app.R;

public class QuestionAudioFragment extends BaseQuestionFragment implements View.OnClickListener {

	private SwitchButton sbSwitch;
	private FrameLayout flContainer;

	/**
	 * Non-null only from startRecording until stopRecording, and onDestroyView uses it to tell
	 * that a recording is still running.
	 */
	private MediaRecorder recorder = null;
	/**
	 * onDestroyView checks this before recorder, so only one of the two is stopped there.
	 */
	private MediaPlayer mp = null;
	private boolean isRecording = false;
	/**
	 * Set by startRecording() and cleared only by the delete button. While it is true, the switch
	 * button does not reopen the picker.
	 */
	private boolean isSelected = false;

	private ImageButton bPlaySound;
	private TextView tvTimer;
	/**
	 * The current clip, from a recording, a gallery pick or a restored path. Null means no clip,
	 * and answer syncing then writes an empty path.
	 */
	private File target = null;
	private Button bDelete;
	private PowerManager powerManager;
	/**
	 * Held only while recording. It is taken after the recorder starts and released in
	 * stopRecording.
	 */
	private PowerManager.WakeLock wakeLock;
	private boolean isPlaying = false;
	private Handler hSoundTimer;

	/**
	 * Stores the question as a serializable argument, so it comes back when the fragment is
	 * recreated.
	 */
	public static BaseFragment newInstance( QuestionItem item) {
		QuestionAudioFragment f = new QuestionAudioFragment();
		Bundle args = new Bundle();
		args.putSerializable("QUSTION_ITEM_KEY", item);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Fetched here because startRecording needs it to create the wake lock.
		powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the first read of questionItem below.
		initQustion();

		View mView = inflater.inflate(R.layout.qustions_fragment_audio,
				container, false);
		initImageTitle(mView);

		sbSwitch = (SwitchButton) mView.findViewById(R.id.switch_button);
		flContainer = (FrameLayout) mView
				.findViewById(R.id.frame_layout_q_container);
		bDelete = (Button) mView.findViewById(R.id.button_del);
		bPlaySound = (ImageButton) mView
				.findViewById(R.id.image_button_sound_paly);
		tvTimer = (TextView) mView.findViewById(R.id.text_view_sound_timer);

		// Hidden until a clip exists. showSoundLoaded or startRecording() shows it.
		flContainer.setVisibility(View.INVISIBLE);

		sbSwitch.setOnClickListener(this);
		bDelete.setOnClickListener(this);
		bPlaySound.setOnClickListener(this);

		sbSwitch.setIcon(SwitchButton.ButtonTypes.Audio);

		TextView tv = (TextView) mView.findViewById(R.id.q_main_qustion_text);
		tv.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinksClickable(true);
		
		// The counter is driven by self-posting messages. START_TIMER zeroes mTimer and posts
		// UPDATE_TIMER at once, and each UPDATE_TIMER shows mTimer, increments it and reposts
		// itself after DELAY_MILLI. So the display reads 0 at once, 1 after about a second and 2
		// after about two.
		hSoundTimer = new Handler() {
			
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_TIMER:
					tvTimer.setText(Utils.getDurationString(mTimer));
					Message m = new Message();					
					m.what = UPDATE_TIMER;
					mTimer++;
					hSoundTimer.sendMessageDelayed(m, DELAY_MILLI);
					break;
				case START_TIMER:
					mTimer = 0;
					Message n = new Message();
					n.what = UPDATE_TIMER;
					hSoundTimer.sendMessage(n);
					break;
				case STOP_TIMER:
					// Clearing every pending message is what ends the chain, because UPDATE_TIMER
					// would otherwise keep reposting itself.
					hSoundTimer.removeCallbacksAndMessages(null);
					break;
				default:
					break;
				}
			};
		};
		
		// A saved path is restored only if the file still exists. Otherwise the path is set to
		// "", as stopRecording does, and the clip is forgotten.
		if (questionItem.getUserResponse().audioPath.isEmpty() == false) {
			target = new File(questionItem.getUserResponse().audioPath);

			if (target != null) {
				if(target.exists()){
				showSoundLoaded();
				} else{
					questionItem.getUserResponse().audioPath="";
					target = null;
				}
			}
		}
		
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("audio_question");
		}
		
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// A live player is stopped. If there is none, a running recording is stopped instead,
		// which also writes the clip path into the response.
		if (mp != null) {
			stopPlaying();
			bPlaySound.setImageResource(R.drawable.sound_play);

		} else if (recorder != null) {
			bPlaySound.setImageResource(R.drawable.sound_play);
			stopRecording();
			bDelete.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onFragmentSelected() {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.switch_button:
			// Opens the picker only when no recording was started in this view. After that, the
			// delete button is the way back.
			if (!isSelected) {
				getDialogIcons(Const.AUDIO_REQUEST,
						getActivity(), QuestionAudioFragment.this,
						questionItem.isUseGallery());
			}
			break;

		case R.id.image_button_sound_paly:
			// The state picks the button's role: recording takes priority, then playback, and
			// otherwise it starts playing target.
			if (isRecording) {
				stopRecording();
				bPlaySound.setImageResource(R.drawable.sound_play);
				bDelete.setVisibility(View.VISIBLE);
			} else if (isPlaying) {
				stopPlaying();
				bPlaySound.setImageResource(R.drawable.sound_play);
			} else {
				playRecord();
				bPlaySound.setImageResource(R.drawable.sound_stop);
			}
			break;
		case R.id.button_del:
			isSelected = false;
			isPlaying = false;
			isRecording = false;
			stopRecording();
			stopPlaying();
			target = null;
			// This is hidden after stopPlaying because stopPlaying calls showSoundLoaded, which
			// shows the container again while target is still set.
			flContainer.setVisibility(View.INVISIBLE);
			sbSwitch.setChecked(false);

			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AUDIO_REQUEST matches the request id passed to getDialogIcons for the gallery pick.
		if (requestCode == Const.AUDIO_REQUEST) {

			String pathFile = AudioUtils.parseActicityResults(requestCode,
					resultCode, getActivity(), data);
			// A null path leaves target and the view as they were.
			if (pathFile != null) {
				target = new File(pathFile);
				showSoundLoaded();
			}
		}
	}

	private void showSoundLoaded() {
		// Clearing isRecording makes the next tap on the play button start playback.
		isRecording = false;
		if (target != null) {
			flContainer.setVisibility(View.VISIBLE);
			sbSwitch.setChecked(true);
			bPlaySound.setImageResource(R.drawable.sound_play);
			bDelete.setVisibility(View.VISIBLE);
			// This local player exists only to read the duration, which is in milliseconds. For
			// example, 65000 ms becomes 65 seconds. It shadows the mp field, is never stored and is
			// released at once.
			MediaPlayer mp = MediaPlayer.create(getActivity(),Uri.parse(target.getAbsolutePath()));
			if (mp != null) {
				// Integer division drops the remainder, so 65999 ms also shows as 65 seconds.
				int duration = mp.getDuration();
				mp.release();
				// in seconds
				tvTimer.setText(Utils.getDurationString(duration / 1000));
			}
		} else {
			// With no clip, the timer shows zero.
			tvTimer.setText(Utils.getDurationString(0));
		}
	}

	private void stopPlaying() {

		isPlaying = false;
		// Stops the playback counter before the player is released.
		hSoundTimer.removeCallbacksAndMessages(null);
		
		if (mp != null) {

			// stop is called only while playing. A player left over after completion is just
			// released.
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
			mp = null;

		}

		// Refreshes the view, so the timer shows the clip's full length again instead of the
		// playback count.
		showSoundLoaded();

	}

	private void playRecord() {
		isPlaying = true;
		// START_TIMER resets the counter, so playback time counts up from zero.
		hSoundTimer.sendEmptyMessage(START_TIMER);
		
		// If the player cannot be created, isPlaying stays true and the timer keeps counting until
		// the user presses stop. A player left by a clip that completed is released first.
		if (mp != null)
			mp.release();
		mp = MediaPlayer.create(getActivity(), Uri.fromFile(target));
		if (mp != null) {

			// When playback finishes on its own, the button resets and the timer stops. mp stays
			// non-null until stopPlaying or the next playRecord releases it.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					isPlaying = false;
					bPlaySound.setImageResource(R.drawable.sound_play);
					hSoundTimer.removeCallbacksAndMessages(null);
				}
			});

			mp.start();
		}
	}

	private void stopRecording() {
		isRecording = false;
		hSoundTimer.removeCallbacksAndMessages(null);
		// Released first, as the recorder's stop throws when it got no data.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		// Stopping a recording saves it as the answer here. With no target, the answer is cleared.
		if (target != null) {
			questionItem.getUserResponse().audioPath = target.getAbsolutePath();
			questionItem.getUserResponse().isAnswered = true;
		} else {
			questionItem.getUserResponse().audioPath = "";
			questionItem.getUserResponse().isAnswered = false;
		}
	}

	private void startRecording(File file) {
		isRecording = true;
		// The timer starts before prepare. If prepare throws, the recorder is released and the
		// recording state, the counter and the wake lock are not kept.
		hSoundTimer.sendEmptyMessage(START_TIMER);
		
		if (recorder != null)
			recorder.release();
		recorder = new MediaRecorder();
		// Source, format and encoder are set in the order MediaRecorder requires, before
		// setOutputFile and prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(file.getAbsolutePath());

		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("giftlist", "io problems while preparing ["
					+ file.getAbsolutePath() + "]: " + e.getMessage());
			recorder.release();
			recorder = null;
			isRecording = false;
			hSoundTimer.removeCallbacksAndMessages(null);
			return;
		}

		// The partial lock keeps the CPU running while the screen is off, so the recording goes
		// on.
		wakeLock = powerManager
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();
	}

	/**
	 * Called from the picker dialog. It builds the file name by appending the current time and
	 * "audio.mp3" to the media directory path, with no separator added here. It then records into
	 * that file and switches the button to stop.
	 */
	public void startRecording() {
		if (!isSelected) {
			flContainer.setVisibility(View.VISIBLE);

			sbSwitch.setChecked(true);

			target =new File(Utils.getAppMediaDir()
					+ Utils.getCurrentTime(getActivity()) + "audio.mp3");
			
			startRecording(target);
			bPlaySound.setImageResource(R.drawable.sound_stop);
			// Records that this view has a clip, which keeps the switch button from reopening the
			// picker.
			isSelected = true;

		}
	}

	/**
	 * Builds the source picker. Choice 0 always records. When useGallery is true, a second choice,
	 * 1, hands id and the activity to AudioUtils.getImageFromGallery.
	 */
	public void getDialogIcons(final int id, final Activity activity,
			final Fragment targetFragment, boolean useGallery) {

		// What FRAGMENT_ACTIVE means is defined by the handler in StartMenuActivity. The target
		// fragment is passed along with it.
		Message m = new Message();
		m.what = StartMenuActivity.FRAGMENT_ACTIVE;
		m.obj = targetFragment;
		StartMenuActivity.hFragmentActivity.sendMessage(m);

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.audio_picker_title));
		// -1 leaves no item pre-checked, so any tap counts as a choice.
		int selected = -1;

		CharSequence[] choiceList = {
				activity.getString(R.string.audio_picker_camera),
				activity.getString(R.string.audio_picker_gallery) };
		CharSequence[] choiceListPhoto = { activity
				.getString(R.string.audio_picker_camera) };

		if (useGallery) {
			builder.setSingleChoiceItems(choiceList, selected,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (which == 0) {
								startRecording();
							}
							if (which == 1) {
								AudioUtils
										.getImageFromGallery(id, activity);

							}
						}
					});
		} else {
			builder.setSingleChoiceItems(choiceListPhoto, selected,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startRecording();
						}
					});
		}
		android.app.AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Copies the clip path into the response and sets isAnswered from whether target is set. It
	 * then returns true in every case, so a missing clip never blocks moving on.
	 */
	@Override
	public boolean isValidAanswers() {

		if (questionItem != null) {
			if (target != null) {
				questionItem.getUserResponse().audioPath = target
						.getAbsolutePath();
				questionItem.getUserResponse().isAnswered = true;
			} else {
				questionItem.getUserResponse().audioPath = "";
				questionItem.getUserResponse().isAnswered = false;
			}
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Exceptions are ignored. If stopRecording throws, stopPlaying is skipped.
		try {
			stopRecording();
			stopPlaying();
		} catch (Exception ex) {
		}
	}

	/**
	 * Seconds shown by the timer. Only the handler changes it.
	 */
	private int mTimer;	
	/**
	 * One tick per second, which matches the seconds shown.
	 */
	private static final int DELAY_MILLI = 1000;
	/**
	 * Message codes for hSoundTimer. They only need to differ from each other.
	 */
	private static final int UPDATE_TIMER = 10;
	private static final int START_TIMER = 11;
	private static final int STOP_TIMER = 12;
}
