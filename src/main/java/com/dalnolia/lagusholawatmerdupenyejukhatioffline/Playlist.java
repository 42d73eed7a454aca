/*
 * Holds a playlist's heading fields and tracks, plus two jobs that produce one: PlaylistLoader
 * turns a playlist into an app-private JSON file and back, and PlaylistExpander builds one from
 * parallel arrays. Both jobs share Job's volatile state, which another thread may set to CANCELLED
 * at any time. start and done skip their change when the job is already cancelled, and the track
 * loops check for a cancel between tracks. A cancelled job returns normally, so a caller checks
 * the state afterwards.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its heading and its tracks.
 */
public class Playlist {
    public final String id;
    public String name;
    public String description;
    public String artwork;
    public String source;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A job whose state a cancel may change from another thread.
     */
    abstract static class Job {
        /**
         * Volatile so that a cancel written on one thread is seen by the loop checks running on
         * another.
         */
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        /** Starts the job, unless it was cancelled before it started. */
        final void start() {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
        }

        /** Ends a running job as done, unless it was cancelled meanwhile. */
        final void done() {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
        }
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file.
     */
    static class PlaylistLoader extends Job {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The time at which the playlist read was written. */
        long timestamp;
        /**
         * Set by the writing constructor, or by a read that reaches its end; a failed read leaves
         * the earlier value.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and unreadable content an IOException. A
         * cancel while reading stops the read without throwing.
         */
        void readFile(Context context, String fileName) throws IOException {
            // A job cancelled before this call stays CANCELLED and still parses the file; with
            // zero tracks the loop never checks, so playlist is replaced while the state remains
            // CANCELLED.
            start();
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                StreamUtils.copy(in, bytes);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks, each track's source and timestamp are required: getString,
                // getJSONArray and getLong throw a JSONException when they are missing, which
                // becomes an IOException below. Absent optional fields come back as null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.source = json.optString("source", null);
                read.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        // Returning here leaves playlist and timestamp unchanged; the try still
                        // closes the stream.
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.getString("source"),
                            track.optString("type", null)));
                }
                // timestamp is read only after every track has been added, so a read cancelled
                // mid-list does not change it.
                timestamp = json.getLong("timestamp");
                playlist = read;
                done();
            } catch (JSONException e) {
                // FAILED is written directly, replacing even a CANCELLED state.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * null until a read reaches its end when the no-argument constructor was used; the context
         * is not used.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time. */
        void writeFile(Context context, String fileName) throws IOException {
            // There is no cancel check while writing, so a cancel does not stop a write; it only
            // keeps done from marking it DONE.
            start();
            // MODE_PRIVATE without MODE_APPEND replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title)
                            .put("description", track.description).put("source", track.source)
                            .put("type", track.type));
                }
                // org.json removes a key that is put with a null value, so null fields are left
                // out of the file and readFile's optString with a null fallback turns them back
                // into null.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("source", playlist.source).put("category", playlist.category)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                done();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the arrays of its track files, titles, descriptions and types.
     */
    static class PlaylistExpander extends Job {
        private final Playlist playlist;
        String name;
        String description;
        String artwork;
        String source;
        String category;

        PlaylistExpander(String id, String name) {
            // The name is also kept in the name field, which build copies onto the playlist, so a
            // change to the field before build wins.
            playlist = new Playlist(id, name);
            this.name = name;
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            start();
            // files alone sets the count; titles, descriptions and trackTypes need at least as
            // many entries or the loop throws ArrayIndexOutOfBoundsException. Tracks added before
            // a cancel stay in the playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the playlist even after a cancel, when it may hold only some tracks and the
         * state stays CANCELLED; isCancelled tells such a result apart.
         */
        Playlist build() {
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.category = category;
            done();
            return playlist;
        }

        /**
         * Writes CANCELLED directly, over any state, including DONE.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
