/*
 * Declares the hook through which AudioCacheMap reports each item's new state, called while the
 * map holds its own lock.
 */
package cyvatra.eminemmusic.eminem;

/**
 * What AudioCacheService offers about its cache: listeners are told of each item's state change.
 */
public interface AudioCache
{
    interface StatusListener
    {
        void onStatusChanged(String file, CacheItem.State status);
    }
}
