/*
 * Runs VideoCreator's audio path end to end. prepareSongForVideo2 copies the song into the work
 * folder, repeats it to cover the video's length and encodes a cut. createVideoWithAudio reports
 * the made video, and whichever side finishes second muxes both into the output file. The decoding
 * latch holds the decoder, so a test can choose which side is ready first. Outcomes are read from
 * UnityPlayer.MESSAGES, a static list that background work also writes to, so it is read under its
 * lock and polled while the main looper is idled.
 */
package com.master.pkmaster.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * The video's audio as Unity asks for it. Robolectric's media shadows stand in for the device's
 * codecs, extractor and muxer: the extractor cannot parse files, so each file the code opens gets
 * its track declared here (the made video through its file descriptor, the work copies of the song
 * by path, the cut M4A when the converter's muxer has created it); the codecs copy their input.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCreatorTest {

    private static final String SONG = "melody_1.mp3";
    /**
     * Work folder where the song's copies temp.mp3 and input.mp3 are made.
     */
    private final File work = new File(StoragePaths.baseDir, ".123");
    private final File video = new File(StoragePaths.baseDir, "video_1.mp4");
    private final File output = new File(StoragePaths.baseDir, "final_1.mp4");
    /**
     * Starts closed; the shadow decoder waits on it, so audio work stalls until a test counts it
     * down.
     */
    private final CountDownLatch decoding = new CountDownLatch(1);
    private UnityPlayerActivity unity;

    @Before
    public void setUp() throws IOException {
        UnityPlayer.MESSAGES.clear();
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The song lasts 15 s; MediaPlayer reads its duration from the copy in the work folder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unity, Uri.parse(new File(work, "temp.mp3").getPath())),
                new ShadowMediaPlayer.MediaInfo(15000, 0));
        for (String name : new String[]{"temp.mp3", "input.mp3"}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(work, name).getPath()),
                    MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[]{1, 2, 3, 4});
        }
        // Every file descriptor maps to the same "made video" source, so the track added next is
        // what the extractor finds when the video is opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "made video");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{9, 9, 9});
        // Each decode call blocks on the latch and then copies its input unchanged.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            await(decoding);
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            // By the time the encoder runs, the converter's muxer has created the cut file, so
            // each call declares an audio track for any name matching cut_<digits>_audio.m4a.
            for (File file : new File(StoragePaths.baseDir).listFiles((dir, name) -> name.matches("cut_\\d+_audio\\.m4a"))) {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[]{5, 6});
            }
            out.put(in);
        }));
        // Each test starts with a three-byte video file and no output.
        write(video);
        output.delete();
    }

    @After
    public void release() {
        // Opens the latch in case a test left the decoder waiting, so background work can finish.
        decoding.countDown();
    }

    /**
     * Turns an interruption into an unchecked exception, because the codec callback cannot throw
     * checked ones.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /**
     * The bundled asset's byte count as its stream reports it, used to check how many copies were
     * joined.
     */
    private long songLength() throws IOException {
        try (InputStream in = unity.getAssets().open(SONG)) {
            return in.available();
        }
    }

    /**
     * The first argument is always "0". In these tests isSdcard is "0" with a bundled asset name
     * and "1" with a file path.
     */
    private void prepare(String seconds, String song, String isSdcard) {
        VideoCreator.prepareSongForVideo2(unity, "0", seconds, song, video.getName(), output.getName(), isSdcard);
    }

    /** Waits (idling the main looper) until Unity has been told the outcome. */
    private void awaitMessage(String message, int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the looper so posted messages
        // are delivered.
        for (int i = 0; i < 500 && count(message) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayer.MESSAGES.toString(), count, count(message));
        // A success must come with no failure message, and any other outcome with exactly one.
        assertEquals(message.endsWith("Success/1") ? 0 : 1, count("addAudio/addAudioFail/0"));
    }

    private static int count(String message) {
        synchronized (UnityPlayer.MESSAGES) {
            int n = 0;
            for (String m : UnityPlayer.MESSAGES) {
                n += m.equals(message) ? 1 : 0;
            }
            return n;
        }
    }

    /**
     * Polls the audio flag for about five seconds without idling the looper.
     */
    private static void awaitAudioReady() throws InterruptedException {
        for (int i = 0; i < 500 && !MyApplication.isAudioReady; i++) {
            Thread.sleep(10);
        }
        assertTrue(MyApplication.isAudioReady);
    }

    @Test
    public void bundledSongIsLoopedOverTheVideoAndMuxedIntoTheFinalFile() throws Exception {
        prepare("40", SONG, "0");
        // Idling lets the dialog posted by prepare appear.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.Progress_bar).getVisibility());

        // The video is ready while the audio is still being made, so the audio side muxes.
        VideoCreator.createVideoWithAudio(unity, "", video.getName(), output.getName(), "");
        // Waits up to one second for the video flag, then 100 ms more, before the decoder may run,
        // so the video side is ready first.
        for (int i = 0; i < 100 && !MyApplication.isVideoReady; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        decoding.countDown();
        // input.mp3 must hold ceil(40 / 15) = 3 copies, since two give only 30 s.
        awaitMessage("addAudio/addAudioSuccess/1", 1);

        // 15 s of song three times over covers the 40 s video.
        assertEquals(3 * songLength(), new File(work, "input.mp3").length());
        assertTrue(output.length() > 0);
        // After a successful mux the made video and the cut audio are deleted, and only the output
        // stays.
        assertFalse(video.exists());
        assertFalse(new File(MyApplication.cutAudioPath).exists());
        assertTrue(MyApplication.cutAudioPath.endsWith("_audio.m4a"));

        VideoCreator.dismissDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoFinishingSecondMuxesAndTheNextVideoGetsItsAudioToo() throws Exception {
        // The decoder runs freely here, and awaitAudioReady makes the audio finish before the
        // video call.
        decoding.countDown();
        for (int run = 1; run <= 2; run++) {
            write(video);
            prepare("5", SONG, "0");
            awaitAudioReady();
            VideoCreator.createVideoWithAudio(unity, "", video.getName(), output.getName(), "");
            // The count rises by one per run, so a second success shows that the first run's state
            // did not block the next video.
            awaitMessage("addAudio/addAudioSuccess/1", run);
            assertFalse(video.exists());
            // Returns true only if the run wrote the output, and leaves no output behind for the
            // next run.
            assertTrue(output.delete());
        }
    }

    @Test
    public void aCutTheMuxerCannotReadFailsAndKeepsTheMadeVideo() throws Exception {
        decoding.countDown();
        // The encoder writes a cut that no extractor can read.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The encoder set just above declares no track for the cut, so opening the cut for muxing
        // fails.
        prepare("5", SONG, "0");
        awaitAudioReady();
        VideoCreator.createVideoWithAudio(unity, "", video.getName(), output.getName(), "");
        awaitMessage("addAudio/addAudioFail/0", 1);
        // Waits a little longer so that a late success message would still be counted.
        Thread.sleep(200);
        assertEquals(0, count("addAudio/addAudioSuccess/1"));
        assertTrue(video.exists());
        assertFalse(output.exists());
    }

    @Test
    public void withoutAnFfmpegZipTheLibraryIsNotExtractedOverAndOver() throws Exception {
        // After the reset, idling for about half a second gives a repeated extraction time to send
        // a second completion message.
        UnityPlayerActivity.resetState();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, count("LoadLib/DownloadCompleted/1"));
    }

    @Test
    public void unreadableSongTellsUnityTheAudioFailed() throws Exception {
        // A path that does not exist, flagged as an sd-card song, so reading it fails before any
        // audio is made.
        prepare("5", new File(StoragePaths.baseDir, "missing.mp3").getPath(), "1");
        awaitMessage("addAudio/addAudioFail/0", 1);
        assertFalse(output.exists());
        assertTrue(video.exists());
    }
}
