/*
 * Each parameter row supplies a manager class, its action prefix and its static accessors, and the
 * constructor keeps them for the tests. Tests build action intents, run them synchronously on a
 * fresh service, and idle the main looper so local broadcasts arrive. The receiver registered
 * before each test turns each broadcast into a short string in received. Tests then check that
 * sequence together with the current playlist, AudioService.playlist, the saved file and the
 * reported status.
 */
package com.brivinex.albakaraalkochi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs each job against both playlist managers, each through its own statics. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra name starts with this prefix, and the same names are used for both managers.
     */
    private static final String EXTRA = "com.brivinex.albakaraalkochi.PlaylistManager.extra.";

    /**
     * "{0}" names each case after the manager class it runs.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The order in each row must match the constructor's parameters.
        return Arrays.asList(
                new Object[]{Audioplayer_1606813204_91aa1c4467_PlaylistManager.class,
                        Audioplayer_1606813204_91aa1c4467_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1606813204_91aa1c4467_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1606813204_91aa1c4467_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1606813204_91aa1c4467_PlaylistManager::getStatus,
                        (BiFunction<Context, String, Intent>) Audioplayer_1606813204_91aa1c4467_PlaylistManager::createLoadIntent},
                new Object[]{Audioplayer_1606813212_924530c55a_PlaylistManager.class,
                        Audioplayer_1606813212_924530c55a_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1606813212_924530c55a_PlaylistManager::setPlaylist,
                        (Supplier<Playlist>) Audioplayer_1606813212_924530c55a_PlaylistManager::getPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1606813212_924530c55a_PlaylistManager::getStatus,
                        (BiFunction<Context, String, Intent>) Audioplayer_1606813212_924530c55a_PlaylistManager::createLoadIntent});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast received, as its last name segment and its STATUS extra. */
    private final List<String> received = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix, Consumer<Playlist> setCurrent,
                               Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
                               BiFunction<Context, String, Intent> loadIntent) {
        this.manager = manager;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.current = current;
        this.status = status;
        this.loadIntent = loadIntent;
    }

    @Before
    public void listen() {
        // Each test starts with no current playlist in the manager under test.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category match; an intent with a category missing
        // from the filter would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skips the prefix and the 10 characters of "broadcast.", so an ERROR broadcast
                // with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING", and one without STATUS
                // is just its name.
                received.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * A new service instance for every intent, so no state held by an instance carries over
     * between runs; idling delivers the local broadcasts, which arrive through the main looper.
     */
    private void run(Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private Intent action(String name) {
        // An explicit intent: the manager's action name plus the manager class as its component.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /**
     * Points the expansion at the four resource arrays and asks for a save of the result to the
     * given file.
     */
    private Intent expandIntent(String filename) {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void expandAndSave(String filename) {
        // Expanding needs a current playlist; without one the manager reports ERROR_EXPANDING, as
        // a test below shows.
        setCurrent.accept(new Playlist("albakara", "Al Bakara"));
        run(expandIntent(filename));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() {
        expandAndSave("list.json");
        // Exactly one expanded and one saved broadcast, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = current.get();
        assertEquals(4, expanded.tracks.size());
        // The manager hands the same object to AudioService.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Part 2", expanded.tracks.get(1).title);
        assertEquals("stream", expanded.tracks.get(3).trackType);
        assertTrue(app.getFileStreamPath("list.json").isFile());
        // After a save the status is SAVED, while after a load it is FRESH.
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
    }

    @Test
    public void loadReadsBackTheSavedPlaylist() {
        expandAndSave("list.json");
        // With the in-memory playlist cleared, the load has to read the file.
        setCurrent.accept(null);
        received.clear();
        run(loadIntent.apply(app, "list.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        Playlist loaded = current.get();
        assertSame(loaded, AudioService.playlist);
        assertEquals("albakara", loaded.id);
        assertEquals("Verses 253 to 286", loaded.tracks.get(2).description);
        assertEquals("/sdcard/Music/AlBakara/part1.mp3", loaded.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() {
        // Whatever this load broadcasts is dropped by the clear below, together with the
        // expansion's broadcasts.
        run(loadIntent.apply(app, "missing.json"));
        expandAndSave("old.json");
        File file = app.getFileStreamPath("old.json");
        // Backdates the file by 2 × 86400000 ms, two days. The bare LOAD intent then reports it
        // STALE, while the one from createLoadIntent loads it, so the two intents differ beyond
        // the filename.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        received.clear();
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        run(loadIntent.apply(app, "old.json"));
        // An empty filename yields ERROR with ERROR_LOADING.
        run(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "ERROR ERROR_LOADING"), received);
    }

    @Test
    public void saveAndExpandNeedACurrentPlaylist() {
        // With no current playlist, SAVE reports ERROR_SAVING and EXPAND reports ERROR_EXPANDING.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        run(expandIntent("list.json"));
        setCurrent.accept(new Playlist("albakara", "Al Bakara"));
        // Even with a playlist set, an empty filename makes SAVE fail.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED"), received);
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        expandAndSave("list.json");
        received.clear();
        // get() returns the instance without handling any intent, and the cancel then arrives
        // through onStartCommand with start id 1.
        IntentService service = Robolectric.buildIntentService(manager, action("CANCEL")).create().get();
        service.onStartCommand(action("CANCEL"), 0, 1);
        // the same instance, on which the cancel was received, handles the next intents
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, loadIntent.apply(app, "list.json"));
        ShadowLooper.idleMainLooper();
        // The status shows the cancelled load before the expansion runs.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        handle.invoke(service, expandIntent("list.json"));
        ShadowLooper.idleMainLooper();
        // Both later jobs report cancellation, so one cancel stops more than one intent on this
        // instance.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
    }
}
