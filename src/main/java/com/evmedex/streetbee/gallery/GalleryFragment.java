/*
 * Activity that shows the photos of a Media object full-size in a ViewPager, with a thumbnail
 * strip (MediaList) inside a horizontal scroll view, and lets the user rotate, delete, retake or
 * add photos. The Media arrives as an intent extra and is shared by the pager adapter and the
 * thumbnail list, so each edit changes the model, the list and the pager together. New photos come
 * back through onActivityResult and go into ScaleTask, which works off the UI thread but applies
 * each change on it. Any back press returns the edited Media as the result.
 */
package com.evmedex.streetbee.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.NavigateMenuHelper;
import com.evmedex.streetbee.StreetBeeApplication;
import com.evmedex.streetbee.cam.CamActivity;
import com.evmedex.streetbee.customviews.MediaList;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.IOUtil;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;

import ru.streetbee.app.R;

public class GalleryFragment extends FragmentActivity implements
		View.OnClickListener, MediaList.IMediaListEvent {

	// CAMERA intent options
	public static final String INTENT_MAX_SIZE = "max_size";
	public static final String INTENT_ID = "id";
	public static final String INTENT_USE_GALLERY = "use_gallery";
	public static final String INTENT_CAMERA_PATHS = "camera_paths";
	public static final String INTENT_NEED_RESIZE = "need_resize";
	public static final String INTENT_CONTENT = "content";

	protected HorizontalScrollView mScrollView;
	protected int mMaxImageSize;
	protected boolean mIsUseGallery;
	protected Media mMedia;
	protected MediaList mMediaView;
	protected View mAddButton;
	protected TextView mTvOk, mTvRetake;
	protected String mRetakePath;
	protected ViewPager mViewPager;
	protected GalleryAdapter mAdapter;
	protected ImageButton mIbRotate, mIbDelete;

	/**
	 * Scrolls the strip so that thumbnail msg.what + 1 ends at the right edge: the per-item width
	 * is list width / size, times (what + 2), minus the viewport width. Example: a 1000 px list of
	 * 10 items with what = 3 and a 400 px viewport gives 100 * 5 - 400 = 100.
	 */
	private final Handler mScrollUpdateHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (mScrollView != null && mMediaView != null
					&& mMediaView.size() > 0) {
				mScrollView.scrollTo((mMediaView.getWidth() / mMediaView.size())
						* (msg.what + 2) - mScrollView.getWidth(), 0);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_fragment);
		NavigateMenuHelper.hideNavigateionMenu(this);

        findViewById(R.id.fl_rotate).setOnClickListener(this);
        findViewById(R.id.fl_delete).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_retake).setOnClickListener(this);
		mAddButton = findViewById(R.id.button_add);
		mAddButton.setOnClickListener(this);

		// The starting page index defaults to 0 when the extra is absent.
		int index = getIntent().getIntExtra(INTENT_ID, 0);
		mMaxImageSize = getIntent().getIntExtra(INTENT_MAX_SIZE, 0);
		mIsUseGallery = getIntent().getBooleanExtra(INTENT_USE_GALLERY, false);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mMediaView != null) {
					mMediaView.setSelectItem(position);
					updateScroll(position);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		mMediaView = (MediaList) findViewById(R.id.media_list);
		mMediaView.setResId(R.layout.gallery_photo_item, 0,
				R.id.image_view_photo_cover);
		mMediaView.setBG(R.drawable.drawable_blue2);
		mMediaView.setEventListener(this);

		// The Media extra must be present, since print() is called on it at once and a null would
		// throw NullPointerException.
		mMedia = (Media) getIntent().getSerializableExtra(INTENT_CONTENT);
		mMedia.print();

		mAdapter = new GalleryAdapter(mMedia, this);
		mViewPager.setAdapter(mAdapter);
		// Pager and thumbnail list are set to the same index so that they start in step.
		mViewPager.setCurrentItem(index);

		mMediaView.initByMedia(mMedia, 100);

		mMediaView.setSelectItem(index);

		mScrollView = (HorizontalScrollView) findViewById(R.id.sv);

		String[] path = getIntent().getStringArrayExtra(GalleryFragment.INTENT_CAMERA_PATHS);
		// Paths passed in by the caller are imported with retake -1, so they are appended. The
		// resize flag is passed as the task's first argument, which picks the branch that handles
		// only the first path.
		if (path != null && path.length > 0) {
			boolean need_resize = getIntent().getBooleanExtra(
					GalleryFragment.INTENT_NEED_RESIZE, false);
			new ScaleTask(need_resize, -1, index).execute(path);

		} else {
			updateScroll(index + 1);
		}

        refreshTextViews();
        
        //Google analytics
        sentScreenGoogleAnalytics("gallery");
	}

	/**
	 * The id is sent as the message code after 200 ms; earlier messages are not cancelled, so each
	 * queued scroll still runs.
	 */
	public void updateScroll(int id) {
		mScrollUpdateHandler.sendEmptyMessageDelayed(id, 200);
	}

	@Override
	protected void onStart() {
		// Flurry sessions are tracked by hand only below API 14; the session starts before
		// super.onStart and ends after super.onStop.
		if (Build.VERSION.SDK_INT < 14) {
			FlurryAgent.onStartSession(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT < 14) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok: {
			onBackPressed();
			break;
		}
		case R.id.tv_retake: {
			// Request code 20 marks a retake, which onActivityResult uses to replace the current
			// page.
			shot(null, 20);
			break;
		}
		case R.id.fl_delete: {
			// After removal the adapter is reset so the pager rebuilds its pages. The new position
			// is read from the thumbnail list, and -1 there means no items are left, so the
			// activity finishes with the result.
			int index = mViewPager.getCurrentItem();
			if (mMedia.size() > 0) {
				mMedia.remove(index);
				mMediaView.removeItem(index);
				mViewPager.setAdapter(mAdapter);
				index = mMediaView.getSelectIndex();
				if (index == -1) {
					onBackPressed();
				} else{
					mViewPager.setCurrentItem(index);
				}
				refreshTextViews();
			}
			break;
		}
		case R.id.fl_rotate: {
			int id = mViewPager.getCurrentItem();
			// The rotation is written into the EXIF data. Thumbnails are then refreshed and the
			// adapter is reset so the page redraws, and the same position is restored.
			ImageUtils.rotateExif(mMedia.get(id), 90);
			mMediaView.refresh();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(id);
			break;
		}
		case R.id.button_add: {
			// Request code 10 adds new photos to the current Media.
			shot(mMedia, 10);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri selectedImageUri = null;
			String[] paths = null;
			int select_id = 0;
			boolean galery = false;
			if (data != null) {
				selectedImageUri = data.getData();
			}
			// Request codes of 100 and above are read as camera results carrying a path array and
			// a selected index. Lower codes are read as a gallery pick, whose single URI is turned
			// into a file path.
			if (requestCode >= 100) {
				paths = data.getStringArrayExtra(Const.RESULT_CAMERA_PATH);
				select_id = data.getIntExtra(CamActivity.SELECT_ID, 0);
				if (paths != null) {
					Log.d("Select from Camera", "size " + paths.length);
				} else {
					Log.d("Select from Camera", "size null");
				}
			} else {
				Log.d("Select from Gallery", String.valueOf(selectedImageUri));
				if (selectedImageUri != null) {
					galery = true;
					paths = new String[] { Utils.getPath(selectedImageUri, this) };
				}
			}
			if (paths != null) {
				int retake = -1;
				// retake requests replace the current item
				if (requestCode == 120 || requestCode == 20) {
					retake = mViewPager.getCurrentItem();
				}
				new ScaleTask(galery, retake, select_id).execute(paths);
			} else {
				// A code-110 result with no paths only moves the selection to select_id.
				if (requestCode == 110) {
					mMediaView.setSelectItem(select_id);
					mViewPager.setCurrentItem(select_id);
					updateScroll(select_id + 2);
				}
			}
		}
	}

	/**
	 * Shows a gallery-or-camera chooser when the gallery is allowed, otherwise a camera-only
	 * dialog, passing on the request code and the size limit.
	 */
	protected void shot(Media media, int requestType) {
		if (mIsUseGallery) {
			ImageUtils.getImagesDialog(requestType, this, null, media, mMaxImageSize);

		} else {

			ImageUtils.getDialogCameraOnly(requestType, this, null, media, mMaxImageSize);
		}
	}

	@Override
	public void onRemoveButtonTap(int id) {
	}

	private void refreshTextViews() {
        // The add button is hidden while the Media reports it is full.
        mAddButton.setVisibility(mMedia.isFull() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows a progress dialog, processes paths in the background and posts each model and view
	 * change back to the UI thread. It then sets the final selection in onPostExecute.
	 */
	class ScaleTask extends AsyncTask<String, Void, Void> {

		ProgressDialog dialog;
		boolean mGalery;
		int mRetake;
		int mSelectId;

		public ScaleTask(boolean galery, int retake, int select_id) {
			mGalery = galery;
			mRetake = retake;
			mSelectId = select_id;
		}

		@Override
		protected void onPreExecute() {
			dialog = Utils.getProgressDialog(GalleryFragment.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// In gallery mode only params[0] is used; further paths are ignored.
			if (mGalery) {
				doOnePhotoFromGallery(params[0]);
			} else {
				for (int i = 0; i < params.length; i++) {
					doOnePhoto(params[i], false);
				}
			}

			return null;
		}

		/**
		 * With needResize, a scaled copy named by the current time is written to the app media
		 * directory and the EXIF data is copied over. The photo is abandoned for an empty path,
		 * too little free space, or a name not ending in .jpg, which shows a dialog on the UI
		 * thread. Without it the original file is used.
		 */
		private void doOnePhoto(String originalPath, boolean needResize) {
			final File fi;
			if (needResize) {
				final String imageName = "image_"
						+ System.currentTimeMillis() + ".jpg";
				fi = new File(Utils.getAppMediaDir() + imageName);
				if (fi.exists()) {
					fi.delete();
				}

				if (originalPath == null || originalPath.isEmpty()) {
					return;
				}
				if (!IOUtil.isAvialableSpaceMessage(new File(originalPath)
						.length(), GalleryFragment.this)) {
					return;
				}
				if (!originalPath.endsWith(".jpg")) {
					GalleryFragment.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(GalleryFragment.this)
									.setTitle(R.string.information)
									.setMessage(R.string.dialog_not_jpg_format)
									.setPositiveButton(
											R.string.dialog_ok_btn, null)
									.show();
						}
					});
					return;
				}

				Utils.scaledBitmap(originalPath, fi.getAbsolutePath(),
						mMaxImageSize);

				ImageUtils.copyExif(originalPath, fi.getAbsolutePath());

			} else {
				fi = new File(originalPath);
			}

			final String path = fi.getAbsolutePath();

			GalleryFragment.this.runOnUiThread(new Runnable() {
				public void run() {
					if (path != null) {
						// A retake index of 0 or more replaces that slot in both the list and the
						// Media; otherwise the path is appended to both. The pager then jumps to
						// the list's selection.
						if (mRetake >= 0) {
							mMediaView.replace(mRetake, path, 100);
							mMedia.replace(mRetake, path);
						} else {
							mMediaView.addItem(path, 100);
							mMedia.add(path);
						}
						mAdapter.notifyDataSetChanged();
						mViewPager.setAdapter(mAdapter);
						mViewPager.setCurrentItem(mMediaView.getSelectIndex());
						refreshTextViews();
					}
				}
			});

		}

		/**
		 * Gallery photos are used in place, without copying or scaling, after the same empty-path
		 * and free-space checks.
		 */
		private void doOnePhotoFromGallery(final String originalPath) {
			if (originalPath == null || originalPath.isEmpty()) {
				return;
			}
			if (!IOUtil.isAvialableSpaceMessage(new File(originalPath)
					.length(), GalleryFragment.this)) {
				return;
			}

			GalleryFragment.this.runOnUiThread(new Runnable() {
				public void run() {
					if (originalPath != null) {
						if (mRetake >= 0) {
							mMediaView.replace(mRetake, originalPath, 100);
							mMedia.replace(mRetake, originalPath);
						} else {
							mMediaView.addItem(originalPath, 100);
							mMedia.add(originalPath);
						}
						mAdapter.notifyDataSetChanged();
						mViewPager.setAdapter(mAdapter);
						mViewPager.setCurrentItem(mMediaView.getSelectIndex());
						refreshTextViews();

					}
				}
			});

		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Retakes keep the replaced page selected. Gallery appends select the last item: for
			// example, 4 thumbnails give index 3. Camera results use the select_id from the
			// result, and the scroll target is that index + 2.
			if (mRetake >= 0) {
				mMediaView.setSelectItem(mRetake);
				mViewPager.setCurrentItem(mRetake);
			} else {
				if (mGalery) {
					mSelectId = mMediaView.size() - 1;
				}
				mMediaView.setSelectItem(mSelectId);
				mViewPager.setCurrentItem(mSelectId);
				updateScroll(mSelectId + 2);
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onImageTap(int id) {
		// Moving the pager fires onPageSelected, which in turn updates the list selection and the
		// scroll.
		mViewPager.setCurrentItem(id);
	}

	@Override
	public void onRemoveAnimationComplite() {

	}

	@Override
	public void onBackPressed() {
		// Each back press, including OK and deleting the last photo, returns RESULT_OK with the
		// current Media.
		Intent data = new Intent();
		data.putExtra(INTENT_CONTENT, mMedia);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		Log.v("AA", "requestCode " + requestCode);
	}
	
	public void sentScreenGoogleAnalytics(String screenName) {
		// Sends a screen view under the given name to the application's app tracker.
		Tracker t = ((StreetBeeApplication) this.getApplication()).getTracker(
			    StreetBeeApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName(screenName);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
