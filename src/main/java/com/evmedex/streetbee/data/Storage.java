/*
 * Holds the app's shared in-memory state behind one lazily created instance and ties it to
 * location tracking. Task lists, questions and the current image id live only in memory. Search
 * settings, the user profile and the task cache are loaded on first access through their savers
 * and written back only when a save method is called. Location comes from platform GPS and network
 * listeners registered in initLocationManager, and from a Google Play services client built by
 * initGooglePlayService. Most location callbacks funnel into updateUserLocation, which copies the
 * freshest fix into the loaded user.
 */
package com.evmedex.streetbee.data;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.evmedex.streetbee.data.savers.SearchSettingsManager;
import com.evmedex.streetbee.data.savers.TaskCache;
import com.evmedex.streetbee.data.savers.TaskManager;
import com.evmedex.streetbee.data.savers.UserProfileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Receives callbacks from both the platform location service and the Google Play client, so one
 * object reacts to connection and location events.
 */
public class Storage implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String STORAGE_QUESTIONS = "storage_questions";
    /**
     * Created by the first getInstance call; the context given then is kept for the life of the
     * process, and contexts passed on later calls are ignored.
     */
    private static Storage instance = null;
    public Context mContext = null;
    public boolean isActive = false;
    /**
     * The only state written to and read back from the saved-instance Bundle; it starts as an
     * empty list rather than null.
     */
    private ArrayList<QuestionItem> mQustions = new ArrayList<QuestionItem>();
    private UserProfile mUser = null;
    private SearchSettings mSearchSettings = null;
    /**
     * These lists start null and are created empty on first get, so their getters never return
     * null even after a setter stored null.
     */
    private ArrayList<TaskItem> avalibleListTasks = null;
    private ArrayList<TaskItem> avalibleMapTasks = null;
    private ArrayList<TaskItem> activeTasks = null;
    private ArrayList<TaskItem> favoriteTasks = null;
    private ArrayList<TaskItem> competedTasks = null;
    private ArrayList<TaskItem> selectedGroupTasks = null; // Позволяет передавать выбраную группу между вью
    private LocationManager locationManager;
    /**
     * Kept across onStop and onStart so removeUpdates receives the same listener instances that
     * were registered.
     */
    private LocationListener mLocationListenerNetwork, mLocationListenerGps;
    private TaskCache mTaskCache = null;
    private GoogleApiClient mLocationClient = null;
    private FragmentActivity mMainActivity;
    /**
     * Set true by servicesConnected or onConnected and never set back to false here, so after one
     * success getLastBestLocation tries the fused client first.
     */
    private boolean isGoogleServiceAvalible = false;

    /**
     * Starts platform location updates at once, so any enabled provider is listened to as soon as
     * the singleton exists.
     */
    private Storage(Context context) {

        mContext = context;
        initLocationManager();
    }

    public static Storage getInstance(Context context) {
        if (instance == null) {
            instance = new Storage(context);
        }

        return instance;
    }

    public void initGooglePlayService(FragmentActivity activity) {

        mMainActivity = activity;

        // The client is only built here, not connected; onStart or getLastBestLocation connects
        // it, and both callback interfaces land on this object.
        mLocationClient = new GoogleApiClient.Builder(mMainActivity).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    public void onStop() {
        Log.d("Storage", "onStop");

        // Disconnecting drops the fused client until the next onStart reconnects it.
        if (mLocationClient != null) {

            mLocationClient.disconnect();
        }

        if (locationManager != null) {
            if (mLocationListenerNetwork != null) {

                locationManager.removeUpdates(mLocationListenerNetwork);
            }


            if (mLocationListenerGps != null) {
                locationManager.removeUpdates(mLocationListenerGps);
            }
        }
    }

    public void onSaveInstance(Bundle bundle) {

        // Tasks, user and settings are not saved here and must be reloaded after the activity is
        // recreated.
        bundle.putSerializable(STORAGE_QUESTIONS, mQustions);
    }

    public void onRestoreInstance(Bundle bundle) {

        if (bundle != null && bundle.containsKey(STORAGE_QUESTIONS)) {
            Serializable ser = bundle.getSerializable(STORAGE_QUESTIONS);
            // Guards against another type stored under the key; the element type is not checked,
            // so the cast is unchecked.
            if (ser instanceof ArrayList) {
                mQustions = (ArrayList<QuestionItem>) ser;
            }
        }
    }

    public void onStart() {
        Log.d("Storage", "onStart");

        // onStop removes the platform updates, so every onStart requests them again.
        initLocationManager();
        // Requires initGooglePlayService to have run first, because mLocationClient is still null
        // until then.
        if (!mLocationClient.isConnected()) {

            mLocationClient.connect();
        }
    }

    /*
     * Tasks
     */

    public ArrayList<TaskItem> getAvalibleTasksList() {

        if (avalibleListTasks == null) {

            avalibleListTasks = new ArrayList<TaskItem>();

        }

        return avalibleListTasks;
    }

    public void setAvalibleTasksList(ArrayList<TaskItem> avalibleTasks) {

        // Stores the caller's list itself, not a copy, so later changes on either side are shared.
        this.avalibleListTasks = avalibleTasks;
    }

    public ArrayList<TaskItem> getAvalibleTasksMap() {

        if (avalibleMapTasks == null) {
            avalibleMapTasks = new ArrayList<TaskItem>();
        }

        return avalibleMapTasks;
    }

    public void setAvalibleTasksMap(ArrayList<TaskItem> avalibleTasks) {
        this.avalibleMapTasks = avalibleTasks;
    }

    /*
     * Qustions
     */

    public ArrayList<QuestionItem> getQustions() {

        return mQustions;
    }

    public void setQustions(ArrayList<QuestionItem> qustions) {

        this.mQustions = qustions;
    }

    /*
     * Settings
     */

    public SearchSettings getSearchSettings() {
        // Reads from SearchSettingsManager once; when nothing is stored, a default SearchSettings
        // is used but not persisted until saveSearchSettings runs.
        if (mSearchSettings == null) {
            loadSearchSettings();

            if (mSearchSettings == null) {
                mSearchSettings = new SearchSettings();
            }
        }
        return mSearchSettings;

    }

    public void saveSearchSettings() {
        // Skips saving when nothing has been loaded or created yet.
        if (mSearchSettings != null) {
            SearchSettingsManager ssManager = new SearchSettingsManager(mContext);
            ssManager.save(mSearchSettings);
        }
    }

    public void loadSearchSettings() {
        SearchSettingsManager ssManager = new SearchSettingsManager(mContext);
        // Replaces the in-memory settings with whatever retrieve returns, which may be null;
        // getSearchSettings handles that case.
        mSearchSettings = ssManager.retrieve();
    }

    /*
     * Users
     */

    public UserProfile getUser() {
        // Loads the stored profile once and falls back to a new, unsaved UserProfile when none
        // exists.
        if (mUser == null) {
            loadUserSession();
            if (mUser == null) {
                mUser = new UserProfile();
            }
        }
        // Each call refreshes the profile with the best known fix; when none is available, the
        // location already stored in the profile is left as is.
        if (mUser != null) {
            if (getLastBestLocation() == null) {
                Log.d("Location", "the best location NULL");
            } else
                mUser.setLastLocation(getLastBestLocation());
        }

        return mUser;
    }

    public void saveUserSession() {
        if (mUser != null) {
            UserProfileManager upManager = new UserProfileManager(mContext);
            upManager.save(mUser);
        }
    }

    public void loadUserSession() {
        UserProfileManager upManager = new UserProfileManager(mContext);
        mUser = upManager.retrieve();


    }

    /*
     * Task managers
     */


    public TaskCache getTaskCache() {
        try {
            // Loaded once; if storage has nothing, an empty cache is created and written right
            // away so the next load finds it.
            if (mTaskCache == null) {
                TaskManager tm = new TaskManager(mContext);
			    mTaskCache = tm.load();
                if (mTaskCache == null) {
                    mTaskCache = new TaskCache();
			    	tm.save(mTaskCache);
                }
            }
        } catch (Exception e) {
            // A failure in the load or the first save is reported through FlurryAgent and
            // swallowed, so this method returns null if the load itself threw.
            FlurryAgent.onError("getTaskCache", e.getMessage(), e.fillInStackTrace());
            e.printStackTrace();
        }
        return mTaskCache;
    }

    public void saveTaskCache() {
        Log.d("TaskCache", "save");
        // Writes on a new thread so the caller is not blocked; the method returns before the write
        // ends, and only ConcurrentModificationException is caught while the shared mTaskCache is
        // read.
        Thread thread = new Thread() {
            public void run() {
                try {
                    TaskManager tm = new TaskManager(mContext);
                    tm.save(mTaskCache);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /*
     * Location
     */

    private void initLocationManager() {
        Log.v("Storage", "init location manager");
        // Runs from the constructor, onStart and isLocationEnable; each listener is created once,
        // but updates are requested again on every call.
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationListenerNetwork == null) {
            mLocationListenerNetwork = new LocationListener() {
                // Ignores the delivered fix and recomputes the best one through
                // updateUserLocation, so GPS and network results are compared each time.
                public void onLocationChanged(Location location) {
                    Log.d("NETWORK", "onLocationChanged");
                    updateUserLocation();
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }

        if (mLocationListenerGps == null) {
            mLocationListenerGps = new LocationListener() {
                public void onLocationChanged(Location location) {
                    Log.d("GPS", "onLocationChanged");
                    updateUserLocation();
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
        }

        // Requests updates every 1000 ms with no minimum distance, only for providers enabled at
        // this moment; a provider switched on later is picked up on the next call.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    mLocationListenerGps);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                    mLocationListenerNetwork);
        }
    }

    protected void updateUserLocation() {

        // Does nothing until getUser has loaded or created the profile.
        if (mUser != null) {
            Log.d("User Location", "onLocationChanged");
            mUser.setLastLocation(getLastBestLocation());
        }
    }

    /**
     * Prefers the fused last location when Play services are marked available and the client is
     * connected; otherwise, or when that gives no fix, it compares the platform's last GPS and
     * network fixes.
     */
    private Location getLastBestLocation() {

        Location locationGPS = null;

        if (isGoogleServiceAvalible && mLocationClient != null) {

            if (mLocationClient.isConnected()) {

                try {

                    locationGPS = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
                } catch (IllegalStateException ex) {

                    ex.printStackTrace();
                }

                if (locationGPS != null) {
                    Log.d("StreetBee", "GooglePlay location: " + locationGPS.getLatitude() + "  " + locationGPS.getLongitude());

                    return locationGPS;
                } else {
                    Log.d("StreetBee", "GooglePlay location null");
                }

            } else {
                // Starts a reconnect without waiting for it, so this call still uses the platform
                // fallback.
                if (!mLocationClient.isConnecting()) {

                    mLocationClient.connect();
                }
            }
        }

        if (locationManager == null) {
            return null;
        }

        Location locationNet = null;
        locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // A missing fix counts as time 0. Example: GPS at 5000 and network at 3000 gives 2000 > 0,
        // so GPS wins; equal times or a missing GPS fix return the network fix, which is null when
        // both are missing.
        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;
        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }

    public boolean isLocationEnable() {

        // True when either the network or the GPS provider is switched on; it does not check
        // whether any fix exists yet.
        boolean result = false;

        if (locationManager == null) {
            initLocationManager();
        }

        if (locationManager == null) {
            result = false;
        } else if ((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /*
     * Incompleted tasks
     */

    public ArrayList<TaskItem> getActiveTasks() {
        // Prunes the stored list in place, removing each task whose status is not ONGOING, and
        // returns that same list, so holders of it see the removals.
        ArrayList<TaskItem> list;
        if (activeTasks == null) {
            // Not stored: callers get a fresh empty list each time
            list = new ArrayList<TaskItem>();
        } else {
            try {
                Iterator<TaskItem> iterator = activeTasks.iterator();
                while (iterator.hasNext()) {
                    TaskItem task = iterator.next();
                    if (task.getStatus() != TaskItem.TaskStatus.ONGOING) {
                        iterator.remove();
                    }
                }
            } catch (ConcurrentModificationException e) {
                // If the list changes during the scan, pruning stops early and the partly pruned
                // list is still returned.
                e.printStackTrace();
            }
            list = activeTasks;
        }
        return list;
    }

    public void setActiveTasks(ArrayList<TaskItem> activeTasks) {
        this.activeTasks = activeTasks;
    }

    /*
     * Favorites tasks
     */

    public ArrayList<TaskItem> getFavoriteTasks() {
        if (favoriteTasks == null) {
            favoriteTasks = new ArrayList<TaskItem>();
        }
        return favoriteTasks;
    }

    public void setFavoriteTasks(ArrayList<TaskItem> favoriteTasks) {
        this.favoriteTasks = favoriteTasks;
    }

    /*
     * Completed tasks
     */

    public ArrayList<TaskItem> getCompetedTasks() {
        if (competedTasks == null) {
            competedTasks = new ArrayList<TaskItem>();
        }
        return competedTasks;
    }

    public void setCompetedTasks(ArrayList<TaskItem> competedTasks) {
        this.competedTasks = competedTasks;
    }

    public ArrayList<TaskItem> getGroupTasks() {

        if (selectedGroupTasks == null) {
            selectedGroupTasks = new ArrayList<TaskItem>();
        }
        return selectedGroupTasks;
    }

    public void setGroupTasks(ArrayList<TaskItem> tasks) {
        selectedGroupTasks = tasks;
    }

    public void cleareCache() {

        // Empties the lists in place, so references handed out earlier become empty too; selected
        // group tasks, questions, user, settings and task cache are not touched.
        getActiveTasks().clear();
        getAvalibleTasksMap().clear();
        getAvalibleTasksList().clear();

        getFavoriteTasks().clear();
        getCompetedTasks().clear();
    }

     /*
     * Google Play services
     */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // With a resolution, Play services starts its own activity for result on the main activity
        // with request code 9000; without one, an error dialog is shown instead.
        if (connectionResult.hasResolution()) {


            try {

                connectionResult.startResolutionForResult(mMainActivity, 9000);

            } catch (IntentSender.SendIntentException e) {

                e.printStackTrace();
            }

        } else {

            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("StreetBee", "GP Location Connected");
        // Marks services available so getLastBestLocation tries the fused client from now on, then
        // pushes a fresh fix into the user if one is loaded.
        isGoogleServiceAvalible = true;

        updateUserLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Log.d("StreetBee", "Storage::onConnectionSuspended");

    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d("StreetBee", "GP onLocationChanged");

        updateUserLocation();
    }

    @Override
    public void onProviderDisabled(String prov) {

        Log.d("StreetBee", "GP onProviderDisabled : " + prov);
    }

    @Override
    public void onProviderEnabled(String prov) {

        Log.d("StreetBee", "GP onProviderEnabled : " + prov);
    }

    @Override
    public void onStatusChanged(String provider, int statusId, Bundle bundle) {

        Log.d("StreetBee", "GP onStatusChanged : Provider " + provider);
    }

    public boolean servicesConnected() {

        // Returns true and sets the availability flag when Play services report SUCCESS; otherwise
        // it shows the error dialog Play services provide, if any, and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (resultCode == ConnectionResult.SUCCESS) {

            Log.d("StreetBee", "Google Play avalible");

            isGoogleServiceAvalible = true;

            return true;

        } else {

            // Uses request code 0, unlike the 9000 used by showErrorDialog; no dialog is returned
            // for error codes Play services cannot resolve.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, mMainActivity, 0);

            if (dialog != null) {

                ErrorDialogFragment errorFragment = new ErrorDialogFragment();

                errorFragment.setDialog(dialog);
                try {

					// Showing can throw, for example after the activity's state has been saved;
					// such failures are only printed.
					errorFragment.show(mMainActivity.getSupportFragmentManager(), "LocationSample");

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            return false;
        }

    }

    /**
     * Wraps an already built Dialog so the fragment manager shows and dismisses it; onCreateDialog
     * hands back whatever setDialog stored.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private Dialog mDialog = null;

        public ErrorDialogFragment() {
            super();
        }

        public void setDialog(Dialog dialog) {

            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return mDialog;
        }
    }

    private void showErrorDialog(int errorCode) {

        // Same display path as servicesConnected, but with request code 9000 to match the
        // resolution started in onConnectionFailed.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, mMainActivity, 9000);

        if (errorDialog != null) {

            ErrorDialogFragment errorFragment = new ErrorDialogFragment();

            errorFragment.setDialog(errorDialog);
            try {

                errorFragment.show(mMainActivity.getSupportFragmentManager(), "LocationSample");

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the id set most recently by setCurrentImageId; it starts as an empty string and is
     * kept only in memory.
     */
    public String getCurrentImageId() {
        return currentImageId;
    }

    private String currentImageId = "";

    public void setCurrentImageId(String currentImageId) {
        Log.d("QustionID", currentImageId);
        this.currentImageId = currentImageId;
    }
}
