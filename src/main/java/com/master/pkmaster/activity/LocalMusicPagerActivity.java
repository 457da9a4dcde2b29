/*
 * Lets the user browse device MP3s in one tab per folder, preview a song, pick a start and end
 * point, and hand that choice back. LoadSongsTask runs queryMusic off the UI thread to fill
 * folderInfos and songsByFolder. Then setupTabs builds one SongFolderFragment per folder key, and
 * initViews wires up the player controls. Playback goes through the MusicPlayer created in
 * onStart, and one polling thread loops it between startTime and endTime, which the controller
 * callbacks set. On Android Q and later, finishSelection cuts the range into a temp file and sends
 * its path to Unity; on older versions it returns the song and range as an activity result.
 */
package com.master.pkmaster.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import android.support.design.widget.TabLayout;
import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.ads.AdHelper;
import com.master.pkmaster.ads.ScaleUtil;
import com.master.pkmaster.fragment.SongFolderFragment;
import com.master.pkmaster.model.songselection.MusicRes;
import com.master.pkmaster.service.MusicPlayer;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;
import com.master.pkmaster.support.AppInitializer;
import com.master.pkmaster.view.PlayMusicControllerView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with the controller view in initViews, so the range and play/pause callbacks
 * below drive the preview.
 */
public class LocalMusicPagerActivity extends AppCompatActivity implements
        PlayMusicControllerView.PlayerControllerListener {
    /**
     * Tab index of the checked song, or -1 for none. Together with selectedItemPosition it lets
     * clearSelectedCheckbox find and uncheck the old row. Both are static, so they outlive this
     * instance, and a successful cut sets both back to -1.
     */
    public static int selectedTabPosition = -1;
    public static int selectedItemPosition = -1;
    /**
     * When true, playMusic starts playback as soon as the new source is prepared; otherwise it
     * leaves the player paused.
     */
    public static boolean autoPlay = false;
    /**
     * Id of the song last chosen through onMusicSelected; 0 means none, and it is restored to 0
     * after a successful cut.
     */
    public static int selectedMusicId = 0;
    /**
     * Output path set by finishSelection and read by AudioCutTask, both for the cut and for the
     * success check afterwards.
     */
    String tempFilePath;
    /**
     * Made anew for each accepted selection in finishSelection from the song path; AudioCutTask
     * reads its sample rate and frame size and calls cut on it.
     */
    AdHelper audioCutter = null;
    /**
     * Snapshot of the folderInfos keys taken after each scan. The array index is the tab position,
     * so the adapter, page titles and tab views all map a position to a folder key through this
     * array.
     */
    Integer[] folderIds = null;
    private TextView playTimeText;
    private TextView endTimeText;
    private TextView musicTitleText;
    private ImageView playIcon;
    /**
     * Formats millisecond positions as minutes and seconds for the time labels.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Created together with the activity on the main thread, so runnables posted from playMusic
     * run on that thread.
     */
    private Handler handler = new Handler();
    private MusicPlayer playerService;
    /**
     * Preview range in milliseconds, set by onStartTimeChanged and onEndTimeChanged. The polling
     * thread and the cut both read it.
     */
    private long startTime;
    private long endTime;
    /**
     * Position that startPlayback seeks to after play(). pausePlayback saves it, a new song resets
     * it to 0, and range changes and onControllerPlay move it to startTime.
     */
    private long playPosition;
    private PlayMusicControllerView controllerView;
    private MusicRes selectedMusic;
    /**
     * onStart runs again after every stop, so this flag limits player creation to once per
     * activity instance.
     */
    private boolean firstStart = true;
    /**
     * Loop condition of the polling thread; only onDestroy clears it.
     */
    private boolean threadRunning = true;
    /**
     * Guards playMusic so that it starts at most one polling thread per instance.
     */
    private boolean pollingStarted = false;
    ViewPager viewPager;
    TabPagerAdapter tabAdapter;
    RelativeLayout loadingLayout;
    TextView emptyText;
    Toolbar toolbar;

    List<MusicRes> songList;
    /**
     * Songs grouped by the folder key from computeFolderHash, in cursor order within each folder;
     * queryMusic replaces the map on every scan.
     */
    public Map<Integer, List<MusicRes>> songsByFolder;
    TextView seekTimeText;

    /**
     * Display name and path for each folder key; its size is the number of tabs.
     */
    private Map<Integer, FolderInfo> folderInfos;
    // ads
    private AdView adView;

    private FrameLayout adContainer;
    private AdSize adSize;

    /**
     * Builds the folder key by running MD5 over dir + separator + excludeFile, writing the digest
     * as lowercase hex, and folding that hex string to an int. The same pair of strings always
     * gives the same key, so every song in one folder lands under one key.
     */
    public static int computeFolderHash(String dir, String excludeFile) {
        String buffer = dir + File.separator + excludeFile;
        MessageDigest md = null;
        byte[] bytes;
        try {
            // MD5 and UTF-8 are both required by the Java platform, so these checked exceptions
            // are rethrown unchecked and callers need no try block.
            md = MessageDigest.getInstance("MD5");
            bytes = md.digest(buffer.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Pads single-digit bytes so each byte always gives two hex characters: a byte of 0x0a
            // becomes "0a" rather than "a", and -1 masks to 0xff and gives "ff".
            if ((b & 0xff) < 0x10)
                sb.append("0");
            sb.append(Integer.toHexString(b & 0xff));
        }
        String hashed = sb.toString();
        // String.hashCode reduces the 32-character hex string to an int, which fits the Integer
        // map keys and the int "dirid" bundle argument.
        return hashed.hashCode(); // collision could happen
    }

    /**
     * Copies one cursor row's fields into a new MusicRes; start and end times are left unset here.
     */
    private MusicRes buildMusicRes(int id, String title, String artist, String url, long time) {

        MusicRes res = new MusicRes();
        res.setId(id);
        res.setTitle(title);
        res.setArtist(artist);
        res.setUrl(url);
        res.setDuration(time);
        return res;
    }

    /**
     * Remembers the song as the one finishSelection will act on, then posts source setup to the
     * main thread. On its first call it also starts the polling thread that keeps the preview
     * inside the chosen range.
     */
    private void playMusic(MusicRes resource) {
        selectedMusic = resource;
        // Setting the title and preparing the player are posted through the main-thread handler,
        // so those view calls run on the UI thread whichever thread calls playMusic.
        handler.post(new Runnable() {

            @Override
            public void run() {
                musicTitleText.setText(resource.getTitle());
                playerService.setSource(resource.getUrl());
                playerService.prepare();
                if (autoPlay) {
                    startPlayback();
                } else {
                    pausePlayback();
                }
                controllerView.setDuration(resource.getDuration(), resource.getDuration());
                controllerView.reset();
            }
        });

        // The first call starts the one polling thread, which serves every later song too and runs
        // until onDestroy clears threadRunning. Each tick, once per second, moves the progress
        // bar, jumps back to startTime once endTime is reached, and updates the time label on the
        // UI thread.
        if (pollingStarted) {
            return;
        }
        // Set before the thread starts, so every later call returns at the check above and the one
        // thread serves each new song.
        pollingStarted = true;
        new Thread(( new Runnable() {

            @Override
            public void run () {
                while ( threadRunning ) {
                    controllerView.setPlayProgress(
                            playerService.getCurrentPosition() );

                    // Example: with a range of 15000 to 45000 ms, a tick that reads 45200 seeks
                    // back to 15000, so the preview loops over the chosen part.
                    if ( playerService.getCurrentPosition() >= endTime ) {
                        // reached the end of the selected part, jump back to its start
                        AppLogger.logInfo( "TAG", "start : " + startTime );
                        playerService.seekTo( startTime );
                    }

                    // The label is a view, so its update is handed to runOnUiThread instead of
                    // being set from this worker thread.
                    runOnUiThread( new Runnable() {

                        @Override
                        public void run () {
                            playTimeText.setText( timeFormat.format(
                                    playerService.getCurrentPosition() ) );
                        }
                    } );

                    try {
                        // With one-second ticks, playback can run up to about a second past
                        // endTime before the seek back happens.
                        Thread.sleep( 1000 );
                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                    }
                }
            }
        } ) ).start();
    }

    /**
     * Creates a new AdView, replaces whatever adContainer holds with it, and requests a banner at
     * the size computed in onCreate. The listener only logs. Any exception is printed and the
     * screen carries on without a banner.
     */
    private void loadBannerAd() {
        try {
            adView = new AdView( this );
            adView.setAdListener( new AdListener() {
                @Override
                public void onAdLoaded() {
                    AppLogger.logDebug( "Ads", "onAdLoaded" );
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    AppLogger.logDebug( "Ads", "onAdFailedToLoad" );
                }

            } );

            adView.setAdUnitId( getString( R.string.banner_ad_unit_id ) );
            adContainer.removeAllViews();
            adContainer.addView( adView );

            // The ad unit id and the size are both set before loadAd, which the ads library
            // requires.
            adView.setAdSize( adSize );

            AdRequest adRequest = new AdUtils().buildAdRequest( this );
            adView.loadAd( adRequest );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * Determine the adaptive ad size based on the ad container's width.
     *
     * @return the anchored adaptive banner size for the current orientation
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad
        // width.
          Display display = getWindowManager().getDefaultDisplay();
          DisplayMetrics outMetrics = new DisplayMetrics();
          display.getMetrics(outMetrics);
          float density = outMetrics.density;
          // This is 0 while the container has not been measured; in that case the branch below
          // uses the full screen width.
          float widthPixels = adContainer.getWidth();
          // If the ad hasn't been laid out, default to the full screen width.
          if (widthPixels == 0) {
          widthPixels = outMetrics.widthPixels;
          }
          // Converts pixels to density-independent units for the ads library: for example, 1080 px
          // at density 2.625 gives 411.
          int adWidth = (int) (widthPixels / density);

        // The library picks the banner height for this width and the current orientation; onCreate
        // then sizes the container to match.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( this, adWidth );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate, so it runs before the activity restores any fragments
        // from savedInstanceState.
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);

        MyApplication.setTransparentSystemBars(this);

        setContentView(R.layout.activity_local_music);

        // Pinning the zone to GMT makes the formatter show elapsed time: 75000 ms prints "01:15".
        // A local zone offset by, say, 30 minutes would shift every minute value.
        timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // Looked up here, and again in initViews, so the range label exists before the song scan
        // finishes.
        seekTimeText = findViewById(com.master.pkmaster.R.id.seektime);

        // toolbar

        toolbar = findViewById(R.id.toolbar);
        //  Toolbar will now take on default actionbar characteristics
        setSupportActionBar(toolbar);

        // Shows the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected,
        // which goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loadingLayout = findViewById(R.id.rl_load_sound_activity);
        emptyText = findViewById(R.id.tv_no_music_found);


        // loading banner ads
        try {
            adContainer = findViewById(R.id.ad_view_container);
            // Get adaptive ad size and return for setting on the ad view.
            adSize = computeAdSize();
            // The container's height is set to the banner height before any ad arrives. The cast
            // needs LinearLayout params from its parent; any failure is caught below, and the
            // screen then has no banner.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
            params.height = adSize.getHeightInPixels(this);
            adContainer.setLayoutParams(params);
            // Load an ad into the AdView.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that loading begins only once the container is attached to the
                    // window.
                    loadBannerAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Matches the toolbar child by its title text, so it has to run after setSupportActionBar
        // has set the title.
        styleToolbarTitle();

        // Starts the song scan last; the player controls are wired only when the scan finishes, in
        // LoadSongsTask.onPostExecute.
        loadMusicList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose done item leads to finishSelection.
        getMenuInflater().inflate(R.menu.menu_local_song, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing threadRunning stops the polling thread started by playMusic. autoPlay is
        // static, so it is reset here to keep a later instance from starting playback on its own.
        threadRunning = false;
        autoPlay = false;
        // Frees the player created once in onStart.
        playerService.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        AppLogger.logDebug("DDD", "onOptionsItemSelected() called");
        // The done item runs finishSelection; the home arrow goes back.
        if (item.getItemId() == R.id.menu_done) {
            finishSelection();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops sound whenever the activity leaves the foreground. If initViews has not run yet,
        // the null playIcon throws inside pausePlayback and the exception is swallowed there.
        pausePlayback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (firstStart) {
            // Built with the application context rather than this activity.
            playerService = new MusicPlayer(
                    getApplicationContext() );

            firstStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playerService.isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * Pauses the player, saves its position in playPosition for the next startPlayback, and shows
     * the play icon. A null player is skipped, and any exception is ignored.
     */
    private void pausePlayback() {
        try {
            if (playerService != null) {
                playerService.pause();
                playPosition = playerService.getCurrentPosition();
                playIcon.setImageResource(R.drawable.icon_play);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts the player and then seeks to playPosition, so playback resumes where pausePlayback
     * stopped or where a range change moved it. Any exception, such as from a player that does not
     * exist yet, is swallowed.
     */
    private void startPlayback() {
        try {
            playerService.play();
            playerService.seekTo(playPosition);
            playIcon.setImageResource(R.drawable.icon_pause);
        } catch (Exception e) {
        }

    }

    /**
     * Finds the player controls and attaches their listeners. It runs only after the song scan, so
     * these view fields stay null until then.
     */
    private void initViews() {
        Typeface ubuntuFont = Typeface.createFromAsset( getAssets(), "fonts/Ubuntu-R.ttf" );
        playIcon = findViewById( com.master.pkmaster.R.id.img_play_music );
        FrameLayout playBtn = findViewById( com.master.pkmaster.R.id.btn_play_music );

        controllerView = findViewById( com.master.pkmaster.R.id.music_controller_view );
        // Makes this activity receive the range and play/pause callbacks from the controller.
        controllerView.setOnMusicPlayControllerListener( this );
        playTimeText = findViewById( com.master.pkmaster.R.id.txt_play_time );
        playTimeText.setTypeface( ubuntuFont );
        endTimeText = findViewById( com.master.pkmaster.R.id.txt_end_time );
        endTimeText.setTypeface( ubuntuFont );

        musicTitleText = findViewById( com.master.pkmaster.R.id.music );
        musicTitleText.setTypeface( ubuntuFont );
        seekTimeText = findViewById( com.master.pkmaster.R.id.seektime );
        playBtn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                // Taps do nothing until playMusic has set a source on the player; after that, each
                // tap toggles play and pause.
                if ( playerService.getSource() != null) {
                    if ( playerService.isPlaying() ) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        } );
    }

    /**
     * Records the chosen id in the static selectedMusicId and resets playPosition to 0, so the new
     * song starts from its beginning. It then hands the song to playMusic and calls play directly.
     */
    public void onMusicSelected(MusicRes res, int position) {
        selectedMusicId = res.getId();
        playPosition = 0;
        playMusic(res);
        playerService.play();
    }

    /**
     * Moves both the range start and the resume point. Example: a start of 15000 with endTime
     * 45000 shows "00:15-00:45" in the range label.
     */
    @Override
    public void onStartTimeChanged( long time ) {
        startTime = time;
        playPosition = time;
        seekTimeText.setText( timeFormat.format( time ) + "-" + timeFormat.format( endTime ) );
    }

    /**
     * Sets the end at which the polling thread jumps back, and refreshes both the end label and
     * the range label.
     */
    @Override
    public void onEndTimeChanged( long time ) {
        endTime = time;
        endTimeText.setText( timeFormat.format( time ) );
        seekTimeText.setText( timeFormat.format( startTime ) + "-" + timeFormat.format( time ) );
    }

    /**
     * Hides the range label, shows the title, and always begins from the range start rather than
     * the last paused position.
     */
    @Override
    public void onControllerPlay() {
        seekTimeText.setVisibility( View.GONE );
        musicTitleText.setVisibility( View.VISIBLE );
        playPosition = startTime;
        startPlayback();
    }

    /**
     * Pausing swaps the labels back, so the chosen range is shown while playback is stopped.
     */
    @Override
    public void onControllerPause() {
        pausePlayback();

        seekTimeText.setVisibility( View.VISIBLE );
        musicTitleText.setVisibility( View.GONE );

    }

    /**
     * Loads the typeface from the assets again on every call and applies it to the given view.
     */
    public void applyUbuntuFont(final Context ctx, final TextView textView) {
        Typeface font = Typeface.createFromAsset( ctx.getAssets(), "fonts/Ubuntu-R.ttf" );
        textView.setTypeface( font );
    }

    /**
     * Scans the toolbar's children for the TextView whose text equals the toolbar title, then
     * restyles only the first match and stops. If no child matches, nothing changes.
     */
    public void styleToolbarTitle() {
        for ( int a = 0; a < toolbar.getChildCount(); ++a ) {
            final View currentView = toolbar.getChildAt( a );
            if ( currentView instanceof TextView ) {
                final TextView currentTextView = (TextView) currentView;
                if ( currentTextView.getText().equals( toolbar.getTitle() ) ) {
                    currentTextView.setTextSize( 18f );
                    applyUbuntuFont( this, currentTextView );
                    return;
                }
            }
        }
    }

    /**
     * Shows the loading overlay, which setupTabs hides once the scan is done.
     */
    public void loadMusicList() {
        loadingLayout.setVisibility(View.VISIBLE);
        // THREAD_POOL_EXECUTOR lets the scan run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs the cut of the chosen range on a pool thread behind a progress dialog, then on the main
     * thread either reports the output file to Unity and closes the screen, or shows an error.
     */
    public class AudioCutTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        protected Void cutAudio(Void... p) {
            try {

                int sampleRate = audioCutter.getSampleRate();
                int samplesPerFrame = audioCutter.getSamplesPerFrame();
                // toSeconds truncates, so the cut works in whole seconds: a start of 15750 ms
                // becomes 15.
                double startSeconds = TimeUnit.MILLISECONDS.toSeconds(startTime);
                double endSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime);
                // Both ends go through ScaleUtil.scale with the sample rate and samples per frame;
                // cut receives the start result and the difference between the two results as its
                // length.
                int startFrame = ScaleUtil.scale(startSeconds, sampleRate, samplesPerFrame);
                int endFrame = ScaleUtil.scale(endSeconds, sampleRate, samplesPerFrame);
                audioCutter.cut(new File(tempFilePath),
                        startFrame, (endFrame - startFrame));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Dismisses the dialog, then treats a non-empty temp file as success. Any exception here
         * is printed and leaves the screen open.
         */
        protected void onCutFinished(Void unused) {
            super.onPostExecute(unused);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AppLogger.logDebug("SelectMusic", "Android Call ");
                // Success is judged only by the file existing with a length above zero; this is
                // why finishSelection deletes any old temp.mp3 before starting.
                if (new File(tempFilePath).exists()
                        && new File(tempFilePath).length() > 0) {
                    // UnitySendMessage takes a game object name, a method name and one string
                    // argument; here the argument is the path of the cut file.
                    UnityPlayer.UnitySendMessage("SelectMusic", "GetSelectedMusicPath", tempFilePath);
                    // The selection statics are cleared, so the next visit starts with nothing
                    // selected or checked.
                    selectedMusicId = 0;
                    selectedItemPosition = -1;
                    selectedTabPosition = -1;
                    // Also closes MyApplication.musicActivity when it is set, so both screens
                    // close together.
                    finish();
                    if (MyApplication.musicActivity != null)
                        MyApplication.musicActivity.finish();
                } else {
                    Toast.makeText(LocalMusicPagerActivity.this, "File not supported!",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The heavy work runs here off the main thread; onPostExecute then calls onCutFinished
            // on the main thread.
            return cutAudio(voids);
        }

        @Override
        protected void onPostExecute(Void unused) {
            onCutFinished( unused );
        }

        @Override
        protected void onPreExecute() {
            AppLogger.logDebug("FROMSDDDD", "PRE");
            super.onPreExecute();

            try {
                progressDialog = new ProgressDialog(LocalMusicPagerActivity.this);
                progressDialog.setMessage("Please Waiting...");
                // The dialog cannot be cancelled, so the user cannot leave it while the cut runs;
                // onCutFinished dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no song selected this only logs. On Android Q and later it cuts the range into a file.
     * On older versions it stores the range on the song and returns it to the caller.
     */
    public void finishSelection() {
        AppLogger.logDebug("DDD", "actionDone() called");

        if (selectedMusic != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppLogger.logDebug("DDD", " musicRes.getEndTime() " + endTime);
                AppLogger.logDebug("DDD", " musicRes.getStartTime() " + startTime);
                // The range must be at least 10000 ms: for example, 15000 to 24000 spans 9000, so
                // only a toast appears and nothing is cut.
                if (endTime - startTime < 10000) {
                    Toast.makeText(this, "Please select minimum 10 second sound !", Toast.LENGTH_LONG).show();
                } else {
                    // Logs each progress report and returns true every time.
                    AdHelper.ProgressListener progress = new AdHelper.ProgressListener() {
                        @Override
                        public boolean onProgress(double fractionComplete) {
                            AppLogger.logError( "reportProgress", fractionComplete + "" );
                            return true;
                        }
                    };

                    // Creates appFolder/trimFolder under external storage when it is missing;
                    // mkdirs also builds any missing parents, and its result is not checked.
                    File folder = new File(Environment.getExternalStorageDirectory()
                            + File.separator + MyApplication.appFolder + File.separator + StoragePaths.trimFolder);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // A fixed file name, so each cut targets the same temp.mp3.
                    tempFilePath = Environment.getExternalStorageDirectory() +
                            File.separator + MyApplication.appFolder + File.separator
                            + StoragePaths.trimFolder + File.separator + "temp.mp3";

                    File cutFile = new File(tempFilePath);
                    // Removes any earlier output first, so that a stale file cannot pass the
                    // existence and length check in onCutFinished.
                    if (cutFile.exists()) {
                        cutFile.delete();
                    }
                    try {
                        // If create throws an IOException, no task starts and the screen stays
                        // open.
                        audioCutter = AdHelper
                                .create(selectedMusic.getUrl(), progress);
                        new AudioCutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            } else {
                AppLogger.logDebug("DDD", "this.musicRes != null");
                // The range travels back on the song object itself, in the AUDIO_RES extra, with
                // the RESULT_FIRST_USER code.
                selectedMusic.setStartTime(startTime);
                selectedMusic.setEndTime(endTime);

                Intent returnIntent = new Intent(this, MainActivity.class);
                returnIntent.putExtra("AUDIO_RES", selectedMusic);
                setResult(RESULT_FIRST_USER, returnIntent);
                finish();
            }
        } else {
            AppLogger.logDebug("DDD", "this.musicRes == null");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Scans the media store in the background, snapshots the folder keys, and builds the tabs and
     * controls back on the main thread.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // queryMusic replaces folderInfos and songsByFolder before this code reads them.
            try {
                // load songs

                songList = queryMusic();

                if (folderInfos != null) {
                    // Key order follows the ConcurrentHashMap's key set, not the scan order, and
                    // it fixes the order of the tabs.
                    folderIds = folderInfos.keySet().toArray(new Integer[folderInfos.size()]);
                }

                // Logging only. Any exception here or above ends the work silently, and
                // onPostExecute still runs with whatever the maps hold.
                AppLogger.logDebug("AAA", "DirSongList.size() " + songsByFolder.size());
                for (int a = 0; a < songsByFolder.size(); a++) {
                    AppLogger.logDebug("AAA", "Folder___ " + a);
                    for (int c = 0; c < songsByFolder.get(folderIds[a]).size(); c++) {
                        AppLogger.logDebug("AAA", "Music_Name = " + songsByFolder.get(folderIds[a]).get(c).getUrl());
                    }
                }


            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // setupTabs runs first and hides the loading overlay; initViews then wires the
            // controls now that the songs exist.
            setupTabs();
            initViews();
        }
    }

    /**
     * With at least one folder, it builds a pager page and a custom tab view per folder and
     * selects the first tab. With none, it shows the empty message. The loading overlay is hidden
     * in every case.
     */
    public void setupTabs() {
        viewPager = findViewById(R.id.viewpager);

        if (this.folderInfos != null) {
            if (this.folderInfos.size() > 0) {
                emptyText.setVisibility(View.GONE);
                tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
                // Keeps one page on each side of the current page alive.
                viewPager.setOffscreenPageLimit(1);
                viewPager.setAdapter(tabAdapter);

                TabLayout tabLayout = findViewById(R.id.tab_layout);
                // setupWithViewPager rebuilds the tabs from the adapter, so the custom views are
                // attached only afterwards.
                tabLayout.setupWithViewPager(viewPager);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i); // get current tab
                    View customView = tabAdapter.createTabView(i);
                    tab.setCustomView(customView);
                }

                tabLayout.addOnTabSelectedListener(tabListener);
                // setupWithViewPager has already selected tab 0, so this call arrives as a
                // reselect; that is why onTabReselected styles position 0 as selected.
                tabLayout.getTabAt(0).select();

            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        loadingLayout.setVisibility(View.GONE);

    }

    /**
     * Maps each tab position through folderIds to a folder key; folderInfos supplies the page
     * count and the titles.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        Context context;

        public TabPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its folder key as "dirid" and its position as "TabIndex".
            // FragmentPagerAdapter tags the page "android:switcher:<pager id>:<position>", which
            // is the tag clearSelectedCheckbox looks for.
            SongFolderFragment fragment = new SongFolderFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("dirid", folderIds[position]);
            bundle.putInt("TabIndex", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return folderInfos.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return folderInfos.get(folderIds[position]).getFolderName();
        }

        public View createTabView(int position) {
            // Inflated with a null parent, so the root's layout params apply only once TabLayout
            // adds the view.
            View tab = LayoutInflater.from(LocalMusicPagerActivity.this).inflate(R.layout.custom_tab_audio, null);
            TextView tv = tab.findViewById(R.id.custom_text);
            tv.setText(folderInfos.get(folderIds[position]).getFolderName());

            return tab;
        }
    }

    /**
     * Name and absolute path of one song folder, stored under its folder key.
     */
    class FolderInfo {
        String folderName;
        String folderPath;

        public FolderInfo(String name, String path) {
            this.folderName = name;
            this.folderPath = path;
        }

        public String getFolderName() {
            return folderName;
        }
    }

    /**
     * Swaps the text colour and rounded background of each tab's custom view between the selected
     * and unselected styles.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            final View customView = tab.getCustomView();

            final LinearLayout tab_linear_layout = (customView.findViewById(R.id.ll_tab_main));
            final TextView textView = (customView.findViewById(R.id.custom_text));
            textView.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), ( R.color.select_tab_color )));
            tab_linear_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_audio_tab_selected));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            final View customView = tab.getCustomView();

            final LinearLayout tab_linear_layout = (customView.findViewById(R.id.ll_tab_main));
            final TextView textView = (customView.findViewById(R.id.custom_text));
            textView.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), ( R.color.unselect_tab_color )));
            tab_linear_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_audio_tab_unselect));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Only position 0 is handled, to cover the first selection that setupTabs triggers
            // while the tab is already current.
            if (tab.getPosition() == 0) {
                final View customView = tab.getCustomView();

                final LinearLayout tab_linear_layout = (customView.findViewById(R.id.ll_tab_main));
                final TextView textView = (customView.findViewById(R.id.custom_text));
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), ( R.color.select_tab_color )));
                tab_linear_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_audio_tab_selected));
            }
        }
    };

    /**
     * Queries every external audio row in the default sort order and keeps those flagged as music
     * whose path ends in ".mp3". It groups them by folder into the two maps and returns the flat
     * list.
     */
    public List<MusicRes> queryMusic()
    {
        folderInfos = new ConcurrentHashMap<Integer, FolderInfo>();
        songsByFolder = new ConcurrentHashMap<Integer, List<MusicRes>>();
        Cursor c = null;
        List<MusicRes> list = new ArrayList<MusicRes>();
        try
        {
            // A null projection returns all columns.
            c = getContentResolver ().query (
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER );

            // A null cursor gives the empty list, while a query with zero rows returns null
            // instead.
            if ( c == null )
            {
                return  list;
            }
            if ( c.getCount () == 0 )
            {
                c.close ();
                return null;
            }

            while (c.moveToNext ())
            {
                int id = c.getInt ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media._ID ) );
                String title = c.getString ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media.TITLE ) );
                String artist = c.getString ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media.ARTIST ) );
                String url = c.getString ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media.DATA ) );
                // Duration is read as an int and widened to long.
                long duration = c.getInt ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media.DURATION ) );
                long size = c.getLong ( c.getColumnIndexOrThrow ( MediaStore.Audio.Media.SIZE ) );
                boolean isMusic = c.getInt ( c.getColumnIndex ( MediaStore.Audio.Media.IS_MUSIC ) ) != 0;

                if ( isMusic )
                {
                    // Titles and artists stored as "<unknown>" or empty are shown as "unknown".
                    if ( "<unknown>".equals( title ) || "".equals( title ) )
                    {
                        title = "unknown";
                    }

                    if ("<unknown>".equals(artist) || "".equals(artist))
                    {
                        artist = "unknown";
                    }

                    // The suffix check is case-sensitive, so a path ending in ".MP3" is skipped.
                    if (url != null && url.endsWith(".mp3"))
                    {
                        MusicRes entity = buildMusicRes ( id, title, artist, url, duration );
                        list.add ( entity );
                        // Example: /storage/emulated/0/Music/a.mp3 has the parent path
                        // /storage/emulated/0/Music and the name Music, so its key is computed
                        // from "/storage/emulated/0/Music/Music".
                        File folder = new File(url).getParentFile();
                        int folderKey = computeFolderHash( folder.getAbsolutePath(), folder.getName() );
                        // Both branches add a FolderInfo only when the key is new, so the first
                        // song seen in a folder supplies the folder's entry.
                        if ( folderInfos.size() == 0 )
                        {
                            folderInfos.put( folderKey, new FolderInfo( folder.getName(), folder.getAbsolutePath() ) );
                        } else
                        {
                            if ( folderInfos.get( folderKey ) == null )
                            {
                                folderInfos.put( folderKey, new FolderInfo( folder.getName(), folder.getAbsolutePath() ) );
                            }
                        }
                        // Both branches create the folder's list on first use and then append, so
                        // songs keep cursor order within their folder.
                        if ( songsByFolder.size() == 0 )
                        {
                            songsByFolder.put( folderKey, new ArrayList<>() );
                            songsByFolder.get( folderKey ).add( entity );
                        } else {
                            if ( songsByFolder.get( folderKey ) == null )
                            {
                                songsByFolder.put( folderKey, new ArrayList<>() );
                                songsByFolder.get( folderKey ).add( entity );
                            } else
                            {
                                songsByFolder.get( folderKey ).add( entity );
                            }
                        }
                    }

                }
            }

            c.close ();

            return list;
        }
        catch ( Exception e )
        {
            e.printStackTrace ();
            if ( c != null )
            {
                c.close ();
            }
        }
        // Reached after an exception; it returns the songs collected up to the failing row.
        return  list;
    }

    /**
     * Unchecks the previously selected row if its tab fragment exists and the row is currently on
     * screen; otherwise it only logs.
     */
    public void clearSelectedCheckbox() {
        // clear old selection
        if ( selectedTabPosition != -1 ) {


            // Uses the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter
            // gives its pages.
            Fragment selfragment = LocalMusicPagerActivity.this.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + LocalMusicPagerActivity.selectedTabPosition);
            if (selfragment != null ) {
                SongFolderFragment selectedFragment = ( (SongFolderFragment) selfragment );
                if ( LocalMusicPagerActivity.selectedItemPosition != -1 ) {

                    // A RecyclerView holds children only for rows laid out on screen, so the
                    // adapter position is made relative to the first visible row: item 12 with row
                    // 9 first visible is child 3.
                    int index = LocalMusicPagerActivity.selectedItemPosition - ((LinearLayoutManager) selectedFragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    View v = selectedFragment.recyclerView.getChildAt(index);
                    AppLogger.logDebug("UUU", "B IF index = " + LocalMusicPagerActivity.selectedItemPosition);
                    // Null when the row has scrolled out of view; the checkbox is then left as it
                    // is.
                    if (v == null) {
                        AppLogger.logDebug("UUU", "IN IF v == null");
                    } else {
                        AppLogger.logDebug("UUU", "IN IF v != null");
                        CheckBox selectedSong = v.findViewById(R.id.cb_music);
                        selectedSong.setChecked(false);

                    }
                }
            }
        }
    }

}
