/*
 * Robolectric tests drive AudioCacheService, and the intent services it starts, against a local
 * HTTP server, then check the broadcasts it sends and the cache state it ends in. Each test gets a
 * service by binding or starting it. run() then plays every started service on the test thread and
 * idles the main looper, so local broadcasts reach the receiver, which keeps them in got. The
 * server counts requests in hits, so a test can prove that a cache hit or a cancel made no fetch.
 * tearDown destroys every created service and clears caches "a" and "b".
 */
package com.brivinex.albakaraalkochi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X equals FileDownloader's EXTRA prefix, so these keys read the extras that broadcasts carry
     * back from a download request.
     */
    private static final String P = "com.brivinex.albakaraalkochi.", X = P + "extra.";
    /**
     * Not real audio: only these bytes and their length matter, as downloaded files are compared
     * with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Atomic because the server's handler runs on the server's own thread while tests read it. It
     * counts every request, including 404s.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    /** Serves AUDIO as audio/mpeg; *.html as text/html, /missing/* as 404, /slow/* a byte a go. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built at 524 from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            final String path = ex.getRequestURI().getPath();
            final boolean slow = path.startsWith("/slow/");
            // The ".html" type carries a charset parameter, so the refusal checked at 616 also
            // covers a type with parameters.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing/")) {
                // Length -1 sends no body; the downloader's IOException message then holds the
                // status, which the test at 779 expects to contain "404".
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // Length 0 makes the slow reply chunked with no Content-Length. Its 200 copies, 50 ms
            // apart, last about 10 s, long enough for a cancel to land mid-transfer.
            ex.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    if (slow)
                        Thread.sleep(50);
                }
            } catch (Exception gone) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that add CATEGORY_DEFAULT need this to get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : services)
            c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // The store behind putCache and getCache is reached statically, so entries left in it
        // could outlive the test.
        for (String name : new String[] {"a", "b"})
            AudioCacheService.putCache(name, null);
    }

    /** A new service instance as a client gets it: through the LocalBinder from onBind. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create() runs onCreate, which readies the service before onBind hands it out.
        final ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        return ((LocalBinder<AudioCacheService>) c.get().onBind(new Intent())).getService();
    }

    /** A new service instance started with the action. */
    private AudioCacheService start(String action, String fileName) {
        final Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(X + "FILENAME", fileName);
        final ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, intent);
        services.add(c.create().startCommand(0, 1));
        return c.get();
    }

    /**
     * Robolectric records started services without running them, so tests pop each one here and
     * run it themselves or on purpose leave it pending.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs every service started meanwhile, in order, and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Idling first delivers anything already posted. Idling again after each handled intent
        // delivers its broadcasts, and any service those start is picked up on the next turn.
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = next()) != null; ShadowLooper.idleMainLooper()) {
            final Class<IntentService> type = (Class<IntentService>) Class.forName(i.getComponent().getClassName());
            // handleIntent runs onHandleIntent on the test thread, so the whole download or save
            // finishes before the loop goes on.
            Robolectric.buildIntentService(type, i).create().handleIntent();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 s and fails once time runs out. Each poll idles the main
        // looper, so broadcasts sent from worker threads get delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The last broadcast received whose action ends in "." + name. */
    private Intent got(String name) {
        Intent last = null;
        for (Intent i : got)
            if (i.getAction().endsWith("." + name))
                last = i;
        return last;
    }

    private File[] downloads(AudioCacheService s) {
        // This counts every file in the cache directory, so a leftover ".part" file would count
        // too.
        return new File(s.getCacheDirectory()).listFiles();
    }

    @Test
    public void downloadFetchesOnceAndRefusesOfflineAndHtml() throws Exception {
        final AudioCacheService s = bind();
        s.changeCurrentFile("a");
        final String url = base + "/a/song.mp3";
        assertTrue(s.download(url));
        run();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(s.getLocalPath(url)).toPath()));
        assertEquals(url, got("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(s.getLocalPath(url), got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The second request is answered from the cache: ALREADY_IN_CACHE and no new hit.
        assertTrue(s.download(url));
        run();
        assertEquals(url, got("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(1, hits.get());
        // same last segment, another URL: fetched into a file of its own
        assertTrue(s.download(base + "/b/song.mp3"));
        got.clear();
        run();
        assertEquals(2, hits.get());
        assertNotEquals(s.getLocalPath(url), s.getLocalPath(base + "/b/song.mp3"));
        // the cache hit left no download counted, so this one's end saves the map
        assertEquals("a", got("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(s.download(base + "/page.html"));
        run();
        assertTrue(got("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // With no active network NetworkCheck reports offline, and download returns false at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.download(base + "/a/other.mp3"));
    }

    /** The downloader runs its queue on its own worker thread; a CANCEL reaches it on the main one. */
    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        final AudioCacheService s = bind();
        final String slow = base + "/slow/long.mp3", queued = base + "/a/queued.mp3";
        s.download(slow);
        s.download(queued);
        // Both downloads go to one FileDownloader whose real worker thread runs them, while the
        // test thread plays the main thread by calling onStartCommand.
        final Intent first = next(), second = next();
        final FileDownloader d = Robolectric.buildIntentService(FileDownloader.class, first).create().get();
        d.onStartCommand(first, 0, 1);
        d.onStartCommand(second, 0, 2);
        await(() -> s.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);
        // onStartCommand with the CANCEL that cancelDownload started puts the queued URL in the
        // cancelled set, so that download is skipped when its turn comes.
        s.cancelDownload(queued);
        d.onStartCommand(next(), 0, 3);
        // This cancel reaches the running transfer, which stops at its next read and deletes its
        // ".part" file.
        s.cancelDownload(slow);
        d.onStartCommand(next(), 0, 4);
        await(() -> s.getCacheItem(slow).status == CacheItem.Status.CANCELLED
                && s.getCacheItem(queued).status == CacheItem.Status.CANCELLED);
        // Only the slow URL was ever requested; the zero-file count then shows the partial file is
        // gone too.
        assertEquals(1, hits.get());
        assertEquals(0, downloads(s).length);
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        final AudioCacheService s = bind();
        final String url = base + "/a/song.mp3";
        s.download(url);
        run();
        assertTrue(s.deleteCache(url));
        await(() -> got("DELETED") != null);
        assertEquals(0, downloads(s).length);
        assertEquals(CacheItem.Status.READY, s.getCacheItem(url).status);
        assertFalse(s.isDownloaded(url));
    }

    @Test
    public void saveCacheWritesFile() throws Exception {
        final AudioCacheService s = start("SAVE_CACHE", "a");
        run();
        assertEquals("a", got("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("a").exists());
        // a change made after the saver wrote, before its reply arrived, is still saved later
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "a"), 0, 2);
        final Intent save = next();
        Thread.sleep(2);
        // The saver runs by hand, so its reply stays on the main looper. The change at 667 is made
        // before idling at 668 delivers it.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        s.setEntryStatus("u", CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        // Even with ONLY_IF_CHANGED, the change made meanwhile must start another save.
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        assertNotNull(next());
    }

    @Test
    public void loadCacheInNewInstanceGetsEntriesBack() throws Exception {
        final AudioCacheService s = bind();
        s.setEntryProgressStatus("u", 30, CacheItem.Status.ERROR);
        s.setEntryFlag("u", true);
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "a"), 0, 1);
        run();
        // Dropping the in-memory copy makes LOAD_CACHE read the file.
        AudioCacheService.putCache("a", null);
        final AudioCacheService t = start("LOAD_CACHE", "a");
        run();
        assertEquals("a", got("LOADED").getStringExtra(X + "FILENAME"));
        t.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "a"), 0, 2);
        assertNotNull(next());
        t.changeCurrentFile("a");
        assertEquals(30, t.getCacheItem("u").progress);
        assertEquals(CacheItem.Status.ERROR, t.getCacheItem("u").status);
        // The flag set at 677 comes back as isDownloaded after the round trip.
        assertTrue(t.isDownloaded("u"));
        // No file "b" was saved in this test, so its load is expected to end in ERROR.
        start("LOAD_CACHE", "b");
        run();
        assertNotNull(got("ERROR"));
    }

    @Test
    public void changeCurrentFileSavesOldAndLoadsNew() throws Exception {
        final AudioCacheService s = bind();
        s.changeCurrentFile("a");
        s.setEntryFlag("u1", true);
        s.changeCurrentFile("b");
        s.setEntryFlag("u2", true);
        run();
        // Dropping the in-memory "a" makes the switch load it from the file written when "a"
        // stopped being current.
        AudioCacheService.putCache("a", null);
        s.changeCurrentFile("a");
        run();
        assertEquals("a", got("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(s.isDownloaded("u1"));
        assertFalse(s.hasCacheEntry("u2"));
        AudioCacheService.putCache("b", null);
        s.changeCurrentFile("b");
        run();
        assertTrue(s.isDownloaded("u2"));
        assertFalse(s.hasCacheEntry("u1"));
    }

    @Test
    public void mergeCacheFileMergesOnceAndDeletesFile() throws Exception {
        final AudioCacheService s = bind();
        s.changeCurrentFile("b");
        s.setEntryFlag("u1", true);
        s.changeCurrentFile("a");
        s.setEntryFlag("u2", true);
        run();
        // Entries of "b" are merged into current "a"; afterwards file "b" is deleted, and a second
        // merge starts no service.
        s.mergeCacheFile("b");
        run();
        assertTrue(s.isDownloaded("u1") && s.isDownloaded("u2"));
        await(() -> !app.getFileStreamPath("b").exists());
        s.mergeCacheFile("b");
        assertNull(next());
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThere() throws Exception {
        final AudioCacheService s = bind();
        s.changeCurrentFile("a");
        run();
        final String url = base + "/a/song.mp3";
        s.download(url);
        // The download intent is held back until "b" is current, then run at 742.
        final Intent download = next();
        s.changeCurrentFile("b");
        run();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        run();
        assertEquals(url, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The result goes to cache "a", which was current when the download was asked for.
        assertTrue(AudioCacheService.getCache("a").isDownloaded(url));
        AudioCacheService.putCache("a", null);
        s.changeCurrentFile("a");
        run();
        assertTrue(s.isDownloaded(url));
    }

    @Test
    public void bindersSettersAndLeastRecentlyUsedDrop() throws Exception {
        final AudioCacheService s = bind();
        final String first = base + "/a/first.mp3";
        s.download(first);
        run();
        assertEquals(new File(s.getCacheDirectory(), s.getFileName(first)).getPath(), s.getLocalPath(first));
        s.setEntryProgressStatus("h0", 40, CacheItem.Status.ERROR);
        s.setEntryProgress("h0", 50);
        assertEquals(50, s.getCacheItem("h0").progress);
        // Reading first makes it more recently used than h0. The loop then adds h1 to h1023, and
        // h0, now least recently used, is dropped.
        s.getCacheItem(first);
        for (int i = 1; i < 1024; i++)
            s.setEntryStatus("h" + i, CacheItem.Status.READY);
        assertTrue(s.hasCacheEntry(first));
        assertFalse(s.hasCacheEntry("h0"));
        // The next entry drops first, the least recently used now. As it has a file, that file is
        // deleted and a DELETED broadcast carries its URL.
        s.setEntryStatus("h1024", CacheItem.Status.READY);
        await(() -> got("DELETED") != null);
        assertEquals(first, got("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(0, downloads(s).length);
    }

    @Test
    public void downloaderReportsHttpErrorAndKeepsExistingFile() throws Exception {
        final AudioCacheService s = bind();
        final String missing = base + "/missing/x.mp3", kept = base + "/a/kept.mp3";
        s.download(missing);
        run();
        assertTrue(got("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, s.getCacheItem(missing).status);
        assertEquals(0, downloads(s).length);
        // A one-byte file already in place for kept counts as downloaded: hits stays at 1, the 404
        // request only.
        Files.write(new File(s.getCacheDirectory(), s.getFileName(kept)).toPath(), new byte[] {1});
        s.download(kept);
        run();
        assertTrue(s.isDownloaded(kept));
        assertEquals(1, hits.get());
        // OVERWRITE makes the downloader fetch anyway and replace the one-byte file with the
        // served body.
        s.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", kept).putExtra(X + "OVERWRITE", true), 0, 2);
        run();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(s.getLocalPath(kept)).toPath()));
    }
}
