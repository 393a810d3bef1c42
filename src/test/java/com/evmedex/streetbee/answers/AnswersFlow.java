package com.evmedex.streetbee.answers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evmedex.streetbee.cam.CamActivity;
import com.evmedex.streetbee.gallery.GalleryFragment;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.qustionsform.QuestionsPagerFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;


import ru.streetbee.app.R;

/** The user's steps shared by the answer tests: log in, take a task, open its questions, answer dialogs. */
class AnswersFlow {

    /** Logs in through the app's login screen, takes the task with the given title and opens its questions. */
    static StartMenuActivity openTask(String title) {
        StartMenuActivity main = AppDriver.startLoggedIn();
        main.findViewById(R.id.button_task_list).performClick();
        // More than two rows means the server's tasks have been shown, not just the fixed list
        // rows.
        AppDriver.waitFor("the task list", 10000, () -> tasks(main) != null && tasks(main).getCount() > 2);
        // The list is sorted again when the user's ongoing tasks arrive; a row tapped before that
        // would open the task that takes its place.
        AppDriver.idle(1000);
        ListView list = tasks(main);
        // A ListView only has views for the rows on screen, so it is scrolled one position at a
        // time until the title's row exists. The loop ends at the last position.
        for (int i = 0; i < list.getCount() && findText(list, title) == null; i++) {
            list.setSelection(i);
            AppDriver.idle(100);
        }
        // The title text has no listener of its own; click climbs to the row that takes the tap.
        click(findText(list, title));
        AppDriver.waitFor("the task's page", 5000, () -> main.findViewById(R.id.text_view_task_view_title) != null
                && title.contentEquals(((TextView) main.findViewById(R.id.text_view_task_view_title)).getText()));
        main.findViewById(R.id.viewer_btn_accept).performClick();
        AppDriver.idle(100);
        // Confirms taking the task.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("the task's questions to download", 20000,
                () -> dialogSays(main.getString(R.string.dialog_info_text)));
        // Closes the "downloaded" info, which must be gone before "complete" is tapped.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.viewer_btn_complete).performClick();
        AppDriver.waitFor("the first question", 10000,
                () -> page(main) != null && page(main).getView() != null && page(main).getView().isShown());
        return main;
    }

    static ListView tasks(StartMenuActivity main) {
        View list = main.findViewById(R.id.pull_refresh_list);
        // Null until the task list screen is up; the pull-to-refresh view wraps the real ListView.
        return list == null ? null : ((PullToRefreshListView) list).getRefreshableView();
    }

    static final String TASK_102 = "Фото выкладки молочной продукции";

    /**
     * Answers task 102 (choice, photos with the app's camera, text) from its first question and
     * goes on to the check list. Returns the paths of the photos taken.
     */
    static String[] answerTask102(StartMenuActivity main, int choice, int shots, String text) {
        ListView options = main.findViewById(R.id.q_listview_choice);
        ((CompoundButton) options.getChildAt(choice).findViewById(R.id.row_radio_btn)).performClick();
        next(main);
        main.findViewById(R.id.button_add).performClick();
        // Entry 0 of the add dialog is the app's own camera, which takePhotos expects.
        dialogItem(0);
        String[] photos = takePhotos(main, shots);
        // After shooting, the app opens the photo review, and the questionnaire only goes on once
        // it is closed.
        closeReview(main, review(main));
        next(main);
        ((EditText) main.findViewById(R.id.edit_text_qustion_text)).setText(text);
        next(main);
        AppDriver.waitFor("the check list", 5000, () -> checkList(main) != null && checkList(main).getChildCount() > 0);
        return photos;
    }

    static QuestionsPagerFragment pager(StartMenuActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f instanceof QuestionsPagerFragment ? (QuestionsPagerFragment) f : null;
    }

    /** The question page on the screen. */
    static Fragment page(StartMenuActivity main) {
        QuestionsPagerFragment pager = pager(main);
        return pager == null ? null : pager.getChildFragmentManager().findFragmentById(R.id.frame_qustions);
    }

    static void next(StartMenuActivity main) {
        main.findViewById(R.id.q_pager_btn_next).performClick();
        AppDriver.idle(300);
    }

    /** Takes the given number of shots with the app's camera that the host started, and hands the result back. */
    static String[] takePhotos(Activity host, int shots) {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        CamActivity cam = AppDriver.launch(CamActivity.class, AppDriver.parceled(request));
        Button shutter = cam.findViewById(R.id.button_camera_make);
        // The shutter shows a running count. Starting from "0", two shots must show "1" and then
        // "2"; each shot is awaited before the next.
        int first = Integer.parseInt(shutter.getText().toString());
        for (int i = 1; i <= shots; i++) {
            String count = String.valueOf(first + i);
            shutter.performClick();
            AppDriver.waitFor("shot " + count, 5000, () -> count.contentEquals(shutter.getText()));
        }
        // The camera may already have finished itself; OK is tapped only when it is still open.
        if (!cam.isFinishing()) cam.findViewById(R.id.tv_ok).performClick();
        shadowOf(host).receiveResult(request, shadowOf(cam).getResultCode(), AppDriver.parceled(shadowOf(cam).getResultIntent()));
        AppDriver.idle(300);
        // The paths come from the intent the camera set, before the parcel copy made for the host.
        return shadowOf(cam).getResultIntent().getStringArrayExtra("RESULT_CAMERA_PATH");
    }

    /** Answers the outside app (gallery, video camera) that the host started with a content uri of the given file. */
    static void answerWithFile(Activity host, String kind, File file) {
        answerWithUri(host, MediaStoreFiles.add(kind, file));
    }

    /** Answers the outside app that the host started with the given uri, or with no uri. */
    static void answerWithUri(Activity host, Uri uri) {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        // With a null uri the result holds no data, as from an app that picked nothing.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle(300);
    }

    /** A content uri that the media store does not know. */
    static Uri unknownUri(String kind) {
        // The provider is registered so the uri resolves; 999 is not among the added files, so the
        // query gives no rows.
        Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/" + kind + "/media/999");
    }

    /** Goes from the first question of task 101 (its "no" ends the questionnaire) to the check list and opens the given row. */
    static void openFromCheckList(StartMenuActivity main, int row) {
        next(main);
        tapRow(main, row);
    }

    /** The check list's row for the given question, scrolled into view. */
    static View checkRow(StartMenuActivity main, int row) {
        AppDriver.waitFor("the check list", 5000, () -> checkList(main) != null && checkList(main).getChildCount() > 0);
        ListView list = checkList(main);
        list.setSelection(row);
        AppDriver.waitFor("row " + row, 2000, () -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        // Turns the adapter position into a child index: row 5 with the first visible row 3 is
        // child 2.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    static void tapRow(StartMenuActivity main, int row) {
        ListView list = checkList(main);
        list.performItemClick(checkRow(main, row), row, list.getItemIdAtPosition(row));
        AppDriver.idle(300);
    }

    static Intent peekStarted(Activity host) {
        // Unlike getNextStartedActivityForResult, this leaves the request queued for a later step.
        return shadowOf(host).peekNextStartedActivityForResult().intent;
    }

    static ListView checkList(StartMenuActivity main) {
        return main.findViewById(R.id.check_q_list);
    }

    /**
     * Two loads of the same resource are different objects but share their constant state, so that
     * is what is compared.
     */
    static boolean shows(ImageView view, int drawable) {
        return view.getDrawable() != null
                && view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    /** The photo review screen that the host started. */
    static GalleryFragment review(Activity host) {
        // Kept so that closeReview answers this same request; review must be called before
        // closeReview.
        galleryRequest = shadowOf(host).getNextStartedActivityForResult().intent;
        GalleryFragment gallery = AppDriver.launch(GalleryFragment.class, AppDriver.parceled(galleryRequest));
        AppDriver.idle(500);
        return gallery;
    }

    private static Intent galleryRequest;

    /** Leaves the review with its OK button. */
    static void closeReview(Activity host, GalleryFragment gallery) {
        gallery.findViewById(R.id.tv_ok).performClick();
        shadowOf(host).receiveResult(galleryRequest, shadowOf(gallery).getResultCode(), AppDriver.parceled(shadowOf(gallery).getResultIntent()));
        AppDriver.idle(300);
    }

    /** The copy that another activity gets, as the system passes intents between activities in parcels. */
    static boolean dialogSays(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still on screen counts; the latest dialog may already be dismissed.
        return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog is showing; used as the text of failed assertions.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    static void dialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        d.getButton(which).performClick();
        AppDriver.idle(100);
    }

    /** Picks an entry of the list in the dialog on the screen (e.g. camera or gallery). */
    static void dialogItem(int index) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        shadowOf(d).clickOnItem(index);
        AppDriver.idle(100);
    }

    static TextView findText(View view, String text) {
        return AppDriver.findText(view, text);
    }

    /** Clicks the view or the nearest parent that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle(100);
    }

    /** A small real JPEG picture of one colour. */
    static File file(String name, byte[] data) throws Exception {
        // Public DCIM folder; a file of the same name is overwritten.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The device's media store as a gallery or camera app hands out its files: content uris with a _data path. */
    public static class MediaStoreFiles extends ContentProvider {
        static final Map<Uri, String> FILES = new HashMap<>();

        static Uri add(String kind, File file) {
            Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
            // Numbered in order of adding: the first file gets ".../media/1"; adding the same file
            // again gives a new uri.
            Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/" + kind + "/media/" + (FILES.size() + 1));
            FILES.put(uri, file.getAbsolutePath());
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: one _data column always, with no row
            // for an unknown uri.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (FILES.containsKey(uri)) c.addRow(new Object[]{FILES.get(uri)});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
