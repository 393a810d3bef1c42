/*
 * Lets the user pick an audio file and turns the picked item into a filesystem path.
 * getDialogIcons tells StartMenuActivity's handler about the fragment, then shows a two-choice
 * dialog. Its gallery choice opens a system content picker for audio. The picker's result later
 * reaches parseActicityResults, which resolves the returned content Uri to a path through the
 * media store's data column.
 */
package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.evmedex.streetbee.screens.StartMenuActivity;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import ru.streetbee.app.R;

public class AudioUtils {
    /**
     * Returns null when the picker was cancelled or failed. On RESULT_OK the Uri in data is
     * resolved, so data must not be null then.
     */
    public static String parseActicityResults(int requestCode, int resultCode, Activity act, Intent data) {
        String realPath = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri audioUri = data.getData();
            realPath = getRealPathFromURIFromGallery(audioUri, act);
        }
        return realPath;
    }

    /**
     * Reads the "_data" path column, here named through the Images class, which audio rows in the
     * media store also carry. Returns an empty string, not null, when no row matches. It also
     * returns an empty string when the column is missing, because getColumnIndexOrThrow's
     * IllegalArgumentException is caught.
     */
    public static String getRealPathFromURIFromGallery(Uri contentUri, Activity act) {
        String result = "";
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // managedQuery ties the cursor's lifetime to the activity; a null cursor or an empty
            // result keeps the empty default.
            Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Converts a file: Uri straight to an absolute path without going through the media store. A
     * malformed Uri string leaves the empty default.
     */
    public static String getRealPathFromURI(Uri contentUri, Activity act) {
        String path = "";
        try {
            File audioFile = new File(new URI(contentUri.toString()));
            path = audioFile.getAbsolutePath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * The request code comes back unchanged in onActivityResult, so the caller matches the result
     * by the same id.
     */
    public static void getImageFromGallery(int requstCode, Activity a) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("audio/*");
        a.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Audio"), requstCode);
    }

    private static void getImageFromCamera(int requstCode, Activity a) {
    }

    public static void getDialogIcons(final int id, final Activity a, Fragment targetFragment) {
        Message m = new Message();
        m.what = StartMenuActivity.FRAGMENT_ACTIVE;
        m.obj = targetFragment;
        // FRAGMENT_ACTIVE carries the fragment to StartMenuActivity's handler; here it is sent even
        // when targetFragment is null, unlike the image dialog.
        StartMenuActivity.hFragmentActivity.sendMessage(m);
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(a.getString(R.string.audio_picker_title));
        int selected = -1;
        final CharSequence[] choiceList = {
                a.getString(R.string.audio_picker_camera),
                a.getString(R.string.audio_picker_gallery)
        };
        builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Camera results use id + 100, the same offset ImageUtils uses to tell camera
                // results from gallery ones, so ids below 100 keep the two apart.
                if (which == 0)
                    getImageFromCamera(id + 100, a);
                if (which == 1)
                    getImageFromGallery(id, a);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
