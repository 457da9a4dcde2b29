/*
 * Covers app start under Robolectric: MyApplication as the application, UnityPlayerActivity
 * hosting the UnityPlayer view along with its push and video handling, and PermissionAct's grant
 * and denial paths. The code under test keeps static state, so each test first clears
 * UnityPlayer.MESSAGES and UnityPlayerActivity.instance. Photos is a content provider on the media
 * authority that answers every query with three fixed rows. This lets the grant test check how the
 * gallery reload groups images by album and whether it closes its cursor.
 */
package com.master.pkmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.QueryOnlyProvider;
import com.master.pkmaster.Screens;
import com.master.pkmaster.model.CropItem;
import com.master.pkmaster.service.SongJsonService;
import com.master.pkmaster.service.ThemeJsonService;
import com.master.pkmaster.support.PrefsHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start: the application, the launcher with the Unity view, and the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearMessagesAndLauncher() {
        UnityPlayer.MESSAGES.clear();
        // Nulling the static field first means the equality check in the launch test proves that
        // this launch set it.
        UnityPlayerActivity.instance = null;
    }

    @Test
    public void launcherShowsUnityAndRecordsThePushedTheme() {
        assertTrue(app instanceof MyApplication);
        // The details extra carries a pushed theme's JSON, which must reach
        // MyApplication.fcmThemeValue unchanged.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("details", "{\"Id\":7}");
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(MyApplication.isNotificationShowing);
        assertEquals("{\"Id\":7}", MyApplication.fcmThemeValue);
        assertEquals(activity, UnityPlayerActivity.instance);
        // The theme and song lists are prefetched.
        assertNotNull(Screens.nextStart(app, ThemeJsonService.class));
        assertNotNull(Screens.nextStart(app, SongJsonService.class));
    }

    @Test
    public void communityVideoEventsReachTheVideoHandlersNotTheThemeHandlers() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Both flags start true so that onError clearing them is visible. A clip name on the video
        // session path must reset them.
        MyApplication.isBusy = true;
        MyApplication.isLoading = true;
        activity.sessionHelper.onError("clip.mp4");
        assertFalse(MyApplication.isBusy);
        assertFalse(MyApplication.isLoading);
    }

    @Test
    public void aPushIsHandledOnceAfterSeveralResumesAndNotAfterDestroy() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Two pause/resume cycles would leave two push receivers if a resume registered one
        // without pause removing it. A single log line under tag "key" shows that one handler ran.
        controller.pause().resume().pause().resume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcastSync(new Intent("pushNotification").putExtra("message", "hi"));
        controller.pause().stop().destroy();
        // After destroy no receiver may remain, so the count must stay at 1.
        broadcasts.sendBroadcastSync(new Intent("pushNotification").putExtra("message", "hi"));
        assertEquals(1, ShadowLog.getLogsForTag("key").size());
    }

    private ActivityController<PermissionAct> permissionScreen() {
        return Robolectric.buildActivity(PermissionAct.class).setup();
    }

    /** The media store with two photos of one album and a gif. */
    public static class Photos extends QueryOnlyProvider {
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each query keeps its cursor in the static field so a test can later check that the
            // caller closed it.
            MatrixCursor cursor = Photos.cursor = new MatrixCursor(columns);
            for (String path : new String[]{"/sdcard/DCIM/Camera/b.jpg", "/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/c.gif"}) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Every column gets the path except bucket_id and bucket_display_name. All
                    // three rows therefore fall in album "cam", named "Camera", whatever columns
                    // the app requests.
                    row[i] = columns[i].equals("bucket_id") ? "cam" : columns[i].equals("bucket_display_name") ? "Camera" : path;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Test
    public void grantingEveryPermissionTellsUnityResetsStateAndCloses() {
        // Registers Photos under the "media" authority, so the app's media store queries reach it.
        Robolectric.setupContentProvider(Photos.class, "media");
        PermissionAct activity = permissionScreen().get();
        // Five permissions are requested at start, which matches the five results passed below.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // This crop item must be gone after the grant, which resets the selection.
        MyApplication.cropPathMap.add(new CropItem("/sdcard/DCIM/Camera/a.jpg", "/sdcard/crop/a.jpg"));

        // Granting through the shadow first makes the app's own permission checks agree with the
        // results array.
        shadowOf(app).grantPermissions(PermissionAct.permissions);
        // An all-zero int[5] reports every permission as granted, since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(123, PermissionAct.permissions, new int[5]);

        assertEquals("FirstTime/AllPermissionAllowed/1", UnityPlayer.MESSAGES.get(0));
        assertEquals("18439556", PrefsHelper.getSlideshowPrefs(app).getString("pref_key_file_size", null));
        // Only two of the three rows in bucket "cam" are returned: the .gif path is left out of
        // the album.
        assertEquals(2, MyApplication.getInstance().getImagesForBucket("cam").size());
        // The reload closes its cursor, and no crop item outlives the cleared selection.
        assertTrue(Photos.cursor.isClosed());
        assertTrue(MyApplication.cropPathMap.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLastingDenialShowsItsHintAndTheNextVisitOpensSettings() {
        ActivityController<PermissionAct> controller = permissionScreen();
        PermissionAct activity = controller.get();
        int[] results = new int[5];
        // -1 is PERMISSION_DENIED, so the second permission is refused and the other four are
        // granted.
        results[1] = -1;
        activity.onRequestPermissionsResult(123, PermissionAct.permissions, results);
        assertEquals("GO To Setting & Enable permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A pause and resume stands for the user returning to the screen. That resume opens this
        // app's details page in system settings instead of asking again.
        controller.pause().resume();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.master.pkmaster", settings.getDataString());
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
    }
}
