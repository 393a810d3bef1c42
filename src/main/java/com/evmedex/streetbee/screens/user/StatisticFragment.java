/*
 * Loads the account info when the view is created, then fills the statistics views from the reply.
 * One status row per badge is inflated into a container. Badge images load through the shared
 * image loader, and a listener fades each image in only the first time its URI is shown.
 */
package com.evmedex.streetbee.screens.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evmedex.streetbee.model.AccountInfo;
import com.evmedex.streetbee.model.BageStatus;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetAccountInfoRequest;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.streetbee.app.R;

public class StatisticFragment extends BaseFragment implements
		GetAccountInfoRequest.GetAccountInfoListener {

	private TextView tvScore, tvTaskAccepted, tvTaskCompleted, tvGotAll,
			tvGotToday, tvStatus;
	private ImageView ivStatus;
	private LinearLayout llStatus;
	private GetAccountInfoRequest requestInfo;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Kept so that status rows can be inflated later, when the asynchronous reply arrives.
	 */
	private LayoutInflater inflater;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.setEnableSliding(true);
		View root = inflater.inflate(R.layout.statistic_fragment, null);
		tvScore = (TextView) root
				.findViewById(R.id.text_view_statistic_score);
		tvTaskAccepted = (TextView) root
				.findViewById(R.id.text_view_statistic_accepted_tasks);
		tvTaskCompleted = (TextView) root
				.findViewById(R.id.text_view_statistic_completed_task);
		tvGotToday = (TextView) root
				.findViewById(R.id.text_view_statistic_got_today);
		tvGotAll = (TextView) root.findViewById(R.id.text_view_statistic_got_all);
		llStatus = (LinearLayout) root.findViewById(R.id.linear_layout_statistic_status);
		

		this.inflater = inflater;
		
		requestInfo = new GetAccountInfoRequest(getActivity(), root);
		requestInfo.setListener(this);
		requestInfo.execute();
		if ( getActivity() instanceof BaseActivity ) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("statistics_screen");
		}
		return root;
	}
	
	/**
	 * Inflates one row with no parent, sets the badge title, starts loading the badge image into
	 * the row, and appends the row to llStatus.
	 */
	private void addStatusItem(BageStatus statusItem, LayoutInflater inflater ) {
		View view = inflater.inflate(R.layout.status_row, null);
		TextView text = (TextView) view.findViewById(R.id.text_view_score_status);
		ImageView image = (ImageView) view.findViewById(R.id.image_view_score_status);
		text.setText(statusItem.getTitle());
		String url = statusItem.getImage();
		imageLoader.displayImage(url, image, animateFirstListener);
		llStatus.addView(view);
		
	}

	@Override
	public void loadingCompleted(AccountInfo item, String error) {
		// The reply may come after the user has left the screen, when there is nothing to show.
		if ( getActivity() == null ) return;
		if ( item == null ) {
			if ( error.isEmpty() ) {
				Utils.showOkDialog(R.string.unexpected_error, this, getActivity().getSupportFragmentManager());				
			} else {
				Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
			}
		} else {
			String currency = getString(R.string.statistic_currency);
			tvScore.setText("" + Utils.intFmt(item.getAgent_score()));
			tvTaskAccepted.setText("" + item.getJobs_accepted_count());
			tvTaskCompleted.setText("" + item.getJobs_completed_count());
			tvGotToday.setText(Utils.intFmt(item.getMonth_earned()) + currency);
			tvGotAll.setText(Utils.intFmt(item.getTotal_earned()) + currency);
			// Old rows are cleared so that a repeated reply replaces the badges instead of adding
			// more of them.
			llStatus.removeAllViews();
			for ( int i = 0; i < item.getStatus().size(); i++ ) {
				addStatusItem(item.getStatus().get(i), inflater);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		
	}
	
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {

/**
 * Static, so the record of displayed URIs is shared by every listener instance and outlives the
 * fragment. It is synchronized because image loader callbacks may come from several instances.
 * contains walks the list, so each check grows with the number of distinct images.
 */
static final List<String> displayedImages = Collections
		.synchronizedList(new LinkedList<String>());

// Fades in an image only the first time its URI is shown
@Override
public void onLoadingComplete(String imageUri, View view,
		Bitmap loadedImage) {
	// A null bitmap is skipped and not recorded, so a later successful load still fades in.
	if (loadedImage != null) {
		ImageView imageView = (ImageView) view;
		boolean firstDisplay = !displayedImages.contains(imageUri);
		if (firstDisplay) {
			FadeInBitmapDisplayer
					.animate(imageView, 500);
			displayedImages.add(imageUri);
		}
	}
}
}



}
