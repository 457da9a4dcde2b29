/*
 * Rebuilds a newest-first list of video paths from MediaStore, picks the entry at the index the
 * caller passed, and plays it in a VideoView with a media controller. The list must be built with
 * the same folder and filters the caller used, or the index points at a different video. An index
 * outside the list closes the screen with a toast. Playback pauses when the activity is paused.
 */
package com.master.pkmaster.activity;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.master.pkmaster.R;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.StoragePaths;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays one made video, or one downloaded community video with extra "is_from_video_community".
 * Bundle "video_info" holds "video_index": a position in the same newest-first MediaStore list
 * that the caller built (AllVideoListActivity for made videos, VideoCommunityFragment for
 * community ones), so that list is built here again with the caller's rules.
 */
public class MyCreationPlayer extends AppCompatActivity {
    private Toolbar toolbar;
    private VideoView videoView;
    private ArrayList<String> playlist = new ArrayList<>();

    /**
     * Paths of the existing videos under folder, newest DATE_TAKEN first. Made videos also skip
     * titles starting with "game_capturing" and the community folder, as My Videos does.
     */
    private void loadPlaylist(String folder, boolean madeVideos) {
        // Column 0 is the file path and column 1 the title, in the order the loop reads them.
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.TITLE};
        // The LIKE pattern wraps the folder in %, so any path containing it matches, including
        // files in subfolders.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.VideoColumns.DATA + " like ?", new String[]{"%" + folder + "%"},
                MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");
        // A null cursor leaves the list empty, so the range check in onCreate then closes the
        // screen.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            String title = cursor.getString(1);
            // Files that MediaStore still lists but that are gone from disk are dropped. The title
            // and community-folder tests apply only when madeVideos is true.
            if (new File(path).exists() && (!madeVideos
                    || !(title != null && title.startsWith("game_capturing")) && !path.contains("VideoCommunityDir"))) {
                playlist.add(path);
            }
        }
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation_player);
        toolbar = findViewById(R.id.toolbar);
        videoView = findViewById(R.id.video_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle info = getIntent().getBundleExtra("video_info");
        // Without the bundle or the key, the first video in the list is played.
        int index = info != null ? info.getInt("video_index", 0) : 0;
        if (getIntent().getBooleanExtra("is_from_video_community", false)) {
            // Community videos come from the folder StoragePaths reports, with no title or folder
            // filter.
            loadPlaylist(new File(new StoragePaths().getVideosDir()).getAbsolutePath(), false);
        } else {
            loadPlaylist(StoragePaths.outputDir.getAbsolutePath(), true);
        }
        AppLogger.logDebug("VideoPlayer", "Index : " + index + " of " + playlist.size());
        // -1 comes when the video is not (yet) in MediaStore.
        if (index < 0 || index >= playlist.size()) {
            // Closing here, instead of going on, keeps playlist.get from throwing; for example,
            // index 5 with only 5 videos found (valid 0 to 4) ends up here.
            Toast.makeText(this, "Video not found!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String path = playlist.get(index);
        getSupportActionBar().setTitle(new File(path).getName());
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Returning true marks the error as handled, so VideoView shows only this toast instead of
        // its own error dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(MyCreationPlayer.this, "Can't play this video.", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        videoView.setVideoURI(Uri.fromFile(new File(path)));
        // VideoView remembers a start() made before the video is prepared and begins playback once
        // it is ready.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
