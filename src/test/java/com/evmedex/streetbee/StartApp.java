package com.evmedex.streetbee;

import com.evmedex.streetbee.screens.StartMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example (README): starts the stand-in server and the app at its launcher activity,
 * prints the texts of the screen it reaches and saves a picture of it as target/start.png. Its
 * name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        StartMenuActivity main = AppDriver.startApp();
        // Two seconds let requests and downloads reach the screen before its texts are read and
        // drawn.
        AppDriver.idle(2000);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (String text : AppDriver.texts(AppDriver.root(main))) {
            System.out.println("  " + text);
        }
        // The path is relative to the working directory the tests run in.
        File png = new File("target/start.png");
        // Drawing gives real pixels only because the class runs in native graphics mode.
        AppDriver.savePng(AppDriver.root(main), png);
        System.out.println("Saved " + png.getPath());
    }
}
