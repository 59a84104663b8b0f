/*
 * Runs one File.delete off the main thread through AsyncTask and passes its boolean result to a
 * listener on the main thread.
 */
package cyvatra.eminemmusic.eminem;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to the listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onDeleted(boolean ok);
    }

    private final Listener listener;

    public FileDeleter(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; execute with no argument throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        listener.onDeleted(ok);
    }
}
