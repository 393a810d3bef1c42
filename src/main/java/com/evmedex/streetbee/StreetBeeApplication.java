package com.evmedex.streetbee;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evmedex.streetbee.webapi.WebApiHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

import ru.streetbee.app.R;

/**
 * The application: points the web API at the configured server, sets up the image loader the list
 * adapters use, hands out the analytics trackers and remembers the activity in front.
 */
public class StreetBeeApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // The base address is set before any activity exists, so every web API call made from an
        // activity already goes to the configured server.
        WebApiHelper.setBaseURI(getString(R.string.base_uri));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Registered here, before the first activity, so mCurrentActivity follows every activity
        // of the process.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Synchronized so that two threads asking at once still share one tracker per name. The enum's
     * name is passed as the new tracker's id.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(trackerId.name());
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }

    /**
     * The activity most recently created, started or resumed. It is kept after it finishes (until another
     * one starts), so callers check isFinishing; null only before the first activity is created.
     */
    public Activity getCurrentStartActivity() {
        return mCurrentActivity;
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Created, started and resumed all set it, so it names whichever of these happened
            // last.
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
