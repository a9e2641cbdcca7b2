/*
 * Builds MainActivity under Robolectric on a 360 by 640 dp screen with native graphics, so the
 * window's decor view can be drawn into a real bitmap for the PNG. A second build on the same
 * settings checks that the first start's wizard, version and key are not made again.
 */
package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app starts. Also the start command of the README: it saves the screen as
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsWizardAndStoresVersionAndKeyOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog wizard = ShadowDialog.getLatestDialog();
        assertTrue(wizard.isShowing());
        assertEquals("1.0", DatabaseManager.getSetting("WIZARDVERSION"));
        String key = DatabaseManager.getSetting("APPKEY");
        assertTrue(key, key.startsWith("MusicBox-"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Reset to null by reflection, so a value after the second build could only come from a
        // new wizard.
        setField(SetupWizard.class, null, "dialogWizard", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("the wizard shows only on the first start", getField(SetupWizard.class, null, "dialogWizard"));
        // The same key after the second start shows it is created only once.
        assertEquals(key, DatabaseManager.getSetting("APPKEY"));
    }
}
