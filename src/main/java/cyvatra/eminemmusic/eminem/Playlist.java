/*
 * Models a playlist as an immutable snapshot of tracks and playback fields, plus two mutable
 * helpers. Storage moves a playlist to and from a private JSON file; its volatile state may be set
 * to CANCELLED from another thread. Expander starts from an existing playlist's fields, appends
 * tracks whose files are new and builds a fresh Playlist. Track lists pass by reference between a
 * Playlist and these helpers; only Expander.expand makes a new list.
 */
package cyvatra.eminemmusic.eminem;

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
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist {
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

  public final String id;
  public final String name;
  /**
   * The list handed in is kept, not copied, so final only fixes the reference.
   */
  public final List<Track> tracks;
  public final int position;
  public final int currentTrack;
  public final int repeatMode;

  private Playlist(String id, String name, List<Track> tracks, int position, int currentTrack, int repeatMode) {
    this.id = id;
    this.name = name;
    this.tracks = tracks;
    this.position = position;
    this.currentTrack = currentTrack;
    this.repeatMode = repeatMode;
  }

  /**
   * The playlist that storage loaded.
   */
  public Playlist(Storage storage, Context context) {
    // context is not used.
    this(storage.id, storage.name, storage.tracks, storage.position, storage.currentTrack, storage.repeatMode);
  }

  /**
   * Loads a playlist from, or saves one to, the app's private file of the given name, as JSON.
   */
  public static class Storage {
    public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

    /**
     * Volatile because a managing thread sets CANCELLED while load runs on another; load checks it
     * only before and after reading the file.
     */
    public volatile State state = State.PENDING;
    /**
     * When the file was saved, in wall-clock milliseconds.
     */
    public long timestamp;
    private String id;
    private String name;
    private List<Track> tracks = new ArrayList<>();
    private int position;
    private int currentTrack;
    private int repeatMode;

    public Storage() {
    }

    public Storage(Playlist playlist) {
      id = playlist.id;
      name = playlist.name;
      tracks = playlist.tracks;
      position = playlist.position;
      currentTrack = playlist.currentTrack;
      repeatMode = playlist.repeatMode;
    }

    public boolean isCancelled() {
      return State.CANCELLED == state;
    }

    /**
     * Throws FileNotFoundException when the file is absent, and IOException, with the state
     * FAILED, when it holds no playlist.
     */
    public void load(Context context, String filename) throws IOException {
      // A cancelled load returns normally, not by exception, so callers must test isCancelled
      // afterwards.
      if (isCancelled()) return;

      state = State.RUNNING;

      ByteArrayOutputStream text = new ByteArrayOutputStream();

      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];

        // The whole file is buffered before parsing, then decoded as UTF-8.
        for (int read; (read = in.read(buffer)) >= 0; ) text.write(buffer, 0, read);
      }

      if (isCancelled()) return;

      try {
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        // tracks, timestamp, position, currentTrack and repeatMode are required, and a missing one
        // throws JSONException. id, name and the track fields fall back to null.
        JSONArray array = json.getJSONArray("tracks");
        List<Track> loaded = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
          JSONObject track = array.getJSONObject(i);

          loaded.add(new Track(track.optString("file", null), track.optString("title", null),
                  track.optString("description", null), track.optString("type", null)));
        }

        // Fields are set only after every track has parsed, and in this order. A missing position
        // after a good timestamp has already replaced timestamp, id, name and tracks when state
        // becomes FAILED.
        timestamp = json.getLong("timestamp");
        id = json.optString("id", null);
        name = json.optString("name", null);
        tracks = loaded;
        position = json.getInt("position");
        currentTrack = json.getInt("currentTrack");
        repeatMode = json.getInt("repeatMode");
        state = State.FINISHED;
      } catch (JSONException e) {
        state = State.FAILED;

        throw new IOException(e);
      }
    }

    /**
     * Writes the playlist with timestamp, the time of saving.
     */
    public void save(Context context, String filename) throws IOException {
      // save ignores a CANCELLED state and overwrites it with RUNNING.
      state = State.RUNNING;
      // The timestamp is updated even when the write below fails.
      timestamp = System.currentTimeMillis();

      try {
        JSONArray array = new JSONArray();

        for (Track track : tracks)
          array.put(new JSONObject().put("file", track.file).put("title", track.title)
                  .put("description", track.description).put("type", track.type));

        JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                .put("tracks", array).put("position", position).put("currentTrack", currentTrack)
                .put("repeatMode", repeatMode);

        // MODE_PRIVATE replaces any existing file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }

        state = State.FINISHED;
      } catch (JSONException e) {
        state = State.FAILED;

        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a new playlist from an old one's tracks and playback state, with more tracks.
   */
  public static class Expander {
    public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

    /**
     * Set to CANCELLED by cancel from another thread; expand checks it before starting and between
     * files.
     */
    public volatile State state = State.PENDING;
    /**
     * Seeded from an old playlist before expand; expand replaces the reference rather than editing
     * the list.
     */
    public List<Track> tracks = new ArrayList<>();
    public int position;
    public int currentTrack;
    public int repeatMode;
    private final String id;
    private final String name;

    public Expander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds a track for each file not yet in the playlist; the arrays are index-aligned. The list
     * that tracks held before is left as it was.
     */
    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (isCancelled()) return this;

      state = State.RUNNING;

      List<Track> expanded = new ArrayList<>(tracks);

      // The other three arrays must be at least as long as files, since one index reads all four.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        boolean present = false;

        // Example: tracks [a] and files [a, b, b] give [a, b], because files added in this call
        // are checked too.
        for (Track track : expanded) present |= files[i].equals(track.file);

        if (!present) expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }

      // On cancel the partial list is still stored, and state stays CANCELLED.
      tracks = expanded;

      if (!isCancelled()) state = State.FINISHED;

      return this;
    }

    public Playlist build() {
      // build works in any state, and the new Playlist shares this tracks list.
      return new Playlist(id, name, tracks, position, currentTrack, repeatMode);
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return State.CANCELLED == state;
    }
  }
}
