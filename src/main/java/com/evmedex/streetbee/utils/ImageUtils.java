/*
 * Gets images from the camera or the gallery, optionally crops them, writes bitmaps as JPEG or PNG
 * and edits the EXIF orientation tag. getDialogIcons starts the flow: the camera choice uses
 * request code id + 100 and launches CamActivity or the system camera, while the gallery choice
 * uses id. parseActicityResults then handles the returned result. A camera photo is inserted into
 * the media store to get a content Uri, and the Uri is handed to an external crop activity if one
 * exists; the cropped bitmap later returns under CROP_FROM_CAMERA. Without a crop app the full
 * bitmap is returned at once.
 */
package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evmedex.streetbee.cam.CamActivity;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.screens.StartMenuActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.streetbee.app.R;

public class ImageUtils {
    /**
     * Writes a JPEG at quality 100, replacing the file's contents. Write errors are only printed.
     */
    public static void bitmapToFile(Bitmap b, File f) {
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the JPEG writer but lossless PNG. It catches every exception, so a null bitmap only
     * prints a stack trace.
     */
    public static void bitmapToPNGFile(Bitmap b, File f) {
        try {
            FileOutputStream fOut = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName is appended to Utils.getAppMediaDir() as is, so that directory string must end with
     * a separator. Any old file is deleted first, and the absolute path is returned even if
     * writing failed.
     */
    public static String bitmapToFile(Bitmap b, String fileName) {
        File fi = new File(Utils.getAppMediaDir() + fileName);
        if(fi.exists())
            fi.delete();
        bitmapToFile(b, fi);
        return fi.getAbsolutePath();
    }

    public static Bitmap parseActicityResults(int requestCode, int resultCode, Activity act, Intent data) {
        // The default crop is a 1:1 aspect ratio with 300 × 300 output.
        return parseActicityResults(requestCode, resultCode, act, data, 1, 1, 300, 300);
    }

    public static Bitmap parseActicityResults(int requestCode, int resultCode, Activity act, Intent data, int x, int y, int w, int h) {
        String logLabel = "UploadAvatar";
        // The crop result is checked before resultCode, so a cancelled crop with no extras falls
        // through to return null. The value 150 would also pass the >= 100 camera test below,
        // which is why this branch has to come first.
        if (requestCode == Const.CROP_FROM_CAMERA) {
            Log.d(logLabel, "CROP_FROM_CAMERA");
            Bundle extras = null;
            if (data != null)
                extras = data.getExtras();
            if (extras != null) {
                // Because doCrop sets return-data, the crop activity puts the cropped Bitmap under
                // "data".
                return extras.getParcelable("data");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Uri chosenImageUri = null;
            if (data != null)
                chosenImageUri = data.getData();
            // Codes of 100 and above come from the camera as id + 100, so callers' ids must stay
            // below 100 for gallery and camera results to stay apart. For example, id 24 arrives
            // as 124.
            if (requestCode >= 100) {
                Log.d(logLabel, "TEMP_CAM_IMG_PATH");
                // The system camera fallback hands back no path array (often no intent at all);
                // its photo is in the file that getImageFromStandartCamera gave it.
                String[] paths = data != null ? data.getStringArrayExtra(Const.RESULT_CAMERA_PATH) : null;
                File fi = new File(paths != null ? paths[0] : Environment.getExternalStorageDirectory().getPath()
                        + Const.SD_PATH_MEDIA + Const.TEMP_CAM_IMG_PATH);

                try {
                    // insertImage copies the photo into the media store and returns its content
                    // Uri string. If it fails, the Uri from the intent, if any, is kept. The temp
                    // file is deleted either way, so it cannot be read again later.
                    chosenImageUri = Uri.parse(MediaStore.Images.Media.insertImage(act.getContentResolver(), fi.getAbsolutePath(), null, null));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fi.delete();
            }
            // doCrop returns true once it has launched a crop activity; this method then returns
            // null, and the cropped bitmap arrives later as a CROP_FROM_CAMERA result. Only when
            // no crop app exists is the full image decoded here.
            if (!doCrop(chosenImageUri, requestCode, act, x, y, h, w)) {
                try {
                    return MediaStore.Images.Media.getBitmap(act.getContentResolver(), chosenImageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Note the h, w parameter order: outputX gets w and outputY gets h, while x and y become the
     * aspect extras.
     */
    private static boolean doCrop(Uri mImageCaptureUri, int lastRequst, Activity act, int x, int y, int h, int w) {
        String logLabel = "UploadAvatar";
        Log.d(logLabel, "Do Crop");
        boolean croped = true;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = act.getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();
        if (size == 0) {
            Log.d("Crop", "Crop app can not be found");
            croped = false;
        } else {
            intent.setData(mImageCaptureUri);

            intent.putExtra("outputX", w);
            intent.putExtra("outputY", h);
            intent.putExtra("aspectX", x);
            intent.putExtra("aspectY", y);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            if (size > 0) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);
                i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                Log.d(logLabel, "Start Crop");
                act.startActivityForResult(i, Const.CROP_FROM_CAMERA);
            }
        }
        return croped;
    }

    /**
     * ACTION_PICK on the external images table returns a content Uri in data.getData(), which
     * parseActicityResults passes straight to doCrop.
     */
    private static void getImageFromGallery(int requstCode, Activity a) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        a.startActivityForResult(pickIntent, requstCode);
    }

    public static void getImageFromStandartCamera(int requstCode, Activity a) {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to the same fixed external path that parseActicityResults falls
            // back to when no path array comes back. Because that path never changes, only one
            // capture can be pending at a time.
            String path = Environment.getExternalStorageDirectory().getPath() + Const.SD_PATH_MEDIA + Const.TEMP_CAM_IMG_PATH;
            i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            a.startActivityForResult(i, requstCode);
        } catch (Exception e) {
            // On failure the error is reported to Flurry and a short toast is shown; if the
            // activity never started, no result arrives for this request.
            FlurryAgent.onError("standartCamera", e.getMessage(), "");
            Toast.makeText(a, "\u008d\u0445 \u0453\u0444\u0440\u044b\u044e\u0451\u045c \u044f\u044e\u0444\u044a\u044b\u045e\u0457\u0448\u0452\u045c\u0451\u043f \u044a \u044a\u0440\u044c\u0445\u2116\u0445. ", Toast.LENGTH_SHORT).show();
        }
    }

    private static void getImageFromCamera(int requstCode, Activity a, Media media, int maxSize) {
        Log.d("Android OS", " " + Build.VERSION.SDK_INT);
        // Above API 10 the in-app CamActivity is used, with the Media item and the size limit
        // passed as extras. On older versions, or if launching CamActivity throws, the system
        // camera is used with the same request code.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Intent i = new Intent(a, CamActivity.class);
                i.putExtra(CamActivity.MEDIA_ITEM, media);
                i.putExtra(CamActivity.MAX_SIZE, maxSize);
                a.startActivityForResult(i, requstCode);
            } catch (Exception e) {
                FlurryAgent.onError("customCamera", e.getMessage(), "");
                getImageFromStandartCamera(requstCode, a);
            }
        } else
            getImageFromStandartCamera(requstCode, a);
    }

    public static void getImagesDialog(final int id, final Activity a, Fragment targetFragment) {
        // A null media and a maxSize of -1 are the defaults passed through to CamActivity.
        getImagesDialog(id, a, targetFragment, null, -1);
    }

    public static void getDialogCameraOnly(final int id, final Activity a, Fragment targetFragment) {
        getDialogCameraOnly(id, a, targetFragment, null, -1);
    }

    public static void getImagesDialog(final int id, final Activity a, Fragment targetFragment, final Media media, final int maxSize) {
        getDialogIcons(id, a, targetFragment, true, media, maxSize);
    }

    public static void getDialogCameraOnly(final int id, final Activity a, Fragment targetFragment, final Media media, final int maxSize) {
        getDialogIcons(id, a, targetFragment, false, media, maxSize);
    }

    private static void getDialogIcons(final int id, final Activity a, Fragment targetFragment, boolean useGallery, final Media media, final int maxSize) {
        // A fragment is announced to StartMenuActivity's handler only if it is non-null, and this
        // happens before the dialog is shown.
        if(targetFragment != null) {
            Message m = new Message();
            m.what = StartMenuActivity.FRAGMENT_ACTIVE;
            m.obj = targetFragment;
            StartMenuActivity.hFragmentActivity.sendMessage(m);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(a.getString(R.string.image_picker_title));
        int selected = -1;
        final CharSequence[] choiceList1 = {
                a.getString(R.string.image_picker_camera),
                a.getString(R.string.image_picker_gallery)
        };
        final CharSequence[] choiceList2 = {
                a.getString(R.string.image_picker_camera)
        };
        // Both lists start with the camera entry, so which == 0 always means camera. The gallery
        // entry exists only when useGallery is true.
        if(useGallery) {
            builder.setSingleChoiceItems(choiceList1, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the chosen activity is started.
                    dialog.dismiss();
                    if (which == 0)
                        getImageFromCamera(id + 100, a, media, maxSize);
                    if (which == 1)
                        getImageFromGallery(id, a);
                }
            });
        } else {
            builder.setSingleChoiceItems(choiceList2, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getImageFromCamera(id + 100, a, media, maxSize);
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static Bitmap getBitmap(File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	}

    /**
     * The default direction steps through rotateExif90, which maps NORMAL to ROTATE_270.
     */
    public static void rotateExif(String path, int rotate) {
        rotateExif(path, rotate, false);
    }

    public static void rotateExif(String path, int rotate, boolean clock) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            }
            // Applies one 90° step per whole quarter turn. For example, rotate 270 with clock
            // false goes NORMAL → ROTATE_270 → ROTATE_180 → ROTATE_90. Remainders are dropped, so
            // 45 makes no step and only rewrites the tag, turning UNDEFINED into NORMAL.
            for (int i = 0; i < rotate/90; i++) {
                if (clock)
                    exifOrientation = rotateExif90clock(exifOrientation);
                else
                    exifOrientation = rotateExif90(exifOrientation);
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0, 90, 180 or 270 degrees. Mirrored orientations and read errors give 0.
     */
    public static int getRotateExif(String path) {
        int r = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    r = 0;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    r = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    r = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    r = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    r = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    public static void clearRotExif(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+ExifInterface.ORIENTATION_NORMAL);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One step in the cycle NORMAL → 270 → 180 → 90 → NORMAL. Mirrored values reset to NORMAL.
     */
    private static int rotateExif90(int orientation) {
        int i = ExifInterface.ORIENTATION_NORMAL;
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                i = ExifInterface.ORIENTATION_NORMAL;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                i = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                i = ExifInterface.ORIENTATION_NORMAL;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                i = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                i = ExifInterface.ORIENTATION_ROTATE_180;
                break;
        }
        return i;
    }

    /**
     * The reverse cycle, NORMAL → 90 → 180 → 270 → NORMAL, so for the four plain orientations one
     * call undoes one rotateExif90 step.
     */
    private static int rotateExif90clock(int orientation) {
        int i = ExifInterface.ORIENTATION_NORMAL;
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                i = ExifInterface.ORIENTATION_NORMAL;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                i = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                i = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                i = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                i = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return i;
    }

    /**
     * Copies only the orientation tag from src to dst, writing UNDEFINED as NORMAL. If either file
     * cannot be opened, nothing is written.
     */
    public static void copyExif(String src, String dst) {
        try {
            ExifInterface exif1 = new ExifInterface(src);
            ExifInterface exif2 = new ExifInterface(dst);
            int exifOrientation = exif1.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            }
            exif2.setAttribute(ExifInterface.TAG_ORIENTATION, "" + exifOrientation);
            exif2.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
