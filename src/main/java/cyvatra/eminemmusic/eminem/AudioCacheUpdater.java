/*
 * Marks one cache key as downloaded in a named cache file and writes that file back, as a
 * foreground service. A map registered for the file is edited in place. Otherwise a fresh map is
 * loaded from storage, or left empty when the file is missing. The outcome goes out as a local
 * broadcast carrying the request's extras.
 */
package cyvatra.eminemmusic.eminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one, and saves that file. It answers with AudioCacheUpdater.broadcast.SAVED,
 * ERROR or CANCELLED, handing back the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Apart from the saver's, which may be in the foreground at the same time.
     */
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a broadcast.
        if(!"cyvatra.eminemmusic.eminem.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String file = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.KEY");
        String event = "ERROR";
        try
        {
            // Edits to a registered map are seen at once by its other users and by its status
            // listener.
            AudioCacheMap map = AudioCacheService.getMap(file);
            if(map == null)
            {
                // A fresh map of the default size with no delete listener. Records past that size
                // are evicted while loading, their files deleted and no one told.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    AudioCacheLoader.load(this, file, map);
                }
                catch(FileNotFoundException ignored)
                {
                }
            }
            // Path and keep are set before the state, so a status listener told of DOWNLOADED
            // already finds both in place.
            map.setPath(key, intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.PATH"));
            map.setKeep(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // A cancel skips only the save; edits already made to a registered map stay in it.
            if(stopped)
            {
                event = "CANCELLED";
            }
            else
            {
                AudioCacheSaver.save(this, file, map);
                event = "SAVED";
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        Intent message = new Intent("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast." + event);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
