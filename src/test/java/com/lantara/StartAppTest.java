/*
 * Runs a full launch under Robolectric with native graphics on a fixed phone-sized screen. The
 * local test server starts once for the class, and the test checks the manifest application and
 * the activity behind the launcher intent. It then builds that activity through its whole start-up
 * and waits until the pickup views of the booking screen are shown. Finally it draws the window
 * into a PNG file.
 */
package com.lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lantara.android.template.MainActivity;
import com.lantara.android.template.R;
import com.lantara.android.template.TemplateApp;
import com.lantara.testsupport.Await;
import com.lantara.testsupport.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as Android would: the application from the manifest, the launcher intent
 * resolved to its activity, against the replacement API server. Saves a picture of the first
 * screen as target/first-screen.png (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartAppTest {

    @BeforeClass
    public static void startServer() {
        // Started once before any activity is built, so requests made during start-up reach it.
        TestServer.start();
    }

    @Test
    public void launcherOpensTheBookingScreenAsGuest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TemplateApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start, post-create, resume and visible, so the window is laid out
        // before the waits begin.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Both conditions are polled with Await because the screen fills in after start-up. The
        // second wait calls isShown on its view without a null check, so it runs only after the
        // first wait succeeds.
        Await.until(() -> activity.findViewById(R.id.cv_ride_setup_pickup_container) != null);
        Await.until(() -> activity.findViewById(R.id.tv_ride_setup_values_pickup_value).isShown());
        assertTrue(activity.findViewById(R.id.tb_lantara).isShown());
        assertTrue(activity.findViewById(R.id.ride_setup_framelayout_mapcontainer).isShown());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which the screen qualifier fixes.
        // A zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", "first-screen.png").getAbsoluteFile();
        // Creates target when it does not exist yet. The result is not checked, so a failure shows
        // up when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen saved: " + file);
    }
}
