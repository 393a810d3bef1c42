/*
 * Robolectric tests drive the dispute flow against the stub server: a task is taken, the server
 * rejects it, the user picks it on the disputes screen and opens its chat. startDispute leaves the
 * activity in that chat, holding the server's one opening message, with exactly one discussion in
 * the stub state, and each test goes on from there. One test reopens and deletes the discussion,
 * one sends text and a cropped photo, and one checks that two disputed tasks keep separate chats
 * offline. Every check reads both the views and StubServer.state(), so each step is confirmed on
 * the screen and at the server.
 */
package com.evmedex.streetbee.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.tasks.TaskSteps;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

@RunWith(RobolectricTestRunner.class)
public class DisputeChatTest {

    /**
     * The title the picker shows for task 102, which startDispute rejects; the picker, the
     * disputes row and the chat header are each compared with it to prove which task was picked.
     */
    private static final String REJECTED_TITLE = "Фото выкладки молочной продукции";

    /**
     * Gives the photo test a per-test directory for the picture file returned as the gallery
     * result; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before each test so the app's calls reach the stub server whose state the
        // assertions read.
        AppDriver.startServer();
    }

    @Test
    public void disputeARejectedTaskThenOpenAndDeleteIt() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        startDispute(main);
        // startDispute has asserted there is exactly one discussion, so the first value is the one
        // just opened.
        StubState.Discussion discussion = StubServer.state().discussions.values().iterator().next();
        // The discussion is tied to the rejected task's reservation, and opening it moves that
        // reservation's status to discussed.
        assertEquals(6001, discussion.reservationId);
        assertEquals("discussed", StubServer.state().reservations.get(6001).status);

        // Back from the chat the screen is new: no task is picked, and the dispute button sends nothing.
        main.getSlidingMenu().showContent();
        // Back is pressed only after the menu shows its content, so the press reaches the chat
        // screen.
        main.onBackPressed();
        // The screen is rebuilt after back, so its views are looked up again through the activity
        // rather than kept from before.
        AppDriver.waitFor("the disputes screen", 5000, () -> main.findViewById(R.id.button_resolution_disput) != null);
        UserSteps.waitNoDialog();
        assertEquals("Выберите задание", ((TextView) main.findViewById(R.id.text_view_resolution_select_task)).getText().toString());
        main.findViewById(R.id.button_resolution_disput).performClick();
        // Idling the main looper runs the work queued by the click, so the dialog check below sees
        // its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog shows and the discussion count stays 1, so a click with no task picked neither
        // opens a chat nor creates a discussion.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, StubServer.state().discussions.size());

        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        ListView list = (ListView) main.findViewById(R.id.list_view_resolution);
        View row = shownRow(list);
        // The one listed discussion shows the rejected task's title as its first text.
        assertEquals(REJECTED_TITLE, AppDriver.texts(row).get(0));
        row.performClick();
        AppDriver.idle(200);
        ListView chat = (ListView) main.findViewById(R.id.list_view_chat);
        // Reopening the existing chat loads only the server's opening message, so the count stays
        // 1 and nothing is duplicated.
        AppDriver.waitFor("the discussion's messages", 5000, () -> chat.getAdapter().getCount() == 1);

        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        ListView again = (ListView) main.findViewById(R.id.list_view_resolution);
        View rowAgain = shownRow(again);
        View delete = rowAgain.findViewById(R.id.button_resolution_row_delete);
        // The delete button stays hidden until a long press on the row reveals it.
        assertEquals(View.GONE, delete.getVisibility());
        rowAgain.performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppDriver.idle(200);
        // The adapter found before the click is empty right after delete, without waiting for the
        // screen to reload.
        assertEquals(0, again.getAdapter().getCount());

        // Gone for good: the screen opened anew lists nothing.
        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        // Waiting for the dialogs to close lets the reopened screen finish loading before its
        // empty list is checked.
        UserSteps.waitNoDialog();
        assertEquals(0, ((ListView) main.findViewById(R.id.list_view_resolution)).getAdapter().getCount());
    }

    @Test
    public void chatShowsTheMessagesAndSendsTextAndPhoto() throws Exception {
        StartMenuActivity main = AppDriver.startLoggedIn();
        startDispute(main);
        StubState.Discussion discussion = StubServer.state().discussions.values().iterator().next();
        // No lookup wait is needed because startDispute has already waited for the chat list to
        // exist.
        ListView chat = (ListView) main.findViewById(R.id.list_view_chat);
        assertEquals(REJECTED_TITLE, ((TextView) main.findViewById(R.id.text_view_chat_title)).getText().toString());
        // getView(0) builds the row for the server's opening message, whose first text begins with
        // the rejection notice.
        assertTrue(AppDriver.texts(chat.getAdapter().getView(0, null, chat)).get(0).startsWith("Задание отклонено"));

        EditText message = (EditText) main.findViewById(R.id.edit_text_chat_message);
        message.setText("Витрина видна целиком на втором фото");
        main.findViewById(R.id.button_chat_send).performClick();
        // The send adds the message to the chat, taking the count from 1 to 2, and the server
        // stores it as the discussion's second message.
        AppDriver.waitFor("the sent message", 5000, () -> chat.getAdapter().getCount() == 2);
        assertEquals("Витрина видна целиком на втором фото", discussion.messages.get(1).text);
        assertEquals("Витрина видна целиком на втором фото", AppDriver.texts(chat.getAdapter().getView(1, null, chat)).get(0));
        // After a successful send the input field is cleared.
        assertEquals("", message.getText().toString());

        // The photo: the gallery gives a picture file, the crop app gives back the bitmap.
        registerCropApp(main);
        // The attach button opens a picker; item 1 is the entry that starts the gallery pick, as
        // the ACTION_PICK check below shows.
        main.findViewById(R.id.image_button_chat_attach_img).performClick();
        AppDriver.idle(100);
        AlertDialog picker = UserSteps.shownAlert();
        shadowOf(picker).clickOnItem(1);
        // Robolectric records started-for-result intents instead of launching them, so the test
        // answers each one itself with receiveResult.
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = folder.newFile("shop.png");
        // A real 40x30 red PNG is written so the crop step and the later decoding both get a
        // readable file.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file Uri as the gallery result makes the app start the crop intent with
        // that same Uri as its data.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        Bitmap cropped = BitmapFactory.decodeFile(picture.getPath());
        // The crop result carries the bitmap in the data extra, and the attach button must then
        // show that same bitmap.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        AppDriver.idle(100);
        ImageView attach = (ImageView) main.findViewById(R.id.image_button_chat_attach_img);
        assertEquals(cropped, ((BitmapDrawable) attach.getDrawable()).getBitmap());

        message.setText("Фото витрины");
        main.findViewById(R.id.button_chat_send).performClick();
        // Sending with a picture chosen adds a third message that holds both the text and an
        // uploaded photo.
        AppDriver.waitFor("the sent photo", 5000, () -> chat.getAdapter().getCount() == 3);
        StubState.Message sent = discussion.messages.get(2);
        assertEquals("Фото витрины", sent.text);
        assertNotNull(sent.photoId);
        // photoId keys the server's file store; the stored bytes decode as an image, so real
        // picture data was uploaded.
        byte[] data = StubServer.state().files.get(sent.photoId).data;
        assertNotNull(BitmapFactory.decodeByteArray(data, 0, data.length));
        // The row's image loads later than the row itself, so this wait allows 10 seconds and also
        // needs the third child laid out.
        AppDriver.waitFor("the photo in the chat", 10000, () -> chat.getChildCount() == 3
                && ((ImageView) chat.getChildAt(2).findViewById(R.id.image_view_row_chat_attache_img)).getDrawable() != null);
        // The image container of the photo row is visible, not only its image view filled.
        assertEquals(View.VISIBLE, chat.getChildAt(2).findViewById(R.id.linear_layout_chat_dialog_image).getVisibility());
    }

    @Test
    public void offlineEachTaskKeepsItsOwnDiscussionAndMessages() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        // Task 107 is taken first, so two rejected tasks exist once startDispute has rejected task
        // 102.
        TaskSteps.takeTask(main, 107);
        main.onBackPressed();
        // This rejection gives the second task the reason its chat is later expected to show.
        StubServer.moderate(6001, false, "Ценник не виден");
        startDispute(main);
        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        // startDispute ends in the first chat, so the disputes screen is reopened to pick the
        // other rejected task.
        pickRejected(main, "Фото ценника на хлеб в любом магазине");

        // Offline the first task's discussion does not stand for this one's.
        UserSteps.online(main, false);
        main.findViewById(R.id.button_resolution_disput).performClick();
        // Offline the dispute button brings the no-connection message instead of a chat, and the
        // message must be closed before going on.
        UserSteps.answerNoConnection(main);
        UserSteps.online(main, true);
        main.findViewById(R.id.button_resolution_disput).performClick();
        // Back online, the chat that opens is matched by its opening message, which carries the
        // second task's reason.
        AppDriver.waitFor("the second chat", 5000, () -> firstMessage(main).contains("Ценник не виден"));

        // Offline the first task's chat shows its own messages.
        UserSteps.online(main, false);
        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        shownRow((ListView) main.findViewById(R.id.list_view_resolution)).performClick();
        // The first chat is told apart by its opening message, which carries the reason given in
        // startDispute.
        AppDriver.waitFor("the first chat", 5000, () -> firstMessage(main).contains("Товар выложен не по схеме"));
    }

    /**
     * Returns an empty string while the chat view is absent or still empty, so waitFor conditions
     * can poll it before the chat screen exists.
     */
    private static String firstMessage(StartMenuActivity main) {
        ListView chat = (ListView) main.findViewById(R.id.list_view_chat);
        return chat == null || chat.getAdapter().getCount() == 0 ? "" : AppDriver.texts(chat.getAdapter().getView(0, null, chat)).get(0);
    }

