/*
 * Robolectric tests of the player screen, Audioplayer_1606813212_924530c55a. They cover the rows
 * it lists, playing a tapped track with shadowed MediaPlayers, recording audio focus loss, and the
 * info shown on a long press. open() builds the activity and feeds every service intent it started
 * to the 1606813212 playlist manager, recording each action's name. The playlist lives in statics
 * of the manager and of AudioService, so both are cleared before each test.
 */
package com.brivinex.albakaraalkochi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Paths that the shadow media player and metadata retriever are primed with; tapping row 0
     * must play PART1 and row 1 PART2.
     */
    private static final String PART1 = "/sdcard/Music/AlBakara/part1.mp3";
    private static final String PART2 = "/sdcard/Music/AlBakara/part2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the manager's intents that open() ran, in order. */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void reset() {
        // Clears both static playlists, so open() has to fetch a playlist again instead of reusing
        // one from an earlier test.
        Audioplayer_1606813212_924530c55a_PlaylistManager.setPlaylist(null);
        AudioService.playlist = null;
    }

    /** Opens the screen and runs the manager's intents as Android would, until none is left. */
    private Audioplayer_1606813212_924530c55a open() {
        Audioplayer_1606813212_924530c55a activity =
                Robolectric.buildActivity(Audioplayer_1606813212_924530c55a.class).setup().get();
        // Each started intent goes to the playlist manager whatever its component, and is handled
        // synchronously as a fresh service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The greedy pattern removes everything up to the last dot, so an action ending in
            // ".LOAD" is recorded as "LOAD".
            actions.add(i.getAction().replaceAll(".*\\.", ""));
            Robolectric.buildIntentService(Audioplayer_1606813212_924530c55a_PlaylistManager.class, i).create().handleIntent();
            // Delivers the manager's results posted to the main thread before the next intent
            // runs.
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private static View row(Audioplayer_1606813212_924530c55a activity, int position) {
        // getChildAt indexes the laid-out children, so the index matches the adapter position only
        // while the list sits at its top and the row is on screen.
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Audioplayer_1606813212_924530c55a activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.tracks)).getChildCount(); i++)
            rows.add(text(row(activity, i), android.R.id.text1) + " / " + text(row(activity, i), android.R.id.text2));
        return rows;
    }

    /** Waits at most a second for the background tag read to show its outcome. */
    private static void await(BooleanSupplier shown) throws InterruptedException {
        // Up to 100 rounds of 10 ms, about a second; idling each round delivers what the
        // background read posted, and the final assert fails the test if nothing showed.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown.getAsBoolean());
    }

    @Test
    public void listsTracksExpandedAndSavedFirstThenLoadedFromTheFile() {
        List<String> expected = List.of("Part 1 / Verses 1 to 141", "Part 2 / Verses 142 to 252",
                "Part 3 / Verses 253 to 286", "Live / The whole surah, streamed");
        // On the first open no saved playlist exists, and the screen sends LOAD and then EXPAND.
        assertEquals(expected, rows(open()));
        // The action names are checked too, so a change in the order of requests fails here.
        assertEquals(List.of("LOAD", "EXPAND"), actions);

        actions.clear();
        // Only the manager's in-memory copy is cleared; the file written by the first open stays,
        // and a LOAD alone must rebuild the same four rows.
        Audioplayer_1606813212_924530c55a_PlaylistManager.setPlaylist(null);
        assertEquals(expected, rows(open()));
        assertEquals(List.of("LOAD"), actions);
    }

    @Test
    public void tapPlaysTheTrackReportsAFailedSourceAndRecordsFocusLoss() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the code creates, so the test can inspect the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // PART1 has a 60000 ms duration and no preparation delay; setting PART2 as the source
        // throws the IOException below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PART1), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(PART2), new IOException("no such file"));
        Audioplayer_1606813212_924530c55a activity = open();
        // Repeat is set on the shared playlist before the tap, and the player must come out
        // looping.
        AudioService.playlist.repeat = true;

        row(activity, 0).performClick();
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(PART1), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertTrue(players.get(0).isLooping());

        // The listener of the latest audio focus request, which the tap made.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss must leave lastComponentName unset, while ducking and a permanent loss
        // record the activity's flattened component name.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(activity.lastComponentName);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(activity.getComponentName().flattenToString(), activity.lastComponentName);
        // Reset so the permanent loss has to set the name again on its own.
        activity.lastComponentName = null;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(activity.getComponentName().flattenToString(), activity.lastComponentName);

        row(activity, 1).performClick();
        // The toast shows the track title and the exception's toString, for example "Unable to
        // play Part 2: java.io.IOException: no such file".
        assertEquals("Unable to play Part 2: java.io.IOException: no such file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheTagsOfAFileTheDescriptionOfAStreamAndAFailedRead() throws Exception {
        // Tags are keyed by PART1's path, while the read of PART2 is set to throw
        // IllegalArgumentException.
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Kochi");
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al Bakara");
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PART2), new IllegalArgumentException());
        Audioplayer_1606813212_924530c55a activity = open();

        row(activity, 0).performLongClick();
        // A progress dialog shows at once, while the tags are read off the main thread; await then
        // waits for it to be replaced.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Part 1", shadowOf(info).getTitle().toString());
        // The message lists artist, album and year, each on its own line, followed by the track's
        // description.
        assertEquals("Artist: Al Kochi\nAlbum: Al Bakara\nYear: 2001\nVerses 1 to 141", shadowOf(info).getMessage().toString());

        info.dismiss();
        // The stream row's dialog is checked straight after the long press with no await, so the
        // stream's info shows without a background read.
        row(activity, 3).performLongClick();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Live", shadowOf(info).getTitle().toString());
        assertEquals("The whole surah, streamed", shadowOf(info).getMessage().toString());

        info.dismiss();
        row(activity, 1).performLongClick();
        // A failed read ends with a toast instead of a dialog.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // A long press after the failed read must still open the stream's dialog.
        row(activity, 3).performLongClick();
        assertEquals("Live", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
