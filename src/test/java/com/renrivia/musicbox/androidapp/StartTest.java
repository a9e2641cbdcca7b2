package com.renrivia.musicbox.androidapp;

import static org.junit.Assert.*;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsWizardAndStoresVersionAndKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog wizard = ShadowDialog.getLatestDialog();
        assertNotNull(wizard);
        assertTrue(wizard.isShowing());
        assertEquals("1.0", DatabaseManager.getSetting("WIZARDVERSION"));
        String key = DatabaseManager.getSetting("APPKEY");
        assertTrue(key.startsWith("MusicBox-"));
    }
}
