/*
 * Robolectric tests of the watermark screen. Text typed there is stored on Done and shown as the
 * hint the next time the screen opens. When MyApplication.showAdThenRun later loads a theme, that
 * text goes to Unity just before the theme message. Empty text is refused, and then only the theme
 * message is sent. Unity calls are read from UnityPlayer.MESSAGES, a static list that every test
 * shares.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The watermark screen (drawer option 1) and what Unity is told when a theme is used. */
@RunWith(RobolectricTestRunner.class)
public class ChangeWatermarkActivityTest {

    @Before
    public void clearMessages() {
        // The list is static and outlives each test, so leftovers would break the exact-list
        // assertions below.
        UnityPlayer.MESSAGES.clear();
    }

    private static ChangeWatermarkActivity open() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        return Robolectric.buildActivity(ChangeWatermarkActivity.class).setup().get();
    }

    @Test
    public void typedTextIsStoredShownNextTimeAndSentWhenAThemeIsUsed() {
        ChangeWatermarkActivity screen = open();
        EditText text = screen.findViewById(R.id.edtWaterMark);
        // With nothing stored yet, the field shows "PK Master" only as a hint, so its text is
        // still empty.
        assertEquals("PK Master", text.getHint().toString());
        text.setText("Riya Films");
        screen.findViewById(R.id.btnDone).performClick();
        // Finishing shows that Done accepted the text.
        assertTrue(screen.isFinishing());

        // A second, separate instance reads the stored text back as its hint, so the value
        // outlived the first screen.
        assertEquals("Riya Films", open().<EditText>findViewById(R.id.edtWaterMark).getHint().toString());
        MyApplication.getInstance().showAdThenRun("Love_Hearts", 0);
        // Order matters: the watermark message has to reach Unity before the theme load.
        assertEquals(Arrays.asList("SelectImage/SetWatermarkNameFromAndroid/Riya Films",
                "SelectImage/LoadDownloadTheme/Love_Hearts"), UnityPlayer.MESSAGES);
    }

    @Test
    public void emptyTextIsRefusedAndTheDefaultIsNotSent() {
        ChangeWatermarkActivity screen = open();
        screen.findViewById(R.id.btnDone).performClick();
        assertEquals("Please enter text.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        MyApplication.getInstance().showAdThenRun("Love_Hearts", 0);
        // Only the theme message goes out, so the "PK Master" hint is never sent as a watermark.
        assertEquals(Arrays.asList("SelectImage/LoadDownloadTheme/Love_Hearts"), UnityPlayer.MESSAGES);
    }
}
