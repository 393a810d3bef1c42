/*
 * Robolectric tests of the user's avatar in the side menu. After login the menu must show the
 * server's avatar. Tapping the avatar offers a choice, and the outside apps' answers are given by
 * passing results back to the main screen with receiveResult. On the gallery path a picked file
 * goes to a crop app, and the cropped bitmap is uploaded to the stub server and then shown in the
 * menu. On the camera path, the photo written to the system camera's output file reaches the same
 * crop step.
 */
package com.evmedex.streetbee.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.utils.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void theMenuShowsTheServersAvatarAndUploadsAChosenOne() throws Exception {
        StartMenuActivity main = AppDriver.startApp();
        installCropApp(main);
        AccountSteps.logIn(main, "user@example.com", "secret");
        StubState.User user = StubServer.state().user("1");
        ImageView avatar = main.findViewById(R.id.main_menu_image_avatar);
        // The menu shows the rounded picture (100 x 100) made from the file it downloaded.
        AppDriver.waitFor("the server's avatar", 5000, () -> shown(avatar) != null && shown(avatar).getWidth() == 100);
        // The first bitmap is kept so that the later wait can tell when the menu shows a different
        // object.
        Bitmap served = shown(avatar);
        // The downloaded avatar file must match the server's image byte for byte; the server's
        // file is named after the user's avatarImage, with .png added.
        assertArrayEquals(Files.readAllBytes(new File(StubServer.state().imgDir, user.avatarImage + ".png").toPath()),
                Files.readAllBytes(new File(Storage.getInstance(main).getUser().getUserAvatarPath()).toPath()));

        // Gallery, then crop: both answered as the outside apps would.
        AccountSteps.openMenu(main);
        avatar.performClick();
        AccountSteps.run(100);
        // Item 1 must lead to an ACTION_PICK request, which the next lines check.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked picture is a 400 x 400 blue PNG written to the cache folder; its file URI is
        // returned as the result data.
        File picture = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            solid(Color.BLUE, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AccountSteps.run(100);
        // The app must pass the same URI on to the crop app, with the CROP_FROM_CAMERA request
        // code.
        IntentForResult crop = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Const.CROP_FROM_CAMERA, crop.requestCode);
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        // The crop result carries a 300 x 300 magenta bitmap in the data extra, so the upload can
        // be told apart from the blue picked picture.
        Shadows.shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", solid(Color.MAGENTA, 300)));

        AppDriver.waitFor("the upload", 5000, () -> user.avatar != null);
        // Only the centre pixel of the uploaded bytes is checked, and against a range rather than
        // an exact value.
        assertTrue(isMagenta(centre(BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length))));
        // Identity, not content, is compared: any new Bitmap object in the view ends the wait, and
        // it must again be 100 wide.
        AppDriver.waitFor("the new avatar in the menu", 10000, () -> shown(avatar) != served);
        assertEquals(100, shown(avatar).getWidth());
    }

    @Test
    public void aPhotoFromTheSystemCameraGoesToTheCrop() throws Exception {
        StartMenuActivity main = AppDriver.startApp();
        installCropApp(main);
        AccountSteps.logIn(main, "user@example.com", "secret");
        AccountSteps.openMenu(main);
        main.findViewById(R.id.main_menu_image_avatar).performClick();
        AccountSteps.run(100);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The app's camera screen can't reach the camera, so the system's camera takes the photo
        // into the file it is given and hands back no intent.
        IntentForResult cam = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // The app's camera screen is answered with result code 113 and an empty intent; the app
        // must then start the system camera for a result.
        Shadows.shadowOf(main).receiveResult(cam.intent, 113, new Intent());
        AccountSteps.run(100);
        IntentForResult system = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.intent.getAction());
        // The photo is written to the path in EXTRA_OUTPUT, with its folders created first,
        // because the system camera's result carries no intent.
        File photo = new File(((Uri) system.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            solid(Color.BLUE, 400).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null result intent leaves the app only the output file it chose.
        Shadows.shadowOf(main).receiveResult(system.intent, Activity.RESULT_OK, null);
        AccountSteps.run(100);
        IntentForResult crop = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Const.CROP_FROM_CAMERA, crop.requestCode);
        // For the camera path the test only requires that the crop request has a data URI.
        assertNotNull(crop.intent.getData());
    }

    /** A crop app for images, which the app looks for by its action. */
    private static void installCropApp(Activity activity) throws Exception {
        ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(crop, filter);
    }

    private static Bitmap solid(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Returns null when the view has no drawable or a drawable that is not a BitmapDrawable, which
     * keeps the waits polling.
     */
    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel: for 100 x 100, pixel (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Magenta, also after a JPEG round trip. */
    private static boolean isMagenta(int color) {
        // Pure magenta is 255, 0, 255; the bounds allow 55 of drift on red and blue and 59 on
        // green.
        return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) > 200;
    }
}
