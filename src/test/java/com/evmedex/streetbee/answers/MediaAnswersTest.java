/*
 * Drives the app's media answers end to end under Robolectric. Each test starts the stub server,
 * then taps through the screens with the AnswersFlow and AppDriver helpers. The photo tests add
 * pictures from the camera or from the device gallery and edit them in a GalleryFragment review.
 * They then read the kept paths back from the question's Answer in Storage. One test checks a
 * MediaList strip on its own, on a bare Activity. The video and audio tests fake the media
 * framework through Robolectric's metadata and player shadows, so the test sets clip lengths,
 * frames and the end of playback.
 */
package com.evmedex.streetbee.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.cam.CamActivity;
import com.evmedex.streetbee.customviews.MediaList;
import com.evmedex.streetbee.customviews.SwitchButton;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.gallery.GalleryFragment;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.qustionsform.QuestionAudioFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionPhotoFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionVideoFragment;
import com.evmedex.streetbee.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.streetbee.app.R;

@RunWith(RobolectricTestRunner.class)
public class MediaAnswersTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    /**
     * Returns the photo Media of a question by its zero-based place in Storage's question list, so
     * 1 is the task's second question. Media is read with get(i) and size(), and its items are
     * compared with file path strings.
     */
    private static Media photos(StartMenuActivity main, int question) {
        return Storage.getInstance(main).getQustions().get(question).getUserResponse().photoObject;
    }

    /**
     * Returns the whole stored Answer for the same zero-based question index, for the checks on
     * isAnswered, videoPath and audioPath.
     */
    private static Answer answer(StartMenuActivity main, int question) {
        return Storage.getInstance(main).getQustions().get(question).getUserResponse();
    }

    @Test
    public void photosTakenWithTheCameraAreReviewedAndKept() {
        // Task 102's first question is answered by its radio option so that Next leads to the
        // photo question, which is index 1 in the checks below.
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        ((RadioButton) main.findViewById(R.id.row_radio_btn)).performClick();
        AnswersFlow.next(main);
        assertTrue(AnswersFlow.page(main) instanceof QuestionPhotoFragment);

        // Add opens a choice dialog whose first item leads to the camera here. takePhotos then
        // shoots two pictures, and the review shows both in its strip.
        main.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(0);
        AnswersFlow.takePhotos(main, 2);
        GalleryFragment gallery = AnswersFlow.review(main);
        MediaList strip = gallery.findViewById(R.id.media_list);
        assertEquals(2, strip.size());

        // Delete acts on the selected photo, so two become one. Retake then replaces the remaining
        // photo in place, and Add appends another. The count goes 2, 1, 1, 2, and the kept order
        // is the retaken photo, then the added one.
        gallery.findViewById(R.id.fl_delete).performClick();
        assertEquals(1, strip.size());
        gallery.findViewById(R.id.tv_retake).performClick();
        AnswersFlow.dialogItem(0);
        String[] retaken = AnswersFlow.takePhotos(gallery, 1);
        gallery.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(0);
        String[] added = AnswersFlow.takePhotos(gallery, 1);
        // Lets 500 ms of app time pass so the added shot has reached the review's strip before it
        // is counted.
        AppDriver.idle(500);
        assertEquals(2, strip.size());
        // One tap on rotate acts on the selected photo, which after the add is the newly added
        // one. Closing the review must leave it with an EXIF rotation of 270.
        gallery.findViewById(R.id.fl_rotate).performClick();
        AnswersFlow.closeReview(main, gallery);
        Media kept = photos(main, 1);
        assertEquals(Arrays.asList(retaken[0], added[0]), Arrays.asList(kept.get(0), kept.get(1)));
        assertEquals(270, ImageUtils.getRotateExif(added[0]));
        // The question page's own strip and its counter text both follow the review once it
        // closes. The whole screen text is the failure message, so a wrong count is visible.
        assertEquals(2, ((MediaList) main.findViewById(R.id.media_list)).getChildCount());
        assertTrue(AppDriver.texts(AppDriver.root(main)).toString(), AppDriver.texts(AppDriver.root(main)).toString().contains("сделано 2"));
        // With two photos kept, leaving the page by Next marks the answer as answered.
        AnswersFlow.next(main);
        assertTrue(answer(main, 1).isAnswered);

        // A photo deleted in the review opened from the strip leaves too few: the answer is no longer kept.
        main.findViewById(R.id.q_pager_btn_prev).performClick();
        AppDriver.idle(300);
        // The view two ViewGroup levels into the first strip item, at position 0 each time, is the
        // one whose tap opens the review on that photo.
        MediaList onPage = main.findViewById(R.id.media_list);
        ((ViewGroup) ((ViewGroup) onPage.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        gallery = AnswersFlow.review(main);
        gallery.findViewById(R.id.fl_delete).performClick();
        AnswersFlow.closeReview(main, gallery);
        // Deleting in this review changes both the stored Media and the page's strip, from two
        // photos to one.
        assertEquals(1, photos(main, 1).size());
        assertEquals(1, onPage.getChildCount());
        AnswersFlow.next(main);
        assertFalse(answer(main, 1).isAnswered);
    }

    @Test
    public void aShotThatCantBeWrittenIsNotCounted() throws Exception {
        // Reaches the camera step of the photo question the same way as the first test.
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        ((RadioButton) main.findViewById(R.id.row_radio_btn)).performClick();
        AnswersFlow.next(main);
        main.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(0);
        // A plain file has the name of the photos' folder's parent, so no photo can be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "streetbee").createNewFile());
        // The test starts the camera screen itself from the intent the photo page asked to start.
        CamActivity cam = AppDriver.launch(CamActivity.class, AppDriver.parceled(AnswersFlow.peekStarted(main)));
        Button shutter = cam.findViewById(R.id.button_camera_make);
        // The shutter button's text is the shot counter. A save that fails must leave it as it
        // was.
        String count = shutter.getText().toString();
        shutter.performClick();
        // The latest dialog right after the tap is the saving one. The test waits up to 5 s for it
        // to close before comparing the counter.
        Dialog saving = ShadowDialog.getLatestDialog();
        AppDriver.waitFor("the shot to be saved", 5000, () -> !saving.isShowing());
        assertEquals(count, shutter.getText().toString());
    }

    @Test
    public void photoPickedFromTheGalleryJoinsTheStripAndLeavesIt() throws Exception {
        // This task opens straight on its photo question, so its answer is at index 0. The second
        // item of the add dialog picks from the gallery, and a yellow JPEG file is returned as the
        // picked image.
        StartMenuActivity main = AnswersFlow.openTask("Фото ценника на хлеб в любом магазине");
        main.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(1);
        File picture = AnswersFlow.file("price.jpg", com.evmedex.streetbee.PictureCameraShadow.jpeg(Color.YELLOW));
        AnswersFlow.answerWithFile(main, "images", picture);
        GalleryFragment gallery = AnswersFlow.review(main);
        // A pick that brings no picture, or one that the media store can't find, adds nothing.
        gallery.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(1);
        AnswersFlow.answerWithUri(gallery, null);
        gallery.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(1);
        AnswersFlow.answerWithUri(gallery, AnswersFlow.unknownUri("images"));
        assertEquals(1, ((MediaList) gallery.findViewById(R.id.media_list)).size());
        AnswersFlow.closeReview(main, gallery);
        MediaList strip = main.findViewById(R.id.media_list);
        assertEquals(1, strip.getChildCount());
        // The stored path is the picked file's own absolute path.
        assertEquals(picture.getAbsolutePath(), photos(main, 0).get(0));

        // The second child of a strip item is its delete button. The test waits for the removal
        // from the strip rather than expecting it at once, and the stored Media empties along with
        // it.
        View delete = ((ViewGroup) strip.getChildAt(0)).getChildAt(1);
        delete.performClick();
        AppDriver.waitFor("the photo to leave the strip", 5000, () -> strip.getChildCount() == 0);
        assertEquals(0, photos(main, 0).size());
        // An empty photo answer is not answered after Next.
        AnswersFlow.next(main);
        assertFalse(answer(main, 0).isAnswered);
    }

    @Test
    public void aStripWithDeleteButtonsKeepsItsSelectionOnItsItem() throws Exception {
        // A MediaList on a bare Activity, given the item layout, the delete button's id and the
        // cover image's id, so no task or server is involved.
        MediaList strip = new MediaList(Robolectric.buildActivity(Activity.class).setup().get());
        strip.setResId(R.layout.qustions_fragment_photo_item, R.id.button_del, R.id.image_view_photo_cover);
        strip.setBG(R.drawable.drawable_blue2);
        for (int i = 0; i < 3; i++) {
            strip.addItem(AnswersFlow.file(i + ".jpg", com.evmedex.streetbee.PictureCameraShadow.jpeg(Color.RED)).getAbsolutePath());
        }
        // Each added item becomes the selected one, so after three adds the selection is index 2.
        assertEquals(2, strip.getSelectIndex());
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        // Deleting an item before the selected one moves the selected index down by one, from 2 to
        // 1, so the same picture stays selected.
        assertEquals(1, strip.getSelectIndex());
        ((ViewGroup) strip.getChildAt(2)).getChildAt(1).performClick();
        assertEquals(0, strip.getSelectIndex());
    }

    /**
     * Builds a fake clip of the given length: a file with a few fixed bytes, plus shadow metadata.
     * The metadata gives the duration in milliseconds, a 64x48 size and one blue frame registered
     * at the clip's midpoint in microseconds. For 30 s that is 30000 ms and a frame at
     * 30*1000*1000/2 = 15000000 µs. The 1000L keeps the product a long.
     */
    private static File video(int seconds) throws Exception {
        File f = AnswersFlow.file(seconds + "s.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String path = f.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, seconds * 1000L * 1000 / 2, frame);
        return f;
    }

    @Test
    public void videoIsCapturedPlayedAndDeletedAndALongOneRefused() throws Exception {
        // The video question is the eleventh of this task, opened from the check list by its index
        // 10.
        StartMenuActivity main = AnswersFlow.openTask("Проверка магазина «Продукты у дома»");
        AnswersFlow.openFromCheckList(main, 10);
        assertTrue(AnswersFlow.page(main) instanceof QuestionVideoFragment);
        SwitchButton onOff = main.findViewById(R.id.switch_button);

        // Turning the switch on and taking the dialog's first item starts the system video capture
        // with a 60-second limit.
        onOff.performClick();
        AnswersFlow.dialogItem(0);
        Intent capture = AnswersFlow.peekStarted(main);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(60, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // A 30-second clip is within the limit. The answer keeps its path and a preview image file
        // is written. The cover shows the preview, the switch stays on and the question's
        // container is shown.
        File clip = video(30);
        AnswersFlow.answerWithFile(main, "video", clip);
        assertEquals(clip.getAbsolutePath(), answer(main, 10).videoPath);
        assertTrue(new File(answer(main, 10).videoPreview).isFile());
        assertNotNull(((ImageView) main.findViewById(R.id.image_view_video_cover)).getDrawable());
        assertTrue(onOff.isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_layout_q_container).getVisibility());

        // Play hands the clip to another app through ACTION_VIEW, with the plain path as the data.
        main.findViewById(R.id.image_button_play_video).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(clip.getAbsolutePath(), play.getData().toString());

        // A 61-second clip is over the 60-second limit, so the warning shows. Once it is
        // dismissed, the earlier 30-second clip is still the answer and still what Play opens.
        onOff.performClick();
        AnswersFlow.dialogItem(0);
        AnswersFlow.answerWithFile(main, "video", video(61));
        assertTrue(AnswersFlow.dialogSays(main.getString(R.string.qustion_video_duration_warning)));
        AnswersFlow.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(clip.getAbsolutePath(), answer(main, 10).videoPath);
        main.findViewById(R.id.image_button_play_video).performClick();
        assertEquals(clip.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getData().toString());

        // Delete turns the switch off and clears the path, and the answer stops counting as
        // answered without needing Next.
        main.findViewById(R.id.button_del).performClick();
        assertFalse(onOff.isChecked());
        assertEquals("", answer(main, 10).videoPath);
        assertFalse(answer(main, 10).isAnswered);
    }

    @Test
    public void audioIsRecordedPlayedAndDeleted() throws Exception {
        // Every player the app creates reports a 2000 ms source with no preparation delay. The
        // create listener collects each player so their final states can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StartMenuActivity main = AnswersFlow.openTask("Проверка магазина «Продукты у дома»");
        AnswersFlow.openFromCheckList(main, 11);
        assertTrue(AnswersFlow.page(main) instanceof QuestionAudioFragment);
        SwitchButton onOff = main.findViewById(R.id.switch_button);
        ImageButton play = main.findViewById(R.id.image_button_sound_paly);

        // Switching on and choosing the first item starts recording at once, shown by the stop
        // icon on the play button.
        onOff.performClick();
        AnswersFlow.dialogItem(0);
        assertTrue(onOff.isChecked());
        assertTrue(AnswersFlow.shows(play, R.drawable.sound_stop));
        // After 2.1 s of recording, the same button stops it, and the file is stored as the answer
        // right away.
        AppDriver.idle(2100);
        play.performClick();
        String recorded = answer(main, 11).audioPath;
        assertTrue(recorded.endsWith("audio.mp3"));
        assertTrue(answer(main, 11).isAnswered);

        // Playback shows the stop icon until the 2000 ms clip ends. 2.5 s of app time is past that
        // end, so the icon returns to play.
        play.performClick();
        assertTrue(AnswersFlow.shows(play, R.drawable.sound_stop));
        AppDriver.idle(2500);
        assertTrue(AnswersFlow.shows(play, R.drawable.sound_play));
        // Starts a playback and stops it by hand, so a player stopped before its end is checked
        // for release too.
        play.performClick();
        play.performClick();

        // Delete switches off at once, while the cleared path and the unanswered state are checked
        // after Next.
        main.findViewById(R.id.button_del).performClick();
        assertFalse(onOff.isChecked());
        AnswersFlow.next(main);
        assertEquals("", answer(main, 11).audioPath);
        assertFalse(answer(main, 11).isAnswered);
        // Each player, also those that only read the clip's length, is released once it is done with.
        ShadowMediaPlayer.setCreateListener(null);
        // END is the shadow state a MediaPlayer takes once it is released.
        assertTrue(players.size() >= 4);
        for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    @Test
    public void anAudioAnswerWhoseFileIsGoneIsDropped() {
        // Records an audio answer and stops it at once, then deletes its file outside the app.
        StartMenuActivity main = AnswersFlow.openTask("Проверка магазина «Продукты у дома»");
        AnswersFlow.openFromCheckList(main, 11);
        main.findViewById(R.id.switch_button).performClick();
        AnswersFlow.dialogItem(0);
        main.findViewById(R.id.image_button_sound_paly).performClick();
        assertTrue(answer(main, 11).isAnswered);
        new File(answer(main, 11).audioPath).delete();

        // Leaving by Next and coming back through the check list row makes the page find the file
        // gone: the switch is off and the path is cleared.
        AnswersFlow.next(main);
        AnswersFlow.tapRow(main, 11);
        assertFalse(((SwitchButton) main.findViewById(R.id.switch_button)).isChecked());
        assertEquals("", answer(main, 11).audioPath);
        AnswersFlow.next(main);
        assertFalse(answer(main, 11).isAnswered);
        // The check list row's indicator no longer shows the answered mark.
        assertFalse(AnswersFlow.shows((ImageView) AnswersFlow.checkRow(main, 11).findViewById(R.id.image_view_check_q_indicator), R.drawable.check_on));
    }
}
