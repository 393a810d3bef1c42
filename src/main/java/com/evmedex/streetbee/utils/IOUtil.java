package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import ru.streetbee.app.R;

/**
 * Free-space checks for the storage the app writes to (Utils.getAppDir and friends live on the
 * external storage).
 */
public class IOUtil {

    /**
     * True when at least the given number of bytes can still be written.
     */
    public static boolean isAvailableSpace(long bytes) {
        File dir = Environment.getExternalStorageDirectory();
        // getUsableSpace reads 0 for a path that does not exist, so the nearest existing parent
        // is asked instead.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // No existing ancestor at all counts as no space.
            return false;
        }
        // A request exactly equal to the usable space still counts as enough. Zero bytes always
        // fits once a directory exists.
        return dir.getUsableSpace() >= bytes;
    }

    /**
     * Like isAvailableSpace, but tells the user when the space is short. Callers run it on worker
     * threads as well, so the message is posted to the activity's UI thread.
     */
    public static boolean isAvialableSpaceMessage(long bytes, final Activity act) {
        if (isAvailableSpace(bytes)) {
            return true;
        }
        // A null or finishing activity gets no message, but false is still returned.
        if (act != null && !act.isFinishing()) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, R.string.no_free_space, Toast.LENGTH_LONG).show();
                }
            });
        }
        return false;
    }
}
