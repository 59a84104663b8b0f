/*
 * Saves one registered cache map per request to private storage while running as a foreground
 * service. The map is looked up by file name when the request is handled, so a name with no
 * registered map gives ERROR. The outcome is reported by local broadcast with the file name as its
 * only extra. AudioCacheUpdater reuses the notification built here.
 */
package cyvatra.eminemmusic.eminem;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getMap(FILENAME) to the app's private file of that name, in the
 * foreground, and answers with AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Its own id, so that ending this foreground service leaves the download notification alone.
     */
    static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that AudioCacheService starts with startForegroundService.
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes map to the app's private file name.
     */
    static void save(Context context, String name, AudioCacheMap map) throws IOException
    {
        try(OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            map.writeTo(out);
        }
    }

    /**
     * startForeground runs for each start command, before the request is queued, so the notice is
     * up before any work reaches the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, savingNotification(this));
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
        String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
        // Looked up at handling time, so a map registered after the request was sent is still
        // saved.
        AudioCacheMap map = AudioCacheService.getMap(uri);
        String event = "ERROR";
        // The flag is read once before writing; a destroy during the write does not stop it.
        if(stopped)
        {
            event = "CANCELLED";
        }
        else if(map != null)
        {
            try
            {
                // writeTo holds the map's lock, so edits to the map wait until the write ends.
                save(this, uri, map);
                event = "SAVED";
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent message = new Intent("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast." + event);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, only FILENAME is sent back, not the whole request.
        message.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
