/*
 * Lists the stages of loading, saving and expanding a playlist with their outcomes, plus unknown,
 * fresh, stale and not-found states.
 */
package cyvatra.eminemmusic.eminem;

/**
 * What the playlist manager is doing or last did; it keeps the name in its preferences.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  SAVING,
  SAVED,
  ERROR_SAVING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING
}
