/*
 * Serves LOAD, EXPAND and SAVE requests one at a time on the worker thread, sharing the result
 * through the static currentPlaylist; CANCEL is handled immediately on the main thread. Each step
 * commits a PlaylistStatus to preferences, where the static is* checks read it, and ends with one
 * local broadcast: LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR. Loading uses Playlist.Storage
 * with an age check, and expanding uses Playlist.Expander seeded from the current playlist. The
 * running helper sits in a volatile field so cancel and onDestroy can flag it.
 */
package cyvatra.eminemmusic.eminem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

  /**
   * Action, broadcast and extra names are built from these prefixes. Senders and receivers
   * elsewhere must use the same strings, so changing a prefix breaks matching.
   */
  private static final String ACTION_PREFIX = "cyvatra.eminemmusic.eminem.Audioplayer_1591272023_afaf77ffd5.PlaylistManager.";

  private static final String BROADCAST_PREFIX = "cyvatra.eminemmusic.eminem.Audioplayer_1591272023_afaf77ffd5.PlaylistManager.broadcast.";

  private static final String INTENT_PREFIX = "cyvatra.eminemmusic.eminem.PlaylistManager.";

  private static final String PREFERENCES_NAME = "cyvatra.eminemmusic.eminem.Audioplayer_1591272023_afaf77ffd5.PlaylistManager";

  /**
   * The one preference key, holding the name of the last PlaylistStatus written.
   */
  private static final String STATUS_KEY = "STATUS";

  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * CANCEL is acted on in onStartCommand, not on the worker thread.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
   */
  private static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * The four IDs name string-array resources that expand reads in parallel, index by index.
   */
  static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Defaults to false; when set, EXPAND also writes the new playlist to FILENAME.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * This is the default freshness window when a LOAD intent has no max-age extra: 24*60*60*1000 =
   * 86,400,000 ms.
   */
  private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  /**
   * LOADED carries FILENAME and PLAYLIST_ID, NOT_LOADED carries STATUS and FILENAME, EXPANDED
   * carries only PLAYLIST_ID, and SAVED carries FILENAME.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /**
   * Static so the loaded playlist outlives this instance, which IntentService stops once its queue
   * is drained. Other components read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.Storage playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Mirror of the last status this instance set. onDestroy and the broadcasts read it here, while
   * other components read the committed copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Once true, every later LOAD on this instance ends as CANCELLED_LOADING and every EXPAND as
   * CANCELLED_EXPANDING. SAVE does not read it.
   */
  private volatile boolean cancelled;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Builds an explicit LOAD request addressed to this service, naming the file to read.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
    intent.putExtra(PlaylistManager.EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
    // accepted.
    intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file. All but a cancel change the
   * status; a cancel leaves the caller's LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // A fresh Storage for every load, published in the volatile field so CANCEL or onDestroy on
    // the main thread can flag it while it reads.
    playlistLoader = new Playlist.Storage();

    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the time spent loading does not count toward the
        // age.
        final long time = System.currentTimeMillis();

        // Storage.load returns normally when cancelled, which is why its state is tested next; a
        // missing file or a read or parse failure jumps to the catches.
        playlistLoader.load(this, filename);

        if (playlistLoader.isCancelled() || Playlist.Storage.State.FAILED == playlistLoader.state) return playlist;

        // Any maxAgeMillis of zero or below skips the check below, not only the 0 that
        // createLoadIntent sends.
        final long age = time - playlistLoader.timestamp;

        // A negative age (timestamp in the future) is treated as stale. Example: maxAge 86,400,000
        // and age 90,000,000 gives STALE.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);

          return playlist;
        }

        // The playlist shares the loader's tracks list.
        playlist = new Playlist(playlistLoader, this);

        setStatus(PlaylistStatus.FRESH);
        // The player hook is told here, before onHandleIntent publishes currentPlaylist.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException ignored) {
        // A missing file is an expected outcome, so no stack trace is printed.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the committed status, so it reflects the last status any instance wrote, even one that
   * has since stopped. It is UNKNOWN only when nothing was ever written.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = wrapper.getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

    // If the stored name is not a PlaylistStatus constant, valueOf throws
    // IllegalArgumentException.
    if (sp != null && sp.contains(PlaylistManager.STATUS_KEY))
      result = PlaylistStatus.valueOf(sp.getString(PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

    return result;
  }

  public static String getActionPrefix() {
    return PlaylistManager.ACTION_PREFIX;
  }

  /**
   * Replaces the shared playlist without changing the status or sending a broadcast.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlistToSave != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The Storage shares the playlist's tracks list and is published in playlistLoader;
      // onDestroy leaves it alone while the status is SAVING.
      playlistLoader = new Playlist.Storage(playlistToSave);

      if (playlistLoader == null) return;

      try {
        playlistLoader.save(this, filename);
        // SAVED is committed before the SAVED broadcast, so receivers calling isSaving already get
        // false.
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached on invalid input and on an IOException, including a JSONException wrapped by
    // Storage.save.
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  /**
   * Status is kept in the field for this instance and committed to preferences so the static is*
   * checks can read it from other components. commit writes synchronously.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(PlaylistManager.STATUS_KEY, s);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the status field as it is at call time, so callers set the status first.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(PlaylistManager.BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());

    // Only non-null extras are added, so receivers must allow FILENAME or PLAYLIST_ID to be
    // absent; EXPAND failures never send a filename.
    if (filename != null)
      broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

    if (playlistID != null)
      broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);

    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Null until a LOAD succeeds or setCurrentPlaylist is called; a successful EXPAND replaces it.
   */
  static Playlist getCurrentPlaylist() {
    return PlaylistManager.currentPlaylist;
  }

  /**
   * True only while the committed status is EXPANDING; a save that follows switches it to SAVING.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return PlaylistStatus.EXPANDING == PlaylistManager.readStatus(wrapper);
  }

  static boolean isLoading(ContextWrapper wrapper) {
    final PlaylistStatus status = PlaylistManager.readStatus(wrapper);

    // EXPANDING counts as loading, and as saving in isSaving, because an expand may end with a
    // save.
    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
  }

  /**
   * SAVED and ERROR_SAVING count as not saving.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    final PlaylistStatus status = PlaylistManager.readStatus(wrapper);

    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not marked cancelled on destroy, so a write already in progress is not
    // interrupted through this path.
    if (PlaylistStatus.SAVING != status) {
      if (playlistLoader != null
              && (playlistLoader.state == Playlist.Storage.State.PENDING || playlistLoader.state == Playlist.Storage.State.RUNNING))
        playlistLoader.state = Playlist.Storage.State.CANCELLED;
    }

    // An expander that already finished or was cancelled is left as it is.
    if (playlistExpander != null
            && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (PlaylistManager.ACTION_LOAD.equals(action)) {
        // LOADING is committed first, so isLoading answers true throughout the load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
        // An absent extra gives the 24-hour default; createLoadIntent sends 0 instead.
        final long maxAge = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PlaylistManager.MAX_AGE_MILLISECS);

        // A missing or empty name fails before any file access.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);

          return;
        }

        final Playlist newPlaylist = loadPlaylist(filename, maxAge);

        // Cancellation is checked after loading, so a load that finished is still reported as
        // CANCELLED_LOADING if a cancel arrived meanwhile.
        if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(filename, null);

          return;
        }

        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, since a cancelled loader was
        // caught above. The STATUS extra tells which, for example "STALE" for an old file.
        if (newPlaylist == null) {
          final Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

          localBroadcastManager.sendBroadcast(broadcastIntent);

          return;
        }

        if (newPlaylist != null) {
          final Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is published before broadcasting, so receivers calling getCurrentPlaylist
          // see the new one.
          PlaylistManager.currentPlaylist = newPlaylist;
          broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
          // PLAYLIST_ID is null when the file had no id.
          broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
        // EXPANDING is committed first, so isLoading and isSaving both answer true during
        // expansion.
        setStatus(PlaylistStatus.EXPANDING);

        // The base is whatever playlist is current when this request runs, so an earlier LOAD in
        // the queue decides it.
        final Playlist oldPlaylist = PlaylistManager.currentPlaylist;

        if (oldPlaylist != null) {
          final String oldID = oldPlaylist.id;
          // A missing resource extra stays 0, and getStringArray(0) throws
          // Resources.NotFoundException.
          final int files = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titles = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descriptions = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypes = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          // FILENAME here names where to save the result, not a file to read.
          final String newFilename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename with the flag set still reaches
          // savePlaylist, which reports ERROR_SAVING.
          final boolean persist = !"".equals(newFilename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;

          // Tested before any work, so an earlier cancel skips expansion entirely and reports the
          // old ID.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, oldPlaylist.id);

            return;
          } else if (oldPlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);

              if (playlistExpander != null) {
                // expand pairs entries by index, so the four resources must list tracks in the
                // same order.
                String[] filesArray = resources.getStringArray(files);
                String[] titlesArray = resources.getStringArray(titles);
                String[] descriptionsArray = resources.getStringArray(descriptions);
                String[] trackTypesArray = resources.getStringArray(trackTypes);

                // The expander starts from the old playlist's tracks and playback state, so
                // expanding keeps position, current track and repeat mode.
                playlistExpander.tracks = oldPlaylist.tracks;
                playlistExpander.position = oldPlaylist.position;
                playlistExpander.currentTrack = oldPlaylist.currentTrack;
                playlistExpander.repeatMode = oldPlaylist.repeatMode;

                newPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
              }
            }
          }

          // A cancel that arrived during expand is seen here; the new playlist is dropped and the
          // old one stays current.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, oldID);

            return;
          }

          // newPlaylist is null here when getResources returned null.
          if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, oldID);

            return;
          }

          // EXPANDED is committed before the player hook and the broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          // This receives the old playlist and runs before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(oldPlaylist);

          if (newPlaylist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before broadcasting, as in LOAD. The expander keeps the old id, so
            // PLAYLIST_ID equals the ID receivers already knew.
            PlaylistManager.currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
          }

          // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // then SAVED or ERROR_SAVING.
          if (persist)
            savePlaylist(newPlaylist, newFilename);

          return;
        } else {
          // No current playlist: ERROR_EXPANDING, with neither filename nor ID in the error
          // broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);

          return;
        }
      } else if (PlaylistManager.ACTION_SAVE.equals(action)) {
        // SAVE always writes currentPlaylist, and a null one ends in ERROR_SAVING. The cancelled
        // flag is not consulted.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);

        savePlaylist(PlaylistManager.currentPlaylist, filename);

        return;
      } else {
        // A CANCEL intent still arrives here because super.onStartCommand queues it. Its work was
        // already done on the main thread.
        if (PlaylistManager.ACTION_CANCEL.equals(action)) {
          // Cancellation is handled in onStartCommand

          return;
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because onHandleIntent processes intents one at a time. Queued behind
    // a running load or expand, it would arrive too late. The cancelled flag stays set for the
    // rest of this instance's life.
    if (intent != null && PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      // The flags are set first so the running request sees them at its next check.
      cancelled = true;

      if (playlistLoader != null) playlistLoader.state = Playlist.Storage.State.CANCELLED;

      if (playlistExpander != null) playlistExpander.cancel();

      // stopSelf stops the service whatever other starts are pending; onDestroy then flags any
      // loader or expander still pending or running.
      stopSelf();
    }

    // Every intent, CANCEL included, is handed to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
