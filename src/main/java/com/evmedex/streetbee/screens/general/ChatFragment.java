/*
 * Chat for one task. The caller sets mTask; onCreateView then looks up that task's discussion id
 * in the task cache and starts GetMessagesRequest, whose callback replaces the list shown by
 * MessageAdapter. The send button posts the typed text and an optional picked image through
 * SendMessageRequest; on success the messages are fetched again and the input and attachment are
 * reset. Both request callbacks share the same failure path: a no-internet dialog when offline,
 * otherwise the returned error text in an OK dialog.
 */
package com.evmedex.streetbee.screens.general;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.evmedex.streetbee.data.Message;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetMessagesRequest;
import com.evmedex.streetbee.webapi.SendMessageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.streetbee.app.R;

public class ChatFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
		GetMessagesRequest.GetMessagesListener, SendMessageRequest.SendMessageListener {

	EditText etMessage;
	Button btSend;
	ImageButton ibAttache;
	ListView lvChat;
	TextView tvTitle;
	Spinner spSelectTask;
	/**
	 * Must be assigned before onCreateView runs, since it is dereferenced there for the discussion
	 * id and the title.
	 */
	public TaskItem mTask;
	GetMessagesRequest requestMessages;
	SendMessageRequest requestSend;
	MessageAdapter adapter;

	/**
	 * Stays -1 until onCreateView reads it from the task cache.
	 */
	int descussionId = -1;
	/**
	 * Nothing in this class changes it, so every fetch passes 0.
	 */
	int since = 0;
	/**
	 * Picked attachment; it is sent with the next message and is recycled and cleared only after a
	 * successful send.
	 */
	Bitmap bmpSelectedImage;

	ArrayList<Message> items = new ArrayList<Message>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.chat_fragment, null);
		Utils.setNavigationBarTitle(getString(R.string.chat_title));

		lvChat = (ListView) root.findViewById(R.id.list_view_chat);
		btSend = (Button) root.findViewById(R.id.button_chat_send);
		ibAttache = (ImageButton) root.findViewById(R.id.image_button_chat_attach_img);
		etMessage = (EditText) root.findViewById(R.id.edit_text_chat_message);
		tvTitle = (TextView) root.findViewById(R.id.text_view_chat_title);

		btSend.setOnClickListener(this);
		ibAttache.setOnClickListener(this);
		etMessage.addTextChangedListener(this);
		// Disabled until afterTextChanged sees text, so an attachment alone cannot be sent with an
		// empty message.
		btSend.setEnabled(false);

		descussionId = s.getTaskCache().getDiscussionIdByTaskId(mTask.getId());

		Log.d("Chat", "DiscussionId = " + descussionId);

		tvTitle.setText(mTask.getTitle());

		adapter = new MessageAdapter(getActivity(), items);
		lvChat.setAdapter(adapter);

		requestMessages = new GetMessagesRequest(getActivity(), root);
		requestMessages.setListener(this);
		requestMessages.execute(descussionId, since);

		requestSend = new SendMessageRequest(getActivity(), root);
		requestSend.setListener(this);

		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("chats_screen");
		}

		return root;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_button_chat_attach_img:
			// Request code CHAT_REQUEST comes back in onActivityResult, where it is matched modulo
			// 100.
			ImageUtils.getImagesDialog(Const.CHAT_REQUEST, getActivity(), ChatFragment.this);
			break;

		case R.id.button_chat_send:
			// The current bitmap, possibly null, goes with the text; the field is cleared only in
			// the success callback, so a failed send keeps the attachment for a retry.
			requestSend.execute(descussionId, etMessage.getText().toString(), bmpSelectedImage);
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables sending, even spaces only; clearing the field after a send
		// disables it again.
		if (s.length() > 0) {
			btSend.setEnabled(true);
		} else {
			btSend.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onBackPressed() {
		
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void loadingCompleted(ArrayList<Message> result, String error) {
		// A non-null but empty result leaves the current list untouched instead of clearing it.
		if (result != null) {
			if (result.size() > 0) {
				// The list is replaced rather than appended to, because each fetch passes the same
				// since value; selection then moves to the last row, e.g. index 9 for 10 messages.
				items.clear();
				items.addAll(result);
				adapter.notifyDataSetChanged();
				lvChat.setSelection(items.size() - 1);
			}
		} else if (!Utils.isOnLine(getActivity())) {
			Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
		} else {
			Utils.showOkDialog(error, ChatFragment.this, getActivity().getSupportFragmentManager());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("QustionPhoto", "onActivityResult");
		// Matches CHAT_REQUEST modulo 100, so a code like 123 from a nested fragment also counts;
		// CROP_FROM_CAMERA is taken as well.
		if (requestCode % 100 == Const.CHAT_REQUEST || requestCode == Const.CROP_FROM_CAMERA) {
			bmpSelectedImage = ImageUtils.parseActicityResults(requestCode, resultCode, getActivity(), data, 4, 3, 400,
					300);
			if (bmpSelectedImage != null) {
				ibAttache.setImageBitmap(bmpSelectedImage);
			}
		}

	}

	@Override
	public void loadingCompleted(boolean isSuccess, String error) {
		if (isSuccess) {
			// Refetching redraws the list through the other loadingCompleted, which replaces items
			// with the new result.
			requestMessages.execute(descussionId, since);
			etMessage.setText("");
			if (bmpSelectedImage != null) {
				// recycle frees the pixel memory before the reference is dropped; the button goes
				// back to the camera icon so it no longer shows the recycled bitmap.
				bmpSelectedImage.recycle();
			}
			bmpSelectedImage = null;
			ibAttache.setImageResource(R.drawable.icon_chat_camera);
		} else if (!Utils.isOnLine(getActivity())) {
			Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
		} else {
			Utils.showOkDialog(error, ChatFragment.this, getActivity().getSupportFragmentManager());
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter in the process: a given URI fades in over 500
		 * ms only the first time any chat row shows it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	public class MessageAdapter extends ArrayAdapter<Message> {

		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public MessageAdapter(Context context, ArrayList<Message> messages) {
			super(context, 0, messages);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// convertView is not reused; each call inflates the row layout that matches the
			// message direction, since incoming and outgoing rows use different layouts.
			if (getItem(position).isIncoming()) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_dialog_left, null);
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_dialog_rigth, null);

				LinearLayout llImage = (LinearLayout) convertView.findViewById(R.id.linear_layout_chat_dialog_image);
				ImageView ivImage = (ImageView) convertView.findViewById(R.id.image_view_row_chat_attache_img);
				// Only outgoing rows look up an attached photo; incoming rows show text only.
				if (!getItem(position).getPhotoUrl().isEmpty()) {
					llImage.setVisibility(View.VISIBLE);
					imageLoader.displayImage(getItem(position).getPhotoUrl(), ivImage, animateFirstListener);
				} else {
					llImage.setVisibility(View.GONE);
				}
			}

			TextView tvMessage = (TextView) convertView.findViewById(R.id.text_view_chat_row_message);
			tvMessage.setText(getItem(position).getText());
			convertView.setOnClickListener(null);

			return convertView;
		}

	}
}
