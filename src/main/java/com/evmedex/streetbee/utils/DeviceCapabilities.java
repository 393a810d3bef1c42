/*
 * Probes the device for GPS, compass, accelerometer, gyroscope, camera and microphone, and formats
 * the results into a newline-separated text report. Location and sensor checks ask the system
 * services directly. Camera and microphone are read from the package manager's declared features.
 * printDeviceInfo runs each check once per report.
 */
package com.evmedex.streetbee.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import java.util.List;

public class DeviceCapabilities {
    public static String printDeviceInfo(Context c) {
        String info = "Device Id = " + getDeviceId(c) + "\n";
        info += "GPS : " + hasGPS(c) + "\n";
        info += "Compass : " + hasCompass(c) + "\n";
        info += "PhotoAndCamera: " + hasPhotoVideo(c) + "\n";
        info += "Audio: " + hasAudio(c) + "\n";
        info += "Accelerometr: " + hasAccelerometer(c) + "\n";
        info += "Gyroscope: " + hasGyroscope(c);
        return info;
    }

    public static String getDeviceId(Context c) {
        return "null";
    }

    /**
     * True only if the location manager lists the GPS provider among all its providers, enabled or
     * not. A missing manager or a missing provider list counts as no GPS.
     */
    public static boolean hasGPS(Context c) {
        final LocationManager mgr = (LocationManager) c.getSystemService (Context.LOCATION_SERVICE);

        if(mgr == null)
            return false;

        final List<String> providers = mgr.getAllProviders();
        if(providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    public static boolean hasCompass(Context c) {
        SensorManager sensor_service = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // A null default sensor means the device has no magnetic field sensor, and this check then
        // reports no compass.
        Sensor sensor_magnetic_field = sensor_service.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor_magnetic_field != null)
            return true;
        else
            return false;
    }

    public static boolean hasPhotoVideo(Context c) {
        // FEATURE_CAMERA refers to a back-facing camera, so a device with only a front camera
        // reads false.
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasAudio(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasAccelerometer(Context c) {
        SensorManager mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
            return true;
        else
            return false;
    }

    public static boolean hasGyroscope(Context c) {
        SensorManager sensor_service = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor_gyroscope = sensor_service.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor_gyroscope != null)
            return true;
        else
            return false;
    }
}
