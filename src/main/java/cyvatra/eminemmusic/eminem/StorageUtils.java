/*
 * Static helper that reports whether external storage is available by comparing the current
 * storage state with the mounted constant.
 */
package cyvatra.eminemmusic.eminem;

import android.os.Environment;

public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * True when external storage, where the cache folder lies, is mounted.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
