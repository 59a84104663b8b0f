/*
 * Holds, under the class lock, the playlist that playback follows. It is set on each load and
 * cleared when that same playlist is expanded.
 */
package cyvatra.eminemmusic.eminem;

/**
 * Stand-in for the app's player, which is not part of this code: only the two hooks that the
 * playlist manager calls. They keep which playlist playback follows.
 */
public final class AudioService {
  private static Playlist playlist;

  private AudioService() {
  }

  static synchronized void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  /**
   * The old playlist is let go; the manager publishes its replacement next.
   */
  static synchronized void onPlaylistExpanded(Playlist oldPlaylist) {
    // Compared by reference, so a different playlist set meanwhile is kept.
    if (playlist == oldPlaylist) playlist = null;
  }
}
