/*
 * A mutable record of one cached download, read and written under the lock of the AudioCacheMap
 * that holds it.
 */
package cyvatra.eminemmusic.eminem;

/**
 * One entry of an AudioCacheMap: where its file lies, how far it got and whether it is kept.
 */
public class CacheItem
{
    public enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public State state = State.READY;
    public int progress;
    /**
     * AudioCacheUpdater sets this true when it records a finished download.
     */
    public boolean keep;

    /**
     * The item for an unknown key: no path, READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
