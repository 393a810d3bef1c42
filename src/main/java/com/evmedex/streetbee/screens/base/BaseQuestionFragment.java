/*
 * Shared setup for question pages in the questionnaire pager. initQustion reads the question
 * position from the fragment arguments and takes the QuestionItem from Storage's question list at
 * that index. It must run before initImageTitle, because loadQustionImages reads questionItem.
 * initImageTitle wires a collapsible image header and fills both image views from a locally stored
 * file. onPause saves the task cache each time the page is paused.
 */
package com.evmedex.streetbee.screens.base;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;

import ru.streetbee.app.R;

public abstract class BaseQuestionFragment extends BaseFragment {
	public int currentQustionIndex;
	public QuestionItem questionItem;

	AQuery aq;

	LinearLayout llImageOpenButton;
	LinearLayout llImageClouseButton;
	LinearLayout llFullImageContainer;
	ImageView ivThumbnail;
	ImageView ivFullImage;

	// *********************************************************************************
	public void initQustion() {
		aq = new AQuery(getActivity());
		// Only the position is used from the argument; questionItem below is Storage's own object
		// at that index, not this deserialized copy.
		QuestionItem argumentItem = (QuestionItem) getArguments().getSerializable("QUSTION_ITEM_KEY");
		currentQustionIndex = argumentItem.getQustionPosition();

		questionItem = s.getQustions().get(currentQustionIndex);
		s.setCurrentImageId(questionItem.getQustionid() + "");
	}

	// ****************************************************************************************
	public void initImageTitle(View v) {
		llImageOpenButton = (LinearLayout) v.findViewById(R.id.linear_layout_task_view_image_btn_open);
		llImageClouseButton = (LinearLayout) v.findViewById(R.id.linear_layout_task_view_image_btn_closed);
		llFullImageContainer = (LinearLayout) v.findViewById(R.id.linear_layout_task_view_image_opened_container);
		ivThumbnail = (ImageView) v.findViewById(R.id.image_view_view_task_img_thub);
		ivFullImage = (ImageView) v.findViewById(R.id.image_view_view_task_img_full);

		// Starts hidden; loadQustionImages shows it again only when questionItem is non-null and
		// has a non-empty normal URL.
		llImageOpenButton.setVisibility(View.GONE);

		llImageOpenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Expanding does nothing while the full image view has no drawable, for example
				// when no image was set into it.
				if (ivFullImage != null && ivFullImage.getDrawable() != null) {
					llImageOpenButton.setVisibility(View.GONE);
					llFullImageContainer.setVisibility(View.VISIBLE);
				}
			}
		});

		llImageClouseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				llImageOpenButton.setVisibility(View.VISIBLE);
				llFullImageContainer.setVisibility(View.GONE);
			}
		});

		loadQustionImages();
	}

	// ****************************************************************************************
	public void loadQustionImages() {
		if (questionItem != null) {
			if (!questionItem.getNormalUrl().isEmpty()) {
				llImageOpenButton.setVisibility(View.VISIBLE);

				// The local file name joins the user id, the reserved task id and the file-name
				// part of the URL with no separator, inside the app questions directory; both
				// image views are given this same file.
				String fileName = s.getUser().getUserId() + questionItem.getTaskReservedId()
						+ Utils.getFileName(questionItem.getNormalUrl());
				File file = new File(Utils.getAppQuestionsDir() + fileName);
				ivThumbnail.setImageURI(Uri.fromFile(file));

				file = new File(Utils.getAppQuestionsDir() + fileName);
				ivFullImage.setImageURI(Uri.fromFile(file));
			} else {
				llImageOpenButton.setVisibility(View.GONE);
			}
		}
	}

	// ****************************************************************************************
	// Actiont functions
	// ****************************************************************************************
	@Override
	public abstract void onBackPressed();

	public abstract boolean isValidAanswers();

	public abstract void onFragmentSelected();

	// ****************************************************************************************
	@Override
	public void onPause() {
		super.onPause();
		s.saveTaskCache();
	}
}
