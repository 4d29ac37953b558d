package com.brivinex.albakaraalkochi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays the one tapped and shows the tags of the
 * one long-pressed. The 1606813212 playlist manager loads the playlist from its file or, when
 * there is none, expands it from the app's arrays and saves it.
 */
public class Audioplayer_1606813212_924530c55a extends Activity {
    private static final String PLAYLIST_FILE = "playlist.json";
    private static final String EXTRA = "com.brivinex.albakaraalkochi.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1606813212_924530c55a_PlaylistManager.getActionPrefix();

    /** The component named by the last focus loss that PlayerListener records. */
    String lastComponentName;
    /** What dialog 2 shows; ShowTrackInfo and ShowStreamInfo fill them in. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Set once the info fields are filled. Dialog 2 is built only then: a screen recreated by the
     * system is asked for it too, without the fields.
     */
    boolean infoDialogShown;

    private final TrackAdapter adapter = new TrackAdapter();
    private Player player;
    /** True from a long-press until its tags are shown; a long-press meanwhile is ignored. */
    private boolean readingInfo;
    /** The text of dialog 2, built from the info fields. */
    private String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else
                adapter.setTracks(Audioplayer_1606813212_924530c55a_PlaylistManager.getPlaylist().tracks);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        player = new AudioService(this, getComponentName().flattenToString());

        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        // The manager's broadcasts carry this category, which a filter must list to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1606813212_924530c55a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        player.release();
        super.onDestroy();
    }

    /** Builds the playlist from the app's arrays, to be shown and saved to its file. */
    private void expandPlaylist() {
        Audioplayer_1606813212_924530c55a_PlaylistManager.setPlaylist(new Playlist("albakara", getString(R.string.app_name)));
        startService(new Intent(PREFIX + "action.EXPAND", null, this, Audioplayer_1606813212_924530c55a_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Shows the wait message while a file's tags are read off the UI thread; a stream has none. */
    private boolean showTrackInfo(AudioItem item) {
        if (readingInfo)
            return true;
        if ("stream".equals(item.trackType)) {
            runOnUiThread(new ShowStreamInfo(this, item));
        } else {
            readingInfo = true;
            showDialog(3);
            new Thread(() -> readTrackInfo(item)).start();
        }
        return true;
    }

    /** Runs on a background thread and posts the tags of item's file, or ShowInfoFailure when they can't be read. */
    private void readTrackInfo(AudioItem item) {
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(item.file);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // ShowInfoFailure does not end the read, so that is posted first.
            runOnUiThread(this::readFinished);
            runOnUiThread(new ShowInfoFailure(this));
            return;
        }
        // A file without any of these tags has no track info.
        final TrackInfo found = (info.artist == null && info.album == null && info.year == null) ? null : info;
        runOnUiThread(() -> new ShowTrackInfo(this, item).onTrackInfo(found));
    }

    /** Lets a long-press read tags again. */
    private void readFinished() {
        readingInfo = false;
    }

    /** Drops dialog 2, so that showDialog(2) builds it anew from the info fields. */
    private void dropInfoDialog() {
        removeDialog(2);
    }

    /** The tags that the file has, one a line, then the description. */
    private void buildInfoText() {
        int[] labels = {R.string.info_artist, R.string.info_album, R.string.info_year};
        String[] tags = {infoArtist, infoAlbum, infoYear};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tags.length; i++)
            if (!TextUtils.isEmpty(tags[i]))
                text.append(getString(labels[i], tags[i])).append('\n');
        infoText = text.append(infoDescription).toString();
    }

    private void showPlayError(AudioItem item, PlayerError error) {
        Toast.makeText(this, getString(R.string.unable_to_play, item.title, error.message), Toast.LENGTH_LONG).show();
    }

    /** Dialog 3 is the wait while tags are read; dialog 2 shows the track's info. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.reading_track_info));
            return wait;
        }
        if (id == 2 && infoDialogShown)
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        return null;
    }

    /**
     * Forwards player errors for this item to the activity, and records the component name for two
     * focus changes.
     */
    static final class PlayerListener implements Player.Listener {
        final AudioItem item;
        final Audioplayer_1606813212_924530c55a activity;

        PlayerListener(Audioplayer_1606813212_924530c55a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(PlayerError error) {
            activity.showPlayError(item, error);
        }

        @Override
        public final void onComponentChanged(String componentName, int focusChange) {
            // Only AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and AUDIOFOCUS_LOSS update lastComponentName.
            // Every other change is ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                activity.lastComponentName = componentName;
            }
        }
    }

    /**
     * Fills the info fields from the returned track info and shows dialog 2 after removing dialog 3.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1606813212_924530c55a activity;

        ShowTrackInfo(Audioplayer_1606813212_924530c55a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.readFinished();
            activity.infoTitle = item.title;
            // With no track info, artist, album and year become empty strings instead of keeping
            // values from an earlier item.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.buildInfoText();
            // The flag is set before showDialog(2), so it is already true when the dialog is created.
            activity.infoDialogShown = true;
            activity.dropInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * comment are blanked.
     */
    static final class ShowStreamInfo implements Runnable {
        final AudioItem item;
        final Audioplayer_1606813212_924530c55a activity;

        ShowStreamInfo(Audioplayer_1606813212_924530c55a activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            activity.readFinished();
            activity.dropInfoDialog();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.buildInfoText();
            activity.infoDialogShown = true;
            activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audioplayer_1606813212_924530c55a activity;

        ShowInfoFailure(Audioplayer_1606813212_924530c55a activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows each track's title and description; a tap plays it, a long-press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            holder.itemView.setOnClickListener(view ->
                    player.play(item, new PlayerListener(Audioplayer_1606813212_924530c55a.this, item)));
            holder.itemView.setOnLongClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
