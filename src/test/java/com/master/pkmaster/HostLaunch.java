/*
 * Launches the app's launcher activity under Robolectric against a locally started content server
 * and reports what the activity shows. The server is started and its port written into ApiUrls
 * before the activity exists, so requests the app makes while starting go to it. The activity is
 * found through the package manager, not named, and is created through to resumed. The main looper
 * is then drained, and the decor view is dumped as text and saved as a PNG. The server is stopped
 * in finally, even when launching throws.
 */
package com.master.pkmaster;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.master.pkmaster.support.ApiUrls;

import contentserver.ContentServer;

/**
 * Starts the app the way a launcher would: starts the content server and points the app at it, resolves
 * the MAIN/LAUNCHER activity from the manifest, starts it under Robolectric, prints its view tree and
 * saves what it shows as target/host/launch.png.
 * Not a test (no *Test suffix): run it with HostMain (exec:exec@run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostLaunch {
    @Test
    public void launch() throws Exception {
        int port = ContentServer.start(0);
        ApiUrls.setBaseUrl("http://localhost:" + port + "/");
        System.out.println("content server: " + ApiUrls.baseUrl);
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own manifest entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        System.out.println("application: " + context.getClass().getName() + ", launcher activity: " + info.activityInfo.name);

        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        main.setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup()) {
            Activity activity = controller.get();
            // Runs work the activity posted while starting, such as results delivered to the main
            // looper, before the view tree is read.
            shadowOf(getMainLooper()).idle();
            System.out.print(Screens.dump(activity.getWindow().getDecorView(), ""));
            System.out.println("saved " + Screens.savePng(activity.getWindow().getDecorView(), "target/host/launch.png").getPath());
        } finally {
            ContentServer.stop();
        }
    }
}
