/*
 * Lets the user record a video with the camera or pick one from the gallery, and turns the
 * returned result into a VideoData. getVideoDialog and getDialogCameraOnly both go through
 * getDialogIcons, which first tells StartMenuActivity's handler which fragment should receive the
 * result and then shows a single-choice dialog. Camera capture is started with request code id +
 * 100 and the gallery with id, so whoever handles the result can tell the two sources apart.
 * parseActicityResults resolves the returned URI to a file path through MediaStore and makes a
 * mini thumbnail; getVideoLength reads a file's duration in seconds.
 */
package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.evmedex.streetbee.screens.StartMenuActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import ru.streetbee.app.R;

public class VideoUtils {
    /**
     * Returns null unless the result is RESULT_OK. The thumbnail can be null when the platform
     * cannot decode the file.
     */
    public static VideoData parseActicityResults(int requestCode,
                                                int resultCode, Activity act, Intent data) {
        VideoData file = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();
            String videoPath = getRealPathFromURIFromGallery(videoUri, act);
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoPath,android.provider.MediaStore.Video.Thumbnails.MINI_KIND);

            file = new VideoData(videoPath, bm);
        }
        return file;
    }

    /**
     * Looks up the DATA column for a content URI with managedQuery; returns "" when no row matches
     * or the query throws IllegalArgumentException.
     */
    public static String getRealPathFromURIFromGallery(Uri contentUri, Activity act) {
        String str = "";
        try {
            String[] proj = { MediaStore.Video.Media.DATA };
            Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
            // A null cursor or an empty result keeps the empty path.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                str = cursor.getString(column_index);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Works only for file: URIs: File(URI) throws IllegalArgumentException for other schemes, and
     * this method does not catch it. Only a URISyntaxException leaves the result as "".
     */
    public static String getRealPathFromURI(Uri contentUri, Activity act) {
        String str = "";
        try {
            File videoFile = new File(new URI(contentUri.toString()));
            str = videoFile.getAbsolutePath();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return str;
    }

    private static void getImageFromGallery(int requstCode, Activity activity) {

        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("video/*");
        activity.startActivityForResult(photoPickerIntent, requstCode);
    }

    private static void getImageFromCamera(int requstCode, Activity activity) {

        // EXTRA_VIDEO_QUALITY 1 asks the camera for high quality; EXTRA_DURATION_LIMIT is given in
        // seconds.
        Intent i = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Const.VIDEO_DURATION);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        activity.startActivityForResult(i, requstCode);
    }

    public static void getVideoDialog(final int id, Activity activity,
                                      Fragment targetFragment) {
        getDialogIcons(id, activity, targetFragment, true);

    }

    public static void getDialogCameraOnly(final int id, Activity activity,
                                           Fragment targetFragment) {
        getDialogIcons(id, activity, targetFragment, false);
    }

    private static void getDialogIcons(final int id, final Activity activity,
                                       Fragment targetFragment, boolean useGallery) {
        // Tells the start activity which fragment receives the video result
        Message m = new Message();
        m.what = StartMenuActivity.FRAGMENT_ACTIVE;
        m.obj = targetFragment;
        StartMenuActivity.hFragmentActivity.sendMessage(m);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.video_picker_title));
        // -1 means no item is preselected, so the first tap picks the source.
        int selected = -1;
        final CharSequence[] choiceList1 = {
                activity.getString(R.string.video_picker_camera),
                activity.getString(R.string.video_picker_gallery) };
        final CharSequence[] choiceList2 = { activity
                .getString(R.string.video_picker_camera) };
        if (useGallery) {
            builder.setSingleChoiceItems(choiceList1, selected,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The which values follow choiceList1's order: 0 is the camera and 1
                            // is the gallery.
                            if (which == 0) {
                                getImageFromCamera(id + 100, activity);
                            }
                            if (which == 1) {
                                getImageFromGallery(id, activity);
                            }
                        }
                    });
        } else {
            builder.setSingleChoiceItems(choiceList2, selected,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getImageFromCamera(id + 100, activity);
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The metadata gives milliseconds, and integer division truncates, so 65,900 ms becomes 65.
     * Missing duration metadata makes parseLong throw. The retriever is released in finally even
     * when reading fails.
     */
    public static long getVideoLength(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = Long.parseLong(durationStr);
            duration/=1000;
            return duration;
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