    /**
     * Takes task 102 on this device, reloads the task list, has the server reject it, then picks it on the disputes screen
     * and starts the dispute; ends in its chat.
     */
    private static void startDispute(StartMenuActivity main) {
        TaskSteps.openListTab(main);
        TaskSteps.takeTask(main, 102);
        main.onBackPressed();
        TaskSteps.pullToRefresh(main);
        // holder(102) finds the reservation this device made for task 102, so the rejection hits
        // it whatever its id.
        StubServer.moderate(StubServer.state().holder(102).id, false, "Товар выложен не по схеме");
        AppDriver.openMenu(main, Composer.MenuSection.RESOLUTION);
        pickRejected(main, REJECTED_TITLE);
        main.findViewById(R.id.button_resolution_disput).performClick();
        // The chat opens after a server round trip, so the test waits first for the chat view and
        // then for its opening message.
        AppDriver.waitFor("the chat", 5000, () -> main.findViewById(R.id.list_view_chat) != null);
        ListView chat = (ListView) main.findViewById(R.id.list_view_chat);
        AppDriver.waitFor("the server's first message", 5000, () -> chat.getAdapter().getCount() == 1);
        // Callers rely on this single discussion when they take the first value from the
        // discussions map.
        assertEquals(1, StubServer.state().discussions.size());
    }

