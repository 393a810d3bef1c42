/*
 * Wraps android.util.Log under one changeable tag and prefixes each message with a sub-tag.
 * Nothing is written unless logging is enabled, and that flag starts from Const.IS_DEBUG. The
 * no-argument variants log the calling class, method and line instead of a message. meminfo logs
 * heap figures at debug level.
 */
package com.evmedex.streetbee.utils;

import android.os.Debug;

public class Log {

    private static String TAG = "StreetBee";
    /**
     * setLogEnabled can change this at runtime, overriding the debug default for all later calls.
     */
    private static boolean sIsLogEnabled = Const.IS_DEBUG;

    public static void setTag(String tag) {
        TAG = tag;
    }

    private static String getCallerInfo() {
        // Index 4 relies on a fixed frame depth below the public logging method that called this.
        // It must therefore be called directly from e(), e(Exception), w() or d(); called from
        // anywhere else, it names a different frame.
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return trace[4].getClassName() + "::" + trace[4].getMethodName() + "::" + trace[4].getLineNumber();
    }

    public static void setLogEnabled(boolean enabled) {
        sIsLogEnabled = enabled;
    }

    public static void e(final String subTag, final String message) {
        if (sIsLogEnabled) {
            android.util.Log.e(TAG, subTag + " : " + message);
        }
    }

    public static void e(final String subTag, final String message, final Throwable e) {
        if (sIsLogEnabled) {
            android.util.Log.e(TAG, subTag + " : " + message, e);
        }
    }

    public static void e() {
        if (sIsLogEnabled) {
            final String info = getCallerInfo();
            android.util.Log.e(TAG, info);
        }
    }

    public static void e(Exception e) {
        if (sIsLogEnabled) {
            android.util.Log.e(TAG, getCallerInfo(), e);
        }
    }

    public static void w(String subTag, String message) {
        if (sIsLogEnabled) {
            android.util.Log.w(TAG, subTag + " : " + message);
        }
    }

    public static void w() {
        if (sIsLogEnabled) {
            android.util.Log.w(TAG, getCallerInfo());
        }
    }

    public static void d(String subTag, String message) {
        if (sIsLogEnabled) {
            android.util.Log.d(TAG, subTag + " : " + message);
        }
    }

    public static void d() {
        if (sIsLogEnabled) {
            android.util.Log.d(TAG, getCallerInfo());
        }
    }


    private static String convertHugeNumbers(long bytes) {
        // Splits bytes into whole megabytes and leftover whole kilobytes: for example, 1,572,864
        // bytes gives 1 MB and 512 KB, printed "1.512 Mb". The part after the dot is a kilobyte
        // count from 0 to 1023, not a decimal fraction.
        long megabytes = bytes/(1024*1024);
        long kilobytes = (bytes - megabytes*1024*1024) / (1024);
        return String.format("%d.%d Mb", megabytes, kilobytes);
    }

    public static void meminfo( String comment ) {
        Runtime runtime = Runtime.getRuntime();
        long heapSize = runtime.totalMemory();
        long heapMaxSize = runtime.maxMemory();
        long heapFreeSize = runtime.freeMemory();
        final StringBuilder sb = new StringBuilder();
        sb.append( "[MemInfo] ").append( comment + ", " );
        sb.append( "Max Heap Size = " ).append( convertHugeNumbers(heapMaxSize) ).append( ", " );
        sb.append( "java Heap = " ).append( convertHugeNumbers(heapSize) ).append( ", " );
        sb.append( "java allocated = " ).append( convertHugeNumbers(heapSize - heapFreeSize) ).append( ", " );
        sb.append( "java free = " ).append( convertHugeNumbers(heapFreeSize) ).append( ", " );
        sb.append( "native heap = " ).append( convertHugeNumbers(Debug.getNativeHeapSize()) ).append( ", " );
        sb.append( "native allocated = " ).append( convertHugeNumbers(Debug.getNativeHeapAllocatedSize()) ).append( ", " );
        sb.append( "native free = " ).append( convertHugeNumbers(Debug.getNativeHeapFreeSize()) );
        // TAG is passed as the sub-tag, so the message carries the tag a second time before
        // "[MemInfo]". Like the other methods, it writes nothing when logging is off.
        d(TAG, sb.toString());
    }

}
