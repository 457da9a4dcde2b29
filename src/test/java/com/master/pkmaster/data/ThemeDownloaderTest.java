/*
 * Checks that ThemeDownloader resumes a partly written sound file from its current length, keeps
 * an animation bundle that already has its full size, and then clears the shared queue in AdUtils.
 * The test runs the downloader on a pool thread against the content server. It pumps the main
 * looper until the queue and the download states are empty.
 */
package com.master.pkmaster.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.master.pkmaster.fragment.ThemeFragmentTest.idleUntil;

import android.app.Application;
import android.os.AsyncTask;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.model.DownloadInfo;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.service.FileDownloadServiceTest;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloaderTest {

    @After
    public void tearDown() {
        // The server is stopped after each test, so the next start(0) returns a fresh port, which
        // the test then uses to build its media URLs.
        ContentServer.stop();
    }

    @Test
    public void resumesAPartialFileFromItsLengthAndKeepsAFileAlreadyComplete() throws Exception {
        String media = "http://localhost:" + ContentServer.start(0) + "/media/";
        Application app = RuntimeEnvironment.getApplication();
        // Static activity references left by an earlier test are cleared before the activity below
        // is built.
        MyApplication.mainActivity = null;
        MyApplication.notificationActivity = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        File dir = app.getExternalFilesDir(null);
        // The sound file gets 1000 'X' bytes, fewer than its declared size, and the bundle gets
        // 2048 'Y' bytes, exactly its declared size; the distinct fill bytes show which bytes were
        // kept locally and which came from the server.
        byte[] partial = new byte[1000];
        Arrays.fill(partial, (byte) 'X');
        byte[] complete = new byte[2048];
        Arrays.fill(complete, (byte) 'Y');
        File sound = new File(dir, "rose_frame.mp3");
        File bundle = new File(dir, "rose_frame.bundle");
        Files.write(sound.toPath(), partial);
        Files.write(bundle.toPath(), complete);

        DownloadInfo info = new DownloadInfo();
        info.setSoundUrl(new URL(media + "sounds/rose_frame.mp3"));
        info.setSoundFile(sound);
        // With 1000 bytes on disk and 4511 declared, a resuming download has to fetch the
        // remaining 3511 bytes, starting at offset 1000.
        info.setSoundFileSize(4511);
        info.setAnimUrl(new URL(media + "bundles/rose_frame.bundle"));
        info.setAnimFile(bundle);
        info.setAnimFileSize(2048);
        ThemeDownloader downloader = new ThemeDownloader(app);
        downloader.setRequest(info, "rose_frame.bundle");
        // The downloader and a state with the same asset name are queued by hand, and pageIndex is
        // set to 1, so the test can see both lists emptied and pageIndex reset to 0 when the work
        // ends.
        AdUtils.themeItems.clear();
        AdUtils.themeItems.add(downloader);
        AdUtils.downloadStates.clear();
        DownloadState state = new DownloadState();
        state.assetFileName = "rose_frame.bundle";
        AdUtils.downloadStates.add(state);
        AdUtils.pageIndex = 1;
        // The downloader runs off the main thread, so idleUntil can pump main-looper callbacks
        // while the transfer is under way.
        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        idleUntil(() -> AdUtils.themeItems.isEmpty() && AdUtils.downloadStates.isEmpty(), 10);

        assertEquals(0, AdUtils.pageIndex);
        byte[] server = Files.readAllBytes(new File("stubs/server-data/media/sounds/rose_frame.mp3").toPath());
        byte[] got = Files.readAllBytes(sound.toPath());
        // If the download had restarted from zero, the 'X' prefix would have been overwritten and
        // this check would fail.
        assertArrayEquals(partial, Arrays.copyOf(got, 1000));
        // The bytes after offset 1000 must equal the server file from offset 1000 onward, which
        // proves the missing part was appended rather than the whole file being rewritten.
        assertArrayEquals(Arrays.copyOfRange(server, 1000, server.length), Arrays.copyOfRange(got, 1000, got.length));
        // The bundle already had its declared size, so it must still hold only the original 'Y'
        // bytes.
        assertArrayEquals(complete, Files.readAllBytes(bundle.toPath()));
    }

    @Test
    public void theServiceIsForegroundAndItsDestroyEndsOnlyItsWorker() throws Exception {
        FileDownloadServiceTest.assertForegroundAndDestroyEndsWorker(TheameDownloadService.class);
    }
}
