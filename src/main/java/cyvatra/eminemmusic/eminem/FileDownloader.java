/*
 * Downloads one URL per request on the IntentService worker thread, streaming it to a file. Each
 * stage is reported as a local broadcast: DOWNLOADING once the response is accepted, PROGRESS
 * after each chunk, then DOWNLOADED, CANCELLED or ERROR. The target file, the HTTP status and the
 * content type are checked first, and a failed check ends in ERROR before anything is written. A
 * destroyed service stops the copy between reads, and a download that started but did not complete
 * leaves no file.
 */
package cyvatra.eminemmusic.eminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Each FileDownloader.broadcast.* hands back the request's
 * extras, since AudioCacheService reads them from it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and polled by the copy loop before each read.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(Intent request, String event, String errorMessage)
    {
        Intent message = new Intent("cyvatra.eminemmusic.eminem.FileDownloader.broadcast." + event);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(request);
        // Only ERROR broadcasts carry ERROR_MESSAGE.
        if(errorMessage != null)
        {
            message.putExtra("cyvatra.eminemmusic.eminem.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String from = request.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
        File to = new File(request.getStringExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH"));
        // Returning here, before started is set, leaves the existing file untouched.
        if(to.exists() && !request.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.OVERWRITE", false))
        {
            broadcast(request, "ERROR", to.getPath() + " already exists");
            return;
        }
        HttpURLConnection connection = null;
        boolean started = false;
        boolean complete = false;
        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("cyvatra.eminemmusic.eminem.extra.ACCEPT_HEADER");
            if(accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Codes from 400 up are errors, for example "HTTP 404 Not Found". The finally block
            // still disconnects.
            if(status >= 400)
            {
                broadcast(request, "ERROR", "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("cyvatra.eminemmusic.eminem.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before any parameters is matched, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                broadcast(request, "ERROR", "Unacceptable content type " + type);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 goes out
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING", null);
            started = true;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to))
            {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                // stopped is tested before each read, so a cancel takes effect after at most one
                // more chunk of up to 64 KiB.
                for(int read; !stopped && (read = in.read(buffer)) >= 0; )
                {
                    out.write(buffer, 0, read);
                    done += read;
                    // Each progress message is a fresh copy of the request, so progress extras
                    // never reach the final broadcast.
                    Intent progress = new Intent(request);
                    progress.putExtra("cyvatra.eminemmusic.eminem.extra.PROGRESS_BYTES", done);
                    progress.putExtra("cyvatra.eminemmusic.eminem.extra.TOTAL_BYTES", total);
                    broadcast(progress, "PROGRESS", null);
                }
            }
            // A loop that ended because of stopped counts as incomplete, so the file is deleted
            // below.
            complete = !stopped;
            broadcast(request, complete ? "DOWNLOADED" : "CANCELLED", null);
        }
        catch(IOException e)
        {
            broadcast(request, "ERROR", e.toString());
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
            // A file left half written is removed.
            if(started && !complete)
            {
                to.delete();
            }
        }
    }
}
