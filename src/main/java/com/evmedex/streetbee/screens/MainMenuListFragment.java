/*
 * Builds the side menu: a sectioned list of Composer items under a header that shows either a
 * login prompt or the logged-in user's email and avatar. Taps on items, on the login area and on
 * the logout confirmation are passed to the hosting activity through MenuItemListener. The login
 * state is switched by installing a new SectionComposerAdapter built from the full or the short
 * data. Logout clears the user data in Storage and asks FilterFragment, through its static
 * handler, to refresh. Tapping the avatar opens an image picker; the picked bitmap comes back
 * through onActivityResult, is uploaded with SetAvatarRequest and is shown rounded on success.
 */
package com.evmedex.streetbee.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.mainmenu.Data;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetAvatarRequest;
import com.evmedex.streetbee.webapi.SetAvatarRequest;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

import ru.streetbee.app.R;

public class MainMenuListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
	SetAvatarRequest.SetAvatarListener, ISimpleDialogListener, View.OnTouchListener {
	
	/**
	 * getActivity() is cast to this interface without a check in onClick, onItemClick and
	 * onPositiveButtonClicked, so the host activity must implement it.
	 */
	public interface MenuItemListener {
		public void onMenuItemSelected(Composer item);
		
		public void onLoginButtonPressed();
		
		public void onAvatarButtonPressed();
	}
	
	/**
	 * Passed as the dialog's target request code and matched in onPositiveButtonClicked.
	 */
	private static final int LOGOUT_DIALOG = 0;
	
	private AmazingListView lsComposer;
	private SectionComposerAdapter adapter;
	private LinearLayout loginView, userView;
	private ImageView logginIcon, avatarIcon;
	private TextView tvUserName;
	/**
	 * Holds the EXIT item between the tap and the confirmation, so the positive button sends that
	 * same item to the activity.
	 */
	private Composer logoutItem;
	
	private Storage s;
	/**
	 * Kept for the inner adapter, which uses it to inflate rows and load the menu data.
	 */
	private Context mContext;
	
	private GetAvatarRequest request;
	private SetAvatarRequest setAvatarRequest;
	
	/**
	 * Kept from the start of the upload until setAvatartCompleted, so a successful upload can show
	 * the same bitmap.
	 */
	private Bitmap bmpSelectedImage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = this.getActivity();
		
		s = Storage.getInstance(getActivity());
		
		View root = inflater.inflate(R.layout.main_menu_fragment, container, false);
		lsComposer = (AmazingListView) root.findViewById(R.id.lsComposer);
		// configurePinnedHeader casts this view to TextView, so the item_composer_header layout
		// must have a TextView as its root.
		lsComposer.setPinnedHeaderView(inflater.inflate(R.layout.item_composer_header, lsComposer, false));
		
		// Starts with the logged-out menu; initUserInfo swaps in the full one when the user is
		// logged in.
		lsComposer.setAdapter(adapter = new SectionComposerAdapter(false));
		lsComposer.setOnItemClickListener(this);
		
		avatarIcon = (ImageView) root.findViewById(R.id.main_menu_image_avatar);
		avatarIcon.setOnClickListener(this);
		
		userView = (LinearLayout) root.findViewById(R.id.main_menu_user_container);
		
		loginView = (LinearLayout) root.findViewById(R.id.main_menu_login_container);
		loginView.setOnClickListener(this);
		userView.setOnTouchListener(this);
		loginView.setOnTouchListener(this);
		
		logginIcon = (ImageView) root.findViewById(R.id.image_view_menu_icon);
		tvUserName = (TextView) root.findViewById(R.id.main_menu_user_name);
		request = new GetAvatarRequest(getActivity(), root, R.id.main_menu_image_avatar);
		
		initUserInfo();
		return root;
	}
	
	/**
	 * Does nothing for a logged-out user, leaving the views as onCreateView set them. When
	 * loadImage returns false the avatar is fetched from the server, and any exception there is
	 * ignored so the name and the menu are still updated.
	 */
	public void initUserInfo() {
		Log.d("initUserInfo", "UserIsLogged = " + s.getUser().getIsLogged());
		if (s.getUser().getIsLogged()) {
			try {
				if (!request.loadImage())
					request.execute();
			} catch (Exception e) {
			}
			tvUserName.setText(s.getUser().getEmail());
			
			showLoggined();
		}
	}
	
	private void showLoggined() {
		// The adapter field is replaced together with the list's adapter because onItemClick reads
		// items from the field.
		lsComposer.setAdapter(adapter = new SectionComposerAdapter(true));
		userView.setVisibility(View.VISIBLE);
		loginView.setVisibility(View.GONE);
		logginIcon.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike initUserInfo, this always runs the avatar request, then saves the session.
	 */
	public void updateUiUserLoggined() {
		showLoggined();
		
		request.execute();
		tvUserName.setText(s.getUser().getEmail());
		s.saveUserSession();
	}
	
	public void updateUiUserLogout() {
		lsComposer.setAdapter(adapter = new SectionComposerAdapter(false));
		userView.setVisibility(View.GONE);
		loginView.setVisibility(View.VISIBLE);
		logginIcon.setVisibility(View.VISIBLE);
		
		s.getUser().getPersanalInfo().clear();
		s.getUser().setIsLogged(false);
		s.getUser().setUserId("");
		s.cleareCache();
		
		s.saveTaskCache();
		s.saveUserSession();
                
                // Posted last, after the user data are cleared and saved, so FilterFragment's
                // initButtons reads the logged-out state; hUpdateUI is only set once
                // FilterFragment's onCreateView has run.
                FilterFragment.hUpdateUI.sendEmptyMessage(FilterFragment.UPDATE_UI);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event == null)
			return false;
		
		boolean res = false;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
		}
		
		return res;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.main_menu_login_container:
				((MenuItemListener) getActivity()).onLoginButtonPressed();
				break;
			case R.id.main_menu_image_avatar:
				// Request code AVATAR_REQUEST is what the branch in onActivityResult matches with
				// requestCode % 100 == AVATAR_REQUEST.
				ImageUtils.getImagesDialog(Const.AVATAR_REQUEST, getActivity(), this);
				break;
		}
	}
	
	@Override
	public void setAvatartCompleted(Boolean success, String error) {
		if (success) {
			avatarIcon.setImageBitmap(Utils.getRoundedShape(bmpSelectedImage));
		} else {
			Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("MainMenu", "onActivityResult");
		
		// Result code RESULT_CAMERA_FAILED re-launches the camera with code 124. That code also
		// satisfies 124 % 100 == AVATAR_REQUEST, so its result comes back through this same branch.
		if ((requestCode % 100 == Const.AVATAR_REQUEST) || (requestCode == Const.CROP_FROM_CAMERA)) {
			if (resultCode == Const.RESULT_CAMERA_FAILED) {
				ImageUtils.getImageFromStandartCamera(124, getActivity());
			} else {
				// A null bitmap means nothing usable came back, and no upload starts; each upload
				// gets a new SetAvatarRequest.
				bmpSelectedImage = ImageUtils.parseActicityResults(requestCode, resultCode, getActivity(), data);
				if (bmpSelectedImage != null) {
					setAvatarRequest = new SetAvatarRequest(getActivity());
					setAvatarRequest.setListener(this);
					setAvatarRequest.execute(bmpSelectedImage);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Maps the flat list position to a Composer item through the adapter's sections.
		Composer item = adapter.getItem(position);
		Utils.hideKeyBoard(getActivity());
		// EXIT waits for the confirmation dialog; NOT_LOGINED rows are ignored; every other item
		// goes straight to the activity.
		if (item.id == Composer.MenuSection.EXIT) {
			logoutItem = item;
			showLogoutInfo();
		} else if (item.id != Composer.MenuSection.NOT_LOGINED) {
			((MenuItemListener) getActivity()).onMenuItemSelected(item);
		}
	}
	
	private void showLogoutInfo() {
		SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).setMessage(R.string.dialog_logout_warning)
				.setNegativeButtonText(R.string.no).setPositiveButtonText(R.string.yes).setTargetFragment(this, LOGOUT_DIALOG).show();
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == LOGOUT_DIALOG) {
			((MenuItemListener) getActivity()).onMenuItemSelected(logoutItem);
		}
	}
	
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
	
	/**
	 * Flattens a list of (title, items) pairs into one run of positions, section by section.
	 * Example: sections of 2 and 3 items give getCount 5, and position 3 is section 1, item 1.
	 */
	class SectionComposerAdapter extends AmazingAdapter {
		boolean showFullData = false;
		
		List<Pair<String, List<Composer>>> all;
		
		SectionComposerAdapter(boolean showFull) {
			this.showFullData = showFull;
			
			if (showFull)
				all = Data.getAllData(mContext);
			else
				all = Data.getShortData(mContext);
		}
		
		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); ++i) {
				res += all.get(i).second.size();
			}
			return res;
		}
		
		@Override
		public Composer getItem(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); ++i) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return all.get(i).second.get(position - c);
				}
				c += all.get(i).second.size();
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		protected void onNextPageRequested(int page) {
		}
		
		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			// Only the first row of a section shows the section title.
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
				
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}
		
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			// Rows are not recycled: a greyed row would keep its grey text and its click listener,
			// which swallows the taps on the row it is reused for.
			View res = null;
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (res == null) {
				if (getItem(position).id == Composer.MenuSection.NOT_LOGINED) {
					res = vi.inflate(R.layout.item_composer_not_loggined, null);
					res.setOnClickListener(null);
				} else {
					res = vi.inflate(R.layout.item_composer, null);
				}
			}
			
			TextView lName = (TextView) res.findViewById(R.id.lName);
			ImageView ivIcon = (ImageView) res.findViewById(R.id.image_view_icon);
			
			Composer composer = getItem(position);
			lName.setText(composer.name);
			
			// In the short menu, ACTIVE and COMPLETED rows use their selectedIcon and grey text,
			// and the null click listener makes the row take the tap itself so it does not reach
			// onItemClick.
			if (!showFullData && (getItem(position).id == Composer.MenuSection.ACTIVE || getItem(position).id == Composer.MenuSection.COMPLETED)) {
				ivIcon.setImageResource(composer.selectedIcon);
				lName.setTextColor(mContext.getResources().getColor(R.color.grey_font_lite));
				
				res.setOnClickListener(null);
			} else {
				ivIcon.setImageResource(composer.icon);
			}
			return res;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
		}
		
		@Override
		public int getPositionForSection(int section) {
			if (section < 0)
				section = 0;
			if (section >= all.size())
				section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); ++i) {
				if (section == i) {
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); ++i) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}
		
		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); ++i) {
				res[i] = all.get(i).first;
			}
			return res;
		}
	}
}
