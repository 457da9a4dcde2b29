/*
 * Exercises AppRater.onAppLaunched, which keeps its counters and flags in the "apprater"
 * SharedPreferences and decides on each call whether to show a rating AlertDialog. launch calls it
 * once, runs pending main-looper work and returns the latest dialog, which is null while none has
 * been shown. press clicks a button and runs the looper so the handler's effects are stored before
 * the test reads them. The tests show the prompt on the third launch and on the first launch after
 * a day, and how each button changes later launches.
 */
package com.master.pkmaster.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRaterTest {

    private AlertDialog launch(Activity activity) {
        AppRater.onAppLaunched(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptComesOnTheThirdLaunchAndRateOpensTheStore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Launches one and two raise no prompt; the third does.
        assertNull(launch(activity));
        assertNull(launch(activity));
        AlertDialog dialog = launch(activity);
        assertTrue(dialog.isShowing());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.master.pkmaster", market.getDataString());
        // Rating sets dontshowagain, the flag that keeps later launches silent.
        assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void laterWaitsSevenLaunchesAndNoThanksStopsThePrompt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // Seeding launch_count with 2 makes the next launch the third, so the dialog appears at
        // once.
        prefs.edit().putLong("launch_count", 2).apply();
        press(launch(activity), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("remindmelater", false));
        // Resetting clears the latest dialog, so launch returns null unless a new one is shown.
        ShadowDialog.reset();

        // After "later", launches 1 to 6 show nothing; the seventh, just below, shows the prompt
        // again.
        for (int i = 1; i < 7; i++) {
            assertNull("launch " + i, launch(activity));
        }
        press(launch(activity), DialogInterface.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        // After the negative button no later launch prompts.
        assertNull(launch(activity));
    }

    @Test
    public void promptComesOnTheFirstLaunchOnceADayHasPassed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, an hour more than a day, so the prompt comes
        // although only one launch has been counted.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        activity.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", dayAndHourAgo).apply();
        assertTrue(launch(activity).isShowing());
    }
}