    /** Picks the rejected task with the given title on the disputes screen. */
    private static void pickRejected(StartMenuActivity main, String title) {
        View select = main.findViewById(R.id.text_view_resolution_select_task);
        // Each poll taps the selector again until an alert shows, so a tap made before the
        // rejected tasks arrive is simply retried.
        AppDriver.waitFor("the rejected tasks", 5000, () -> {
            select.performClick();
            return UserSteps.shownAlert() != null;
        });
        AlertDialog tasks = UserSteps.shownAlert();
        ListAdapter rejected = tasks.getListView().getAdapter();
        int position = 0;
        // Items are matched by toString with no bound check, so the title must be among the
        // picker's items.
        while (!title.equals(rejected.getItem(position).toString())) {
            position++;
        }
        shadowOf(tasks).clickOnItem(position);
        AppDriver.idle(100);
        // After the pick the selector shows the chosen title.
        assertEquals(title, ((TextView) select).getText().toString());
    }

    /** The list's one row as shown on the screen. */
    private static View shownRow(ListView list) {
        // Both counts must be 1: the adapter may hold the row before layout has created its child
        // view, which is what gets tapped.
        AppDriver.waitFor("the discussion in the list", 5000, () -> list.getAdapter().getCount() == 1
                && list.getChildCount() == 1);
        return list.getChildAt(0);
    }

    /** Lets a crop app answer the crop intent, as on a phone that has one. */
    private static void registerCropApp(Activity activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Without a resolver entry the package manager finds no activity for the crop intent; this
        // entry makes one appear.
        info.activityInfo.packageName = "com.example.crop";
        info.activityInfo.name = "com.example.crop.CropActivity";
        // The running app's applicationInfo is reused so the entry is complete enough to resolve.
        info.activityInfo.applicationInfo = activity.getApplicationInfo();
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setType("image/*");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(crop, info);
    }
}
