/*
 * Shows a map in a confirm or cancel dialog and reports the map's centre back to the target
 * fragment. onCreateDialog inflates the map layout and keeps its MapView, which onClick reads when
 * the user confirms. Both buttons call the matching MapAddressDialogListener method on the target
 * fragment and then dismiss, so that fragment must implement the interface or the casts fail.
 */
package com.evmedex.streetbee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapAddressDialog extends DialogFragment implements
		DialogInterface.OnClickListener {
	public final static String DIALOG_TITLE_KEY = "DIALOG_TITLE_KEY";
	public final static String DIALOG_MESSAGE_KEY = "DIALOG_MESSAGE_KEY";
	public final static String DIALOG_MAP_ADDRESS_KEY = "DIALOG_MAP_ADDRESS_KEY";

	/**
	 * The map's centre when the user confirms, passed as longitude, latitude, matching the
	 * listener's parameter order.
	 */
	private float lat;
	private float lng;
	/**
	 * Set in onCreateDialog and read only by the positive button, to get the centre at the moment
	 * of confirming.
	 */
	private MapView mapView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		String msg = getArguments().getString(DIALOG_MESSAGE_KEY);
		final String title = getArguments().getString(DIALOG_TITLE_KEY);
		final String mapAddress = getArguments().getString(
				DIALOG_MAP_ADDRESS_KEY);
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.yandex_map_frame, null);
		mapView = (MapView) view.findViewById(R.id.map);

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setView(view)
				.setPositiveButton(R.string.q_address_map_ok, this)
				.setNegativeButton(R.string.q_address_map_cancel, this);

		dialog = adb.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The centre's double coordinates are narrowed to float before they are stored and
			// passed on.
			GeoPoint centre = mapView.getMapController().getMapCenter();
			lat = (float) centre.getLat();
			lng = (float) centre.getLon();
			((MapAddressDialogListener) getTargetFragment()).onPositiveClick(lng, lat);
			dismiss();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			((MapAddressDialogListener) getTargetFragment()).onNegativeClick();
			dismiss();
			break;
		}
	}

	/**
	 * Implemented by the target fragment; each button press calls exactly one of these methods
	 * before the dialog is dismissed.
	 */
	public interface MapAddressDialogListener {
		void onPositiveClick(float longitude, float latitude);

		void onNegativeClick();
	}

}
