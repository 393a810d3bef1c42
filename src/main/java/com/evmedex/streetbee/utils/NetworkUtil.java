package com.evmedex.streetbee.utils;

/**
 * Connection kinds that RequestQueue.updateStatus treats as online.
 */
public class NetworkUtil {

    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
}
