/*
 * Starts AudioCacheService with its START intent, binds to it, and drives it through its bound
 * methods and start commands, checking local broadcasts and files on disk. A local HttpServer
 * serves the AUDIO bytes for most paths, a two-byte HTML page for paths ending in .html, and
 * status 404 for paths containing "missing". Robolectric only records the worker services that the
 * cache service starts (loader, saver, downloaders), so tests call Host.runStartedServices to run
 * them and then await their broadcasts through Host. Each test gets a new server, receiver and
 * service from the setup method, and the teardown method removes them.
 */
package cyvatra.eminemmusic.eminem;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as Android starts and binds it, with its worker services, against an HTTP
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Package prefix shared by every intent action and extra name used here.
   */
  private static final String P = "cyvatra.eminemmusic.eminem.";
  /**
   * Key for items that tests set directly; it carries no port of the test server.
   */
  private static final String KEY = "http://127.0.0.1/music/a.mp3";
  /**
   * Body served for every path not ending in .html; downloaded files are compared with it byte for
   * byte.
   */
  private static final byte[] AUDIO = new byte[200000];

  private final Context context = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String base;
  private Host host;
  private ServiceController<AudioCacheService> controller;
  /**
   * The object returned through the binder, which calls the service directly and skips intents.
   */
  private AudioCacheService service;

  @Before
  @SuppressWarnings("unchecked")
  public void startAndBind() throws IOException {
    // The array is static, so refilling it before each test has the same result every time.
    Arrays.fill(AUDIO, (byte) 7);
    // Port 0 lets the system pick a free port; base at the end of this method is built from the
    // port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      boolean page = path.endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
      // A "missing" path gets 404 but still sends the full audio body; for example "/page.html"
      // gets 200, text/html and the 2 bytes "hi".
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, page ? 2 : AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page ? new byte[]{'h', 'i'} : AUDIO);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    // Storage must be mounted so that downloads can start; downloadWithoutStorageStartsNothing
    // unmounts it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Only these actions are recorded, so await on any other action fails after its timeout.
    host = new Host(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR",
            P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.SAVED",
            P + "AudioCache.broadcast.LOADED", P + "FileDownloader.broadcast.DOWNLOADED");
    Intent start = new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class);
    // Creates the service and then delivers START with flags 0 and start id 1, as Android would.
    controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    // The unchecked cast relies on onBind returning a ServiceBinder.
    service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
  }

  @After
  public void stop() {
    // Destroys the service first, then unregisters the receiver, whose LocalBroadcastManager
    // outlives the test, then frees the port.
    controller.destroy();
    host.close();
    server.stop(0);
  }

  /**
   * Writes a 3-byte file under the cache folder, records it as the key's path and marks the key
   * kept, which makes isSaved true for that key.
   */
  private String cachedFile(String key, String name) throws IOException {
    File file = new File(service.getCachePath(), name);
    // The cache folder may not exist yet in a new test.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[]{1, 2, 3});
    }
    service.cache.setPath(key, file.getPath());
    service.setItemKeep(key, true);
    return file.getPath();
  }

  @Test
  public void startCreatesTheChannelWithAnEmptyCache() {
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(notifications.getNotificationChannel("audio_cache"));
    // An unknown key is not contained, yet getItem still returns an item in READY state.
    assertFalse(service.containsItem(KEY));
    assertEquals(CacheItem.State.READY, service.getItem(KEY).state);
  }

  @Test
  public void boundServiceSetsAndQueriesItems() throws IOException {
    // Adds the item and broadcasts STATUS_CHANGE with the state name and the key.
    service.setItemState(KEY, CacheItem.State.DOWNLOADING);
    Intent change = host.await(P + "AudioCache.broadcast.STATUS_CHANGE");
    assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
    assertEquals(KEY, change.getStringExtra(P + "extra.FILE"));
    assertTrue(service.containsItem(KEY));

    // Sets progress 40 and the ERROR state in one call, with one more STATUS_CHANGE.
    service.setItemStateAt(KEY, 40, CacheItem.State.ERROR);
    assertEquals("ERROR", host.await(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    assertEquals(40, service.getItem(KEY).progress);
    service.setItemProgress(KEY, 70);
    assertEquals(70, service.getItem(KEY).progress);

    assertFalse(service.isSaved(KEY));
    String path = cachedFile(KEY, "a.mp3");
    // isSaved turns true only once cachedFile has given the key a path and written the file.
    assertTrue(service.isSaved(KEY));
    assertEquals(path, service.getItemPath(KEY));
    // The item name is the last part of its path.
    assertEquals("a.mp3", service.getItemName(KEY));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
    String path = cachedFile(KEY, "a.mp3");
    Intent delete = new Intent(P + "AudioCache.action.DELETE", null, context, AudioCacheService.class);
    delete.putExtra(P + "extra.FROM_URI", KEY);
    // Start id 2 follows the START command delivered during setup.
    service.onStartCommand(delete, 0, 2);
    Intent deleted = host.await(P + "AudioCache.broadcast.DELETED");
    assertEquals(KEY, deleted.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isSaved(KEY));

    // A folder that holds a file can't be deleted as a file.
    String folder = cachedFile("http://127.0.0.1/b.mp3", "b.mp3");
    // The file is replaced by a folder that holds a child, so deleting it as a file must fail.
    new File(folder).delete();
    new File(folder, "inside").mkdirs();
    // deleteFile still returns true; the failure comes back as an ERROR broadcast, and the item
    // stays saved.
    assertTrue(service.deleteFile("http://127.0.0.1/b.mp3"));
    Intent error = host.await(P + "AudioCache.broadcast.ERROR");
    assertEquals(context.getString(R.string.unable_to_delete_file, folder), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    assertTrue(service.isSaved("http://127.0.0.1/b.mp3"));
  }

  @Test
  public void aFullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    String path = cachedFile(KEY, "a.mp3");
    // KEY goes in first, then key1 through keyN where N is the default size, which makes N+1
    // items; the least recently used one, KEY, is dropped.
    for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) service.setItemKeep("key" + i, true);
    assertFalse(service.containsItem(KEY));
    assertFalse(new File(path).exists());
    // Dropping the item also deletes its file and broadcasts DELETED for it.
    assertEquals(KEY, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    assertTrue(service.containsItem("key1"));
  }

  @Test
  public void downloadWithoutStorageStartsNothing() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted, downloadFile returns false and no service is started.
    assertFalse(service.downloadFile(KEY));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    // The service also leaves the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  /**
   * Switches to a new cache file; its loader finds no file and is answered with ERROR.
   */
  private void switchToNewFile(String uri) throws ClassNotFoundException {
    service.switchCache(uri, false);
    Host.runStartedServices();
    // Taking this ERROR here keeps it from answering a later await for ERROR in the same test.
    host.await(P + "AudioCache.broadcast.ERROR");
  }

  @Test
  public void downloadsIntoTheCacheAndSavesItOnceDone() throws Exception {
    // A new cache file keeps this test's saved items apart from other tests.
    switchToNewFile("downloads.cache");
    PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    // Returns true once the download is started; the intent in autoplay is broadcast when it
    // finishes.
    assertTrue(service.download(base + "one.mp3", false, true, autoplay));
    assertTrue(service.downloadFile(base + "two.mp3"));
    // Runs the two downloaders that were started.
    Host.runStartedServices();
    // The two DOWNLOADED broadcasts may come in either order; each TO_PATH file must match AUDIO
    // exactly.
    for (int i = 0; i < 2; i++) {
      String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }
    // The autoplay intent goes out as an ordinary app broadcast, not a local one, so it is looked
    // up in the application's broadcasts.
    assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    assertTrue(service.isSaved(base + "one.mp3"));
    assertEquals(CacheItem.State.DOWNLOADED, service.getItem(base + "two.mp3").state);
    // Once both downloads are done, the service leaves the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());

    // A second run picks up the saver, which is started only after the downloads finish, and its
    // SAVED broadcast names the cache file.
    Host.runStartedServices();
    assertEquals("downloads.cache", host.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(context.getFileStreamPath("downloads.cache").exists());

    // A key that is already saved is not fetched again: downloadFile returns true and
    // ALREADY_IN_CACHE carries the path it already has.
    assertTrue(service.downloadFile(base + "one.mp3"));
    assertEquals(service.getItemPath(base + "one.mp3"),
            host.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aFailedFetchGivesTheDownloadersMessage() throws Exception {
    switchToNewFile("failed.cache");
    // This path gets a 404 from the server, and the next one gets a text/html reply.
    service.downloadFile(base + "missing.mp3");
    service.downloadFile(base + "page.html");
    Host.runStartedServices();
    // The two downloaders run side by side, so their answers come in either order.
    String messages = host.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE")
            + host.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
    // Each ERROR broadcast carries the downloader's message in its FILE extra; the joined text is
    // also the failure message.
    assertTrue(messages, messages.contains("HTTP 404") && messages.contains("text/html"));
    assertEquals(CacheItem.State.ERROR, service.getItem(base + "page.html").state);
    // The failed item keeps a path, but no file is left at it.
    assertFalse(new File(service.getItemPath(base + "page.html")).exists());
  }

  @Test
  public void aSavedCacheFileLoadsBack() throws Exception {
    switchToNewFile("saved.cache");
    service.setItemKeep("key", true);
    // Progress 30 and state CANCELLED are stored before saving, so the reload can be checked
    // against them.
    service.setItemStateAt("key", 30, CacheItem.State.CANCELLED);
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
    save.putExtra(P + "extra.FILENAME", "saved.cache");
    // Saving through a start command starts the saver, which the next line runs.
    service.onStartCommand(save, 0, 2);
    Host.runStartedServices();
    host.await(P + "AudioCache.broadcast.SAVED");

    // As in a new process: the map is no longer in memory.
    AudioCacheService.registerMap("saved.cache", null);
    // Another file becomes current first, so switching back to saved.cache loads it from the file
    // written above.
    switchToNewFile("other.cache");
    service.switchCache("saved.cache", false);
    Host.runStartedServices();
    assertEquals("saved.cache", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(service.isSaved("key"));
    // Progress and state both come back from the file unchanged.
    assertEquals(30, service.getItem("key").progress);
    assertEquals(CacheItem.State.CANCELLED, service.getItem("key").state);
  }

  @Test
  public void aLoadOfAFileBeingSavedWaitsForTheSave() throws Exception {
    switchToNewFile("busy.cache");
    service.setItemKeep("key", true);
    // Starts the saver for busy.cache without running it yet.
    service.saveFile("busy.cache");
    Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class);
    load.putExtra(P + "extra.FILENAME", "busy.cache");
    service.onStartCommand(load, 0, 2);
    // The load command starts no loader while the save is pending, so the saver is the only
    // service started.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
    Host.runStartedServices();
    host.await(P + "AudioCache.broadcast.SAVED");
    // After SAVED arrives, this run picks up the loader that was held back.
    Host.runStartedServices();
    assertEquals("busy.cache", host.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
  }

  @Test
  public void anOldCacheFileIsMergedAndDeleted() throws Exception {
    switchToNewFile("old.cache");
    service.setItemKeep("old", true);
    service.saveFile("old.cache");
    Host.runStartedServices();
    host.await(P + "AudioCache.broadcast.SAVED");
    // Drops old.cache from memory, so the merge below must read it from disk.
    AudioCacheService.registerMap("old.cache", null);

    switchToNewFile("new.cache");
    service.setItemKeep("new", true);
    // The loader is started directly, with MERGE_AND_DELETE set, while new.cache is the current
    // file.
    Intent merge = new Intent(context, AudioCacheLoader.class);
    merge.putExtra(P + "extra.FILENAME", "old.cache");
    merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
    context.startService(merge);
    Host.runStartedServices();
    host.await(P + "AudioCache.broadcast.LOADED");
    // After the merge, the current map holds the keys of both files.
    assertTrue(service.isSaved("old") && service.isSaved("new"));
    // The old file is deleted after LOADED, so the main looper is run for up to 5 seconds until
    // the file is gone.
    for (long end = System.currentTimeMillis() + 5000; context.getFileStreamPath("old.cache").exists() && System.currentTimeMillis() < end; )
      shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(context.getFileStreamPath("old.cache").exists());
    // After the delete, the preference notfound_old.cache is set to true.
    assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
  }

  @Test
  public void aDownloadFinishedUnderAnotherFileIsRecordedThere() throws Exception {
    switchToNewFile("first.cache");
    service.downloadFile(base + "late.mp3");
    // Takes the downloader's start intent off the queue, so the switch below does not run it.
    Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    switchToNewFile("second.cache");
    // The download now runs while second.cache is current.
    context.startService(download);
    Host.runStartedServices();
    host.await(P + "FileDownloader.broadcast.DOWNLOADED");
    // Runs the services started in answer to the downloader's DOWNLOADED broadcast.
    Host.runStartedServices();
    String path = host.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    assertTrue(new File(path).exists());
    // The finished item is not added to second.cache, the current map.
    assertFalse(service.containsItem(base + "late.mp3"));

    // Drops first.cache from memory, so the reload below reads it from disk.
    AudioCacheService.registerMap("first.cache", null);
    service.switchCache("first.cache", false);
    Host.runStartedServices();
    host.await(P + "AudioCache.broadcast.LOADED");
    assertTrue(service.isSaved(base + "late.mp3"));
    // The item is recorded in first.cache, the file that was current when it was requested, with
    // the same path.
    assertEquals(path, service.getItemPath(base + "late.mp3"));
  }
}
