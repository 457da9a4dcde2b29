/*
 * Application object that starts ads and analytics at launch, reads the slideshow preferences and
 * holds process-wide state, both as static fields and as fields of the single instance that
 * getInstance returns once onCreate has set it. The gallery part loads MediaStore images into
 * buckets keyed by folder id. It keeps the user's picks in selectedImages beside the static
 * cropPathMap, and removeImageAt, resetGallery and the adapters keep those two lists
 * index-aligned. An interstitial ad gates two actions: showAdThenRun stores the action and theme,
 * then either shows the ad, whose close callback runs the action, or runs the action at once.
 * applyTheme hands the theme to the Unity player and finishes the main and notification screens.
 */
package com.master.pkmaster;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.master.pkmaster.activity.ImageSelectionActivity;
import com.master.pkmaster.activity.MainActivity;
import com.master.pkmaster.activity.MyCreationPlayer;
import com.master.pkmaster.activity.NotificationActivity;
import com.master.pkmaster.activity.OnlineMusicActivity;
import com.master.pkmaster.activity.SampleCropActivity;
import com.master.pkmaster.ffmpeg.FfmpegLoader;
import com.master.pkmaster.fragment.StatusVideoFragment;
import com.master.pkmaster.fragment.VideoCommunityFragment;
import com.master.pkmaster.io.togoto.imagezoomcrop.demo.CropPathProvider;
import com.master.pkmaster.model.CropItem;
import com.master.pkmaster.model.GalleryImage;
import com.master.pkmaster.story.StoryFragment;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.StoragePaths;
import com.brinetia.CallAndroid;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MyApplication extends MultiDexApplication {
    public static String appTag = "pkmaster";
    public static boolean isInitialized, skipAds;
    public static FfmpegLoader ffmpegLoader;
    public static HashMap<String, String> themeNames;
    public static StoryFragment storyFragment;
    public static StatusVideoFragment statusVideoFragment;
    public static VideoCommunityFragment videoCommunityFragment;
    public static int pref_previewbackadv, pref_api_call_time, pref_nativeadplace;
    public static int retryCount;
    public static int lastSelectedIndex;
    public static int imageLimit = 50;
    public static String cutAudioPath;
    public static boolean isMuxStarted;
    public static NotificationActivity notificationActivity;
    public static HashMap<String, String> themeCache;
    public static OnlineMusicActivity musicActivity;
    public static ImageSelectionActivity imageSelectionActivity;
    public static MainActivity mainActivity;
    public static boolean isLoading;
    public static boolean isBusy;
    public static boolean isCreating;
    public static boolean isAdReady = false;

    public static int themeDownloadPage = -1;
    public static boolean isNotificationShowing;

    public static String fcmThemeValue;

    public static String unknownLabel = "?";
    /** Joins the image paths handed to the crop screens. */
    public static final String pathSeparator = File.pathSeparator;
    /** Name of the app's folder on external storage. */
    public static String appFolder = StoragePaths.appFolder;
    /** Set when the stored category count differs from anchorIndex: the theme pages then load online. */
    public static boolean isDirty;

    public static HashMap<String, String> themeUrls;
    public static SampleCropActivity cropActivity;
    public static String forceApiCall;

    /**
     * Assigned near the end of onCreate, so getInstance returns null until onCreate reaches that
     * assignment.
     */
    private static MyApplication instance;
    private InterstitialAd interstitialAd;
    /**
     * Action to run when the interstitial closes: 0 applies pendingThemeName, 1 opens the creation
     * player, and any other value does nothing. These are fields rather than locals because the ad
     * listener reads them later, after showAdThenRun has returned.
     */
    private int adAction;
    private String pendingThemeName;
    private FirebaseAnalytics analytics;
    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The user's picks in selection order. The same GalleryImage may appear more than once, and
     * its count field tracks how many times: addImage raises it and removeImageAt lowers it.
     */
    public final ArrayList<GalleryImage> selectedImages = new ArrayList<GalleryImage>();

    public ArrayList<String> tempPaths = new ArrayList<String>();
    public boolean hasSelection = false;
    /**
     * Lowest selected position affected by a removal; Integer.MAX_VALUE means none has been
     * recorded. SelectedImageAdapter only ever lowers it.
     */
    public int firstChangedPosition = Integer.MAX_VALUE;
    private String currentBucketId = "";
    private ArrayList<String> bucketIds;
    /**
     * Maps each bucket id to its images in cursor order, filled by loadImageBuckets. It is null
     * between resetGallery's reset and the reload, and left as an empty map if the query throws.
     */
    public HashMap<String,ArrayList<GalleryImage>> bucketImages;

    /**
     * Returns an empty list rather than null for an unknown id. bucketImages must already be
     * loaded, because getBucketImages is dereferenced directly.
     */
    public ArrayList<GalleryImage> getImagesForBucket(String id){
        ArrayList<GalleryImage> images = getBucketImages().get(id);
        if (images == null) images = new ArrayList<GalleryImage>();
        return images;
    }

    /**
     * Drops the image at index and the crop item at the same index, so both lists stay aligned; an
     * index past either list's end leaves that list unchanged. Example: with three images and
     * three crop items, index 1 removes the second entry of each and lowers that image's count by
     * one.
     */
    public void removeImageAt(int index){
        if (index < selectedImages.size()) {
            GalleryImage removedImage = selectedImages.remove(index);
            removedImage.count--;
            AppLogger.logError("@@_@@","Size of Og : "+selectedImages.size());
        }


        if (cropPathMap!=null&&cropPathMap.size()>0&&index<cropPathMap.size()){
            cropPathMap.remove(index);
            AppLogger.logError("@@_@@","Size of mCropPathMap : "+cropPathMap.size());
        }
    }

    /**
     * Appends without checking for duplicates and adds nothing to cropPathMap, so the matching
     * crop item has to be added at the same index to keep the two lists aligned.
     */
    public void addImage(GalleryImage image){
        selectedImages.add(image);
        AppLogger.logError("@@_@@","Size of Og : "+selectedImages.size());
        image.count++;
    }

    public static boolean isFirstRun = true;

    public static boolean pref_ispreviewenable = true;
    public static boolean pref_issaveenable = true;
    public static boolean pref_issoundenable = true;

    /**
     * Shows the interstitial ad if it is loaded, otherwise runs the action right away.
     *
     * @param id  Theme name or ID to use
     * @param action 0 to apply the theme, 1 to open the creation player
     */
    public void showAdThenRun(String id, int action){
        adAction = action;
        pendingThemeName = id;
        // A loaded ad is shown, and the action waits for onAdClosed. Otherwise a new ad is created
        // or requested for next time and the action runs now, so a missing or unloaded ad never
        // holds the user up.
        if (interstitialAd!=null&&interstitialAd.isLoaded()){
            interstitialAd.show();
        }
        else{
            if (interstitialAd==null)
                createInterstitialAd();
            else if (!interstitialAd.isLoaded())
                loadInterstitialAd();

            if (adAction==0){
                applyTheme(this.pendingThemeName);
            }
            else if (adAction==1){
                openCreationPlayer();
            }
        }
    }

    /**
     * Starts a new request on the current interstitialAd, which must already have been created.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdUtils().buildAdRequest(this));
    }

    public HashMap<String, ArrayList<GalleryImage>> getBucketImages() {
        return bucketImages;
    }

    /**
     * Walks from the end so each removal leaves the lower indices valid, and each image's count is
     * lowered once for every occurrence.
     */
    public void clearSelectedImages(Activity from){

        for (int i=selectedImages.size()-1;i>=0;i--){
            removeImageAt(i);
        }

        selectedImages.clear();
        cropPathMap.clear();

    }

    public void setCurrentBucketId(String id){
        this.currentBucketId = id;
    }



    public ArrayList<GalleryImage> getSelectedImages() {
        return selectedImages;
    }


    /**
     * Crop items, one for each entry of selectedImages at the same index. The list is static, so
     * it outlives the instance, but it is cleared together with the selection in resetGallery and
     * clearSelectedImages.
     */
    public static ArrayList<CropItem> cropPathMap = new ArrayList<>();

    /**
     * Sends the watermark text to the Unity object SelectImage only when it differs from the fixed
     * default string, then asks that object to load the theme id, then finishes the main and
     * notification activities if they are held. A failure to finish either activity is logged and
     * does not stop the other.
     */
    public void applyTheme(String id) {

        String watermarkname = CallAndroid.getWaterTex(this);
        if (!watermarkname.equals("PK Master"))
            UnityPlayer.UnitySendMessage("SelectImage", "SetWatermarkNameFromAndroid", CallAndroid.getWaterTex(this));

        UnityPlayer.UnitySendMessage("SelectImage", "LoadDownloadTheme", id);

        try {
            if (MyApplication.mainActivity != null) {
                MyApplication.mainActivity.finish();
            }
        } catch (Exception e) {
            AppLogger.logDebug("ThemeUse", "Eror : " + e.getMessage());
        }
        try {
            if (notificationActivity != null) {
                AppLogger.logDebug("NotificationTest","notificationActivity Finish");
                isNotificationShowing=false;
                notificationActivity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getCurrentBucketId() {
        return currentBucketId;
    }


    /**
     * Ids of the three folders that FolderAdapter pins first, set by loadImageBuckets; each stays
     * null when no image from that folder was found.
     */
    public static String cameraBucketId=null,whatsAppBucketId=null,xenderBucketId=null;

    public static boolean isVideoReady, isAudioReady;
    public static boolean isFirstLaunch = true;
    public static boolean isProcessing = false;
    public static boolean isFirstSelection = true;
    public static boolean isFirstPreview = true;
    public static boolean isCropping = false;
    public static int anchorIndex = -1;

    public static String APP_UPDATE_ACTION = "com.master.pkmaster.custom_action_app_update";


    /**
     * Does nothing below Lollipop. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the status
     * and navigation bar colours to take effect, and with both bars transparent the gradient
     * window background shows behind them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTransparentSystemBars(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_background);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setBackgroundDrawable(background);
        }
    }


    /**
     * The selection and crop lists are cleared together so they stay aligned, and bucketImages
     * stays null until reloadImages refills it.
     */
    public void resetGallery(){

        //clear temp image list
        this.tempPaths.clear();

        //reset bucket images
        this.bucketImages=null;

        //clear selected images and their crop items, which are index-aligned with them
        this.getSelectedImages().clear();
        cropPathMap.clear();

        System.gc();


        //reload images
        reloadImages();
    }

    /**
     * Swallows any exception from the load, so a failed query leaves the freshly created, possibly
     * partial, maps in place.
     */
    public void reloadImages(){

        try {
            loadImageBuckets();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds bucketIds and bucketImages from the external image rows, sorted by file path
     * descending, and makes the first row's bucket the current one. Each row's path serves as both
     * path and thumbnail. A bucket entry is created only when an image is added to it, so every
     * list in the map holds at least one image.
     */
    public void loadImageBuckets(){
        bucketIds = new ArrayList<String>();
        bucketImages = new HashMap<String, ArrayList<GalleryImage>>();
        String columns[] = new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID,MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.DATE_TAKEN,MediaStore.MediaColumns.DATA };


        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imageCursor = getContentResolver().query(images, columns, null, null, MediaStore.MediaColumns.DATA + " DESC");
        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                int bucketNameColumn = imageCursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                int bucketIdColumn = imageCursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
                setCurrentBucketId(imageCursor.getString(bucketIdColumn));
                String cropFolderPath = new CropPathProvider().getCropFolderPath();
                // Each pinned folder path is matched against the image path with contains. The
                // camera folder is tested first, so a path matching several folders counts only
                // for the camera, and the last matching row in cursor order sets each id.
                String cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera";
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                String whatsAppPath = externalStorageDirectory.getAbsolutePath() + File.separator+"WhatsApp"+File.separator +"Media"+File.separator +"WhatsApp Images";
                String xenderPath = externalStorageDirectory.getAbsolutePath() + File.separator+"Xender"+File.separator+"image";
                // The camera, WhatsApp and Xender ids are static and are only ever set here; each
                // load starts them afresh, so a bucket whose images are gone is not pinned.
                cameraBucketId = whatsAppBucketId = xenderBucketId = null;
                do {
                    GalleryImage image = new GalleryImage();

                    image.path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    image.thumbnailPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                    // skip gifs and the app's own cropped images
                    if (!image.path.endsWith(".gif") && !image.path.startsWith(cropFolderPath)) {
                        String bucketName = imageCursor.getString(bucketNameColumn);
                        String bucketId = imageCursor.getString(bucketIdColumn);
                        if (!bucketIds.contains(bucketId)) {
                            bucketIds.add(bucketId);
                        }
                        ArrayList<GalleryImage> bucketList = bucketImages.get(bucketId);
                        if (bucketList == null) {
                            bucketList = new ArrayList<>();
                        }

                        image.bucketName = bucketName;
                        bucketList.add(image);

                        if (image.path.contains(cameraPath)) {
                            cameraBucketId=bucketId;
                        }
                        else if (image.path.contains(whatsAppPath)) {
                            whatsAppBucketId=bucketId;
                        }
                        else if (image.path.contains(xenderPath)) {
                            xenderBucketId=bucketId;
                        }

                        // Runs for every kept row: the first put for a bucket stores the new list,
                        // and later puts store the same list again.
                        bucketImages.put(bucketId, bucketList);
                    }
                } while (imageCursor.moveToNext());
            }
            imageCursor.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Ad and analytics startup and the preference reads each sit in their own try block, so a
        // failure in either is printed and startup carries on. Missing preferences default to 2, 3
        // and 5.
        try {
            isNotificationShowing=false;

            AppLogger.logDebug("FCMThemeNotification","Values : "+fcmThemeValue);

            MobileAds.initialize(this);
            FirebaseApp.initializeApp(this);

            analytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            pref_previewbackadv = PrefsHelper.getSlideshowPrefs(this).getInt("pref_key_show_ad", 2);
            pref_api_call_time = PrefsHelper.getSlideshowPrefs(this).getInt("pref_key_api_call_time", 3);
            pref_nativeadplace = PrefsHelper.getSlideshowPrefs(this).getInt("pref_key_native_ad_place", 5);

            AppLogger.logDebug("TestV2", "previewbackad : " + pref_previewbackadv);
            AppLogger.logDebug("TestV2", "apicalltime : " + pref_api_call_time);
            AppLogger.logDebug("TestV2", "nativeadplace : " + pref_nativeadplace);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Static state persists for as long as the process lives, so it is reset here on each
        // application start.
        CallAndroid.isActive = false;
        createInterstitialAd();

        themeNames = new HashMap<>();
        isInitialized = true;
        isVideoReady = false;
        isAudioReady = false;
        isMuxStarted = false;
        skipAds=false;
        cutAudioPath="";
        isLoading = false;
        instance = this;

        // Glide takes the tag id once per process; a second onCreate in the same process (one per
        // Robolectric test) finds it already set.
        try {
            ViewTarget.setTagId(R.id.glide_tag);
        } catch (IllegalArgumentException e) {
            AppLogger.logDebug("Glide", "tag id already set");
        }
        themeCache = new HashMap<>();
        themeUrls = new HashMap<>();
    }

    /**
     * Replaces any existing ad with a new one and starts loading it. On close, the listener
     * requests the next ad before running the action stored by showAdThenRun. A load failure is
     * only logged, which leaves isLoaded false, so showAdThenRun runs the action directly.
     */
    public void createInterstitialAd(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_adv));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                AppLogger.logDebug("AdTest", "onAdClosed : " + adAction);
                loadInterstitialAd();
                if (adAction==0){
                    applyTheme(pendingThemeName);
                }
                else if (adAction==1){
                    openCreationPlayer();
                }
            }
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                AppLogger.logDebug("AdTest", "onAdFailedToLoad");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLogger.logDebug("AdTest", "OnAdLoaded");
            }
        });
        loadInterstitialAd();
    }



    /**
     * Starts the player from the application context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is required. The bundle marks the player as not opened from preview
     * and starting at video 0, and the method also sets adAction to 1.
     */
    public void openCreationPlayer(){
        AppLogger.logDebug("AdTest", "finishCreation : " + adAction);
        adAction = 1;
        Intent intent = new Intent(this, MyCreationPlayer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_from_preview", false);
        bundle.putInt("video_index", 0);
        intent.putExtra("video_info", bundle);
        startActivity(intent);
    }
}
