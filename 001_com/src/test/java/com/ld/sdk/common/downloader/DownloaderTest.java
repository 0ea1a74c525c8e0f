/*
 * Runs the downloader end to end against a local FileServer that serves a 256 KiB random file from
 * a temporary folder. Each test starts a download through start(), which records progress and end
 * callbacks into the shared lists. It then calls await(), which idles the main looper until an end
 * arrives. The callbacks land on that looper, so nothing is recorded unless await runs it. The
 * server's transfer log lets tests check the Range header the downloader sent and the status it
 * got back. Pause and resume, a locale with other digits, server and connection errors, and the
 * DownloadMgr wrapper all go through this same path.
 */
package com.ld.sdk.common.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ld.sdk.DownloadMgr;
import com.ld.sdk.account.api.UpdateDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * 256 * 1024 = 262144 bytes; throttled to 64 KiB/s this takes about four seconds, which leaves
     * time to pause in the middle of the file.
     */
    private static final int SIZE = 256 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    private byte[] content;
    private File dir;
    /**
     * Filled only from the progress listener; the last entry is the latest state of the download.
     */
    private final List<Progress> progress = new ArrayList<>();
    /**
     * Each entry is either the string "complete" or an Error; tests treat index 0 as the first end
     * of the current run.
     */
    private final List<Object> ends = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("served");
        content = new byte[SIZE];
        // The fixed seed gives the same content on every run, so a mismatch reproduces byte for
        // byte.
        new Random(8).nextBytes(content);
        Files.write(new File(root, "game.apk").toPath(), content);
        // The server must be running before any test builds a URL with server.url.
        server = new FileServer(root).start();
        dir = folder.newFolder("downloads");
        // the database stays off: Robolectric has no SQLite library on every machine kind
        PRDownloader.initialize(RuntimeEnvironment.getApplication(), PRDownloaderConfig.newBuilder()
                .setReadTimeout(10_000).setConnectTimeout(10_000).setDatabaseEnabled(false).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsWithProgressOnTheMainThread() throws Exception {
        start(server.url("game.apk"));
        await(() -> !ends.isEmpty());

        assertEquals("complete", ends.get(0));
        assertFalse(progress.isEmpty());
        Progress last = progress.get(progress.size() - 1);
        // The last progress event must carry the full size as both current and total, so the total
        // reported matches the file length.
        assertEquals(SIZE, last.currentBytes);
        assertEquals(SIZE, last.totalBytes);
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "game.apk").toPath()));
        // No partial file may be left beside the finished one.
        assertFalse(new File(dir, "game.apk.temp").exists());
    }

    @Test
    public void resumeAfterPauseAsksForTheRest() throws Exception {
        // Throttling makes the first progress event arrive well before the end; without it the
        // pause could come after completion.
        server.setBytesPerSecond(64 * 1024);
        int id = start(server.url("game.apk"));
        await(() -> !progress.isEmpty());
        PRDownloader.pause(id);
        // the paused run closes its connection, which ends the server's answer
        await(() -> server.transfers().get(0).ended);
        // The size of the partial file is the offset the resumed request must start from.
        long kept = new File(dir, "game.apk.temp").length();
        // Strictly between 0 and SIZE: some bytes were kept, but not all of them.
        assertTrue(kept > 0 && kept < SIZE);
        assertTrue(ends.isEmpty());

        // Zero turns the throttle off, so the rest arrives quickly.
        server.setBytesPerSecond(0);
        PRDownloader.resume(id);
        await(() -> !ends.isEmpty());

        assertEquals("complete", ends.get(0));
        // The second transfer asks for the rest, e.g. kept = 65536 gives "bytes=65536-", and the
        // server answers 206 Partial Content.
        assertEquals("bytes=" + kept + "-", server.transfers().get(1).range);
        assertEquals(206, server.transfers().get(1).status);
        // The whole file matching proves the kept part and the rest were joined in order.
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "game.apk").toPath()));
    }

    @Test
    public void downloadsUnderALocaleWithOtherDigits() throws Exception {
        Locale before = Locale.getDefault();
        // Under ar-EG, locale-aware number formatting yields Arabic-Indic digits, yet the header
        // must still read "bytes=0-" in ASCII.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            start(server.url("game.apk"));
            await(() -> !ends.isEmpty());
        } finally {
            Locale.setDefault(before);
        }

        assertEquals("complete", ends.get(0));
        assertEquals("bytes=0-", server.transfers().get(0).range);
    }

    @Test
    public void missingFileAndRefusedConnectionReachOnError() throws Exception {
        // A name the server does not have, so the answer is a 404.
        start(server.url("missing.apk"));
        await(() -> !ends.isEmpty());
        Error error = (Error) ends.get(0);
        assertTrue(error.isServerError());
        assertFalse(error.isConnectionError());
        assertTrue(error.getServerErrorMessage().contains("404"));

        int port;
        // Binding port 0 yields a free port; closing the socket leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Cleared so that index 0 is the end of the second run.
        ends.clear();
        start("http://127.0.0.1:" + port + "/game.apk");
        await(() -> !ends.isEmpty());
        error = (Error) ends.get(0);
        assertTrue(error.isConnectionError());
        assertNotNull(error.getConnectionException());
        // A failed connection leaves no finished file behind.
        assertFalse(new File(dir, "game.apk").exists());
    }

    @Test
    public void downloadMgrReportsProgressAndPath() throws Exception {
        List<String> paths = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();
        DownloadMgr.getInstance().onDownload(RuntimeEnvironment.getApplication(), server.url("game.apk"),
                new UpdateDownloadListener() {
                    @Override
                    public void complete(String path) {
                        paths.add(path);
                    }

                    @Override
                    public void progress(int percent, long total, long current) {
                        assertEquals(SIZE, total);
                        percents.add(percent);
                    }

                    @Override
                    public void error() {
                        fail("error");
                    }
                });
        await(() -> !paths.isEmpty());

        // The last percentage reported is 100.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(new File(paths.get(0)).toPath()));
    }

    @Test
    public void downloadMgrReportsError() throws Exception {
        List<String> calls = new ArrayList<>();
        DownloadMgr.getInstance().onDownload(RuntimeEnvironment.getApplication(), server.url("missing.apk"),
                new UpdateDownloadListener() {
                    @Override
                    public void complete(String path) {
                        calls.add("complete");
                    }

                    @Override
                    public void progress(int percent, long total, long current) {
                        calls.add("progress");
                    }

                    @Override
                    public void error() {
                        calls.add("error");
                    }
                });
        await(() -> !calls.isEmpty());

        // The first callback for a missing file is the error, so no progress was reported before
        // it.
        assertEquals("error", calls.get(0));
    }

    /**
     * Saves to dir under the fixed name game.apk and returns the download id that pause and resume
     * take.
     */
    private int start(String url) {
        return PRDownloader.download(url, dir.getPath(), "game.apk")
                .build()
                .setOnProgressListener(p -> {
                    // Progress must be delivered on the main thread.
                    assertTrue(Looper.myLooper() == Looper.getMainLooper());
                    progress.add(p);
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        assertTrue(Looper.myLooper() == Looper.getMainLooper());
                        ends.add("complete");
                    }

                    @Override
                    public void onError(Error error) {
                        // Errors are recorded without the main-thread check the other callbacks
                        // make.
                        ends.add(error);
                    }
                });
    }

    /** Runs the main looper until the condition holds (callbacks arrive there). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 20 seconds of wall time before the test fails.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idle runs the callbacks posted so far; the sleep gives the download threads time to
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
