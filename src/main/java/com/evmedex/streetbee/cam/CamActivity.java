/*
 * Runs a camera screen that saves a series of JPEG shots and returns their file paths to the
 * caller. onResume opens the camera, picks a picture size and starts the preview, and onPause
 * releases it, so capture, tap-to-focus and flash changes only work in between. A shutter tap or
 * long press calls takePicture. The JPEG bytes then go to ParseResultCamera, which writes the file
 * off the UI thread, records its rotation, updates the thumbnail and, in onPostExecute, advances
 * the shot counter or closes the screen. Accelerometer readings move two level dots and set the
 * rotation saved with each shot. The shot counter, the path list and the blocking flags are shared
 * between the UI callbacks and the background task.
 */
package com.evmedex.streetbee.cam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.NavigateMenuHelper;
import com.evmedex.streetbee.StreetBeeApplication;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.IOUtil;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.streetbee.app.R;

public class CamActivity extends Activity implements SensorEventListener, OnTouchListener,
		OnClickListener {

	/**
	 * Max media size - minWidth, minHeight criterion
	 */
	public static final String MAX_SIZE = "max_size";
	/**
	 * Intent extra that should hold a Media; its max, min and size seed mMaxShot, mMinShot and
	 * mShotsCounter.
	 */
	public static final String MEDIA_ITEM = "media_item";
	/**
	 * Result extra that always holds mShotsCounter - 1, for example 2 after three shots.
	 */
	public static final String SELECT_ID = "select_id";
	/**
	 * Result extra with the number of paths saved in this session; it is only added when at least
	 * one shot was saved.
	 */
	public static final String SHOTS = "shots";
	/**
	 * Preference key, set to true the first time the hint is shown so that it never appears again.
	 */
	public static final String PREF_NOT_FIRST_SHOT = "no_first_shot";
	/**
	 * Preference key for the flash mode string; onCreate reads it and switchFlash writes it.
	 */
	public static final String PREF_FLASH_MODE = "flush_mode";

	private static final String TAG = "CamActivity";

	/**
	 * Sensors
	 */
	private Sensor mSensor;
	private SensorManager mSensorManager;

	/**
	 * Latest accelerometer event, read by updateRotation at shutter time; while it is null,
	 * rotation keeps its previous value, which starts at 0.
	 */
	private SensorEvent mEvent;

	private Preview preview;
	private Camera camera;
	private View ivFocus;
	private Activity act;

	/**
	 * Degrees (0, 90, 180 or 270) set by updateRotation; it is copied into mSaveRotation before
	 * each takePicture, so the background save uses the value from the moment of the shutter tap.
	 */
	int rotation = 0;
	private Button buttonClick;
	private SurfaceView svPreview;

	private ImageView imageX;
	private ImageView imageZ;
	private TextView mTvCount;
	private View mTvOk;
	private View mTvBack;

	private View mFlPreview;

	private ImageView mIvPreview1;
	private ImageView mIvPreview2;

	/**
	 * Both this callback and rawCallback only log; jpegCallback is the one that saves the picture.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};

	/** Handles data for raw picture */
	PictureCallback rawCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken - raw");
		}
	};

	/** Handles data for jpeg picture */
	PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			ParseResultCamera task = new ParseResultCamera();
			task.execute(data);
		}
	};

	/**
	 * Set when a capture starts and cleared in onPostExecute unless the screen closes, so a second
	 * takePicture cannot start while one is pending.
	 */
	private boolean mIsButtonBlock = false;
	/**
	 * Stays true from a tap-to-focus until its autofocus callback or a failure, so taps that
	 * overlap are ignored.
	 */
	private boolean mIsButtonFocusBlock = false;

	/**
	 * Makes sure only the first autofocus callback after a long press triggers a capture;
	 * onPostExecute resets it.
	 */
	private boolean mIsCameraBusy = false;

	/**
	 * Pixel lengths of the two level scales, set from 250 dp in onCreate; PIN_SIZE is the dot
	 * size, set from 15 dp.
	 */
	private float MAX_WIDTH = 0;
	private float MAX_HEIGHT = 0;
	private int PIN_SIZE = 15;
	/**
	 * Picture size chosen in onResume and applied by updateSetting.
	 */
	private Size mCameraSize;

	/**
	 * When mMaxShot is 0 or less, onPostExecute closes the screen after the first capture attempt.
	 */
	private int mMaxShot = 1;
	private int mMinShot = 1;
	/**
	 * Counts the shots already in the passed Media plus those saved here, so it can start above
	 * zero.
	 */
	private int mShotsCounter = 0;

	/**
	 * Minimum length required for both picture edges; 0, the default, skips the search and takes
	 * the largest size.
	 */
	private int mMaxSize;

	/**
	 * Created by the first saved shot and holds only this session's files; it stays null when
	 * nothing was saved.
	 */
	private ArrayList<String> mPaths;
	/**
	 * Flash mode string, cycled auto, on, off by switchFlash and passed straight to
	 * Camera.Parameters.
	 */
	private String mMode = "auto";

	private int mSaveRotation = 0;

	private TextView mTvFlash;
	private ImageView mIvFlash;

	private View mImageArrowInfoView;
	private View mTextInfoView;
	/**
	 * Message 0 shows the hint once, starts a bouncing arrow and sets the preference so the hint
	 * is never shown again. It also queues message 1, which fades the hint out after 3 s. Any
	 * other message fades it out.
	 */
	private Handler mInfoUpdateHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(CamActivity.this);
				if (!sp.getBoolean(PREF_NOT_FIRST_SHOT, false)) {
					Animation a = new TranslateAnimation(0, 0, 0, 30);
					a.setDuration(1000);
					a.setRepeatCount(Animation.INFINITE);
					a.setRepeatMode(Animation.REVERSE);
					mImageArrowInfoView.setAnimation(a);
					a.start();
					// visible(false) fades the hint in, because its argument means hide.
					visible(false);
					mInfoUpdateHandler.sendEmptyMessageDelayed(1, 3000);
					Editor editor = sp.edit();
					editor.putBoolean(PREF_NOT_FIRST_SHOT, true);
					editor.commit();
					updateFlashUI();
				}
			} else {
				visible(true);
			}
		}

		// With hide true the text fades from 1 to 0 and, at the end, the arrow animation is
		// cleared and the text made invisible. With hide false the text becomes visible when the
		// fade from 0 to 1 starts.
		void visible(final boolean hide) {

			Animation a;
			if (hide) {
				a = new AlphaAnimation(1, 0);
			} else {
				a = new AlphaAnimation(0, 1);
			}
			// Fill before and after hold the start and end alpha, so the view keeps its final
			// alpha once the fade ends.
			a.setFillEnabled(true);

			a.setFillBefore(true);
			a.setFillAfter(true);

			a.setDuration(1000);
			a.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					if (!hide)
						mTextInfoView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					if (hide) {
						mImageArrowInfoView.clearAnimation();
						mTextInfoView.setVisibility(View.INVISIBLE);
					}
				}
			});
			mTextInfoView.setAnimation(a);
			a.start();

		}
	};

	/**
	 * Sensors.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Stored so that updateRotation can read the orientation when the shutter is pressed.
		mEvent = event;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		boolean isGreenX = false;
		boolean isGreenZ = false;
		// An axis counts as level when its reading is within 1 m/s² of zero, which turns its dot
		// green.
		if (Math.abs(x) < 1)
			isGreenX = true;
		if (Math.abs(z) < 1)
			isGreenZ = true;

		// Each 1 m/s² moves the dot 30 px from the centre. For example, with a 500 px scale and z
		// = 2, zVal = 250 - 60 = 190.
		int zVal = (int) ((MAX_WIDTH / 2f) - (30 * z));
		int xVal = (int) ((MAX_HEIGHT / 2f) - (30 * x));

		// A negative position snaps to half a dot rather than to 0; a position past the scale end
		// snaps to the end.
		if (zVal < 0)
			zVal = PIN_SIZE / 2;
		if (zVal > MAX_WIDTH)
			zVal = (int) MAX_WIDTH;
		if (xVal < 0)
			xVal = PIN_SIZE / 2;
		if (xVal > MAX_HEIGHT)
			xVal = (int) MAX_HEIGHT;

		// Any layout failure is reported to Flurry and logged, and the readings are then dropped.
		try {
			imageZ.setLayoutParams(new AbsoluteLayout.LayoutParams(
					PIN_SIZE, PIN_SIZE, 0, zVal - PIN_SIZE / 2));
			if (isGreenZ) {
				imageZ.setImageResource(R.drawable.scale_dot_green2);
			} else {
				imageZ.setImageResource(R.drawable.scale_dot_red2);
			}
			imageX.setLayoutParams(new AbsoluteLayout.LayoutParams(
					PIN_SIZE, PIN_SIZE, xVal - PIN_SIZE / 2, 0));

			if (isGreenX) {
				imageX.setImageResource(R.drawable.scale_dot_green);
			} else {
				imageX.setImageResource(R.drawable.scale_dot_red);
			}
		} catch (Exception e) {
			FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
			e.printStackTrace();
		}

	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		act = this;
		MAX_WIDTH = Utils.dipToPixels(getBaseContext(), 250);
		MAX_HEIGHT = Utils.dipToPixels(getBaseContext(), 250);
		PIN_SIZE = (int) Utils.dipToPixels(getBaseContext(), 15);

		// Without a Media extra, the limits stay at one shot and the counter stays at 0.
		Serializable obj = getIntent().getSerializableExtra(MEDIA_ITEM);
		Media media = null;
		if (obj != null && obj instanceof Media) {
			media = (Media) obj;
			mMaxShot = media.getMax();
			mMinShot = media.getMin();
			mShotsCounter = media.size();
		}
		mMaxSize = getIntent().getIntExtra(MAX_SIZE, 0);

		// The window feature has to be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		setContentView(R.layout.camera_main);
		NavigateMenuHelper.hideNavigateionMenu(this);

		imageX = (ImageView) this.findViewById(R.id.image_view_x_bar);
		imageZ = (ImageView) this.findViewById(R.id.image_view_z_bar);

		mTvCount = (TextView) findViewById(R.id.tv_count);
		mTvOk = findViewById(R.id.tv_ok);
		mTvBack = findViewById(R.id.tv_back);

		// OK stays disabled until a shot is saved in this session.
		mTvOk.setEnabled(false);
		mTvOk.setOnClickListener(this);
		mTvBack.setOnClickListener(this);

		ivFocus = this.findViewById(R.id.iv_focus);

		svPreview = (SurfaceView) this.findViewById(R.id.surfaceView);
		svPreview.setOnTouchListener(this);

		preview = new Preview(CamActivity.this, svPreview);
		preview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		FrameLayout mCameraPreview = (FrameLayout) this.findViewById(R.id.preview);
		mCameraPreview.addView(preview);
		preview.setKeepScreenOn(true);

		mTextInfoView = findViewById(R.id.text_info);
		mImageArrowInfoView = findViewById(R.id.image_arrow);

		mTvFlash = (TextView) findViewById(R.id.tv_camera_flash);
		mIvFlash = (ImageView) findViewById(R.id.iv_camera_flash);

		findViewById(R.id.ll_camera_flash).setOnClickListener(this);

		// The stored mode is loaded before updateFlashUI so that the label matches it;
		// updateSetting applies it to the camera in onResume.
		mMode = PreferenceManager.getDefaultSharedPreferences(this).getString(
				PREF_FLASH_MODE, "auto");
		updateFlashUI();

		buttonClick = (Button) findViewById(R.id.button_camera_make);
		buttonClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a capture is pending; the progress dialog stays up until
				// onPostExecute dismisses it.
				if (!mIsButtonBlock) {

					dialog = Utils.getProgressDialog(act);
					dialog.show();

					mIsButtonBlock = true;

					// The rotation is fixed at tap time, before the shutter delay.
					updateRotation();
					mSaveRotation = rotation;
					try {
						camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					} catch (Exception e) {
						// RESULT_CAMERA_FAILED is what this screen returns whenever the camera cannot
						// be used.
						setResult(Const.RESULT_CAMERA_FAILED);
						finish();
					}
				}
			}
		});

		// A long press autofocuses first and then captures inside the focus callback, whether or
		// not the focus succeeded.
		buttonClick.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (!mIsButtonBlock) {
					dialog = Utils.getProgressDialog(act);
					dialog.show();
					mIsButtonBlock = true;
					camera.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean arg0, Camera arg1) {
							if (!mIsCameraBusy) {
								mIsCameraBusy = true;
								camera.cancelAutoFocus();
								updateRotation();
								mSaveRotation = rotation;
								try {
									camera.takePicture(shutterCallback, rawCallback, jpegCallback);
								} catch (Exception e) {
									setResult(Const.RESULT_CAMERA_FAILED);
									finish();
								}
							}
						}
					});
				}
				// Returning true consumes the long press, so the normal click does not also fire.
				return true;
			}
		});

		mIvPreview1 = (ImageView) findViewById(R.id.image_view_photo_cover1);
		mIvPreview2 = (ImageView) findViewById(R.id.image_view_photo_cover2);
		mFlPreview = findViewById(R.id.frame_layout_q_container);
		mFlPreview.setOnClickListener(this);
		// Shows the last existing media item as the thumbnail, without animation.
		if (media != null && media.size() > 0) {
			String p = media.get(media.size() - 1);
			refreshPreview(p, false);
		}

		refreshTextView();

		sentScreenGoogleAnalytics("camera");
	}

	/**
	 * The 150 ms delay lets the UI settle before the handler checks whether the hint was already
	 * shown.
	 */
	private void showTextInfoView() {

		mInfoUpdateHandler.sendEmptyMessageDelayed(0, 150);
	}

	private void hideTextInfoView() {

		mInfoUpdateHandler.sendEmptyMessage(1);
	}

	/**
	 * Needs an open camera. It is called from onResume after the size is chosen and from
	 * switchFlash after each mode change.
	 */
	private void updateSetting() {

		Parameters p = camera.getParameters();

		p.setFlashMode(mMode);

		if (mCameraSize != null) {
			p.setPictureSize(mCameraSize.width, mCameraSize.height);
		}
		camera.setParameters(p);
	}

	/**
	 * The label shows the min and max shot counts, and the shutter button shows the current
	 * counter.
	 */
	protected void refreshTextView() {
		mTvCount.setText(String.format(getString(R.string.camera_photo_info_value),
				mMinShot, mMaxShot));
		buttonClick.setText("" + mShotsCounter);
	}

	/**
	 * Loads the image scaled with a 400 by 400 limit and turns the views by its EXIF rotation.
	 * When animated, mIvPreview2 grows from its centre with the new image, and mIvPreview1
	 * underneath takes the same image once the animation ends.
	 */
	protected void refreshPreview(final String p, boolean isAnim) {
		if (!mFlPreview.isShown())
			mFlPreview.setVisibility(View.VISIBLE);

		final Bitmap bm = Utils.getScaledBitmap(p, 400, 400);

		final int rot = ImageUtils.getRotateExif(p);
		if (isAnim) {
			Animation a1 = new ScaleAnimation(0, 1, 0, 1);
			a1.setDuration(500);

			Animation a2 = new TranslateAnimation(
					mIvPreview2.getWidth() / 2, 0,
					mIvPreview2.getHeight() / 2, 0);
			a2.setDuration(500);

			AnimationSet as = new AnimationSet(false);
			as.addAnimation(a1);
			as.addAnimation(a2);
			as.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					mIvPreview2.setImageBitmap(bm);
					mIvPreview2.setRotation(rot);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					mIvPreview1.setImageBitmap(bm);
					mIvPreview1.setRotation(rot);
				}
			});

			mIvPreview2.startAnimation(as);

		} else {
			mIvPreview1.setImageBitmap(bm);
			mIvPreview2.setImageBitmap(bm);
			mIvPreview1.setRotation(rot);
			mIvPreview2.setRotation(rot);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SBCamera", "onResume");
		// 100000 is the sampling period in microseconds, about ten readings a second.
		mSensorManager.registerListener(this, mSensor,
				100000);
		try {
			camera = Camera.open();
			mCameraSize = null;
			Parameters p = camera.getParameters();
			// The supported sizes are sorted in ascending order by width, then by height.
			Size[] sizes = new Size[p
					.getSupportedPictureSizes().size()];
			p.getSupportedPictureSizes().toArray(
					sizes);
			Comparator<Size> c = new Comparator<Size>() {

				@Override
				public int compare(Size lhs, Size rhs) {
					return (((lhs.width) - (rhs.width)) != 0) ? (lhs.width)
							- (rhs.width) : ((lhs.height) - (rhs.height));
				}
			};

			Arrays.sort(sizes, c);

			// Takes the first (smallest) size with both edges at least mMaxSize and an exact 4:3
			// ratio, otherwise the first size that fits, otherwise the largest. For example, with
			// mMaxSize 1000 and sizes 1280x960 and 1600x1200, the 960 edge fails, so 1600x1200 is
			// chosen.
			if (mMaxSize > 0) {
				Size notRatio = null;
				for (Size size : sizes) {
					if (mMaxSize <= size.width && mMaxSize <= size.height) {
						float ratio = (float) size.width / (float) size.height;
						if (mCameraSize == null && ratio == (4.0f / 3.0f)) {
							mCameraSize = size;
							break;
						} else if (notRatio == null) {
							notRatio = size;
						}
					}
				}
				if (mCameraSize == null && notRatio != null) {
					mCameraSize = notRatio;
				}
			}
			if (mCameraSize == null) {
				mCameraSize = sizes[sizes.length - 1];
			}
			// Parameters are applied before the preview starts; Preview receives the camera only
			// once it is running.
			updateSetting();
			camera.startPreview();
			preview.setCamera(camera);
		} catch (Exception e) {
			FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
			setResult(Const.RESULT_CAMERA_FAILED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Releasing the camera on pause frees it for other apps. Setting the field to null makes
		// onTouch ignore taps until onResume reopens it.
		if (camera != null) {
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
		super.onPause();
		Log.d("SBCamera", "onPause");
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onStart() {
		// On API levels below 14, Flurry sessions are started and ended by hand in onStart and
		// onStop.
		if (Build.VERSION.SDK_INT < 14)
			FlurryAgent.onStartSession(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT < 14)
			FlurryAgent.onEndSession(this);
	}

	/**
	 * Adds the path array and SHOTS only when paths is not null; SELECT_ID is always added.
	 */
	private void closeActivity(int result, ArrayList<String> paths) {

		Intent data = new Intent();
		Log.d("CamActivity", "result shots = " + mShotsCounter);
		if (paths != null) {
			String[] p = new String[paths.size()];
			paths.toArray(p);
			data.putExtra(Const.RESULT_CAMERA_PATH, p);
			data.putExtra(SHOTS, mPaths.size());
		}
		data.putExtra(SELECT_ID, mShotsCounter - 1);
		setResult(result, data);

		finish();
	}

	/**
	 * Cycles auto, on, off and back to auto; an unknown stored mode is left unchanged. The new
	 * mode is saved and then shown and applied.
	 */
	private void switchFlash() {

		if (mMode.equals("auto")) {
			mMode = "on";
		} else if (mMode.equals("on")) {
			mMode = "off";
		} else if (mMode.equals("off")) {
			mMode = "auto";
		}
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(PREF_FLASH_MODE, mMode);
		editor.commit();
		updateFlashUI();
		updateSetting();

	}

	/**
	 * Auto and on share the lit icon and yellow text; off uses the unlit icon and white text.
	 */
	private void updateFlashUI() {
		if (mMode.equals("auto")) {
			mIvFlash.setImageResource(R.drawable.light2);
			mTvFlash.setText("auto");
			mTvFlash.setTextColor(Color.rgb(255, 218, 0));
		} else if (mMode.equals("on")) {
			mIvFlash.setImageResource(R.drawable.light2);
			mTvFlash.setText("on");
			mTvFlash.setTextColor(Color.rgb(255, 218, 0));
		} else if (mMode.equals("off")) {
			mIvFlash.setImageResource(R.drawable.light1);
			mTvFlash.setText("off");
			mTvFlash.setTextColor(Color.rgb(255, 255, 255));
		}
	}

	/**
	 * Saves one JPEG and returns RESULT_OK on success or 0 when space is short or the write fails;
	 * onPostExecute acts on that value on the UI thread.
	 */
	class ParseResultCamera extends AsyncTask<byte[], Void, Integer> {

		public ParseResultCamera() {
			super();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(byte[]... params) {

			byte[] data = params[0];
			int resultCode = RESULT_OK;

			String path = Environment.getExternalStorageDirectory().getPath() +
					"/streetbee/media/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The counter and the milliseconds are joined with no separator, for example image_2
			// followed by the time.
			String imageName = "image_" + mShotsCounter + System.currentTimeMillis() + ".jpg";

			path += imageName;

			File file1 = new File(path);
			// Deletes any file already at this name, so the write below starts from an empty file.
			if (file1.exists()) {
				file1.delete();
			}
			// The free-space check asks for 1.5 times the JPEG size. Returning 0, as a failed
			// write below does too, leaves mShotsCounter unchanged, and the dialog is still
			// dismissed.
			if (!IOUtil.isAvialableSpaceMessage((long) (data.length * 1.5), CamActivity.this)) {
				return 0;
			}

			FileOutputStream outStream = null;

			try {
				outStream = new FileOutputStream(path);
				outStream.write(data);
				outStream.close();
				// Records the rotation taken at shutter time in the file's EXIF data.
				ImageUtils.rotateExif(path, mSaveRotation, true);
				Log.d("CamActivity", "onPictureTaken - wrote bytes: " + data.length
						+ ", rotation " + mSaveRotation);
			} catch (FileNotFoundException e) {
				FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
				// The stream is closed here as well, because an IOException can leave it open.
				try {
					outStream.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				return 0;
			}
			Log.d("CamActivity", "onPictureTaken - jpeg");

			// The path list is created by the first shot that is saved.
			if (mPaths == null)
				mPaths = new ArrayList<>();

			// inJustDecodeBounds reads only the dimensions, for the log line, without decoding the
			// pixels.
			BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
			sizeOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, sizeOptions);
			Log.v(TAG,
					"image size " + sizeOptions.outWidth + ", "
							+ sizeOptions.outHeight + ", maxSize = "
							+ mMaxSize);

			// A failed write has returned 0 above, so only a written file's path is added.
			mPaths.add(path);
			final String p = path;
			// The thumbnail views can only be touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshPreview(p, true);
				}
			});
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			// Only a successful save enables OK and advances the counter.
			if (result != 0) {

				if (!mTvOk.isEnabled()) {
					mTvOk.setEnabled(true);
				}
				mShotsCounter++;
			}

			refreshTextView();

			// Closes once the counter reaches mMaxShot. For example, with max 3 and two existing
			// items, the first save here closes with RESULT_OK. A failed save passes 0, which
			// equals RESULT_CANCELED.
			if (mMaxShot <= 0 || mMaxShot == mShotsCounter) {
				closeActivity(result, mPaths);
			} else {

				// The hint follows the first shot only when the screen started with no media.
				if (mShotsCounter == 1) {
					showTextInfoView();
				}
				// The preview stops after takePicture, so it is restarted for the next shot.
				if (null != camera) {
					camera.startPreview();
				}

				mIsButtonBlock = false;
				mIsCameraBusy = false;
			}
		}
	}

	/**
	 * Defaults to 90 and uses ±5 m/s² thresholds. x = 9, y = 1 gives 0; x = 1, y = 9, z = 1 gives
	 * 90; y = -9 gives 270. x = -9, y = 1 gives 180, but x = -3, y = 2, z = 3 first sets 180 and
	 * then the portrait branch turns it into 90.
	 */
	protected void updateRotation() {

		if (mEvent != null) {
			float x = mEvent.values[0];
			float y = mEvent.values[1];
			float z = mEvent.values[2];

			Log.d("coord", "x = " + x + " y = " + y + "z = " + z);
			rotation = 90;
			if (((y > -5) && (y < 5)) && (x < 0)) {
				Log.d("mod", "landscape");
				rotation = 180;
			}
			if (((y > -5) && (y < 5)) && (x > 0)) {
				Log.d("mod", "landscape");
				rotation = 0;
			} else if (((x > -5) && (x < 5)) && ((z > -5) && (z < 5))) {
				Log.d("mod", "Portret ");
				if (y > 0) {
					rotation = 90;
				} else {
					rotation = 270;
				}
			}
		}

	}

	@Override
	public boolean onTouch(View mCameraPreview, final MotionEvent event) {
		// Works only while the camera is open and no earlier tap-to-focus is pending; the touch is
		// always consumed unless the camera has no focus areas.
		if (camera != null && !mIsButtonFocusBlock) {
			mIsButtonFocusBlock = true;
			camera.cancelAutoFocus();
			Rect focusRect = calculateTapArea(event.getX(), event.getY());

			Parameters parameters = camera.getParameters();

			parameters.setFlashMode(mMode);

			try {
				if (parameters.getMaxNumFocusAreas() <= 0) {
					return false;
				}
			} catch (Exception e) {
				FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
				return false;
			}

			if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			Log.v("AA", "focus " + focusRect);
			// 1000 is the highest area weight the camera API accepts.
			focusAreas.add(new Camera.Area(focusRect, 1000));
			parameters.setFocusAreas(focusAreas);

			// The same rectangle is used for metering when the camera supports metering areas.
			if (parameters.getMaxNumMeteringAreas() > 0)
				parameters.setMeteringAreas(focusAreas);
			try {
				// Any focus is cancelled first, so the new areas and the autofocus start from a
				// clean state.
				camera.cancelAutoFocus();
				camera.setParameters(parameters);
				camera.startPreview();
				camera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean aFocused, Camera aCamera) {
						// Centres the focus marker on the tap point and then allows the next tap.
						camera.cancelAutoFocus();
						ivFocus.setLayoutParams(new AbsoluteLayout.LayoutParams(
								ivFocus.getWidth(), ivFocus.getHeight(), (int) event.getX()
								- ivFocus.getWidth() / 2, (int) event.getY()
								- ivFocus.getHeight() / 2));
						if (!ivFocus.isShown())
							ivFocus.setVisibility(View.VISIBLE);
						mIsButtonFocusBlock = false;
					}
				});
			} catch (Exception e) {
				FlurryAgent.onError("CameraError", e.getMessage(), e.fillInStackTrace());
				e.printStackTrace();
				mIsButtonFocusBlock = false;
				setResult(Const.RESULT_CAMERA_FAILED);
				finish();
			}
		}

		return true;
	}

	/**
	 * Convert touch position x:y to a focus area in camera coordinates
	 * (-1000..1000).
	 *
	 * @param x touch position
	 * @param y touch position
	 * @return {@link android.graphics.Rect} of auto focus area.
	 */

	private Rect calculateTapArea(float x, float y) {

		// Half the side of the area, so it spans up to 400 units before clamping.
		int AREA_SIZE_05 = 200;

		// x maps 0 to the view width onto -1000 to 1000, and y maps the top of the view to +1000.
		// For example, on a 1080x1920 view a tap at (540, 0) gives cx 0 and cy 1000, so the rect
		// is (-200, 800, 200, 1000) after clamping.
		float cx = ((1000.f / (float) svPreview.getWidth()) * 2.f * x) - 1000.f;
		float cy = 1000.f - ((1000.f / (float) svPreview.getHeight()) * 2.f * y);
		int left = (int) clamp(cx - AREA_SIZE_05, -1000, 1000);
		int top = (int) clamp(cy - AREA_SIZE_05, -1000, 1000);
		int right = (int) clamp(cx + AREA_SIZE_05, -1000, 1000);
		int bottom = (int) clamp(cy + AREA_SIZE_05, -1000, 1000);
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Limits x to the range from min to max inclusive.
	 */
	private float clamp(float x, float min, float max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Tapping the thumbnail does the same as OK and returns the saved paths.
			case R.id.frame_layout_q_container:
			case R.id.tv_ok: {
				closeActivity(RESULT_OK, mPaths);
				break;
			}

			case R.id.tv_back: {
				onBackPressed();
				break;
			}

			case R.id.ll_camera_flash:
				switchFlash();
				break;
		}

	}

	/**
	 * Sends a screen view with the given name to the app's Google Analytics tracker.
	 */
	public void sentScreenGoogleAnalytics(String screenName) {
		Tracker t = ((StreetBeeApplication) getApplication())
				.getTracker(
						StreetBeeApplication.TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Created for each capture and dismissed in onPostExecute.
	 */
	ProgressDialog dialog;

}
