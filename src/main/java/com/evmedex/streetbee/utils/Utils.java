package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.dialogs.InfoDialog;
import com.evmedex.streetbee.dialogs.WarningDialog;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Utils {



    public static String getPath(Uri uri, Activity act) {

        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = act.getContentResolver().query(uri, projection, null,
                null, null);

        // A null cursor, an empty result or a missing data column gives a null path.
        String picturePath = null;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (cursor.moveToFirst() && columnIndex >= 0) {
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return picturePath;
    }


    public static void scaledBitmap(String src, String dst, int maxSize) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, sizeOptions);
        int height = sizeOptions.outHeight;
        int width = sizeOptions.outWidth;

        boolean downScaleImage = (height > maxSize || width > maxSize);

        if (downScaleImage) {
            float heightRatio = ((float) height / maxSize);
            float widthRatio = ((float) width / maxSize);

            float bRatio;
            if (heightRatio < widthRatio) {
                bRatio = (1 / heightRatio);
            } else {
                bRatio = (1 / widthRatio);
            }

        }

    }


    public static Bitmap getScaledBitmap(String picturePath, int width, int height) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // The first pass decodes only the bounds, so no pixel memory is allocated before the
        // sample size is known.
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, sizeOptions);

        int inSampleSize = calculateInSampleSize(sizeOptions, width, height);

        // Must be reset before the second decode, or it would again return only the size and a
        // null bitmap.
        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFile(picturePath, sizeOptions);

    }

    /**
     * Reads outWidth and outHeight, so the options must come from a bounds-only decode before this
     * is called.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means decode at full size; the result is only ever the rounded ratio, not forced to a
        // power of two.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Math.round can give 1 for images only slightly larger than requested, so no
            // downsampling happens then. A zero request dimension divides to infinity and rounds
            // to Integer.MAX_VALUE.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // The smaller of the two ratios is kept, so the decoded bitmap stays at least as large
            // as requested in one dimension. Example: 4000x3000 with a request of 1000x1000 gives
            // ratios 4 and 3, so it uses 3.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }



    public static Bitmap combineImages(Bitmap bottom, Bitmap top) {
        int marginL = 2;

        // The overlay is scaled square to the bottom width minus 2px and drawn at (1,1), leaving a
        // 1px border on the left, right and top. Example: a 50px-wide bottom gets a 48x48 top
        // image.
        int sizeW = bottom.getWidth() - marginL;

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(top, sizeW, sizeW, false);
        // The output matches the bottom bitmap's size and config, so the bottom is drawn unscaled.
        Bitmap bmOverlay =
                Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), bottom.getConfig());

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bottom, new Matrix(), null);
        canvas.drawBitmap(resizedBitmap, 1, 1, null);

        return bmOverlay;
    }

    /**
     * The name argument is not used; only gText is drawn.
     */
    public static Bitmap drawTextToBitmap(Context gContext, String name, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Drawable myDrawable =
                gContext.getResources().getDrawable(R.drawable.map_pin_group_new);
        Bitmap bitmap = ((BitmapDrawable) myDrawable).getBitmap();

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        Bitmap mutableBitMap;
        if (bitmap == null) {
            mutableBitMap = null;
        } else {
            Canvas canvas = new Canvas(bitmap);
            // new antialiased Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255, 255, 255));
            // text size in pixels
            paint.setTextSize((int) (17 * scale));

            Rect bounds = new Rect();
            paint.getTextBounds(gText, 0, gText.length(), bounds);
            // The text is centred horizontally, with a 2px shift left. Its baseline sits a little
            // below the middle, at height / 2.1.
            int x = (bitmap.getWidth() - bounds.width() - 2) / 2;
            int y = (int) (bitmap.getHeight() / 2.1F);

            canvas.drawText(gText, x, y, paint);
            mutableBitMap = bitmap;
        }
        return mutableBitMap;
    }

    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 100;
        int targetHeight = 100;
        // The output is always 100x100px. The whole source is stretched into it, so a non-square
        // source is distorted.
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        // The circle is centred with a radius of half the smaller side, so only pixels inside it
        // remain after clipping.
        path.addCircle(((float) targetWidth) / 2, ((float) targetHeight) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage
                .getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
        return targetBitmap;
    }

    public static void hideKeyBoard(Activity act) {
        InputMethodManager inputManager =
                (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = act.getCurrentFocus();
        if (v != null) {

            inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyBoard(Activity act, View v) {
        InputMethodManager inputManager =
                (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (v == null) {
            v = act.getCurrentFocus();
        }
        if (v != null) {
            inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static String getPullToRefString(Context context, String prefName) {

        String result = "";
        long lastRef = Utils.loadLongFromPref(context, prefName);

        // The long loader returns -1 when no time is stored, so a missing value yields the empty
        // string.
        if (lastRef > 0) {
            Calendar lastUpdate = Calendar.getInstance();
            lastUpdate.setTimeInMillis(lastRef);

            Calendar cLast = Calendar.getInstance();
            int dayC = cLast.get(Calendar.DAY_OF_YEAR);
            int dayL = lastUpdate.get(Calendar.DAY_OF_YEAR);

            // Only the day of the year is compared, not the year. A timestamp from the same
            // calendar day one year earlier is shown as time only.
            if (dayC == dayL) {
                result = context.getString(R.string.pull_to_ref_updated_in)
                        + DateUtils.formatDateTime(context, lastUpdate.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_TIME);

            } else {
                result = context.getString(R.string.pull_to_ref_updated)
                        + DateUtils.formatDateTime(context, lastUpdate.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                        + context.getString(R.string.pull_to_ref_in)
                        + DateUtils.formatDateTime(context, lastUpdate.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_TIME);
            }

        }

        return result;
    }

    /**
     * Indicates whether the specified action can be used as an intent. This method queries the
     * package manager for installed packages that can respond to an intent with the specified
     * action. If no suitable package is found, this method returns false.
     *
     * @param ctx The application's environment.
     * @param intent The Intent action to check for availability.
     * @return True if an Intent with the specified action can be sent and responded to, false
     *         otherwise.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // get time in format yyyyMMddHHmm
    public static String getCurrentTime(Context context) {
        Calendar mCalendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        return sdf.format(mCalendar.getTime());
    }

    // get time in format HH:mm:ss
    public static String getDurationStringYHS(long seconds) {
        // Hours are not wrapped at 24, so 90061 seconds gives "25:01:01".
        long Hours = seconds / 3600;
        long Minutes = (seconds % 3600) / 60;
        long Seconds = seconds % 60;
        return twoDigitString(Hours) + ":" + twoDigitString(Minutes) + ":"
                + twoDigitString(Seconds);
    }

    // get time in format HH:mm:00 from minutes
    public static String getDurationStringYH(long minuts) {
        long Hours = minuts / 60;
        long Minutes = minuts % 60;
        long Seconds = 0;
        return twoDigitString(Hours) + ":" + twoDigitString(Minutes) + ":"
                + twoDigitString(Seconds);
    }

    public static long getDurationHours(long seconds) {
        return seconds / 3600;
    }

    public static long getDurationMinuts(long seconds) {

        return (seconds % 3600) / 60;
    }

    public static String getDurationString(long seconds) {

        // Whole hours are dropped, so 3725 seconds gives "02 : 05".
        long Minutes = (seconds % 3600) / 60;
        long Seconds = seconds % 60;
        return twoDigitString(Minutes) + " : " + twoDigitString(Seconds);
    }

    /**
     * Pads values 0 to 9 to two digits. Larger values are returned unchanged, and a negative value
     * such as -5 gives "0-5".
     */
    private static String twoDigitString(long number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * method is used for checking valid email id format.
     * 
     * @param target
     * @return boolean true for valid false for invalid
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Is valid number
     * 
     * @param target
     * @param expectDigitCount
     * @return
     */
    public static final boolean isValidNumber(String target, int expectDigitCount) {
        String pattern = "[0-9]+";
        // The length must equal the expected count exactly, and only ASCII digits are accepted. An
        // empty string never matches "+".
        return (target.length() == expectDigitCount && target.matches(pattern));
    }

    /**
     * is valid number
     * 
     * @param target
     * @param expectDigitCountMin
     * @param expectDigitCountMax
     * @return
     */
    public static final boolean isValidNumber(String target, int expectDigitCountMin,
            int expectDigitCountMax) {
        String pattern = "[0-9]+";
        return (target.length() <= expectDigitCountMax && target.length() >= expectDigitCountMin && target
                .matches(pattern));
    }

    /**
     * is valid number
     * 
     * @param target
     * @return
     */
    public static final boolean isValidNumber(String target) {
        String pattern = "[0-9]+";
        // Throws on null, unlike isValidEmail, which returns false for null.
        return target.matches(pattern);
    }

    /**
     * Open link in browser
     * 
     * @param url
     * @param context
     */
    public static void openLink(String url, Context context) {
        // create http if not exist
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws if no activity can handle the URL. isIntentAvailable can check this first.
        context.startActivity(browserIntent);
    }

    public static byte[] bmpToBytes(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 100, so the output is the largest JPEG and any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Convert dip value to pixels
     * 
     * @param context
     * @param dipValue
     * @return
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Get hight of screen
     * 
     * @param act
     */
    public static int getScreenHeight(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * Get width of screen
     * 
     * @param act
     */
    public static int getScreenWidth(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Set title for navigation menu
     * 
     * @param title
     */
    public static void setNavigationBarTitle(String title) {
        Message msg = new Message();
        msg.what = BaseActivity.UPDATE_TITLE;
        msg.obj = title;
        // Depends on the static handler in BaseActivity already being set. The message code must
        // match what that handler expects.
        BaseActivity.hTabControl.sendMessage(msg);
    }

    /**
     * Set enable sliding menu
     * 
     * @param isEnable
     */
    public static void setEnableSliding(boolean isEnable) {
        // Failures, such as the handler not being set yet, are logged and ignored here. The other
        // handler helpers do not catch them.
        try {

            Message m = new Message();
            if (isEnable) {
                m.what = BaseActivity.ENABLE_SLIDING;
            } else {
                m.what = BaseActivity.DISABLE_SLIDING;
            }
            BaseActivity.hTabControl.sendMessage(m);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide button rigth menu
     */
    public static void hideRigthMenu() {
        Message m = new Message();
        m.what = BaseActivity.HIDE_RIGTH_MENU;
        BaseActivity.hTabControl.sendMessage(m);
    }

    public static void disableRigthMenu(boolean isDisabled) {
        if (isDisabled) {
            // Sends a message with no payload; which code is sent depends on isDisabled.
            BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.RIGTH_BUTTON_DISABLE);
        } else {
            BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.RIGTH_BUTTON_ENABLE);
        }
    }

    /**
     * Format double to string format
     * 
     * @param d - digital for covert to string format
     * @param mask - float digit formar like "%.1f" - one digit after comma "%.0f" - 0 digits after
     *            comma;
     * @return
     */
    public static String floatFmt(double d, String mask) {
        // Uses the default locale, so the decimal separator may be a comma. The mask must contain
        // exactly one floating-point conversion.
        return String.format(mask, d);
    }

    /**
     * Format digital to string format with 2 digits after comma
     * 
     * @param d
     * @return
     */
    public static String floatFmt(double d) {
        return floatFmt(d, "%.2f");
    }

    /**
     * Format digital to string format with one digit after comma
     * 
     * @param d
     * @return
     */
    public static String float1digFmt(double d) {
        return floatFmt(d, "%.1f");
    }

    /**
     * Format digital to string format with 0 digits after comma
     * 
     * @param d
     * @return
     */
    public static String intFmt(double d) {
        // Rounds half up, so 0.5 gives "1" in the default locale.
        return String.format("%.0f", d);
    }

    public static boolean isOnLine(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connecting networks count as online as well.
        return ((cm != null) && (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo()
                .isConnectedOrConnecting()));
    }

    // Store and load data
    // ------------------------------------------------------------------
    /**
     * Save string value to shared prefferences
     * 
     * @param context
     * @param key
     * @param val
     */
    public static void saveStringToPref(Context context, String key, String val) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString(key, val);
        // commit writes synchronously, so this blocks the calling thread until the value is
        // stored.
        editor.commit();
    }

    /**
     * Save integer value to shared prefferences
     * 
     * @param context
     * @param key
     * @param val
     */
    public static void saveIntToPref(Context context, String key, int val) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * Save float value to shared prefferences
     * 
     * @param context
     * @param key
     * @param val
     */
    public static void saveFloatToPref(Context context, String key, float val) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    /**
     * Save long value to shared prefferences
     * 
     * @param context
     * @param key
     * @param val
     */
    public static void saveLongToPref(Context context, String key, long val) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putLong(key, val);
        editor.commit();
    }

    /**
     * Save boolean value to shared prefferences
     * 
     * @param context
     * @param key
     * @param val
     */
    public static void saveBoolToPref(Context context, String key, boolean val) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    /*. Save string array in shared prefs*/
    public static void saveArrayToPref(Context context, String KEY, ArrayList<String> arr) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // The count is written under its own key so loading knows how many indexed entries to read
        // back.
        editor.putInt(KEY + "status_size", arr.size());

        // This only removes indices below the new size. Entries left from a longer earlier array
        // stay stored but are never read, because loading stops at the saved count.
        for (int i = 0; i < arr.size(); i++)
            editor.remove(KEY + "status_" + i);

        for (int i = 0; i < arr.size(); i++)
            editor.putString(KEY + "status_" + i, arr.get(i));

        editor.commit();
    }

    /* Load string array from sharedpref */
    public static ArrayList<String> loadArrayFromPref(Context context, String KEY) {

        ArrayList<String> result = new ArrayList<String>();

        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // If the array was never saved, the size is 0 and the result is an empty list, not null.
        int size = mSharedPreference.getInt(KEY + "status_size", 0);

        for (int i = 0; i < size; i++)
            result.add(mSharedPreference.getString(KEY + "status_" + i, null));

        return result;
    }

    /**
     * Load string value from shared preference
     * 
     * @param context
     * @param key
     * @return
     */
    public static String loadStringFromPref(Context context, String key) {
        // A missing key gives the empty string, not null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Load int value from shared preference
     * 
     * @param context
     * @param key
     * @return
     */
    public static int loadIntFromPref(Context context, String key) {
        // -1 is the value returned for a missing key, so a stored -1 cannot be told apart from an
        // absent entry.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }

    /**
     * Load float value from shared preference
     * 
     * @param context
     * @param key
     * @return
     */
    public static float loadFloatFromPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, -1);
    }

    /**
     * Load long value from shared preference
     * 
     * @param context
     * @param key
     * @return
     */
    public static long loadLongFromPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1);
    }

    /**
     * Load boolean value from shared preference
     * 
     * @param context
     * @param key
     * @return
     */
    public static boolean loadBooleanFromPref(Context context, String key) {
        // A missing key gives false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Get logical value is the first running fragment by name
     * 
     * @param context - context
     * @param fragmentName - name of fragment
     * @return
     */
    public static boolean isFirstRun(Context context, String fragmentName) {
        Boolean isFirst = true;
        String KEY = "FIRST_" + fragmentName;
        // The flag is set on the first call, so only the very first call per name returns true.
        // Every later call returns false, even within the same run.
        if (loadBooleanFromPref(context, KEY)) {
            isFirst = false;
        } else {
            saveBoolToPref(context, KEY, true);
        }
        return isFirst;
    }

    /**
     * Get logical value is the first running app
     * 
     * @param context - context
     * @return
     */
    public static boolean isFirstRun(Context context) {

        // Shares its key with isFirstRun(context, "HelpScreen"), so calling either one clears the
        // other.
        return isFirstRun(context, "HelpScreen");
    }

    /**
     * Show dialog with information massage
     * 
     * @param message - message for dialog
     * @param fragment - fragment can catch result on dialog
     * @param fm - current FragmentManager
     */
    public static void showOkDialog(String message, Fragment fragment, FragmentManager fm) {
        InfoDialog fd = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(InfoDialog.DIALOG_MESSAGE_KEY, message);
        fd.setArguments(args);

        if (fragment != null)
            fd.setTargetFragment(fragment, 0);

        // Uses the WarningDialog class name as the tag even though an InfoDialog is shown, so
        // fragment lookups by tag must use that name.
        fd.show(fm, WarningDialog.class.getName());
    }


    /**
     * Show OK dialog with title
     * 
     * @param msg - message for dialog
     * @param title - title for dialog
     * @param f - fragment can catch result on dialog
     * @param fm - current FragmentManager
     */
    public static void showOkDialogWithTitle(String msg, String title, Fragment f,
            FragmentManager fm) {
        InfoDialog fd = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(InfoDialog.DIALOG_MESSAGE_KEY, msg);
        args.putString(InfoDialog.DIALOG_TITLE_KEY, title);
        fd.setArguments(args);
        // Unlike showOkDialog, the target fragment is set even when f is null.
        fd.setTargetFragment(f, 0);
        fd.show(fm, WarningDialog.class.getName());
    }

    /**
     * Show dialog with information massage
     * 
     * @param res - id of string resource
     * @param fragment - fragment can catch result on dialog
     * @param fm - current FragmentManager
     */
    public static void showOkDialog(int res, Fragment fragment, FragmentManager fm) {
        // The fragment must not be null here, since it supplies the string.
        showOkDialog(fragment.getString(res), fragment, fm);

    }

    /**
     * Set height for listview
     * 
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With zero or one item, the height is left as it is.
        if (listAdapter != null && listAdapter.getCount() > 1) {
            int totalHeight = 0;
            int desiredWidth =
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View listItem = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous item view is passed back as convertView, so the adapter can reuse
                // one view for all measurements.
                listItem = listAdapter.getView(i, listItem, listView);
                // The layout params are given a MeasureSpec value as their width, not a pixel
                // size.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers lie between items, so there is one fewer divider than items. Example: 3
            // items of 50px with 2px dividers give 150 + 4 = 154px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    // / Navigation utils
    /**
     * Open new fragment and add to fragments stack
     * 
     * @param from - current FragmentActivity
     * @param fragment - new fragment
     */
    public static void openFragment(FragmentActivity from, Fragment fragment) {
        FragmentManager fm = from.getSupportFragmentManager();
        openFragment(fm, fragment);
    }

    /**
     * Open new fragment and add to fragments stack
     * 
     * @param fm - current FragmentManager
     * @param fragment - new fragment
     */
    public static void openFragment(FragmentManager fm, Fragment fragment) {
        // The back stack entry is named with the fragment's simple class name, which is the name
        // closeToFragment expects.
        fm.beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    /**
     * Add fragment to stack
     * 
     * @param fm - current fragment manager where need add new fragment
     * @param fragment - frgment for adding
     */
    public static void addFragment(FragmentManager fm, Fragment fragment) {
        // Adding without the back stack means Back does not remove this fragment.
        fm.beginTransaction().add(R.id.content_frame, fragment).commit();
    }

    /**
     * Pop back stack up to and including the given fragment
     * 
     * @param fm - current fragment manager
     * @param destinationFragment - back stack name of the fragment
     */
    public static void closeToFragment(FragmentManager fm, String destinationFragment) {
        // Pops everything down to and including the most recent entry with that name. If the name
        // is not found, nothing is popped.
        fm.popBackStack(destinationFragment, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Get progress dialog
     * 
     * @param act - current activity
     * @return
     */
    public static ProgressDialog getProgressDialog(Activity act) {
        ProgressDialog dialog = new ProgressDialog(act);
        dialog.setIndeterminate(true);
        // The dialog cannot be dismissed by Back or by an outside touch, so the caller must
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(act.getString(R.string.progress_loading));
        return dialog;
    }

    /**
     * Change text size in dialog
     * 
     * @param dialog - dialog with text
     */
    public static void changeDialogTextSize(Dialog dialog, Activity act) {
        // Requires a dialog that uses the platform message view. If that view is absent, this is
        // null and the next line throws.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setMaxLines(1);

        int mwidth = act.getWindowManager().getDefaultDisplay().getWidth();

        mwidth -= (textView.getPaddingLeft() + textView.getPaddingRight());

        ViewParent parent = textView.getParent();
        // Subtracts horizontal padding of every ancestor view up to the root, to estimate the
        // width the message can use.
        while (parent instanceof View) {
            mwidth -= (((View) parent).getPaddingLeft() + ((View) parent).getPaddingRight());
            parent = parent.getParent();
        }

        float size = textView.getTextSize();
        textView.measure(0, 0);

        // Shrinks the text by 1px at a time until it fits on the single line, but never below 5px.
        while (mwidth < textView.getMeasuredWidth() && size > 5.f) {
            size -= 1.f;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textView.measure(0, 0);
        }
    }

    /**
     * Set html to webview
     * 
     * @param webView - webview
     * @param html - html text
     */
    public static void setTaskDescriptionHtml(WebView webView, String html) {
        String mime = "text/html";
        String encoding = "utf-8";
        Log.d("origin Html", html);

        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A null base URL means relative links in the HTML do not resolve against any site.
        webView.loadDataWithBaseURL(null, html, mime, encoding, null);
        // A fully transparent ARGB colour, so whatever lies behind the WebView shows through.
        webView.setBackgroundColor(0x00000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Method method;
            try {
                // Reflection calls setLayerType at runtime, since older SDK levels lack the
                // method. Software layering is set after loading, together with the transparent
                // background.
                method = View.class.getMethod("setLayerType", int.class, Paint.class);
                method.invoke(webView, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception e) {
                // imposible chase
            }
        }
    }

    /**
     * The leading dot keeps the cache and questions folders out of the media gallery's scan. The
     * media folder has no dot, so its files are visible.
     */
    public static String getAppDir() {
        return getDir("/.streetbee/cache/");
    }

    /**
     * Get directory for media files
     * 
     * @return
     */
    public static String getAppMediaDir() {
        return getDir("/streetbee/media/");
    }

    public static String getAppQuestionsDir() {
        return getDir("/.streetbee/questions/");
    }

    /**
     * Get directore path for file
     * 
     * @param path - file name
     * @return String - path for file
     */
    public static String getDir(String path) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        String s = rootPath + path;
        File dir = new File(s);
        // The directory is created on first use. The result of mkdirs is not checked, so the path
        // is returned even if creation failed.
        if (!dir.exists())
            dir.mkdirs();
        return s;
    }

    /**
     * Show no internet dialog
     * 
     * @param act - current activity
     * @param fm - fragment manager
     */
    public static void showNoInternetDialog(Activity act, FragmentManager fm) {
        InfoDialog fd = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(InfoDialog.DIALOG_MESSAGE_KEY,
                act.getString(R.string.no_internet_worning));
        args.putBoolean(InfoDialog.DIALOG_ALIGN_CENTER, true);
        fd.setArguments(args);
        fd.show(fm, InfoDialog.class.getName());
    }

    /**
     * APC for animate list item by creating FrameLayout, set color to item and run animation
     * 
     * @param flBg
     * @param event
     * @param context
     */

    public static void updateSelectedView(FrameLayout flBg, MotionEvent event, Context context) {
        if (event == null) {
            return;
        }
        // ACTION_UP is not handled here, so the highlight clears only on cancel or outside
        // touches, unless it is cleared elsewhere.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("Action", "ACTION_DOWN");
                flBg.setForeground(context.getResources().getDrawable(R.color.grey_row_selection));
                Animation mAnim = AnimationUtils.loadAnimation(context, R.anim.fadein);
                flBg.startAnimation(mAnim);
                break;

            case MotionEvent.ACTION_CANCEL:
                Log.d("Action", "ACTION_CANCEL");
                flBg.setForeground(context.getResources().getDrawable(R.color.transparent));
                break;
            case MotionEvent.ACTION_OUTSIDE:
                Log.d("Action", "ACTION_OUTSIDE");
                flBg.setForeground(context.getResources().getDrawable(R.color.transparent));
                break;
            default:
                break;
        }
    }

    /**
     * Update distance in the distance label
     * 
     * @param dist
     * @param textDistance
     * @param context
     */
    public static String updateDistance(double dist, TextView textDistance, Context context) {
        String result;
        String kmLabel = context.getString(R.string.km_metres);
        String metresLabel = context.getString(R.string.m_metres);
        String s;

        // Below 1 km the value is shown in metres, otherwise in whole km. Example: 0.4567 shows
        // "457" plus the metres label, and 2.6 shows "3" plus the km label.
        if (dist < 1) {
            s =
                    Utils.intFmt(dist * 1000);
            result = s + metresLabel;
        } else {
            s = Utils.intFmt(dist);
            result = s + kmLabel;
        }

        textDistance.setText(result);
        // A zero or negative distance still sets the text, but the label is hidden while keeping
        // its layout space.
        if (dist > 0) {
            textDistance.setVisibility(View.VISIBLE);
        } else {
            textDistance.setVisibility(View.INVISIBLE);
        }
        return result;
    }

    /**
     * Get distance between two GeoPoints
     * 
     * @param gpTop
     * @param gpButton
     * @return
     */
    public static float getDistance(GeoPoint gpTop, GeoPoint gpButton) {
        // The provider name is empty; only the coordinates are used.
        Location location1 = new Location("");
        location1.setLatitude(gpTop.getLat());
        location1.setLongitude(gpTop.getLon());

        Location location2 = new Location("");
        location2.setLatitude(gpButton.getLat());
        location2.setLongitude(gpButton.getLon());

        // The result is in metres, computed by the platform on the WGS84 ellipsoid.
        return location1.distanceTo(location2);
    }

    /**
     * Get file extension
     * 
     * @param photoPath
     * @return file extension
     */
    public static String getFileExtention(String photoPath) {

        String extension = "";

        int i = photoPath.lastIndexOf('.');

        // A dot at index 0, as in ".nomedia", is not treated as an extension. A path with a dot in
        // a folder name but not in the file name returns the text after that dot.
        if (i > 0) {
            extension = photoPath.substring(i + 1);
        }
        return extension;
    }

    /**
     * Set task images(success, failure, waiting) depending on task status
     * 
     * @param ivTikeOk
     * @param taskStatus
     */
    public static void setTaskImageByStatus(ImageView ivTikeOk, TaskItem.TaskStatus taskStatus) {

        // Any other status leaves the current image unchanged. A null status throws here.
        switch (taskStatus) {
            case ACCEPTED:
                ivTikeOk.setImageResource(R.drawable.ico_check);
                break;
            case REJECTED:
                ivTikeOk.setImageResource(R.drawable.ico_cross);
                break;
            case IN_REVIEW:
                ivTikeOk.setImageResource(R.drawable.ico_watch);
                break;
            default:
                break;
        }
    }

    public static void showNoGpsDialog(FragmentActivity activity) {
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setMessage(R.string.dialog_gps_warning_text)
                .setTitle(R.string.dialog_information_title)
                .setPositiveButtonText(R.string.dialog_ok_btn).show();
    }

    /**
     * Returns everything after the last slash, so a query string stays in the name.
     */
    public static String getFileName(String url) {
        // With no slash, lastIndexOf returns -1, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    /**
     * Returns the share of answered questions for the reserved task as a percentage from 0 to 100.
     */
    public static float getTaskProgressById(int idReserved) {
        float dev = 0.0f;

        // Passing null to getInstance relies on the storage singleton already existing; this
        // method has no context to build it with.
        ArrayList<QuestionItem> qustions =
                Storage.getInstance(null).getTaskCache().getQustions(idReserved);

        int size = qustions.size();
        int checked = 0;

        for (int i = 0; i < size; i++) {
            QuestionItem qItem = qustions.get(i);
            if (qItem.getUserResponse().isAnswered)
                checked++;
        }

        // Float division, so a task with no questions gives 0/0 = NaN rather than throwing.
        // Example: 3 answered out of 4 gives 0.75, returned as 75.
        dev = (float) checked / (float) size;

        return dev * 100;
    }

    /**
     * Set active fragment
     * 
     * @param fragment
     */
    public static void setActiveFragment(Fragment fragment) {
        try {
            Message m = new Message();
            m.what = StartMenuActivity.FRAGMENT_ACTIVE;
            m.obj = fragment;
            // The fragment itself is sent as the payload, to be handled on the handler's thread.
            StartMenuActivity.hFragmentActivity.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open main menu with message
     * 
     * @param message
     */
    public static void openMainMenuWithMessage(String message) {
        Message m = new Message();
        m.what = StartMenuActivity.OPEN_MAIN_MENU;
        m.obj = message;
        StartMenuActivity.hFragmentActivity.sendMessage(m);
    }

    public static boolean isOldAPI() {
        // True for API levels up to 10.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static void deleteRec(File dir) {
        // Deletes depth first, because a directory can only be removed once it is empty. Failures
        // are not reported.
        if (dir.isFile()) {
            dir.delete();
        } else {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error or for a path that does not exist, and that
            // case is skipped.
            if (files != null) {
                for (File f : files) {
                    deleteRec(f);
                }
            }
            dir.delete();
        }
    }

    /* transform text to html */
    public static Spanned toHtmlFormat(String text) {
        // A null input returns null, not an empty Spanned.
        if (text == null)
            return null;

        // Windows line endings are replaced first, so they become one <br /> rather than two.
        // Apostrophes are removed entirely.
        text = text.replace("\r\n", "<br />").replace("\n", "<br />").replace("'", "");

        return Html.fromHtml(text);

    }
}
