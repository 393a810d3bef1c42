/*
 * Map screen for choosing an address. It shows a draggable pin, resolves addresses through
 * GetYandexGeocodeRequest and hands the resulting Address back to its target fragment. Before its
 * view is created, currentAddres must be set and the target must implement
 * QustionAddressMapListener, as QuestionAddressFragment arranges. On creation it sends a filled
 * address to the request, or else looks up the user's last location by point. Each tap moves the
 * pin and asks for the address there. OK and close notify the target and pop the target's child
 * back stack, and map gestures tell the target to block its scrolling.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.tasks.map.ScrollMapView;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetYandexGeocodeRequest;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class QuestionAddressMapFragment extends Fragment implements View.OnClickListener, GetYandexGeocodeRequest.GetYandexGeocodeListener, GeoCodeListener, OnMapListener {

    /**
     * Returned to the listener in onPositiveClick. At 0, its default, close and OK also show the
     * pager's buttons again.
     */
    public int tag = 0;
    private ScrollMapView mapView;
    private DragAndDropItem dragItem;
    private MapController mMapController;
    private OverlayManager mOverlayManager;
    private ProgressBar pbGeoCoding;
    private GetYandexGeocodeRequest requstGeoCode;

    public Address currentAddres;
    /**
     * Set only by tap requests and cleared by both geocodingCompleted and onFinishGeoCode. The
     * first request from onCreateView does not set it, so a tap while that request runs starts a
     * second one.
     */
    private boolean isGeocoding = false;

    public interface QustionAddressMapListener {
        //close button
        public void onNegativeClick();

        //ok button
        public void onPositiveClick(Address updatedAddres, int tag);

        //map lock swipe
        public void blockScrollView(boolean isBlock);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.qustions_fragment_address_map, container, false);
        root.findViewById(R.id.addres_map_btn_ok).setOnClickListener(this);
        root.findViewById(R.id.addres_map_btn_close).setOnClickListener(this);
        mapView = (ScrollMapView) root.findViewById(R.id.map);
        pbGeoCoding = (ProgressBar) root.findViewById(R.id.progress_bar_geocoding);

        // The controller and overlay manager must be fetched before showDragObject, which uses
        // both.
        mMapController = mapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        mMapController.addMapListener(this);
        mOverlayManager.getMyLocation().setEnabled(false);
        showDragObject();
        mMapController.setZoomCurrent(defaultZoom);
        // These coordinates are used only when the address is filled; otherwise the last known
        // location replaces them.
        double lat = currentAddres.getLat();
        double lng = currentAddres.getLng();
        requstGeoCode = new GetYandexGeocodeRequest(getActivity(), root);
        requstGeoCode.setListener(this);
        // Shown for the first request; geocodingCompleted hides it again.
        pbGeoCoding.setVisibility(View.VISIBLE);
        if (currentAddres.isAddressFilled()) {
            mMapController.setPositionNoAnimationTo(new GeoPoint(lat, lng));
            requstGeoCode.execute(currentAddres);
        } else {
            // Unfilled address: the map starts at the user's stored last location, which must be
            // non-null here.
            Location userLoc = Storage.getInstance(getActivity()).getUser().getLastLocation();
            lat = userLoc.getLatitude();
            lng = userLoc.getLongitude();
            mMapController.setPositionNoAnimationTo(new GeoPoint(lat, lng));
            requstGeoCode.executeByPoint(currentAddres, lat, lng);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Storage.getInstance(getActivity()).onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Storage.getInstance(getActivity()).onStop();
    }


    private static final float defaultZoom = 15.0f;

    public void showDragObject() {
        Resources res = getResources();
        float density = getResources().getDisplayMetrics().density;
        // A pin offset of 20 dp converted to pixels; density 2.0 gives 40 px, and density 1.5
        // gives 30 px.
        int OffsetY = (int) (20 * density);
        CustomOverlay dragAndDropOverlay = new CustomOverlay(mMapController);
        // The pin starts at the address's stored coordinates, even when the map is centered on the
        // user's location instead.
        dragItem = new DragAndDropItem(new GeoPoint(currentAddres.getLat(), currentAddres.getLng()),
                res.getDrawable(R.drawable.map_pin_new)
        );
        dragItem.setOffsetY(OffsetY);
        dragItem.setDragable(true);
        dragAndDropOverlay.addOverlayItem(dragItem);
        mOverlayManager.addOverlay(dragAndDropOverlay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addres_map_btn_close: {
                // SHOW_BUTTONS and HIDE_BUTTONS, the latter sent before opening this screen, go to the
                // pager's button handler. They are sent only when tag is 0, which is the default.
                if (tag == 0)
                    QuestionsPagerFragment.hButtonsControl.sendEmptyMessage(QuestionsPagerFragment.SHOW_BUTTONS);
                ((QustionAddressMapListener) getTargetFragment()).onNegativeClick();
                // Pops the target's child manager, because openAddressMap added this fragment
                // there with a back-stack entry.
                getTargetFragment().getChildFragmentManager().popBackStack();
                break;
            }
            case R.id.addres_map_btn_ok: {
                if (tag == 0)
                    QuestionsPagerFragment.hButtonsControl.sendEmptyMessage(QuestionsPagerFragment.SHOW_BUTTONS);
                // Marked approved before it is handed back, so the target gets an approved address
                // whatever fields it holds.
                currentAddres.setApproved(true);
                ((QustionAddressMapListener) getTargetFragment()).onPositiveClick(currentAddres, tag);
                getTargetFragment().getChildFragmentManager().popBackStack();
                break;
            }
        }
    }


    private class CustomOverlay extends DragAndDropOverlay {

        public CustomOverlay(MapController mapController) {
            super(mapController);
        }

        @Override
        public int compareTo(Object obj) {
            // Returns 0, so this overlay compares equal to any other overlay.
            return 0;
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            // Converts the tapped screen point to a map point, moves the pin there and centers the
            // map on it, then asks for that point's address. The request is skipped while an
            // earlier tap's request is still running.
            ScreenPoint screenPoint = new ScreenPoint(x, y);
            GeoPoint geoPoint = mMapController.getGeoPoint(screenPoint);
            dragItem.setGeoPoint(geoPoint);
            mMapController.setPositionNoAnimationTo(geoPoint);
            requsteDataInCurrentPoint();
            return super.onSingleTapUp(x, y);
        }

    }

    private void requsteDataInCurrentPoint() {
        if (!isGeocoding) {
            isGeocoding = true;
            pbGeoCoding.setVisibility(View.VISIBLE);
            requstGeoCode.executeByPoint(currentAddres, dragItem.getGeoPoint().getLat(), dragItem.getGeoPoint().getLon());
        }
    }

    @Override
    public void geocodingCompleted(Address result, String error) {
        // A non-null result with an empty error replaces currentAddres and moves the pin and map
        // to its coordinates. Any other case shows the error and keeps the current address. With a
        // result present, error must be non-null for isEmpty.
        if (result != null) {
            if (!error.isEmpty()) {
                Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
            } else {
                currentAddres = result;
                GeoPoint gp = new GeoPoint(currentAddres.getLat(), currentAddres.getLng());
                dragItem.setGeoPoint(gp);
                mMapController.setPositionNoAnimationTo(gp);
            }
        } else {
            Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
        }
        // Runs in every case, so the next tap can start a request.
        pbGeoCoding.setVisibility(View.INVISIBLE);
        isGeocoding = false;
    }

    @Override
    public boolean onFinishGeoCode(GeoCode gc) {
        Log.d("GeoCode", gc.getTitle());
        Log.d("GeoCode", gc.getSubtitle());
        Log.d("GeoCode", gc.getDisplayName());

        try {
            // The display name is split on commas and the parts are taken in order as city,
            // region, country, street and house, without trimming; empty parts are skipped. For
            // "A,B,C", the first three are set, then index 3 throws, and street and house keep
            // their old values.
            String[] str_array = gc.getDisplayName().split(",");
            String city = str_array[0];
            if (!city.isEmpty())
                currentAddres.setCity(city);
            String region = str_array[1];
            if (!region.isEmpty())
                currentAddres.setRegion(region);
            String country = str_array[2];
            if (!country.isEmpty())
                currentAddres.setCountry(country);
            String street = str_array[3];
            if (!street.isEmpty())
                currentAddres.setStreet(street);
            String home = str_array[4];
            if (!home.isEmpty())
                currentAddres.setHouse(home);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isGeocoding = false;
        return false;
    }

    /**
     * Passes the gesture state on to the target, which owns the scrolling view.
     */
    private void blockScrollView(boolean isBlock) {
        ((QustionAddressMapListener) getTargetFragment()).blockScrollView(isBlock);
    }

    @Override
    public void onMapActionEvent(MapEvent event) {
        // A scroll, zoom or scale gesture blocks the parent's scrolling when it begins and
        // releases it when it ends. The move events are ignored.
        switch (event.getMsg()) {
            case MapEvent.MSG_SCROLL_BEGIN:
                blockScrollView(true);
                break;
            case MapEvent.MSG_SCROLL_MOVE:
            case MapEvent.MSG_ZOOM_MOVE:
            case MapEvent.MSG_SCALE_MOVE:
                break;
            case MapEvent.MSG_SCROLL_END:
                blockScrollView(false);
                break;
            case MapEvent.MSG_ZOOM_BEGIN:
                blockScrollView(true);
                break;
            case MapEvent.MSG_ZOOM_END:
                blockScrollView(false);
                break;
            case MapEvent.MSG_SCALE_BEGIN:
                blockScrollView(true);
                break;
            case MapEvent.MSG_SCALE_END:
                blockScrollView(false);
                break;
            default:
                Log.d("Map Evet", "MSG_EMPTY");
                break;
        }
    }

}
