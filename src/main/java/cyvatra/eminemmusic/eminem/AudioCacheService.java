/*
 * Keeps the in-memory audio cache map for the current cache file and drives separate downloader,
 * loader, saver and updater services through intents. It follows their results through local
 * broadcasts and re-sends them as AudioCache events. Requests arrive as onStartCommand actions or
 * as calls on the instance returned by onBind. download raises a foreground counter and records
 * the key as pending; the receivers update item state and lower the counter, and at zero a changed
 * map is saved and foreground ends. A static registry maps file URIs to maps, and savingFile,
 * loadingFile and pendingFile order the saves and loads of one file.
 */
package cyvatra.eminemmusic.eminem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to the receivers below on the main thread, the same thread that
 * runs onStartCommand and the lifecycle callbacks.
 */
public class AudioCacheService extends Service implements AudioCache
{
    @SuppressWarnings({"RedundantSuppression", "unused"})
    static int defaultCacheSize()
    {
        // Every AudioCacheMap created in this class gets this value as its first constructor
        // argument.
        return 1024;
    }

    /**
     * Set only in onCreate, and every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Each of the four receivers is built and registered in onCreate only while its field is null,
     * and is unregistered and set back to null in onDestroy.
     */
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped with wall-clock time by statusListener and after each LOADED, then compared with
     * lastCompleteTime by hasChanged.
     */
    private long lastUpdateTime;
    /**
     * Only the saver's SAVED for savingFile moves this forward, by copying savingTime. Cancelled
     * or failed saves leave it alone, so hasChanged stays true and the next saveIfChanged tries
     * again.
     */
    private long lastCompleteTime;
    /**
     * When the save in flight was started; SAVED makes it lastCompleteTime.
     */
    private long savingTime;
    /**
     * A file whose load waits for its save to end; empty means none. Each saver outcome loads it
     * once and then clears it.
     */
    private String pendingFile = "";
    @Nullable
    private StatusListener externalListener;
    /**
     * URI of the save in flight, empty when none. Saver broadcasts for any other URI are ignored,
     * and startSaving will not start a second save of this URI.
     */
    private String savingFile;
    /**
     * URI of the load in flight, empty when none. loadFile drops repeat requests for it, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the URI matches.
     */
    private String loadingFile;
    /**
     * Number of open download requests that hold the foreground notification; see showForeground
     * for how it rises and falls.
     */
    private int activeDownloads;
    /**
     * Keys whose download was started here or reported as DOWNLOADING. Every removal site sets the
     * field back to null once the set is empty, so null is the usual empty state, and isPending
     * accepts it.
     */
    @Nullable
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; PROGRESS broadcasts use it to re-post the foreground notification.
     */
    @Nullable
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so each setContentText or setProgress call changes this one
     * builder. A later build carries whatever text and progress were set on it last.
     */
    @Nullable
    private NotificationCompat.Builder notificationBuilder;

    private void showForeground(Notification notification)
    {
        // Every call adds one to activeDownloads. The completion handlers take one off only for
        // keys that are current or pending, as does download when it starts nothing, and clamp the
        // count at zero. When it reaches zero, the cache is saved if it changed and foreground
        // ends. The notification id matches the PROGRESS notify call, so progress updates replace
        // this notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it outlives any one service instance; keys are cache file URIs and values are
     * their maps. It is created on the first registerMap call, so until then getMap returns null.
     */
    @Nullable
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty URI is ignored, a null map removes the entry, and any other map replaces it.
     * Example: registerMap("a", m) followed by registerMap("a", null) leaves getMap("a") null.
     */
    public static void registerMap(String uri, @Nullable AudioCacheMap map)
    {
        if(uri != null && uri.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null)
            {
                if(map != null)
                {
                    cacheMaps.put(uri, map);
                }
                else
                {
                    cacheMaps.remove(uri);
                }
            }
        }
    }

