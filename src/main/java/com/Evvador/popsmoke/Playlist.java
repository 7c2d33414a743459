/*
 * Moves playlists between JSON files in private app storage and in-memory objects.
 * PlaylistLoader.load parses a file and keeps the JSON, and the public Playlist constructor builds
 * from that JSON, so load must succeed first. PlaylistLoader.save goes the other way for the
 * playlist it was given. PlaylistExpander builds a new playlist from parallel string arrays. Both
 * helpers record progress in a volatile state that another thread may set to CANCELLED.
 */
package com.Evvador.popsmoke;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. Playlists are stored as JSON files in the app's own files folder.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String language;
    public int version;
    /**
     * The list is final and filled in place by the constructor and by PlaylistExpander.addTracks;
     * it is never replaced.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Used by PlaylistExpander and as the first step of the public constructor. All fields other
     * than id and name stay null or 0 until they are set.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist a loader has read. The context and flags are not used.
     */
    public Playlist(PlaylistLoader loader, Context context, byte flags) {
        // optString returns an empty string for a missing key and optInt returns 0, so a sparse
        // file still builds.
        this(loader.json.optString("id"), loader.json.optString("name"));
        this.title = loader.json.optString("title");
        this.description = loader.json.optString("description");
        this.language = loader.json.optString("language");
        this.version = loader.json.optInt("version");
        JSONArray array = loader.json.optJSONArray("tracks");
        // A missing tracks value, or one that is not an array, leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            this.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Loads a playlist file, or saves a playlist together with the time of saving.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a state written by another thread is seen by load and by isCancelled.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The time the playlist was saved.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor. save reads it, and it is null after the
         * no-argument constructor.
         */
        private Playlist playlist;
        /**
         * Set by load and read by the Playlist constructor, which as the enclosing class can reach
         * this private field.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException, FileNotFoundException {
            // RUNNING is set before the file is opened, so every failure below ends in FAILED.
            this.state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // The whole file is read as one token. An empty file fails to parse and ends in
                // FAILED.
                this.json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // timestamp is required: a file without it ends in FAILED even though json is
                // already set.
                this.timestamp = this.json.getLong("timestamp");
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
            // A cancel while loading stays
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.FINISHED;
            }
        }

        /**
         * A failure to write ends in state FAILED.
         */
        public void save(Context context, String fileName) {
            // save never throws, so callers must check state afterwards.
            this.state = LoaderState.RUNNING;
            // MODE_PRIVATE truncates the earlier file when it is opened, before the JSON is built.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                }
                // The time is taken before writing, so timestamp changes even if the write then
                // fails.
                this.timestamp = System.currentTimeMillis();
                // JSONObject.put removes a key whose value is null, so a null title, description
                // or language is not written and reads back as an empty string through optString.
                JSONObject object = new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name).put("title", this.playlist.title)
                        .put("description", this.playlist.description).put("language", this.playlist.language).put("version", this.playlist.version)
                        .put("tracks", array).put("timestamp", this.timestamp);
                out.write(object.toString().getBytes("UTF-8"));
                this.state = LoaderState.FINISHED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                this.state = LoaderState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from string arrays of tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Public and volatile, so cancel from another thread stops addTracks between tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * These four fields reach the playlist only when build runs; changing them afterwards does
         * not affect the returned object.
         */
        public int version;
        public String title;
        public String description;
        public String language;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        /**
         * One track for each entry of files; the other arrays give its title, description and type.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call sets RUNNING again and so replaces a CANCELLED set before the call. A
            // cancel during the loop stops it after the current track.
            this.state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The other arrays use the same index as files, so each must be at least as long
                // as files.
                this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            this.playlist.version = this.version;
            this.playlist.title = this.title;
            this.playlist.description = this.description;
            this.playlist.language = this.language;
            // Only RUNNING becomes FINISHED. A cancelled expander stays CANCELLED but still
            // returns the partly filled playlist, and PENDING stays if addTracks never ran.
            if (this.state == ExpanderState.RUNNING) {
                this.state = ExpanderState.FINISHED;
            }
            // The same object is returned on every call, so a later addTracks call changes a
            // playlist already handed out.
            return this.playlist;
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
