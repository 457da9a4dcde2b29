/*
 * Hosts the Unity player as the app's full-screen screen and acts as the callback target for three
 * proxies: theme downloads, music progress and community-video downloads. Each callback forwards
 * to whichever screen is currently held in a MyApplication static field, skipping any that are
 * null, and completions and errors clear the shared isLoading/isBusy flags. A finished theme
 * download is looked up in the cached theme JSON and appended to the song JSON store. onCreate
 * sets the static instance and contexts, wires the proxies and then creates the player; the other
 * lifecycle, focus and input overrides forward to that player.
 */
package com.master.pkmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.gameadzone.sdk.gameadzonesdk;
import com.google.firebase.messaging.FirebaseMessaging;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.download.DownloadListenerProxy;
import com.master.pkmaster.fcm.notification.utils.NotificationSender;
import com.master.pkmaster.model.SongItem;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.music.ProgressForwarder;
import com.master.pkmaster.playback.PlaybackListenerProxy;
import com.master.pkmaster.service.SongJsonService;
import com.master.pkmaster.service.ThemeJsonService;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.VideoCreator;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class UnityPlayerActivity extends AppCompatActivity implements ProgressForwarder.UpdateListener, DownloadListenerProxy.DelegateListener, PlaybackListenerProxy.PlaybackDelegate {

    /**
     * Assigned in onCreate; every lifecycle, focus, configuration and input override below
     * dereferences it.
     */
    protected UnityPlayer unityPlayer;

    /**
     * Theme-download proxy; onCreate points it at this activity, so its events arrive at the
     * unsuffixed onProgress, onResult, onStart and onError methods.
     */
    public DownloadListenerProxy adManager = new DownloadListenerProxy();
    /**
     * Music proxy; onCreate registers this activity as its listener, so both onUpdate overloads
     * receive its events.
     */
    public ProgressForwarder notificationHelper = new ProgressForwarder();
    /**
     * Set in onCreate and read by resetState, which falls back to the application while it is
     * still null.
     */
    public static UnityPlayerActivity instance;
    public PlaybackListenerProxy sessionHelper = new PlaybackListenerProxy();
    /**
     * Community-video download events (DownloadTask -> PlaybackDispatcher -> sessionHelper) reach
     * the onVideo* handlers through this target; the unsuffixed handlers serve theme downloads.
     */
    private final PlaybackListenerProxy.PlaybackDelegate playbackTarget = new PlaybackListenerProxy.PlaybackDelegate() {
        @Override
        public void onProgress(int id, String text, float progress) {
            onVideoProgress(id, text, progress);
        }

        @Override
        public void onResult(int id, String text, String downloadPath) {
            onVideoResult(id, text, downloadPath);
        }

        @Override
        public void onStart(String text) {
            onVideoStart(text);
        }

        @Override
        public void onError(String errorText) {
            onVideoError(errorText);
        }
    };

    /**
     * Both are set in onCreate: activityContext holds this activity, appContext the application
     * context.
     */
    public static Context activityContext;
    public static Context appContext;

    /**
     * Created in onCreate; onResume registers it and onPause unregisters it.
     */
    private BroadcastReceiver notificationReceiver;

    /**
     * Public entry point that only delegates to resetState.
     */
    public static void reload() {
        resetState();
    }

    /**
     * Uses the static instance, or the application while no launcher has been created (MainActivity
     * opened from a notification). The retry counter is zeroed before the restart so it starts from 0.
     */
    public static void resetState() {
        MyApplication.retryCount = 0;
        VideoCreator.start(instance != null ? instance : MyApplication.getInstance());
        MyApplication instance2 = MyApplication.getInstance();
        instance2.resetGallery();
    }

    /**
     * Sends one progress update to both the main and the notification screen when they exist; if
     * neither exists, the update is dropped.
     */
    @Override
    public void onProgress(int id, String text, float progress) {
        if (MyApplication.mainActivity != null) {
            MyApplication.mainActivity.updateDownloadProgress(id, text, progress);
        }
        if (MyApplication.notificationActivity != null) {
            MyApplication.notificationActivity.onDownloadProgress(id, text, progress);
        }

    }

    /**
     * Clears isLoading before notifying the screens, then records the theme named by text as a
     * song; saveItem matches text against asset file names.
     */
    @Override
    public void onResult(int id, String text, String downloadPath) {
        MyApplication.isLoading = false;

        if (MyApplication.mainActivity != null) {
            MyApplication.mainActivity.onDownloadComplete(id, text, downloadPath);
        }
        if (MyApplication.notificationActivity != null) {
            MyApplication.notificationActivity.onDownloadFinished(id, text, downloadPath);
        }

        saveItem(text);
    }

    /**
     * Only the main screen reacts to a start; the notification screen gets no start event.
     */
    @Override
    public void onStart(String text) {
        if (MyApplication.mainActivity != null) {
            MyApplication.mainActivity.startDownload(text);
        }
    }

    /**
     * Forwards to the community fragment if it is registered; otherwise the update is only logged
     * and goes nowhere.
     */
    public void onVideoProgress(int id, String text, float progress) {
        AppLogger.logDebug("MMM", "onVideoProgress() called");
        if (MyApplication.videoCommunityFragment != null) {
            AppLogger.logDebug("MMM", "MyApplication.OnlineVideoActivityInstance != null");
            MyApplication.videoCommunityFragment.reportProgress(id, text, progress);

        } else {
            AppLogger.logDebug("MMM", "MyApplication.OnlineVideoActivityInstance == null");
        }
    }

    public void onVideoResult(int id, String text, String downloadPath) {
        // Both busy flags are cleared here and in onVideoError, so a finished or failed operation
        // always leaves them false.
        MyApplication.isBusy = false;
        MyApplication.isLoading = false;
        if (MyApplication.videoCommunityFragment != null) {
            MyApplication.videoCommunityFragment.finishDownload(id, text, downloadPath);
        }
    }

    /**
     * Unlike onVideoError, only isLoading is cleared here; isBusy keeps its value.
     */
    @Override
    public void onError(String errorText) {

        MyApplication.isLoading = false;

        if (MyApplication.mainActivity != null) {
            MyApplication.mainActivity.onTimeOut(errorText);
        }

        if (MyApplication.notificationActivity != null) {
            MyApplication.notificationActivity.resetDownloadUi(errorText);

        }
    }

    /**
     * The two onUpdate overloads differ only in the third parameter, a float progress or a String
     * cover path, so Java picks the overload from the argument type the forwarder passes.
     */
    @Override
    public void onUpdate(int operationId, String message, float value) {
        if (MyApplication.musicActivity != null)
            MyApplication.musicActivity.updateFragmentFloat(operationId, message, value);
    }

    @Override
    public void onUpdate(int operationId, String packageName, String coverPath) {
        if (MyApplication.musicActivity != null)
            MyApplication.musicActivity.updateFragmentText(operationId, packageName, coverPath);
    }

    /**
     * Marks the named item as ready in the community fragment; nothing happens if the fragment is
     * not registered.
     */
    public void onVideoStart(String text) {
        if (MyApplication.videoCommunityFragment != null) {
            MyApplication.videoCommunityFragment.markItemReady(text);
        }
    }

    public void onVideoError(String errorText) {
        MyApplication.isBusy = false;
        MyApplication.isLoading = false;
        if (MyApplication.videoCommunityFragment != null) {
            MyApplication.videoCommunityFragment.handleTimeout(errorText);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Key events with action KeyEvent.ACTION_MULTIPLE go straight to Unity. Other actions
        // take the normal dispatch path, which reaches onKeyDown/onKeyUp, and those also inject
        // into Unity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return this.unityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the cached theme JSON, finds the entry whose asset file name equals packageName,
     * copies its id, names, URLs and size into a SongItem and appends it to the song JSON store.
     * It returns without saving when the cache is missing, cannot be parsed or has no match.
     */
    public void saveItem(String packageName) {
        ThemeItem videoItemss;
        ArrayList<ThemeItem> one = new ArrayList<>();
        String text = JsonFileStore.readThemeJson();

        if (text == null) return;

        one.clear();
        ArrayList<ThemeItem> parsed = JsonFileStore.parseThemeList(text, "data");
        // Unreadable JSON parses to null: nothing is saved then.
        if (parsed == null) return;
        one.addAll(parsed);
        // Linear scan in which the first match wins. With three themes and a match at index 1, the
        // loop stops at i = 1 < 3 and theme 1 is copied; with no match, i ends at 3 and the check
        // below returns.
        int i = 0;
        while (true) {
            if (i >= one.size()) {
                break;
            }
            if (one.get(i).getAssetFileName().equals(packageName)) {
                videoItemss = one.get(i);
                break;
            }
            i++;
        }
        // Nothing is saved when no theme matches
        if (i >= one.size()) return;
        videoItemss = one.get(i);

        JsonFileStore jsonRead = new JsonFileStore();

        // Copy the matching theme into a song entry and save it to the JSON store
        SongItem song = new SongItem();
        song.setThemeId(videoItemss.getThemeId());
        song.setThemeName(videoItemss.getThemeName());
        song.setCategoryName(videoItemss.getCategoryName());
        song.setThumbnailUrl(videoItemss.getThumbnailUrl());
        song.setBundleUrl(videoItemss.getBundleUrl());
        song.setSoundUrl(videoItemss.getSoundUrl());
        song.setBundleSize(videoItemss.getBundleSize());
        jsonRead.addSongToSdCardJson(song);
    }

    /**
     * The framework handles the change first, then the player receives the same configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.unityPlayer.configurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        // requestWindowFeature has to run before setContentView, which is called further down in
        // this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        activityContext = this;
        instance = this;
        // The theme and song lists are fetched ahead into the local cache.
        startService(new Intent(this, ThemeJsonService.class));
        startService(new Intent(this, SongJsonService.class));

        // The SDK is initialised only when the loader reports a connection; any exception from the
        // check or the init is printed and startup continues.
        try {
            if (new ThemeDataLoader().isOnline(UnityPlayerActivity.this, false)) {
                gameadzonesdk.InitializeSDK(UnityPlayerActivity.this, "YOUR_GAMEADZONE_APP_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A missing preference or a failing read leaves forceApiCall at "0".
        try {
            MyApplication.forceApiCall = PrefsHelper.getSlideshowPrefs(UnityPlayerActivity.this).getString("pref_key_fource_call_api", "0");
            AppLogger.logDebug("ShowAdCount", "My App Fource API Call : " + MyApplication.forceApiCall);
        } catch (Exception e) {
            MyApplication.forceApiCall = "0";
            e.printStackTrace();
        }

        // A "details" extra marks a launch from a theme notification; the flag set here makes
        // onResume open NotificationActivity.
        try {
            String details = "Not From Notification";

            if (getIntent().hasExtra("details")) {
                MyApplication.isNotificationShowing = true;
                MyApplication.fcmThemeValue = getIntent().getStringExtra("details");
                details = "Unity : " + MyApplication.fcmThemeValue;
            }
            AppLogger.logDebug("FCMThemeNotification", details);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Theme downloads and music progress target this activity directly, while video downloads
        // go through playbackTarget so they reach the onVideo* handlers.
        adManager.setTarget(this);
        this.notificationHelper.setListener(this);
        this.sessionHelper.setTarget(playbackTarget);
        // The Unity surface uses PixelFormat.RGBX_8888.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The proxies above already point at their targets, so their callbacks land there. The
        // player then becomes the whole content view and takes focus so key input reaches it.
        this.unityPlayer = new UnityPlayer(this);
        setContentView(this.unityPlayer);
        this.unityPlayer.requestFocus();

        // One receiver serves both local broadcast actions. It is registered for each action in
        // onResume and unregistered in onPause.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The actions are compared against the same strings used in the two IntentFilters
                // registered in onResume.
                if (intent.getAction().equals("registrationComplete")) {
                    // registration finished: subscribe to the `global` topic
                    AppLogger.logDebug("tag", "Subscribe Call");
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    AppLogger.logDebug("key", " " + message);
                }
            }
        };

    }

    /**
     * The player is shut down before the activity's own teardown runs.
     */
    @Override
    protected void onDestroy() {
        this.unityPlayer.quit();
        super.onDestroy();
    }

    /**
     * Generic motion events are handed to the player, whose return value decides whether the event
     * counts as handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return this.unityPlayer.injectEvent(motionEvent);
    }

    /**
     * The key code argument is ignored; the whole event is passed to the player.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return this.unityPlayer.injectEvent(keyEvent);
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        return this.unityPlayer.injectEvent(keyEvent);
    }

    /**
     * Pausing the player and unregistering the receiver mirror the resume and registration done in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.unityPlayer.pause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Receiver registration and notification clearing share one try block, so a failure there
        // is logged and does not stop the player from resuming below.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                    new IntentFilter("registrationComplete"));

            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                    new IntentFilter("pushNotification"));

            // clear the notification area when the app is opened
            NotificationSender.cancelAllNotifications(UnityPlayerActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logDebug("UnityError", e.getMessage());
        }
        // A failing resume is only logged, so the notification check below still runs.
        try {
            this.unityPlayer.resume();
        } catch (Exception e) {
            AppLogger.logDebug("UnityError", e.getMessage());
            e.printStackTrace();
        }
        // Started from a theme notification: its screen shows the pushed theme until it is used,
        // downloaded or left.
        if (MyApplication.isNotificationShowing)
            startActivity(new Intent(this, NotificationActivity.class));
    }

    /**
     * Touch events go to the player just as generic motion events do.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return this.unityPlayer.injectEvent(motionEvent);
    }

    /**
     * Focus changes reach the player after the framework has processed them.
     */
    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        this.unityPlayer.windowFocusChanged(z);
    }
}
