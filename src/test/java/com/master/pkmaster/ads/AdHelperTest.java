/*
 * Checks AdHelper.cut on a small MP3 test resource. The resource is copied into a temporary folder
 * and opened with AdHelper.create. A 1 s to 3 s range is then turned into frame numbers with
 * ScaleUtil.scale and cut to a new file. The output must equal the input's bytes between two frame
 * boundaries exactly, so nothing from the tag or the Info frame may appear in it.
 */
package com.master.pkmaster.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Runs with a plain Application, so the app's own application class is not started for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * tone.mp3 is 4 s of 440 Hz from Debian's ffmpeg (sine=sample_rate=22050, -ac 1 -b:a 16k,
     * with a title): an ID3v2 tag, the encoder's Info frame, then 52/53-byte MPEG-2 layer III
     * frames. ffprobe puts audio frame 38 at byte 2229 and frame 115 at byte 6251.
     */
    @Test
    public void cutWritesTheWholeFramesOfTheSelectedSeconds() throws Exception {
        File song = new File(tmp.getRoot(), "tone.mp3");
        try (InputStream in = getClass().getResourceAsStream("tone.mp3")) {
            Files.copy(in, song.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AdHelper cutter = AdHelper.create(song.getPath(), new AdHelper.ProgressListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                return true;
            }
        });

        // A 1 s to 3 s selection, turned into frames the way LocalMusicPagerActivity does.
        int rate = cutter.getSampleRate();
        int samplesPerFrame = cutter.getSamplesPerFrame();
        // The expected bytes run from frame 38 up to just before frame 115, so start and end must
        // come out as those frame numbers, giving 77 frames.
        int start = ScaleUtil.scale(1, rate, samplesPerFrame);
        int end = ScaleUtil.scale(3, rate, samplesPerFrame);
        File out = new File(tmp.getRoot(), "temp.mp3");
        cutter.cut(out, start, end - start);

        byte[] input = Files.readAllBytes(song.toPath());
        assertArrayEquals(Arrays.copyOfRange(input, 2229, 6251), Files.readAllBytes(out.toPath()));
        double frameSeconds = (double) samplesPerFrame / rate;
        // MPEG-2 layer III frames hold 576 samples, so one frame at 22050 Hz lasts about 0.026 s.
        // The 77 frames then last about 2.011 s, which is within one frame of the 2 s asked for.
        assertEquals(2.0, (end - start) * frameSeconds, frameSeconds);
    }
}
