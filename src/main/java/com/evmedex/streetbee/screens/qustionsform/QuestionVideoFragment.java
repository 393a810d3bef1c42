/*
 * Lets the user record or pick one video as the answer. The switch button opens a video dialog
 * with VIDEO_REQUEST. The result is parsed into VideoData and refused if it is longer than
 * VIDEO_DURATION; otherwise its thumbnail is shown, and setSwitchOn writes that thumbnail to a
 * file and stores the preview path, the video path and isAnswered = true before saving the task
 * cache. Deleting the video, or a preview file that no longer exists, clears all three fields. The
 * stored answer is restored from the preview file when the view is created.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.evmedex.streetbee.customviews.SwitchButton;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.utils.VideoData;
import com.evmedex.streetbee.utils.VideoUtils;

import java.io.File;

import ru.streetbee.app.R;

public class QuestionVideoFragment extends BaseQuestionFragment implements View.OnClickListener {

	private ImageView ivVideoCover;
	private AQuery aq;
	private ImageButton bPlayVideo;

	private FrameLayout flContainer;

	private SwitchButton sbSwitch;
	private Button bDelete;

	private VideoData videoData;

	public static BaseFragment newInstance(QuestionItem qustionItem) {
		QuestionVideoFragment f = new QuestionVideoFragment();
		Bundle b = new Bundle();
		b.putSerializable("QUSTION_ITEM_KEY", qustionItem);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		initQustion();
		View view = inflater.inflate(R.layout.qustions_fragment_video, container, false);
		initImageTitle(view);

		sbSwitch = ((SwitchButton) view.findViewById(R.id.switch_button));
		flContainer = (FrameLayout) view.findViewById(R.id.frame_layout_q_container);
		bDelete = (Button) view.findViewById(R.id.button_del);
		bPlayVideo = (ImageButton) view.findViewById(R.id.image_button_play_video);
		ivVideoCover = (ImageView) view.findViewById(R.id.image_view_video_cover);


		// The preview container stays hidden until a video is present.
		flContainer.setVisibility(View.INVISIBLE);

		sbSwitch.setOnClickListener(this);
		bDelete.setOnClickListener(this);
		bPlayVideo.setOnClickListener(this);
		sbSwitch.setIcon(SwitchButton.ButtonTypes.Video);

		TextView title = (TextView) view.findViewById(R.id.q_main_qustion_text);
		title.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		title.setLinksClickable(true);

		aq = new AQuery(getActivity(), view);

		// When a preview path is stored and the file still exists, VideoData is rebuilt from the
		// saved path without a thumbnail and the cover is loaded from the file. setSwitchOn then
		// saves again from the cover's drawable, and saveVideoData swallows any failure there.
		if (!questionItem.getUserResponse().videoPreview.isEmpty()) {
			File f = new File(questionItem.getUserResponse().videoPreview);
			if (f.exists()) {
				videoData = new VideoData(questionItem.getUserResponse().videoPath, null);
				aq.id(R.id.image_view_video_cover).image(f, false, 400, null);
				setSwitchOn();
			} else {
				cleareVideoData();
			}
		}

		if(getActivity() instanceof  BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("video_question");
		}

		return view;
	}

	private void setSwitchOn() {
		flContainer.setVisibility(View.VISIBLE);
		sbSwitch.setChecked(true);
		saveVideoData();
	}

	private void setSwitchOff() {
		flContainer.setVisibility(View.INVISIBLE);
		sbSwitch.setChecked(false);
		cleareVideoData();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("QustionVideo", "onActivityResult "+ (requestCode % 100 == Const.VIDEO_REQUEST));
		// Video requests use VIDEO_REQUEST in the last two digits, the same way photo requests use
		// PHOTO_REQUEST.
		if (requestCode % 100 == Const.VIDEO_REQUEST) {
			VideoData result = VideoUtils.parseActicityResults(requestCode, resultCode, getActivity(), data);
			// A null thumbnail means there is no usable result, so nothing is stored or shown.
			if (result.getTumb() != null) {
				long lengh = VideoUtils.getVideoLength(result.getFilePath());
				// Videos longer than VIDEO_DURATION seconds are refused with a warning and are not stored.
				if(lengh>Const.VIDEO_DURATION){
					Utils.showOkDialog(R.string.qustion_video_duration_warning, this, getActivity().getSupportFragmentManager());
				}else{
					videoData = result;
					ivVideoCover.setImageBitmap(videoData.getTumb());
					setSwitchOn();
				}
			}
			// The pager is sent ENABLE_BUTTON_PREV unless this is the question at index 0.
			if(currentQustionIndex!=0){
				QuestionsPagerFragment.hButtonsControl.sendEmptyMessage(QuestionsPagerFragment.ENABLE_BUTTON_PREV);
			}
			
		}
	}

	private void playVideo() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(videoData.getFilePath()), "video/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		
		case R.id.switch_button:
		
			// The dialog is chosen by isUseGallery, and both use VIDEO_REQUEST so the result
			// reaches onActivityResult above.
			if (questionItem.isUseGallery()) {
				VideoUtils.getVideoDialog(Const.VIDEO_REQUEST, getActivity(), this);
			}else{
				VideoUtils.getDialogCameraOnly(Const.VIDEO_REQUEST, getActivity(), this);
			}
			break;

		case R.id.button_del:
			setSwitchOff();
			break;
		case R.id.image_button_play_video:
			playVideo();
			break;
		
		default:
			break;
		}
	}

	/**
	 * The preview file name joins the question type and the bitmap's hashCode. Any exception, such
	 * as a cover that is not a BitmapDrawable or a null videoData, leaves the response unchanged.
	 */
	private void saveVideoData() {
		try {
			Bitmap bm = ((BitmapDrawable) ivVideoCover.getDrawable()).getBitmap();
			String imageName = "image_" + questionItem.getType() + bm.hashCode();
			String path = ImageUtils.bitmapToFile(bm, imageName);
			questionItem.getUserResponse().videoPreview = path;
			questionItem.getUserResponse().videoPath = videoData.getFilePath();
			questionItem.getUserResponse().isAnswered = true;
			s.saveTaskCache();
		} catch (Exception e) {
		}
	}

	/**
	 * Empties both paths, clears isAnswered and saves the cache, so a removed video is not kept as
	 * an answer.
	 */
	private void cleareVideoData() {
		questionItem.getUserResponse().videoPreview = "";
		questionItem.getUserResponse().videoPath = "";
		questionItem.getUserResponse().isAnswered = false;
		s.saveTaskCache();
	}

	@Override
	public void onFragmentSelected() {

	}

	/**
	 * Returns true on every path, so a missing video never blocks the page; an unchecked switch
	 * first clears any stored data.
	 */
	@Override
	public boolean isValidAanswers() {
		if (sbSwitch != null) {
			if (sbSwitch.isChecked()) {
				if (ivVideoCover != null && !questionItem.getUserResponse().videoPath.isEmpty()) {
					return true;
				}
			} else {
				cleareVideoData();
				return true;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		try {
			// Going back saves when a video path is stored and clears otherwise, so the preview
			// file is rewritten from the current cover.
			if (!questionItem.getUserResponse().videoPath.isEmpty()) {
				saveVideoData();
			} else {
				cleareVideoData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
