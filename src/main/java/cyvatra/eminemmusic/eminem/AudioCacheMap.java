/*
 * Keeps per-source download records in an access-ordered LinkedHashMap of fixed maximum size;
 * going over that size drops the least recently used record and deletes its file. Every read and
 * write of the records goes through this object's lock. Setters create a record for an unknown key
 * first, and state changes reach the status listener while the lock is held. writeTo and readFrom
 * store records in recency order and restore it, and mergeFrom copies records between maps.
 */
package cyvatra.eminemmusic.eminem;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key, the source URI. It holds at most cacheSize items: one more drops the
 * least recently used, and that item's file with it.
 */
public class AudioCacheMap
{
    /**
     * deleted is File.delete's result; the call only comes when a non-empty path named an existing
     * file.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A size of 0 makes every insert evict the entry just added, so this map always stays empty,
     * though setState on it still notifies its status listener.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile so listeners can be swapped from any thread; each use copies the field to a local
     * first, so a concurrent set to null cannot strike between the check and the call.
     */
    @Nullable
    public volatile AudioCache.StatusListener statusListener;
    @Nullable
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int cacheSize, @Nullable DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a key to the end.
        // Example with cacheSize 2: put a, put b, get a, put c leaves b eldest, and b is dropped.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // removeEldestEntry runs after every put; returning true removes eldest.
                if(size() <= cacheSize)
                {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // An empty path, as in a fresh CacheItem, or a file already gone deletes nothing
                // and tells no listener; the entry is dropped either way.
                if(eldest.getValue().path.length() > 0 && file.exists())
                {
                    boolean deleted = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if(listener != null)
                    {
                        listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Inserting a new record can itself evict the oldest record and delete its file. All callers
     * are synchronized, so the lock is held here.
     */
    private CacheItem item(String key)
    {
        // get also marks the key as most recently used.
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.State state)
    {
        AudioCache.StatusListener listener = statusListener;
        if(listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setState(String key, CacheItem.State state)
    {
        item(key).state = state;
        // The listener runs under this map's lock, so a listener that blocks stalls every other
        // call on this map.
        statusChanged(key, state);
    }

    public synchronized void setStateAt(String key, int progress, CacheItem.State state)
    {
        CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        statusChanged(key, state);
    }

    /**
     * Progress, keep and path setters send no status notification.
     */
    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setKeep(String key, boolean keep)
    {
        item(key).keep = keep;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public synchronized boolean contains(@Nullable String key)
    {
        // containsKey leaves the access order alone, unlike getItem.
        return key != null && items.containsKey(key);
    }

    /**
     * For an unknown key, a new empty item is returned and nothing is added, so writes to it are
     * lost. For a known key, the live item itself is returned and the key becomes most recent.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getItemPath(String key)
    {
        return getItem(key).path;
    }

    public String getItemName(String key)
    {
        return new File(getItemPath(key)).getName();
    }

    /**
     * True for an item whose download ended and whose file was not deleted since.
     */
    public boolean isSaved(String key)
    {
        return getItem(key).keep;
    }

    /**
     * The cache folder on external storage.
     */
    public String getPath()
    {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the key's last segment, that no file holds yet.
     */
    public String createPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if(name == null)
        {
            name = "download";
        }
        File file = new File(getPath(), name);
        // Only existing files are checked and nothing reserves the name, so two calls made before
        // either file is created return the same path.
        for(int i = 1; file.exists(); i++)
        {
            file = new File(getPath(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Puts every item of other into this map, over an item of the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The other map is copied under its lock and this one is filled under its own, never both
        // at once, so two maps merging into each other cannot deadlock. The CacheItem objects are
        // shared, not duplicated, and putAll can evict and delete files as any insert does.
        synchronized(other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized(this)
        {
            items.putAll(copy);
        }
    }

    /**
     * The file format of a saved cache, least recently used item first; readFrom reads it back.
     */
    public synchronized void writeTo(OutputStream out) throws IOException
    {
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // Entries go out in iteration order, least recently used first, so readFrom rebuilds the
        // same recency.
        data.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.keep);
        }
        // Only flushed, not closed; the caller closes out, as AudioCacheSaver.save does with
        // try-with-resources.
        data.flush();
    }

    public synchronized void readFrom(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A count of zero or below reads nothing. Records are added to what the map already holds,
        // replacing equal keys, and more than cacheSize records evict the earliest read ones
        // together with their files.
        for(int count = data.readInt(); count > 0; count--)
        {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.path = data.readUTF();
            try
            {
                // An unknown state name becomes an IOException, so callers handle one failure
                // type.
                item.state = CacheItem.State.valueOf(data.readUTF());
            }
            catch(IllegalArgumentException e)
            {
                throw new IOException(e);
            }
            item.progress = data.readInt();
            item.keep = data.readBoolean();
            items.put(key, item);
        }
    }
}
