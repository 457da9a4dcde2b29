package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.master.pkmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The exit screen MainActivity opens on back, and the info screen of its toolbar. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    private static ExitActivity open() {
        return Robolectric.buildActivity(ExitActivity.class).setup().get();
    }

    @Test
    public void exitClosesTheLauncherAndItself() {
        // The launcher is built and running so that Exit has something to finish.
        UnityPlayerActivity launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ExitActivity exit = open();
        exit.findViewById(R.id.tvExitDialog).performClick();
        assertTrue(launcher.isFinishing());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void exitClosesAlsoWhenTheLauncherIsNotRunning() {
        // Clearing the static field is how this test has no running launcher; the Exit click must
        // still work without it.
        UnityPlayerActivity.instance = null;
        ExitActivity exit = open();
        exit.findViewById(R.id.tvExitDialog).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void rateAndInstallOpenStorePagesAndCloseReturnsHome() {
        ExitActivity exit = open();
        exit.findViewById(R.id.tvRateUsDialog).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // intent started, in order.
        assertEquals("market://details?id=com.master.pkmaster", shadowOf(exit).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.imbtInstall).performClick();
        assertEquals("market://details?id=com.pkmaster.pkfilms", shadowOf(exit).getNextStartedActivity().getDataString());

        exit.findViewById(R.id.imbtClose).performClick();
        // Close starts the home screen by its class name rather than just finishing.
        assertEquals(MainActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void infoScreenShowsItsToolbarAndGoesBack() {
        // The info screen is built with an empty Intent that has no extras.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, new Intent()).setup().get();
        Toolbar toolbar = info.findViewById(R.id.toolbar);
        // The titles match, which shows that this toolbar was installed as the support action bar.
        assertEquals(info.getSupportActionBar().getTitle(), toolbar.getTitle());
        assertTrue(toolbar.getNavigationIcon() != null);
        // android.R.id.home is the toolbar's up arrow, whose icon was checked just above.
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
