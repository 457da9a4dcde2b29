/*
 * Queued songs live in the static lists AdUtils.audioItems and AdUtils.songDownloads.
 * FileDownloadService, built from the start intent the app issued, saves them under
 * PKMaster/ffpaudio on external storage and then stops itself. Before each test the content server
 * is started, the static lists are cleared, UnityPlayerActivity is built before the music screen,
 * and the test waits for its three rows. Helpers put songs at the head of the first tab's list
 * through reflection and start the service from the recorded intent. A shared static check, also
 * usable for other services, asserts foreground start and that destroy ends the worker thread.
 */
package com.master.pkmaster.service;

import static com.master.pkmaster.activity.OnlineMusicActivityTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.master.pkmaster.R;
import com.master.pkmaster.Screens;
import com.master.pkmaster.activity.OnlineMusicActivity;
import com.master.pkmaster.activity.OnlineMusicActivityTest;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.music.MusicEntry;
import com.master.pkmaster.support.AdUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import contentserver.ContentServer;

/**
 * The download job: songs queued from the music screen's rows are fetched from the content
 * server by FileDownloadService, with their progress on the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineMusicActivity music;
    private String server;

    @Before
    public void openMusicScreen() throws Exception {
        // Song URLs are built on the port that start reports, so they always point at the running
        // server.
        server = "http://localhost:" + ContentServer.start(0) + "/media/songs/";
        // These AdUtils fields are static; leftovers from an earlier test would change the counts
        // asserted below.
        AdUtils.audioItems.clear();
        AdUtils.songDownloads.clear();
        AdUtils.visibleCount = 0;
        new OnlineMusicActivityTest().setUp();
        // Unity's activity hosts the music screen and relays the download progress to it.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        music = Robolectric.buildActivity(OnlineMusicActivity.class).setup().get();
        // Rows are laid out through posted work, so the looper is idled until the three initial
        // rows exist.
        idleUntil(() -> rows().getChildCount() == 3);
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    private RecyclerView rows() {
        return music.findViewById(R.id.rv_recycler_view);
    }

    private View row(int i) {
        return rows().getChildAt(i);
    }

    /** The screen lists server songs on the rows it fills; these are put first on its tab. */
    private void listServerSong(String name, String url) throws InterruptedException {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds the page at position 0.
        Fragment tab = music.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // The test relies on this list backing the rows, so songs added here appear after
        // notifyDataSetChanged.
        List<MusicEntry> songs = ReflectionHelpers.getField(tab, "songs");
        MusicEntry song = new MusicEntry();
        song.name = name;
        song.url = url;
        song.availableOffline = false;
        // Inserting at index 0 puts each new song on row 0 and pushes earlier ones down.
        songs.add(0, song);
        // The size is captured after the insert so the wait compares against the grown list.
        int count = songs.size();
        rows().getAdapter().notifyDataSetChanged();
        idleUntil(() -> rows().getChildCount() == count);
    }

    private FileDownloadService startService() {
        Intent started = Screens.nextStart(app, FileDownloadService.class);
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, as a first start
        // would.
        return Robolectric.buildService(FileDownloadService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void queuedSongsAreSavedWithProgressOnTheirRowsAndTheServiceStops() throws Exception {
        listServerSong("Party Beat", server + "party_beat.mp3");
        listServerSong("Soft Piano", server + "soft_piano.mp3");
        // Row 0 is tapped again before its connection test ends; that tap queues nothing more.
        row(0).findViewById(R.id.iv_dowload).performClick();
        row(0).findViewById(R.id.iv_dowload).performClick();
        // Soft Piano was added last, so row 0 is Soft Piano and row 1 is Party Beat.
        row(1).findViewById(R.id.iv_dowload).performClick();
        // Party Beat's row was tapped last, so its label at the tail of songDownloads means every
        // tap has finished its connection test.
        idleUntil(() -> !AdUtils.songDownloads.isEmpty()
                && AdUtils.songDownloads.get(AdUtils.songDownloads.size() - 1).label.endsWith("party_beat.mp3"));
        // Three taps but two queued items, because the repeat tap on row 0 added nothing.
        assertEquals(2, AdUtils.audioItems.size());

        FileDownloadService service = startService();
        // The service stops itself once its queue is drained; the lists are checked empty right
        // after.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(AdUtils.audioItems.isEmpty());
        assertTrue(AdUtils.songDownloads.isEmpty());
        // Both arrays follow row order: row 0 holds soft_piano, row 1 holds party_beat.
        String[] files = {"soft_piano", "party_beat"};
        String[] names = {"Soft Piano", "Party Beat"};
        for (int i = 0; i < 2; i++) {
            File saved = new File(Environment.getExternalStorageDirectory(), "PKMaster/ffpaudio/" + names[i] + ".mp3");
            // The saved file must match the server's source file byte for byte, so a partial
            // download fails here.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/media/songs/" + files[i] + ".mp3").toPath()),
                    Files.readAllBytes(saved.toPath()));
            // The row's progress ring went to 100 %, then the row became a song to pick.
            assertEquals(100f, (float) ReflectionHelpers.getField(row(i).findViewById(R.id.donut_progress), "progress"), 0f);
            assertEquals(View.GONE, row(i).findViewById(R.id.ll_download).getVisibility());
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.cb_music).getVisibility());
        }
        // Ticking a saved song's checkbox makes its file the selected path.
        row(0).findViewById(R.id.cb_music).performClick();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PKMaster/ffpaudio/Soft Piano.mp3").getPath(),
                OnlineMusicActivity.selectedPath);
    }

    @Test
    public void unreachableOrMissingSongsAreNotSavedAndCanBeTriedAgain() throws Exception {
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        listServerSong("Nowhere", "http://localhost:" + closed + "/song.mp3");
        row(0).findViewById(R.id.iv_dowload).performClick();
        // A refused connection shows this toast and queues nothing.
        idleUntil(() -> "Slow Internet!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AdUtils.audioItems.isEmpty());

        // This URL is on the live server, so the tap queues it, but nothing is saved for it.
        listServerSong("Missing", server + "missing.mp3");
        row(0).findViewById(R.id.iv_dowload).performClick();
        idleUntil(() -> AdUtils.audioItems.size() == 1);
        FileDownloadService service = startService();
        idleUntil(() -> shadowOf(service).isStoppedBySelf());

        // The failed download leaves no file and no progress entry behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "PKMaster/ffpaudio/Missing.mp3").exists());
        assertTrue(AdUtils.songDownloads.isEmpty());
        // A song that failed can be queued again.
        row(0).findViewById(R.id.iv_dowload).performClick();
        idleUntil(() -> AdUtils.audioItems.size() == 1);
        // This queue is never run, so the static lists are cleared here rather than left for the
        // next test.
        AdUtils.audioItems.clear();
        AdUtils.songDownloads.clear();
    }

    @Test
    public void theServiceIsForegroundAndDestroyingItEndsItsWorker() throws Exception {
        assertForegroundAndDestroyEndsWorker(FileDownloadService.class);
    }

    /** A started service is in the foreground (id 0 is refused), and destroying it ends its worker thread. */
    public static void assertForegroundAndDestroyEndsWorker(Class<? extends android.app.Service> type) throws InterruptedException {
        // The service type must declare a Thread field named worker, which is read by reflection.
        ServiceController<? extends android.app.Service> controller = Robolectric.buildService(type).create().startCommand(0, 1);
        assertNotEquals(0, shadowOf(controller.get()).getLastForegroundNotificationId());
        Thread worker = ReflectionHelpers.getField(controller.get(), "worker");
        controller.destroy();
        // join waits at most 2 s, so a worker that ignores destroy fails the assertion instead of
        // hanging the test.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
