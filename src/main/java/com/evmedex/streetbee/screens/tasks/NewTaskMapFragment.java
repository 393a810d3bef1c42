/*
 * Shows the available tasks as pins on a Yandex map and reloads them for the visible area after
 * the user stops moving the map. onCreateView restores the last saved centre and zoom, builds the
 * overlays and the two web requests, and installs the static handler that other code and the
 * map-move debounce post to. Map scroll, zoom and scale events call sendMapRequst, which posts a
 * delayed message; sendRequst then runs a task search sized to the screen. Its result goes to
 * Storage, then the ongoing-task request runs, and only after that does reinitPoints redraw the
 * pins. isLoading and a disabled map keep a second search from starting while one is running.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.FragmentX;
import com.evmedex.streetbee.screens.tasks.map.GroupBalloonItem;
import com.evmedex.streetbee.screens.tasks.map.GroupOverlayItem;
import com.evmedex.streetbee.screens.tasks.map.TaskBalloonItem;
import com.evmedex.streetbee.screens.tasks.map.UserBalloonItem;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetOngoingTaskListRequest;
import com.evmedex.streetbee.webapi.GetTaskListRequest;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class NewTaskMapFragment extends FragmentX implements OnBalloonListener, View.OnClickListener,
        GetTaskListRequest.GetTaskListListener, OnMapListener, GetOngoingTaskListRequest.GetOngoingTaskListListener {

    /**
     * Private message code for the delayed map-move request; the public codes below are the ones
     * outside code can post to hUpdateDataHandler.
     */
    private static final int UPDATE_MAP_REQUEST = 7;
    /**
     * Static so other classes can post to it. It is created in onCreateView and set to null in
     * onDestroyView, so it is null whenever this fragment has no view.
     */
    public static Handler hUpdateDataHandler;
    public static final int UPDATE_PLACE = 1;
    public static final int MAP_SEARCHE = 4;
    public static final int ENABLE_MAP = 5;
    public static final int DISABEL_MAP = 6;

    private View zoomInButton;
    private View zoomOutButton;

    private View centerButton;
    private MapView mapView;
    private Button ibRefrashe;
    private ArrayList<TaskItem> avalibleTasks;

    private MapController mMapController;
    private OverlayManager mOverlayManager;
    private Overlay mTaskPinsOverlay;


    private NonHierarchicalDistanceBasedAlgorithm<TaskItem> mClusterManager;
    private Set<? extends Cluster<TaskItem>> mClusters;

    private OverlayItem userPinOverlay = null;

    /**
     * When the zoom is strictly above this, reinitPoints groups only tasks at identical positions.
     * At this zoom or below, it uses distance-based clustering.
     */
    private static final int MIN_CLUSTER_ZOOM = 15;
    private Button globalTaskButton;

    private Storage storage;

    private GetTaskListRequest dataTask;
    private ProgressBar progressBar;

    /**
     * Gates sendRequst, so map moves trigger a search only while this is true. It follows the
     * search settings at creation and on each MAP_SEARCHE message.
     */
    private boolean isMapSearch = false;

    /**
     * Set when a search starts. It is cleared only by loadingFailed or by the ongoing-task
     * loadingCompleted, so the whole two-request chain counts as one load.
     */
    private boolean isLoading = false;

    private GetOngoingTaskListRequest requstActiveTasks;

    public static void showNoAdressIsEmpty(FragmentActivity activity) {
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setMessage(R.string.dialog_no_avialable_interrogations)
                .setTitle(R.string.dialog_warning_title)
                .setPositiveButtonText(R.string.dialog_ok_btn)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setNavigationBarTitle(getString(R.string.main_menu_task_title));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.setActiveFragment(this);
        hUpdateDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case UPDATE_PLACE:
                        // Recentres on the point chosen by the search settings; initLocation also
                        // resets the zoom span from the radius setting.
                        mMapController.setPositionNoAnimationTo(initLocation());
                        break;
                    case MAP_SEARCHE:
                        // The setting is read again here, so the message itself carries no on/off
                        // value.
                        if (storage.getSearchSettings().isMapSearch()) {
                            initMapSearch();
                        } else {
                            stopMapSearch();
                        }
                        break;
                    case ENABLE_MAP:
                        // Enabling the map turns sliding off, and DISABEL_MAP below does the
                        // reverse, so only one of them takes gestures at a time.
                        if (mMapController != null) {
                            mMapController.setEnabled(true);
                            Utils.setEnableSliding(false);
                        }
                        break;
                    case DISABEL_MAP:
                        if (mMapController != null) {
                            mMapController.setEnabled(false);
                            Utils.setEnableSliding(true);
                        }
                        break;
                    case UPDATE_MAP_REQUEST:
                        // Debounce: the message carries the centre captured when it was posted. If
                        // the map moved again meanwhile, the centres differ and this message is
                        // dropped, because the newer move posted its own. Example: the user stops
                        // at A, then drags to B within the delay; A's message sees centre B and
                        // does nothing, and B's message sends the request.
                        GeoPoint p = mMapController.getMapCenter();

                        GeoPoint reqP = (GeoPoint) msg.obj;
                        if (p.equals(reqP)) {
                            sendRequst();
                        }


                        break;
                    default:
                        break;
                }
            }
        };

        storage = Storage.getInstance(getActivity());
        View root = inflater.inflate(R.layout.new_task_map_fragment, container, false);
        ibRefrashe = (Button) root.findViewById(R.id.button_map_task_refrashe);
        ibRefrashe.setOnClickListener(this);

        centerButton = root.findViewById(R.id.button_map_center);
        centerButton.setOnClickListener(this);


        zoomInButton = root.findViewById(R.id.button_map_plus);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = root.findViewById(R.id.button_map_minus);
        zoomOutButton.setOnClickListener(this);

        globalTaskButton = (Button) root.findViewById(R.id.button_global_quest);
        globalTaskButton.setOnClickListener(this);

        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar_map);
        progressBar.setVisibility(View.INVISIBLE);
        mapView = (MapView) root.findViewById(R.id.map);

        mMapController = mapView.getMapController();

        mOverlayManager = mMapController.getOverlayManager();

        mClusterManager = new NonHierarchicalDistanceBasedAlgorithm<TaskItem>();

        mMapController.addMapListener(this);

        float lat = Utils.loadFloatFromPref(getActivity(), "last_lat");
        float lng = Utils.loadFloatFromPref(getActivity(), "last_long");
        float zoom = Utils.loadFloatFromPref(getActivity(), "last_zoom");
        GeoPoint p = new GeoPoint(lat, lng);
        // A saved latitude and longitude of -1 both mean no saved position. The map then starts at
        // the location from the search settings, at zoom 10.
        if (lat == -1 && lng == -1) {
            p = initLocation();
            zoom = 10;
        }


        // The first time the map is shown, zoom 10 is used even if a saved zoom exists.
        if (Utils.isFirstRun(getActivity(), "mapFirstShow")) {
            zoom = 10;
        }


        mMapController.setPositionNoAnimationTo(p);
        mMapController.setZoomCurrent(zoom);


        initLocation();
        showUserLocationPin();
        // This only computes clusters. Pins are drawn later by reinitPoints, after
        // mTaskPinsOverlay exists.
        groupTasks();
        globalTasks();

        // addSingleTaskPin, addGroupPin and reinitPoints all write into this overlay, so none of
        // them may run before this line.
        mTaskPinsOverlay = new Overlay(mMapController);
        mOverlayManager.addOverlay(mTaskPinsOverlay);


        // Both requests report back to this fragment: the task list to
        // loadingCompleted(ArrayList), and the ongoing tasks to loadingCompleted(ArrayList,
        // String).
        dataTask = new GetTaskListRequest(getActivity(), root);
        dataTask.setTaskListListener(this);

        requstActiveTasks = new GetOngoingTaskListRequest(getActivity(), root);
        requstActiveTasks.setListener(this);

        if (storage.getSearchSettings().isMapSearch()) {
            initMapSearch();
        }

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("tasks_on_map_tab");
        }

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.setActiveFragment(null);
        // The map listener is removed a few lines below, so map events stop calling sendMapRequst,
        // which needs this handler.
        hUpdateDataHandler = null;
        ibRefrashe.setOnClickListener(null);
        centerButton.setOnClickListener(null);
        zoomInButton.setOnClickListener(null);
        zoomOutButton.setOnClickListener(null);
        globalTaskButton.setOnClickListener(null);
        mMapController.removeMapListener(this);
        mTaskPinsOverlay.clearOverlayItems();
        mOverlayManager.removeOverlay(mTaskPinsOverlay);
    }

    private void initMapSearch() {
        isMapSearch = true;

    }

    private void stopMapSearch() {
        isMapSearch = false;
    }

    /**
     * Stores the current centre and zoom in preferences, which onCreateView reads on the next
     * start. It then schedules the debounced UPDATE_MAP_REQUEST.
     */
    private void sendMapRequst() {
        GeoPoint p = mMapController.getMapCenter();
        Utils.saveFloatToPref(getActivity(), "last_lat", (float) p.getLat());
        Utils.saveFloatToPref(getActivity(), "last_long", (float) p.getLon());
        Utils.saveFloatToPref(getActivity(), "last_zoom", mMapController.getZoomCurrent());
        Message m = new Message();
        m.obj = p;
        m.what = UPDATE_MAP_REQUEST;
        hUpdateDataHandler.sendMessageDelayed(m, Const.UPDATE_MAP_DELAY);


    }

    @Override
    public void onPause() {
        super.onPause();
        if (hUpdateDataHandler != null) {
            // Drops any pending debounced request, so a search cannot start while the fragment is
            // paused.
            hUpdateDataHandler.removeCallbacksAndMessages(null);
        }
    }

    private void sendRequst() {
        try {
            // Only one search runs at a time. The map stays disabled until loadingFailed or the
            // ongoing-task callback turns it back on.
            if (isMapSearch && !isLoading) {
                isLoading = true;
                mMapController.setEnabled(false);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        // Takes the geo points at the top-left and bottom-left corners of the map
                        // view. Half the distance between them is the search radius. Example: if
                        // the view spans 4 km from top to bottom, the radius is 2 km, in whatever
                        // unit Utils.getDistance returns.
                        GeoPoint gpTop = mMapController.getGeoPoint(new ScreenPoint(
                                0,
                                0));
                        GeoPoint gpBottom = mMapController.getGeoPoint(new ScreenPoint(
                                0,
                                mMapController.getHeight()));
                        float radius = Utils.getDistance(gpTop, gpBottom) / 2;
                        GeoPoint p = mMapController.getMapCenter();
                        // The centre and radius are written into the shared search settings, and
                        // that settings object is then passed to the request.
                        storage.getSearchSettings().setSerachPoint(p);
                        storage.getSearchSettings().setCurrentRadius(radius);
                        dataTask.executeSilent(storage.getSearchSettings());

                    }

                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private GeoPoint initLocation() {
        // Turns off the map's built-in my-location layer; the user pin is drawn separately by
        // addUserOverlay.
        mOverlayManager.getMyLocation().setEnabled(false);
        GeoPoint p = new GeoPoint();


        // CURRENT_PLACE uses the user's last known location, and ADDRESS_1 uses the first address.
        // Any other value falls to the second address. If reading the location throws, p stays a
        // default GeoPoint.
        if (storage.getSearchSettings().getLocation() == SearchSettings.SearchLocation.CURRENT_PLACE) {
            try {
                p = getUserLocation();

            } catch (Exception e) {
                e.printStackTrace();

            }
        } else if (storage.getSearchSettings().getLocation() == SearchSettings.SearchLocation.ADDRESS_1) {
            Address a = storage.getUser().getPersanalInfo().getAddres1();
            p = new GeoPoint(a.getLat(), a.getLng());
        } else {
            Address a = storage.getUser().getPersanalInfo().getAddres2();
            p = new GeoPoint(a.getLat(), a.getLng());
        }
        // Radius values not listed in the switch keep the 5000 m default.
        float distance = 5000;
        switch (storage.getSearchSettings().getRadius()) {
            case KM_3:
                distance = 3000;
                break;
            case KM_5:
                distance = 5000;
                break;
            case KM_10:
                distance = 10000;
                break;


        }
        // Converts metres to degrees as a fraction of the 40,008 km circumference. Example: 3000 *
        // 360 / 40008000 ≈ 0.027 degrees. The same value is used for both axes.
        float latDelta = distance * 360 / 40008000;
        float lonDelta = distance * 360 / 40008000;
        mMapController.setZoomToSpan(latDelta, lonDelta);


        return p;


    }

    private GeoPoint getUserLocation() {
        Double lat = storage.getUser().getLastLocation().getLatitude();
        Double lng = storage.getUser().getLastLocation().getLongitude();
        return new GeoPoint(lat, lng);
    }

    /**
     * Tasks without coordinates get no pin. The balloon text holds the task id, which
     * onBalloonViewClick parses to find the task again.
     */
    public void addSingleTaskPin(TaskItem task) {
        if (task.getLat() != null && task.getLon() != null) {
            GeoPoint p = new GeoPoint(task.getLat(), task.getLon());
            OverlayItem overlayItem = new OverlayItem(p, getResources().getDrawable(task.getResIdForPin()));
            TaskBalloonItem balloonItem = new TaskBalloonItem(getActivity(), overlayItem.getGeoPoint());
            balloonItem.setTaskInfo(task);

            balloonItem.setOnBalloonListener(this);
            balloonItem.setText("" + task.getId());
            overlayItem.setBalloonItem(balloonItem);
            mTaskPinsOverlay.addOverlayItem(overlayItem);


        }

    }

    /**
     * The balloon text "group" is how onBalloonViewClick tells a group balloon from a task
     * balloon. The cluster's tasks are copied into balloon.tasks for that click.
     */
    public void addGroupPin(Cluster<TaskItem> cluster) {
        GeoPoint p = new GeoPoint(cluster.getPosition().latitude, cluster.getPosition().longitude);
        GroupOverlayItem taskOverlay = new GroupOverlayItem(p, cluster.getSize(), getActivity());
        String text = getString(R.string.group_from);
        String textTask = getString(R.string.tasks);
        GroupBalloonItem balloon = new GroupBalloonItem(getActivity(), p, new ArrayList<TaskItem>());
        balloon.tasks.addAll(cluster.getItems());
        // Builds the title by joining two resource strings around the count, e.g. group_from + 3 +
        // tasks.
        balloon.setTitleText(text + cluster.getSize() + textTask);
        balloon.setOnBalloonListener(this);
        balloon.setText("group");
        taskOverlay.setBalloonItem(balloon);
        mTaskPinsOverlay.addOverlayItem(taskOverlay);
    }


    /**
     * Counts tasks in the full list that lack coordinates. These can never be pins, so they are
     * reachable only through this button, which shows the count and uses the grey style when it is
     * zero.
     */
    public void globalTasks() {
        int count = 0;
        for (TaskItem item : Storage.getInstance(getActivity()).getAvalibleTasksList()) {
            if (item.getLat() == null || item.getLon() == null) {
                count++;
            }
        }
        globalTaskButton.setText(String.valueOf(count));
        if (count != 0) {
            globalTaskButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.no_address_ico));
            globalTaskButton.setTextColor(getActivity().getResources().getColor(R.color.no_adres_color_enable));
        } else {
            globalTaskButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.no_address_ico_1_grey));
            globalTaskButton.setTextColor(getActivity().getResources().getColor(R.color.no_adres_color_disable));
        }
    }

    /**
     * Replaces the clusterer's contents with the tasks that have coordinates and stores its
     * clusters for the current zoom in mClusters.
     */
    public void groupTasks() {
        avalibleTasks = Storage.getInstance(getActivity()).getAvalibleTasksMap();
        mClusterManager.clearItems();
        mClusterManager.addItems(avalibleTasks);
        mClusters = mClusterManager.getClusters(mMapController.getZoomCurrent());

    }

    public void showUserLocationPin() {
        if (storage.getUser().isLocationDefined()) {
            addUserOverlay();
        }
    }


    /**
     * Each call adds a new overlay holding one user pin. centerMap calls it only while
     * userPinOverlay is still null.
     */
    private void addUserOverlay() {
        Resources res = getResources();
        Overlay overlay = new Overlay(mMapController);
        Double lat = storage.getUser().getLastLocation().getLatitude();
        Double lng = storage.getUser().getLastLocation().getLongitude();
        userPinOverlay = new OverlayItem(new GeoPoint(lat, lng), res.getDrawable(
                R.drawable.user_location));
        UserBalloonItem ballon = new UserBalloonItem(getActivity(), userPinOverlay.getGeoPoint());
        String text = getString(R.string.map_user_location);
        ballon.setTitleText(text);
        userPinOverlay.setBalloonItem(ballon);
        overlay.addOverlayItem(userPinOverlay);
        mOverlayManager.addOverlay(overlay);
    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem arg0) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem arg0) {

    }

    @Override
    public void onBalloonHide(BalloonItem arg0) {

    }

    @Override
    public void onBalloonShow(BalloonItem item) {
        Log.d("Baloon priority", String.valueOf(item.getPriority()));


    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View v) {
        // Acts only when the parent fragment is a NewTaskFragment.
        if (getParentFragment() instanceof NewTaskFragment) {


            // Task balloons carry the numeric id as text and group balloons carry "group". The id
            // is looked up in the stored map list; the first match is selected, and nothing
            // happens if none matches.
            if (!balloonItem.getText().toString().contains("group")) {
                Integer id = Integer.parseInt(balloonItem.getText().toString());
                ArrayList<TaskItem> avalibleTasks = Storage.getInstance(getActivity()).getAvalibleTasksMap();
                for (int i = 0; i < avalibleTasks.size(); i++) {
                    if (avalibleTasks.get(i).getId() == id) {
                        ((NewTaskFragment) getParentFragment()).onTaskItemSelected(avalibleTasks.get(i));
                        break;
                    }
                }
            } else {
                ((NewTaskFragment) getParentFragment()).onTaskItemsGroupSelected(((GroupBalloonItem) balloonItem).tasks);
            }

        }


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_map_task_refrashe:
                // Reloads with the current settings, without checking isLoading or isMapSearch and
                // without disabling the map. The callbacks hide the progress bar again.
                progressBar.setVisibility(View.VISIBLE);
                dataTask.executeSilent(storage.getSearchSettings());
                break;
            case R.id.button_map_center:
                centerMap();
                break;
            case R.id.button_global_quest:
                ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();
                for (TaskItem item : Storage.getInstance(getActivity()).getAvalibleTasksList()) {
                    if (item.getLat() == null || item.getLon() == null) {
                        tasks.add(item);
                    }
                }

                if (tasks.size() > 0) {
                    // The tasks are stored before the message is sent, so the handler can read
                    // them from Storage.
                    storage.setGroupTasks(tasks);
                    // BaseActivity's fragment-control handler handles TASK_GLOBAL_ITEMS_SELECTED.
                    BaseActivity.hFragmentControl.sendEmptyMessage(BaseActivity.TASK_GLOBAL_ITEMS_SELECTED);
                } else {
                    showNoAdressIsEmpty(getActivity());
                }


                break;
            case R.id.button_map_plus:
                zoomInMap();
                break;
            case R.id.button_map_minus:
                zoomOutMap();
                break;

            default:
                break;
        }

    }

    private void zoomOutMap() {
        float zoom = mMapController.getZoomCurrent();
        Log.d("NewTaskMapFragment", "zoom = " + zoom);
        // Zoom 10 is the lower limit: at 10 or below nothing happens, while 10.5 still zooms out.
        // Zooming in has no limit here.
        if (zoom > 10)
            mMapController.zoomOut();
    }

    private void zoomInMap() {
        mMapController.zoomIn();
    }

    private void centerMap() {

        // The no-GPS dialog does not stop centring: if a last location is known, the map still
        // moves to it.
        if (!storage.isLocationEnable()) {
            Utils.showNoGpsDialog(getActivity());
        }

        if (storage.getUser().isLocationDefined()) {
            // The user pin is created here if it was not created at start. It is then moved to the
            // latest location before the map animates there.
            if (userPinOverlay == null) {
                addUserOverlay();
            }
            userPinOverlay.setGeoPoint(getUserLocation());
            mMapController.setPositionAnimationTo(getUserLocation());
        }
    }

    @Override
    public void loadingCompleted(ArrayList<TaskItem> result) {
        ArrayList<TaskItem> mapTasks = new ArrayList<TaskItem>();
        for (TaskItem item : result) {
            if (item.getLat() != null && item.getLon() != null) {
                mapTasks.add(item);
            }
        }

        Storage.getInstance(getActivity()).setAvalibleTasksList(result);
        Storage.getInstance(getActivity()).setAvalibleTasksMap(mapTasks);
        requstActiveTasks.executeSilent();


    }

    /**
     * Refreshes the no-address count and removes every task pin before redrawing.
     */
    public void reinitPoints() {
        globalTasks();
        mTaskPinsOverlay.clearOverlayItems();
        if (mMapController.getZoomCurrent() > MIN_CLUSTER_ZOOM) {
            List<TaskItem> sorted = new ArrayList<>();
            for (TaskItem taskItem : storage.getAvalibleTasksMap()) {
                if (taskItem.getLat() != null && taskItem.getLon() != null) {
                    sorted.add(taskItem);
                }
            }

            // Orders the tasks by descending latitude and treats equal positions as equal.
            Collections.sort(sorted, new Comparator<TaskItem>() {
                @Override
                public int compare(TaskItem o1, TaskItem o2) {
                    if (o1.getLat().equals(o2.getLat()) && o1.getLon().equals(o2.getLon())) {
                        return 0;
                    }
                    return o2.getLat().compareTo(o1.getLat());
                }
            });

            StaticCluster<TaskItem> currentCluster = null;

            // Consecutive tasks with the same position join the current cluster. A different
            // position flushes it as a single pin (size 1) or a group pin. Example: A and B at one
            // point followed by C elsewhere give a group pin of 2 and a single pin for C.
            for (TaskItem task : sorted) {
                if (currentCluster == null) {
                    currentCluster = new StaticCluster<TaskItem>(task.getPosition());
                    currentCluster.add(task);
                } else if (currentCluster.getPosition().equals(task.getPosition())) {
                    currentCluster.add(task);
                } else {
                    if (currentCluster.getSize() == 1) {
                        addSingleTaskPin(currentCluster.getItems().iterator().next());
                    } else {
                        addGroupPin(currentCluster);
                    }
                    currentCluster = new StaticCluster<TaskItem>(task.getPosition());
                    currentCluster.add(task);

                }
            }
            // the last collected cluster is not flushed inside the loop
            if (currentCluster != null) {
                if (currentCluster.getSize() == 1) {
                    addSingleTaskPin(currentCluster.getItems().iterator().next());
                } else {
                    addGroupPin(currentCluster);
                }
            }
        } else {
            // Recomputes the distance clusters for the current zoom. Clusters of one task are
            // drawn as ordinary task pins.
            groupTasks();
            for (Cluster<TaskItem> cluster : mClusters) {
                if (cluster.getSize() == 1) {
                    addSingleTaskPin(cluster.getItems().iterator().next());
                } else {
                    addGroupPin(cluster);
                }
            }
        }
    }

    @Override
    public void loadingFailed(String text) {
        // An empty text shows no dialog. Otherwise, an offline device gets the no-internet dialog,
        // and an online one sees the text in an OK dialog.
        if (!text.isEmpty()) {
            if (!Utils.isOnLine(getActivity()))
                Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
            else
                Utils.showOkDialog(text, this, getActivity().getSupportFragmentManager());
        }
        progressBar.setVisibility(View.INVISIBLE);
        isLoading = false;
        mMapController.setEnabled(true);

    }

    @Override
    public void onMapActionEvent(MapEvent event) {
        switch (event.getMsg()) {
            // Scroll end only re-queries. Zoom end and scale end also redraw the pins for the new
            // zoom.
            case MapEvent.MSG_SCROLL_END:
                Log.d("Map Evet", "MSG_SCROLL_END");
                sendMapRequst();
                break;
            case MapEvent.MSG_ZOOM_END:
                reinitPoints();
                sendMapRequst();
                break;
            case MapEvent.MSG_SCALE_END:
                reinitPoints();
                sendMapRequst();
                break;
            default:
                break;
        }
    }

    @Override
    public void loadingCompleted(ArrayList<TaskItem> result, String error) {
        if (result != null) {
            ArrayList<TaskItem> storedTasks = Storage.getInstance(getActivity()).getAvalibleTasksList();
            if (storedTasks != null)
                storedTasks.addAll(result);
            Storage.getInstance(getActivity()).setAvalibleTasksList(storedTasks);

            ArrayList<TaskItem> storedMapTasks = Storage.getInstance(getActivity()).getAvalibleTasksMap();
            if (storedMapTasks != null) {
                for (TaskItem item : result) {
                    if (item.getLat() != null && item.getLon() != null) {
                        storedMapTasks.add(item);
                    }
                }
            }

            Storage.getInstance(getActivity()).setAvalibleTasksMap(storedMapTasks);
        }
        reinitPoints();
        mMapController.setEnabled(true);
        isLoading = false;
        progressBar.setVisibility(View.INVISIBLE);

    }
}
