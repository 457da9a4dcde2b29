/*
 * Exercises RemoveWatermark, where a rewarded video unlocks watermark removal, under Robolectric
 * with no real ad served. open builds the activity and drains the main looper, so the first load
 * attempt has settled before anything is read. message and retryShown read the status text and the
 * retry button. ad fetches the listener that the screen registered on the rewarded-video instance,
 * so a test can fire the SDK's callbacks itself, for example a reward followed by a close. Before
 * each test, UnityPlayer.MESSAGES is emptied and the static CallAndroid.d_3 is set to false.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brinetia.CallAndroid;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.master.pkmaster.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Remove the watermark by a rewarded video; here no ad is served unless the test pays one out. */
@RunWith(RobolectricTestRunner.class)
public class RemoveWatermarkTest {

    private RemoveWatermark screen;

    @Before
    public void reset() {
        UnityPlayer.MESSAGES.clear();
        CallAndroid.d_3 = false;
    }

    private void open() {
        screen = Robolectric.buildActivity(RemoveWatermark.class).setup().get();
        // Without this idle, message() could still show the waiting text instead of the outcome of
        // the load the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return screen.<TextView>findViewById(R.id.tv_prg_msg).getText().toString();
    }

    private boolean retryShown() {
        return screen.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE;
    }

    private RewardedVideoAdListener ad() {
        // The instance is looked up with this activity as the context, matching the one the screen
        // set its listener on.
        return MobileAds.getRewardedVideoAdInstance(screen).getRewardedVideoAdListener();
    }

    @Test
    public void unservedVideoSaysNotLoadedAndRetryAsksAgain() {
        open();
        assertEquals("Remove Watermark", screen.<Toolbar>findViewById(R.id.toolbar).getTitle());
        assertEquals("Video ads not loaded, retry or try after sometime!", message());
        assertTrue(retryShown());

        screen.findViewById(R.id.btnSeeVideo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the watch dialog while no video is loaded only shows a toast. The toast is
        // read after idling because it arrives through the looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oops! Video Ads not loaded,try again.", ShadowToast.getTextOfLatestToast());

        // Retry first shows the waiting text and hides itself. Once the looper runs, the failed
        // load restores the not-loaded text.
        screen.findViewById(R.id.btnRetry).performClick();
        assertEquals("Initializing video ads please wait!", message());
        assertFalse(retryShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video ads not loaded, retry or try after sometime!", message());
    }

    @Test
    public void offlineItSaysSoAndRetryAndWatchStayOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline from its first load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertEquals("No internect connection, please On it and retry!", message());
        assertTrue(retryShown());
        screen.findViewById(R.id.btnRetry).performClick();
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnSeeVideo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oops! Video Ads not loaded,try again.", ShadowToast.getTextOfLatestToast());
        // While no reward has been paid, neither path sends anything to Unity.
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
    }

    @Test
    public void aRewardTellsUnityAndClosesButAnEarlyCloseLoadsAnotherVideo() {
        open();
        // Hiding retry first means that seeing it again proves the close without a reward made the
        // screen go back to loading.
        screen.findViewById(R.id.btnRetry).setVisibility(View.GONE);
        ad().onRewardedVideoAdClosed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(retryShown());

        // The reward alone is not checked; only the close that follows makes the screen report it
        // and finish.
        ad().onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "coins";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        ad().onRewardedVideoAdClosed();
        // The amount 1 from getAmount becomes the last segment of the first message, and
        // GetNullSong follows it in that order.
        assertEquals(Arrays.asList("SelectMusic/DoneRemoveWatermark/1", "SelectMusic/GetNullSong/"), UnityPlayer.MESSAGES);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithoutARewardOnlyAsksForNoSong() {
        open();
        // Back without a reward sends only GetNullSong and finishes.
        screen.onBackPressed();
        assertEquals(Arrays.asList("SelectMusic/GetNullSong/"), UnityPlayer.MESSAGES);
        assertTrue(screen.isFinishing());
    }
}
