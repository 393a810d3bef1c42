/*
 * Lets the user attach photos as the answer to a question and keeps them in the response's Media
 * object, which is built with the question's minimum and maximum photo counts. The add button
 * opens a camera-only or camera-or-gallery dialog with PHOTO_REQUEST. Paths or a picked image that
 * come back are sent on to GalleryFragment, and the edited Media it returns under GALLERY_REQUEST
 * is passed to the stored one. The isSwitchOn flag follows Media.isComplete() and becomes the
 * response's isAnswered flag, then the task cache is saved, when the page is validated or the user
 * goes back. Utils.setEnableSliding is turned off while the page is resumed and on again on pause.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evmedex.streetbee.customviews.MediaList;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.gallery.GalleryFragment;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.io.Serializable;

import ru.streetbee.app.R;

public class QuestionPhotoFragment extends BaseQuestionFragment implements View.OnClickListener,
		MediaList.IMediaListEvent {

	private MediaList mMediaList;
	private View mAddButton;
	private TextView mTvTitle;

	/**
	 * Set from photoObject.isComplete() when the view is created, after a gallery result and after
	 * a removal; savePhotoData turns it into isAnswered.
	 */
	private boolean isSwitchOn = false;

	public static BaseFragment newInstance(QuestionItem qustionItem) {
		QuestionPhotoFragment f = new QuestionPhotoFragment();
		Bundle b = new Bundle();
		// The item travels as a Serializable fragment argument under this key.
		b.putSerializable("QUSTION_ITEM_KEY", qustionItem);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initQustion();
		View view = inflater.inflate(R.layout.qustions_fragment_photo, container, false);
		initImageTitle(view);
		mMediaList = ((MediaList) view.findViewById(R.id.media_list));
		mAddButton = view.findViewById(R.id.button_add);
		mAddButton.setOnClickListener(this);

		// A response that has no Media yet gets an empty one sized by the question's min and max,
		// so every later step can use photoObject without a null check.
		if(questionItem.getUserResponse().photoObject == null) {
			questionItem.getUserResponse().photoObject = new Media(questionItem.getMinMediaContent(), questionItem.getMaxMediaContent());
		}

		mMediaList.setEventListener(this);
		mMediaList.setResId(R.layout.qustions_fragment_photo_item, R.id.button_del, R.id.image_view_photo_cover);
		mMediaList.initByMedia(questionItem.getUserResponse().photoObject, 250);

		mTvTitle = (TextView) view.findViewById(R.id.q_main_qustion_text);
		mTvTitle.setMovementMethod(LinkMovementMethod.getInstance());
		mTvTitle.setLinksClickable(true);

		// When the stored photos do not meet the minimum on opening, isAnswered is cleared and the
		// cache saved at once, before any validation runs.
		if (questionItem.getUserResponse().photoObject.isComplete()) {
			setSwitchOn();
		}else{
			questionItem.getUserResponse().isAnswered = false;
			s.saveTaskCache();
		}

		refreshTextView();

		if(getActivity() instanceof  BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("photo_question");
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.setEnableSliding(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.setEnableSliding(true);
	}

	protected void refreshTextView(){
		Media imageContent = questionItem.getUserResponse().photoObject;
		// The title is followed by the count_photo text, which is filled with min, max and current
		// size in that order, for example 1, 3 and 2 for one to three photos with two taken.
		mTvTitle.setText(Utils.toHtmlFormat(questionItem.getTitle())+ "\n"+String.format(getString(R.string.count_photo), imageContent.getMin(), imageContent.getMax(), imageContent.size()));
		// The add button disappears once the Media reports full and comes back after a removal.
		mAddButton.setVisibility(questionItem.getUserResponse().photoObject.isFull() ? View.GONE : View.VISIBLE);
	}

	private void setSwitchOn() {
		isSwitchOn = true;
	}

	private void setSwitchOff() {
		isSwitchOn = false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("QustionPhoto", "onActivityResult " + requestCode);

		// Camera and gallery requests use PHOTO_REQUEST (22) in the last two digits, so a code of 122
		// or 22 passes this test; GALLERY_REQUEST is the result from GalleryFragment.
		if (requestCode % 100 == Const.PHOTO_REQUEST || requestCode == Const.GALLERY_REQUEST || resultCode == Const.RESULT_CAMERA_FAILED) {
			if (resultCode == Activity.RESULT_OK) {
				if(requestCode == Const.GALLERY_REQUEST){
					// GalleryFragment sends the edited Media back under "content". It is passed to
					// photoObject.replace, and the list is rebuilt from it before the completeness
					// flag and title are recomputed.
					Serializable serializable = data.getSerializableExtra("content");
					if(serializable!=null && serializable instanceof Media){
						Media media = (Media) serializable;
						questionItem.getUserResponse().photoObject.replace(media);
						mMediaList.initByMedia(media, 150);
						if (questionItem.getUserResponse().photoObject.isComplete()) {
							setSwitchOn();
						} else {
							setSwitchOff();
						}
						refreshTextView();
					}
				} else {
				Uri chosenImageUri = null;
					boolean galery = false;
					String paths[] = null;
					if (data != null) {
						chosenImageUri = data.getData();
					}
					int selectId = -1;

					// A code of 100 or more is taken as a camera result, with paths under
					// "RESULT_CAMERA_PATH" and an optional "select_id". For example, 122 takes
					// this branch, while 22 takes the gallery branch, where one path is resolved
					// from the returned URI and galery is set true.
					if (requestCode >= 100) {
						paths = data.getStringArrayExtra("RESULT_CAMERA_PATH");
						selectId = data.getIntExtra("select_id", -1);
						Log.d("Select from Camera", "size " + (paths != null ? paths.length : "null"));

					} else {
						Log.d("Select from Gallery", String.valueOf(chosenImageUri));
						if (chosenImageUri != null) {
							galery = true;
							paths = new String[]{Utils.getPath(chosenImageUri, getActivity())};
						}
					}
					// The gallery is opened only if there is at least one path or a selected index
					// of 0 or more.
					if ((paths != null && paths.length > 0) || selectId >= 0) {
						openGallery(selectId, galery, paths);
					}
				}
			} else if (resultCode == Const.RESULT_CAMERA_FAILED) {
				Toast.makeText(getActivity(), "Не удалось подключиться к камере. ", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * needResize is sent only together with camera_paths, and the result comes back through the
	 * activity as request GALLERY_REQUEST.
	 */
	protected void openGallery(int id, boolean needResize, String[] paths) {
		// The intent carries the current Media, the index to show (−1 when none), the size limit
		// and whether the gallery may be used.
		Intent intent = new Intent(getActivity(), GalleryFragment.class);
		questionItem.getUserResponse().photoObject.print();
		intent.putExtra("content", questionItem.getUserResponse().photoObject);
		intent.putExtra("id", id);
		intent.putExtra("max_size", questionItem.getMaxImageSize());
		intent.putExtra("use_gallery", questionItem.isUseGallery());
		if (paths != null && paths.length > 0) {
			intent.putExtra("camera_paths", paths);
			intent.putExtra("need_resize", needResize);
		}
		// The request is started from the activity, not the fragment, so the result is delivered
		// with GALLERY_REQUEST unchanged, to the fragment last reported to the activity: this page reports
		// itself, as the add button's dialog does.
		StartMenuActivity.hFragmentActivity.sendMessage(StartMenuActivity.hFragmentActivity.obtainMessage(StartMenuActivity.FRAGMENT_ACTIVE, this));
		getActivity().startActivityForResult(intent, Const.GALLERY_REQUEST);

	}

	@Override
	public void onClick(final View v) {
		// The dialog is chosen by isUseGallery. Both dialogs get PHOTO_REQUEST, this fragment and
		// the current Media, so their results return to onActivityResult above.
		switch (v.getId()) {
			
			case R.id.button_add: {
				if (questionItem.isUseGallery()) {
					ImageUtils.getImagesDialog(Const.PHOTO_REQUEST, getActivity(), this,
                        questionItem.getUserResponse().photoObject, questionItem.getMaxImageSize());
				}else{
					ImageUtils.getDialogCameraOnly(Const.PHOTO_REQUEST, getActivity(), this,
							questionItem.getUserResponse().photoObject, questionItem.getMaxImageSize());
				}
			}break;
			default:
				break;
		}
	}

	/**
	 * Returns false only when the item or its response is null. An incomplete set of photos still
	 * returns true, with isAnswered cleared, so validation does not hold the user on this page.
	 */
	private boolean savePhotoData() {
		if (questionItem != null && questionItem.getUserResponse() != null) {
			if (isSwitchOn) {
				questionItem.getUserResponse().isAnswered = true;
				s.saveTaskCache();
				questionItem.getUserResponse().photoObject.print();
			} else {
				questionItem.getUserResponse().isAnswered = false;
				s.saveTaskCache();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onFragmentSelected() {

	}

	@Override
	public boolean isValidAanswers() {
		return savePhotoData();
	}

	@Override
	public void onBackPressed() {
		try {
			// Exceptions are swallowed so that going back always proceeds.
			savePhotoData();
		} catch (Exception e) {
		}
	}

	@Override
	public void onRemoveButtonTap(int id) {
		// The completeness flag is recomputed at once, but the title and add button are refreshed
		// only after the removal animation finishes.
		questionItem.getUserResponse().photoObject.remove(id);
		if (questionItem.getUserResponse().photoObject.isComplete()) {
			setSwitchOn();
		}else {
			setSwitchOff();
		}
	}

	@Override
	public void onImageTap(int id) {
		// Tapping a photo opens the gallery at that index with no new paths, so need_resize is not
		// sent.
		openGallery(id,false,null);
	}

	@Override
	public void onRemoveAnimationComplite() {
		refreshTextView();
	}
}
