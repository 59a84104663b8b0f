/*
 * Runs cache-file loads one request at a time on the IntentService worker thread. A file the
 * preferences already mark as missing is answered at once; any other file is read into a fresh
 * map. That map reaches AudioCacheService only when the read succeeded and the service was not
 * destroyed meanwhile. Each handled request ends in one local broadcast whose action suffix names
 * the outcome and whose extras repeat the request's.
 */
package cyvatra.eminemmusic.eminem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap and answers with AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, handing back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It only
     * discards a finished load and never stops a read in progress.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app's private file name into map.
     */
    static void load(Context context, String name, AudioCacheMap map) throws IOException
    {
        try(InputStream in = context.openFileInput(name))
        {
            map.readFrom(in);
        }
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
        String event;
        // With MERGE_AND_DELETE set, a file whose "notfound_" plus name flag is true in the
        // AudioCacheService preferences is reported as FILE_NOT_FOUND without touching storage.
        if(intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.MERGE_AND_DELETE", false)
                && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + uri, false))
        {
            event = "FILE_NOT_FOUND";
        }
        else
        {
            // The map gets no delete listener, so records evicted while reading are not reported
            // to anyone.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try
            {
                load(this, uri, map);
                event = "LOADED";
            }
            catch(FileNotFoundException e)
            {
                event = "FILE_NOT_FOUND";
            }
            catch(IOException e)
            {
                e.printStackTrace();
                event = "ERROR";
            }
            // Checked only after the read, so a cancelled load still reads the whole file but is
            // never registered.
            if(stopped)
            {
                event = "CANCELLED";
            }
            else if("LOADED".equals(event))
            {
                AudioCacheService.registerMap(uri, map);
            }
        }
        Intent message = new Intent("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast." + event);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra is how receivers get FILENAME and MERGE_AND_DELETE back.
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
