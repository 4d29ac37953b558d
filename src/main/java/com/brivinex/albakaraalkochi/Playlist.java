package com.brivinex.albakaraalkochi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A named list of tracks, with the settings that playback follows. PlaylistLoader keeps it in the
 * app's private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description = "";
    public String album = "";
    public String artist = "";
    public String artwork = "";
    public boolean autoplay, repeat, shuffle, continuousPlay;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file that save() wrote, or writes one. The file is JSON: the playlist's
     * fields and a "tracks" array of {file, title, description, trackType}.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a load between two tracks. */
        public volatile State state = State.PENDING;
        /** The time of the file last loaded or saved, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads filename from the app's private files. A cancelled loader reads nothing.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read as a playlist; the loader has then failed
         */
        public void load(Context context, String filename) throws IOException {
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile())
                throw new FileNotFoundException(file.getPath());
            if (state == State.CANCELLED)
                return;
            state = State.RUNNING;
            try {
                final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                final Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.description = json.optString("description");
                loaded.album = json.optString("album");
                loaded.artist = json.optString("artist");
                loaded.artwork = json.optString("artwork");
                loaded.autoplay = json.optBoolean("autoplay");
                loaded.repeat = json.optBoolean("repeat");
                loaded.shuffle = json.optBoolean("shuffle");
                loaded.continuousPlay = json.optBoolean("continuousPlay");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == State.CANCELLED)
                        return;
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                playlist = loaded;
                lastModified = file.lastModified();
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(file.getPath() + " is not a playlist", e);
            }
        }

        /** Writes the playlist this loader holds to filename in the app's private files. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork)
                        .put("autoplay", playlist.autoplay).put("repeat", playlist.repeat)
                        .put("shuffle", playlist.shuffle).put("continuousPlay", playlist.continuousPlay)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            state = State.DONE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** The playlist last loaded, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. The
     * managers copy the parent playlist's fields onto it before adding the tracks.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds one track for each index of files; stops early once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.State.PENDING)
                state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = PlaylistLoader.State.DONE;
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