    /**
     * Writes the boolean notfound_ plus the URI as true into the private preferences named
     * AudioCacheService. apply() queues the disk write without blocking, and a null or empty URI
     * writes nothing.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String uri)
    {
        if(uri != null && uri.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + uri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name goes into the intent, so the map is first put in the registry under that
     * URI. A null map, an empty URI or the URI already being saved makes the call do nothing.
     * savingTime is taken before the saver runs, so changes made while it runs stay newer than the
     * completion it later records.
     */
    private void startSaving(@Nullable String uri, @Nullable AudioCacheMap map)
    {
        if(uri != null && uri.length() > 0 && map != null && !uri.equals(savingFile))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(uri, map);
            saverIntent.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", uri);
            savingFile = uri;
            savingTime = System.currentTimeMillis();
            // startForegroundService lets the saver start while the app is in the background on
            // newer platforms, which then expect that service to call startForeground soon after.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    @Nullable
    public static AudioCacheMap getMap(@Nullable String uri)
    {
        // Null for a null or empty URI, before any registerMap call, or when nothing is registered
        // under the URI.
        return uri != null && uri.length() > 0 && cacheMaps != null ? cacheMaps.get(uri) : null;
    }

    /**
     * Both values are wall-clock milliseconds. Example: a change at 1000, then a save started at
     * 1100 that ends with SAVED at 1200, gives false. A change at 1150, while that save ran, gives
     * true, as does a further change at 1300.
     */
    private boolean hasChanged()
    {
        return lastUpdateTime > lastCompleteTime;
    }

    @SuppressWarnings("SameParameterValue")
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id audio_cache matches the channel that onCreate creates on API 26 and
        // later. Ongoing and only-alert-once keep the notification pinned and silent on each
        // re-post.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveIfChanged()
    {
        // Saves the current map under currentFile. While currentFile is still empty, startSaving
        // ignores the request, so nothing is saved before switchCache sets a file.
        if(hasChanged())
        {
            startSaving(currentFile, cache);
        }
    }

    private void addPending(String key)
    {
        if(pendingDownloads == null)
        {
            // An ArraySet ignores duplicates, so a key added by both download and a DOWNLOADING
            // broadcast is stored once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final void saveFile(String uri)
    {
        // Registers the current map under uri and saves it there, whatever currentFile is; with a
        // null cache nothing is started.
        startSaving(uri, cache);
    }

    public final void setItemProgress(String key, int progress)
    {
        // These item setters do nothing once onDestroy has set cache to null.
        if(cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStateAt(String key, int progress, CacheItem.State state)
    {
        if(cache != null)
        {
            cache.setStateAt(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.State state)
    {
        if(cache != null)
        {
            cache.setState(key, state);
        }
    }

    /**
     * Each of the three outcomes is ignored unless its FILENAME equals savingFile. Each matching
     * outcome then clears savingFile and runs any waiting load, but only SAVED records the save as
     * complete.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                if(uri != null && uri.equals(savingFile))
                {
                    // Copies savingTime rather than the current time, so a status change that came
                    // in while the saver ran stays newer and keeps hasChanged true.
                    lastCompleteTime = savingTime;
                    Intent message = new Intent();
                    message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", uri);
                    localBroadcaster.sendBroadcast(message);
                    // savingFile is cleared before loadFile, because loadFile puts a URI equal to
                    // savingFile back into pendingFile instead of loading it.
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        // loadFile already clears pendingFile when it starts that load. This line
                        // also clears it when loadFile dropped the call because the file was
                        // already loading.
                        pendingFile = "";
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                if(uri != null && uri.equals(savingFile))
                {
                    // No completion is recorded, so hasChanged stays true and a later save
                    // retries.
                    broadcastCancelled(uri);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                if(uri != null && uri.equals(savingFile))
                {
                    // broadcastError sends an ERROR with an empty FILE extra and no message.
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on downloads tagged with the current cache file or on keys that the current map
     * holds. Other broadcasts are dropped, except DOWNLOADED, whose result is passed to the
     * updater when it is tagged with another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String file = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.AUDIO_CACHE_FILENAME");
            // download tags each request with currentFile when it starts. After a switchCache to
            // another file, a late broadcast for an older request is no longer current.
            boolean isCurrent = file != null && file.equals(currentFile);
            if("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    // Adding the key to pending here lets its later DOWNLOADED, CANCELLED or ERROR
                    // be counted even if currentFile has changed by then.
                    if(isCurrent || cache.contains(key))
                    {
                        String path = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH");
                        cache.setState(key, CacheItem.State.DOWNLOADING);
                        addPending(key);
                        Intent message = new Intent();
                        message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.DOWNLOADING");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI", key);
                        message.putExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(message);
                    }
                }
            }
            if("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    if(isCurrent || cache.contains(key))
                    {
                        String path = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH");
                        // A downloaded item is marked to keep; deleteFile clears that mark again.
                        cache.setKeep(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);
                        // The autoplay intent is sent only when the downloader echoed AUTOPLAY as
                        // true. A cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // Read before the key is removed below, because removal would make
                        // isPending false.
                        boolean counted = isCurrent || isPending(key);
                        // Unlike in CANCELLED and ERROR, the key leaves the pending set here even
                        // when the broadcast is not counted.
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads give a count of 2. The first DOWNLOADED takes it
                        // to 1 and the second takes it to 0, which saves a changed map and drops
                        // the foreground notification.
                        if(counted)
                        {
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrent)
                    {
                        // another cache file owns this download: let the updater record it there
                        String path = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH");
                        // Nothing is sent to the updater unless both the owning file name and a
                        // path are present.
                        if(file != null && file.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent updateIntent = new Intent("cyvatra.eminemmusic.eminem.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The puts that follow then override or add the
                            // updater's own keys; a key in the current cache was autoplayed above.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("cyvatra.eminemmusic.eminem.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("cyvatra.eminemmusic.eminem.extra.KEY", key);
                            updateIntent.putExtra("cyvatra.eminemmusic.eminem.extra.PATH", path);
                            if(cache.contains(key))
                            {
                                updateIntent.putExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY", false);
                            }
                            // Started as a foreground service; its SAVED, CANCELLED and ERROR
                            // broadcasts come back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    // PROGRESS changes no item state and no counter; it only re-posts the
                    // notification.
                    if(isCurrent || cache.contains(key))
                    {
                        long progress = intent.getLongExtra("cyvatra.eminemmusic.eminem.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("cyvatra.eminemmusic.eminem.extra.TOTAL_BYTES", 0L);
                        // Shows the last path segment, split at the last slash or, failing that,
                        // at the last backslash. Example: music/track.mp3 gives track.mp3. A path
                        // with neither separator is shown whole, and a null path leaves the text
                        // empty.
                        String displayName = "";
                        String path = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH");
                        if(path != null)
                        {
                            int slashIndex = path.lastIndexOf('/');
                            if(slashIndex < 0)
                            {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if(slashIndex >= 0)
                            {
                                displayName = path.substring(slashIndex + 1);
                            }
                            else
                            {
                                displayName = path;
                            }
                        }
                        // Missing byte extras read as 0, and both counts are cast to int for
                        // setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    if(isCurrent || cache.contains(key))
                    {
                        // The item is marked CANCELLED even when the broadcast is not counted; the
                        // pending set and the counter change only for counted keys.
                        cache.setState(key, CacheItem.State.CANCELLED);
                        boolean counted = isCurrent || isPending(key);
                        if(counted)
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    if(isCurrent || cache.contains(key))
                    {
                        cache.setState(key, CacheItem.State.ERROR);
                        // A non-empty downloader message is re-sent in the FILE extra of an
                        // AudioCache ERROR. Without one, a plain error with an empty FILE is sent.
                        String message = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("cyvatra.eminemmusic.eminem.extra.FILE", message);
                            localBroadcaster.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean counted = isCurrent || isPending(key);
                        if(counted)
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        // Every AudioCache broadcast carries CATEGORY_DEFAULT. An IntentFilter matches only when
        // it lists every category of the intent, so listeners must add that category.
        Intent intent = new Intent();
        intent.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI", key);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI", key);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load; FILENAME tells which file it was.
     */
    final void broadcastCancelled(String file)
    {
        Intent message = new Intent();
        message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(message);
    }

    final void broadcastError()
    {
        Intent message = new Intent();
        message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("cyvatra.eminemmusic.eminem.extra.FILE", "");
        localBroadcaster.sendBroadcast(message);
    }

    /**
     * Used for failed deletes: FILE carries the cache key and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorFor(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.ERROR_MESSAGE", message);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each status change stamps lastUpdateTime, which makes hasChanged true and so drives later
     * saves. The change is then re-sent as STATUS_CHANGE with the status enum name, and it is
     * forwarded to externalListener when one is set.
     */
    @Nullable
    private AudioCache.StatusListener statusListener = (file, status) -> {
        lastUpdateTime = System.currentTimeMillis();
        Intent message = new Intent();
        message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("cyvatra.eminemmusic.eminem.extra.STATUS", status.name());
        message.putExtra("cyvatra.eminemmusic.eminem.extra.FILE", file);
        localBroadcaster.sendBroadcast(message);
        if(externalListener != null)
        {
            externalListener.onStatusChanged(file, status);
        }
    };

    final boolean isPending(String key)
    {
        // Accepts both a missing set and a null key, returning false for either.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download into the cache, without autoplay.
     *
     * @param key the source URI, also used as the cache key
     * @return true if the file is pending, already cached or a download was started, false otherwise
     */
    public final boolean downloadFile(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Downloads a file into the cache.
     *
     * @param key     the source URI, also used as the cache key
     * @param refresh download again even if a saved copy exists
     * @return true if the file is pending, already cached or a download was started, false otherwise
     */
    public final boolean download(String key, boolean refresh, boolean autoplay, @Nullable PendingIntent autoplayIntent)
    {
        // A key already pending returns true at once, with no second downloader and no change to
        // the counter.
        if(isPending(key))
        {
            return true;
        }
        // Foreground is entered and the count raised before the key, cache and storage checks. The
        // already-cached and false-returning paths take the count off again.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        if(cache != null && key != null && key.length() > 0)
        {
            // A saved entry whose file is gone falls through and is downloaded again.
            if(!refresh && cache.isSaved(key))
            {
                String path = cache.getItemPath(key);
                if(new File(path).exists())
                {
                    // Set to READY here, whereas a completed download sets DOWNLOADED.
                    cache.setState(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, path);
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When storage is not available, or the key or cache is missing, control reaches the
            // undo below and the method returns false.
            if(StorageUtils.isAvailable())
            {
                // The item is queued and its path is created and stored. The stored path is then
                // read back for TO_PATH, so the downloader writes where the map will look.
                cache.setState(key, CacheItem.State.QUEUED);
                File cacheDir = new File(cache.getPath());
                cacheDir.mkdirs();
                String path = cache.createPath(key);
                cache.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI", key);
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH", cache.getItemPath(key));
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY", autoplay);
                // Tags the request with the file in use now; FileDownloaderReceiver compares it
                // with currentFile when results arrive.
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                {
                    intent.putExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("cyvatra.eminemmusic.eminem.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Each pending key matches one count raised in showForeground, and the completion
                // handlers take both off together.
                addPending(key);
                return true;
            }
        }
        // Takes back the count raised at the top, which ends foreground if no other download still
        // holds it.
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * The map currently served. switchCache and a merging LOADED replace it, and onDestroy sets it
     * to null, which every public accessor checks.
     */
    @Nullable
    AudioCacheMap cache;

    public final String getCachePath()
    {
        return cache != null ? cache.getPath() : "";
    }

    final void switchCache(String uri, boolean merge)
    {
        // A map already registered for uri is reused and given this service's listeners. With
        // merge true and a different current map, mergeFrom is called on it with the current map.
        // An unknown uri gets a fresh empty map that becomes current at once, and a loader is
        // started for it.
        AudioCacheMap newCache = getMap(uri);
        if(newCache == null)
        {
            // We've never loaded this file.
            newCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache = newCache;
            newCache.statusListener = statusListener;
            registerMap(uri, newCache);
            // loadFile only starts the loader. Its LOADED comes back later, and since uri will
            // then equal currentFile, AudioCacheLoaderReceiver calls switchCache again for the
            // same uri.
            loadFile(uri);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if(merge && cache != null && newCache != cache)
            {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set after the map switch. Local broadcasts are delivered later on the main thread, so
        // the loader's LOADED is compared against this value.
        currentFile = uri;
    }

    /**
     * Empty until switchCache sets it. SAVE_CACHE and LOAD_CACHE fall back to it when their intent
     * names no file.
     */
    String currentFile = "";

    /**
     * Given to every map this service creates or adopts, so deletions inside a map are reported as
     * DELETED or as an ERROR naming the key.
     */
    private AudioCacheMap.DeleteListener deleteListener = (cacheKey, path, deleted) -> {
        if(deleted)
        {
            broadcastDeleted(cacheKey, path);
        }
        else
        {
            broadcastErrorFor(cacheKey, getString(R.string.unable_to_delete_file, path));
        }
    };

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI", key);
        intent.putExtra("cyvatra.eminemmusic.eminem.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    public AudioCacheService()
    {
        // The map exists from construction, but its statusListener is attached only in onCreate.
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * A repeat request for the file already loading is dropped. loadingFile is reset on LOADED, on
     * CANCELLED and on errors. A request for the file being saved waits in pendingFile until the
     * save ends. If the pending file is the one being loaded, it is cleared so it is not loaded
     * twice.
     */
    final void loadFile(String uri)
    {
        // Null or empty URIs are ignored. The loader is started with startService, unlike the
        // saver, which uses startForegroundService.
        if(uri != null && uri.length() > 0)
        {
            if(uri.equals(savingFile))
            {
                pendingFile = uri;
            }
            else if(!uri.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", uri);
                loadingFile = uri;
                startService(intent);
                if(uri.equals(pendingFile))
                {
                    pendingFile = "";
                }
            }
        }
    }

    public final void setItemKeep(String key, boolean keep)
    {
        if(cache != null)
        {
            cache.setKeep(key, keep);
        }
    }

    /**
     * Returns true as soon as the key is saved and storage is available, before any delete
     * happens. The outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteFile(final String key)
    {
        if(cache != null)
        {
            if(key != null && key.length() > 0 && StorageUtils.isAvailable() && cache.isSaved(key))
            {
                final String path = cache.getItemPath(key);
                if(path != null && path.length() > 0)
                {
                    if(new File(path).exists())
                    {
                        // The map is held here, as the service may be destroyed before the delete
                        // ends.
                        final AudioCacheMap deletingFrom = cache;
                        // The callback gets the delete result and, on success, resets the kept
                        // mark and the state on the captured map before reporting.
                        new FileDeleter((ok) -> {
                            if(ok)
                            {
                                deletingFrom.setKeep(key, false);
                                deletingFrom.setState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else
                    {
                        // The file is already gone, so only the kept mark and the state are reset,
                        // with no DELETED broadcast.
                        cache.setKeep(key, false);
                        cache.setState(key, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String key)
    {
        // After onDestroy, the item from CacheItem.empty() is returned.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(@Nullable String key)
    {
        return cache != null && cache.contains(key);
    }

    public final boolean isSaved(String key)
    {
        return cache != null && cache.isSaved(key);
    }

    public final String getItemPath(String key)
    {
        return cache != null ? cache.getItemPath(key) : "";
    }

    public final String getItemName(String key)
    {
        return cache != null ? cache.getItemName(key) : "";
    }

    final void broadcastLoaded(String file)
    {
        Intent message = new Intent();
        message.setAction("cyvatra.eminemmusic.eminem.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("cyvatra.eminemmusic.eminem.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(message);
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another file's map into the current one and removes that
     * file. Without that flag, LOADED adopts the map for currentFile. Failures of a merging load
     * are not broadcast as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(@Nullable Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                if(uri != null && uri.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        // Merge the loaded map into the current cache, then delete the loaded file.
                        if(!uri.equals(currentFile))
                        {
                            // Acts only if a map is registered under uri; otherwise nothing
                            // happens.
                            AudioCacheMap otherCache = getMap(uri);
                            if(otherCache != null)
                            {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                // mergeFrom is called on the loaded map with the current one, and
                                // the loaded map then becomes current.
                                if(otherCache != cache && cache != null)
                                {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                // Registered under currentFile so that the next save of the
                                // current file writes the merged map.
                                registerMap(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File oldFile = getFileStreamPath(uri);
                                String oldPath = oldFile.getAbsolutePath();
                                if(oldFile.exists())
                                {
                                    new FileDeleter((ok) -> {
                                    }).execute(oldPath);
                                }
                                // The old file is marked not found and dropped from the registry,
                                // which leaves the merged map only under currentFile.
                                markNotFound(AudioCacheService.this, uri);
                                if(uri.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(uri);
                                }
                                // Stamping the update time makes hasChanged true, so the next
                                // saveIfChanged saves the merged map.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(uri);
                            }
                        }
                    }
                    else
                    {
                        // A load that finishes after currentFile has moved on is ignored here,
                        // apart from clearing loadingFile.
                        if(uri.equals(currentFile))
                        {
                            // With uri equal to currentFile, this re-selects the map registered
                            // for uri and merges the current map into it when they differ.
                            switchCache(uri, true);
                            if(uri.equals(pendingFile))
                            {
                                pendingFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(uri);
                            loadingFile = "";
                        }
                        else if(uri.equals(loadingFile))
                        {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                if(uri != null && uri.equals(loadingFile))
                {
                    broadcastCancelled(uri);
                    loadingFile = "";
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    // A merging load that finds no file is recorded in preferences and not
                    // broadcast.
                    markNotFound(AudioCacheService.this, uri);
                }
                else
                {
                    if(uri != null && uri.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete)
                {
                    if(uri != null && uri.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads owned by another cache file. The counter changes
     * only for keys that are still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String localPath = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY", false);
                    // Together with the AUTOPLAY override made before the updater was started, the
                    // autoplay intent is sent at most once per download.
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, localPath);
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Keys not pending here are still announced as DOWNLOADED, without
                        // touching the counter.
                        broadcastDownloaded(key, localPath);
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    boolean counted = isPending(key);
                    if(counted)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    boolean counted = isPending(key);
                    if(counted)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder that holds this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW, with lights, vibration and badge off and the notification hidden on
            // the lock screen. Channels exist only from API 26, where a notification needs one.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is replaced when it is null or AudioCacheMap.EMPTY_CACHE, so the listener below
        // is never attached to EMPTY_CACHE.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if(downloaderReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("cyvatra.eminemmusic.eminem.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                localBroadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // A save started by an earlier instance is not tracked, because savingFile starts
                // empty.
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("cyvatra.eminemmusic.eminem.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // The action is read and compared with equals, so every start intent must carry an action.
        if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaving ignores the call.
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            // ONLY_IF_CHANGED set to true skips the save unless hasChanged; false saves
            // regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChanged())
            {
                saveFile(file);
            }
        }
        else if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FILENAME");
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            loadFile(file);
        }
        else if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
            // The OVERWRITE extra selects refresh, which downloads again even when a saved copy
            // exists.
            boolean refresh = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("cyvatra.eminemmusic.eminem.extra.AUTOPLAY_INTENT");
            download(key, refresh, autoplay, autoplayIntent);
        }
        else if(action.equals("cyvatra.eminemmusic.eminem.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("cyvatra.eminemmusic.eminem.extra.FROM_URI");
            deleteFile(uri);
        }
        // With START_NOT_STICKY, the system does not restart a killed service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, instead of onBind, on a later bind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no late broadcast reaches this instance once cache is
        // about to be nulled.
        if(downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the saveIfChanged below is not blocked by a save
            // still in flight for the same file.
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any change since the last completed save is written, but its outcome broadcast will no
        // longer be received here.
        saveIfChanged();
        if(cache != null)
        {
            // The listeners are taken off the map, which may stay in the static registry and be
            // reused by a later instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
