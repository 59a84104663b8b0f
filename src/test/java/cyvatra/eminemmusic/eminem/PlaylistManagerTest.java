/*
 * Robolectric tests that drive PlaylistManager as a started service with intents whose actions are
 * built from M and whose extras are keyed by X. Each test waits on host for the broadcast the
 * service sends and checks its STATUS and PLAYLIST_ID extras, the static current playlist, and the
 * status read through another context. The current playlist is cleared before every test and host
 * is closed after it.
 */
package cyvatra.eminemmusic.eminem;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String M = "cyvatra.eminemmusic.eminem.Audioplayer_1591272023_afaf77ffd5.PlaylistManager.";
  private static final String X = "cyvatra.eminemmusic.eminem.PlaylistManager.extra.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Status is read through a separate wrapper so the checks cover state seen outside the service's
   * own context.
   */
  private final ContextWrapper otherComponent = new ContextWrapper(context);
  private Host host;

  @Before
  public void listen() {
    // The current playlist is static and would otherwise carry over from the previous test.
    PlaylistManager.setCurrentPlaylist(null);
    // These five broadcast actions are the ones the tests await.
    host = new Host(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED", M + "broadcast.PLAYLIST_SAVED",
            M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.ERROR");
  }

  @After
  public void stop() {
    host.close();
  }

  private static ServiceController<PlaylistManager> start(Intent intent) {
    // Creates a fresh service and delivers the intent once with flags 0 and start id 1.
    return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
  }

  private Intent intent(String action, String filename) {
    return new Intent(M + action, null, context, PlaylistManager.class)
            .putExtra(X + "FILENAME", filename);
  }

  private static Playlist twoTracks() {
    // Gives playlist "p1" named "Evening" with two tracks: one full URL and one bare file name,
    // "b.mp3".
    return new Playlist.Expander("p1", "Evening").expand(new String[]{"https://example.com/audio/track1.mp3", "b.mp3"},
            new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"audio", "audio"}).build();
  }

  private String await(String broadcast, String status) {
    Intent intent = host.await(M + "broadcast." + broadcast);
    // A null status skips the STATUS check, for success broadcasts.
    if (status != null) assertEquals(status, intent.getStringExtra(X + "STATUS"));
    // Returns the playlist id so callers can assert which playlist the broadcast reports.
    return intent.getStringExtra(X + "PLAYLIST_ID");
  }

  @Test
  public void savedPlaylistLoadsBack() {
    PlaylistManager.setCurrentPlaylist(twoTracks());
    start(intent("action.SAVE", "saved.json"));
    await("PLAYLIST_SAVED", null);
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(otherComponent));
    assertFalse(PlaylistManager.isSaving(otherComponent));

    PlaylistManager.setCurrentPlaylist(null);
    start(PlaylistManager.createLoadIntent(context, "saved.json"));
    assertEquals("p1", await("PLAYLIST_LOADED", null));
    Playlist loaded = PlaylistManager.getCurrentPlaylist();
    assertEquals("Evening", loaded.name);
    assertEquals(2, loaded.tracks.size());
    assertEquals("b.mp3", loaded.tracks.get(1).file);
    assertEquals("second", loaded.tracks.get(1).description);
    // After a load the status is FRESH, not the SAVED left by the earlier save.
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(otherComponent));
    assertFalse(PlaylistManager.isLoading(otherComponent));
  }

  @Test
  public void saveWithoutPlaylistOrNameFails() {
    start(intent("action.SAVE", "none.json"));
    await("ERROR", "ERROR_SAVING");
    PlaylistManager.setCurrentPlaylist(twoTracks());
    // An empty file name fails even when a playlist is set, so each condition is tested on its
    // own.
    start(intent("action.SAVE", ""));
    await("ERROR", "ERROR_SAVING");
  }

  @Test
  public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
    PlaylistManager.setCurrentPlaylist(twoTracks());
    start(intent("action.SAVE", "old.json"));
    await("PLAYLIST_SAVED", null);
    // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the saved file older than the
    // limit.
    Thread.sleep(20);
    start(intent("action.LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 10L));
    await("PLAYLIST_NOT_LOADED", "STALE");
    start(PlaylistManager.createLoadIntent(context, "absent.json"));
    await("PLAYLIST_NOT_LOADED", "NOT_FOUND");
    // Writes bytes that are not a playlist straight into app storage so that reading them fails.
    try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    start(PlaylistManager.createLoadIntent(context, "broken.json"));
    await("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    assertFalse(PlaylistManager.isLoading(otherComponent));
    // An empty name yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
    start(PlaylistManager.createLoadIntent(context, ""));
    await("ERROR", "ERROR_LOADING");
  }

  @Test
  public void expandAddsTheNewTracksOnceAndSaves() {
    Playlist old = twoTracks();
    PlaylistManager.setCurrentPlaylist(old);
    start(intent("action.EXPAND", "expanded.json")
            .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    assertEquals("p1", await("PLAYLIST_EXPANDED", null));
    // SAVE_AFTER_EXPANDING makes the service also send PLAYLIST_SAVED after PLAYLIST_EXPANDED.
    await("PLAYLIST_SAVED", null);
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    // The expanded playlist is a new object, while the old one keeps its two tracks.
    assertNotSame(old, expanded);
    assertEquals(4, expanded.tracks.size());
    assertEquals("Track 3", expanded.tracks.get(3).title);
    assertEquals(2, old.tracks.size());
    assertTrue(context.getFileStreamPath("expanded.json").exists());

    PlaylistManager.setCurrentPlaylist(null);
    start(intent("action.EXPAND", ""));
    await("ERROR", "ERROR_EXPANDING");
  }

  @Test
  public void workAfterCancelIsReportedCancelled() {
    PlaylistManager.setCurrentPlaylist(twoTracks());
    // The same service gets CANCEL with start id 1, then LOAD with start id 2, so the load arrives
    // after the cancel.
    start(intent("action.CANCEL", null)).withIntent(intent("action.LOAD", "any.json")).startCommand(0, 2);
    await("ERROR", "CANCELLED_LOADING");
  }
}
