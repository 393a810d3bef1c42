/*
 * Shows the task search filter as radio buttons for location (current place or one of two saved
 * addresses), radius and sort type, and writes each choice into the shared Storage search
 * settings. After a change it posts a message to NewTaskFragment's static handler so the task list
 * updates. onCreateView sets up a static handler through which other screens can ask for
 * initButtons to run again, binds the buttons and calls initButtons. initButtons greys out
 * unapproved addresses, falls back to the current place, checks the buttons matching the stored
 * settings and saves them. geocodingCompleted stores a geocoded address into the user's personal
 * info, chosen by addressId, and forwards action to NewTaskFragment.
 */
package com.evmedex.streetbee.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetYandexGeocodeRequest;

import ru.streetbee.app.R;

public class FilterFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
	GetYandexGeocodeRequest.GetYandexGeocodeListener {

	private RadioButton rbCurrent, rbAddress1, rbAddress2, rbKM3, rbKM5, rbKM10, rbNearest, rbCostly, rbMapSearch;

	/**
	 * Storage singleton holding the user and search settings; it must be assigned before
	 * initButtons or any checked-change callback reads it.
	 */
	private Storage s = null;

	// The first checked-change callback comes from the initial setup and is skipped
	private boolean isInitted = false;

	private GetYandexGeocodeRequest geoRequst;
	/**
	 * action is sent as the message code to NewTaskFragment after geocoding, and addressId picks
	 * which address is overwritten; while addressId keeps its initial -1 it matches neither case,
	 * so only the session save and the message happen.
	 */
	private int action = -1;
	private int addressId = -1;

	/**
	 * Values compared against addressId in geocodingCompleted.
	 */
	public static final int ADDRESS_1 = 1;
	public static final int ADDRESS_2 = 2;
        
        /**
         * Message code that makes hUpdateUI rerun initButtons; MainMenuListFragment sends it after
         * logout.
         */
        public static final int UPDATE_UI = 102;               
        /**
         * Static, so the field is replaced each time onCreateView runs and senders reach the most
         * recently created view; it stays null until the first onCreateView.
         */
        public static Handler hUpdateUI;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.filter_fragment, null);
                
                hUpdateUI = new Handler(){
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        switch (msg.what) {
                            case UPDATE_UI:
                                // initButtons calls getResources, which needs an attached
                                // activity, so the refresh is skipped while the fragment is
                                // detached.
                                if (getActivity() != null)
                                    initButtons();
                                break;


                        }

                    }
                    
                };
                        
		s = Storage.getInstance(getActivity());

		rbCurrent = (RadioButton) root.findViewById(R.id.radio_filter_current_place);
		rbAddress1 = (RadioButton) root.findViewById(R.id.radio_filter_address1);
		rbAddress2 = (RadioButton) root.findViewById(R.id.radio_filter_address2);

		rbKM3 = (RadioButton) root.findViewById(R.id.radio_filter_km3);
		rbKM5 = (RadioButton) root.findViewById(R.id.radio_filter_km5);
		rbKM10 = (RadioButton) root.findViewById(R.id.radio_filter_km10);

		rbNearest = (RadioButton) root.findViewById(R.id.radio_filter_nearest);
		rbCostly = (RadioButton) root.findViewById(R.id.radio_filter_costly);

		rbMapSearch = (RadioButton) root.findViewById(R.id.radio_filter_map_search);

		// All nine buttons share one listener, which tells them apart by view id.
		rbCurrent.setOnCheckedChangeListener(this);
		rbAddress1.setOnCheckedChangeListener(this);
		rbAddress2.setOnCheckedChangeListener(this);
		rbKM3.setOnCheckedChangeListener(this);
		rbKM5.setOnCheckedChangeListener(this);
		rbKM10.setOnCheckedChangeListener(this);
		rbNearest.setOnCheckedChangeListener(this);
		rbCostly.setOnCheckedChangeListener(this);
		rbMapSearch.setOnCheckedChangeListener(this);

		geoRequst = new GetYandexGeocodeRequest(getActivity(), root);
		geoRequst.setListener(this);

		// The setChecked calls inside initButtons fire onCheckedChanged; only the first of those
		// callbacks is skipped, and later ones run through the switch, which saves and posts as a
		// user change would.
		initButtons();

		return root;
	}

	/**
	 * Receives clicks on rbMapSearch, registered in initButtons; the switch has no cases, so a
	 * click does nothing here.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Any exception from the settings, the save or the handler is only logged, so the stored
		// settings can stop matching the buttons on screen.
		try {
			if (!isInitted) {
				isInitted = true;
			} else {
				switch (view.getId()) {
					case R.id.radio_filter_current_place:
						if (isChecked) {
							s.getSearchSettings().setLocation(SearchSettings.SearchLocation.CURRENT_PLACE);
						}
						s.saveSearchSettings();
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						break;
					case R.id.radio_filter_address1:
						if (isChecked) {
							s.getSearchSettings().setLocation(SearchSettings.SearchLocation.ADDRESS_1);
							NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						}
						s.saveSearchSettings();
						break;
					case R.id.radio_filter_address2:
						if (isChecked) {
							s.getSearchSettings().setLocation(SearchSettings.SearchLocation.ADDRESS_2);
							NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						}
						s.saveSearchSettings();
						break;

					case R.id.radio_filter_km3:
						if (isChecked) {
							s.getSearchSettings().setRadius(SearchSettings.SearchRadius.KM_3);
						}
						s.saveSearchSettings();
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						break;
					case R.id.radio_filter_km5:
						if (isChecked) {
							s.getSearchSettings().setRadius(SearchSettings.SearchRadius.KM_5);
						}
						s.saveSearchSettings();
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						break;
					case R.id.radio_filter_km10:
						if (isChecked) {
							s.getSearchSettings().setRadius(SearchSettings.SearchRadius.KM_10);
						}
						s.saveSearchSettings();
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_PLACE);
						break;

					case R.id.radio_filter_nearest:
						if (isChecked) {
							s.getSearchSettings().setType(SearchSettings.SearchType.NEARER);
						}
						s.saveSearchSettings();
						// The search type posts UPDATE_ORDER, while location and radius post
						// UPDATE_PLACE.
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_ORDER);
						break;
					case R.id.radio_filter_costly:
						if (isChecked) {
							s.getSearchSettings().setType(SearchSettings.SearchType.COSTLY);
						}
						s.saveSearchSettings();
						NewTaskFragment.hSearchHandler.sendEmptyMessage(NewTaskFragment.UPDATE_ORDER);
						break;
				}
			}
		} catch (Exception e) {
			Log.d("FilterFragment", "Update failed");
		}
	}

	/**
	 * Approval checks run before the switches so that a location pointing at an unusable address
	 * is moved to CURRENT_PLACE first. Example: stored ADDRESS_2 with address 2 not approved
	 * becomes CURRENT_PLACE and rbCurrent is checked.
	 */
	private void initButtons() {

		Log.d("initButtons", "update");

		// The approved address text replaces the default label; an unapproved one keeps the string
		// resource and is unchecked so it cannot stay selected while disabled.
		if (!s.getUser().getPersanalInfo().getAddres1().isApproved()) {
			rbAddress1.setEnabled(false);
			rbAddress1.setTextColor(getResources().getColor(R.color.grey_font));
			rbAddress1.setText(R.string.filter_addres_1);

			rbAddress1.setChecked(false);

			if (s.getSearchSettings().getLocation() == SearchSettings.SearchLocation.ADDRESS_1) {
				s.getSearchSettings().setLocation(SearchSettings.SearchLocation.CURRENT_PLACE);
			}

		} else {
			rbAddress1.setEnabled(true);
			rbAddress1.setTextColor(getResources().getColor(R.color.white));
			rbAddress1.setText(getAddressText(s.getUser().getPersanalInfo().getAddres1()));
		}

		if (!s.getUser().getPersanalInfo().getAddres2().isApproved()) {
			rbAddress2.setEnabled(false);
			rbAddress2.setTextColor(getResources().getColor(R.color.grey_font));
			rbAddress2.setText(R.string.filter_addres_2);
			rbAddress2.setChecked(false);

			if (s.getSearchSettings().getLocation() == SearchSettings.SearchLocation.ADDRESS_2) {
				s.getSearchSettings().setLocation(SearchSettings.SearchLocation.CURRENT_PLACE);
			}
		} else {
			rbAddress2.setEnabled(true);
			rbAddress2.setTextColor(getResources().getColor(R.color.white));
			rbAddress2.setText(getAddressText(s.getUser().getPersanalInfo().getAddres2()));
		}

		// With both addresses disabled, only the current place is left as a location.
		if (rbAddress1.isEnabled() == false && rbAddress2.isEnabled() == false) {
			s.getSearchSettings().setLocation(SearchSettings.SearchLocation.CURRENT_PLACE);
		}

		switch (s.getSearchSettings().getLocation()) {
			case CURRENT_PLACE:
				rbCurrent.setChecked(true);
				break;
			case ADDRESS_1:
				rbAddress1.setChecked(true);
				break;
			case ADDRESS_2:
				rbAddress2.setChecked(true);
				break;
		}

		switch (s.getSearchSettings().getRadius()) {
			case KM_3:
				rbKM3.setChecked(true);
				break;
			case KM_5:
				rbKM5.setChecked(true);
				break;
			case KM_10:
				rbKM10.setChecked(true);
				break;
		}

		switch (s.getSearchSettings().getType()) {
			case NEARER:
				rbNearest.setChecked(true);
				break;
			case COSTLY:
				rbCostly.setChecked(true);
				break;
		}

		// The final state of rbMapSearch comes from isMapSearch.
		rbMapSearch.setChecked(s.getSearchSettings().isMapSearch());
		rbMapSearch.setOnClickListener(this);

		// Persists any fallback to CURRENT_PLACE made above.
		s.saveSearchSettings();
	}

	/**
	 * Builds a short label by prepending parts, so house then street gives "street, house"; city
	 * and region are used only when house and street are both empty. Example: house "5", street
	 * "Main", city "Town" gives "Main, 5". All parts empty gives "". Each part must be non-null
	 * because isEmpty is called on it.
	 */
	private String getAddressText(Address address) {
		String result = "";

		int count = 0;

		String part1 = address.getHouse();
		String part2 = address.getStreet();
		String part3 = address.getCity();
		String part4 = address.getRegion();

		if (!part1.isEmpty()) {
			if (result.isEmpty())
				result = part1;
			else
				result = part1 + ", " + result;

			count++;
		}

		if (!part2.isEmpty()) {
			if (result.isEmpty())
				result = part2;
			else
				result = part2 + ", " + result;

			count++;
		}

		// count below 1 means neither house nor street was used, and the same test on region means
		// the city was empty too.
		if (!part3.isEmpty() && count < 1) {
			if (result.isEmpty())
				result = part3;
			else
				result = part3 + ", " + result;

			count++;
		}

		if (!part4.isEmpty() && count < 1) {
			if (result.isEmpty())
				result = part4;
			else
				result = part4 + ", " + result;

			count++;
		}

		return result;
	}

	@Override
	public void geocodingCompleted(Address result, String error) {
		// A null result means geocoding failed, and the error text is shown in an OK dialog
		// instead.
		if (result != null) {
			switch (addressId) {
				case FilterFragment.ADDRESS_1:
					s.getUser().getPersanalInfo().setAddres1(result);
					break;
				case FilterFragment.ADDRESS_2:
					s.getUser().getPersanalInfo().setAddres2(result);
					break;
			}

			// The session is saved before the message is posted, so the receiver reads the updated
			// address.
			s.saveUserSession();
			NewTaskFragment.hSearchHandler.sendEmptyMessage(action);
		} else {
			Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
		}
	}
}
