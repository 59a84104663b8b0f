package cyvatra.eminemmusic.eminem;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "cyvatra.eminemmusic.eminem.";
  private static final String KEY = "http://127.0.0.1/music/a.mp3";

  private final Context context = RuntimeEnvironment.getApplication();
  private Host host;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  @SuppressWarnings("unchecked")
  public void startAndBind() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new Host(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR");
    Intent start = new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class);
    controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
  }

  @After
  public void stop() {
    controller.destroy();
    host.close();
  }

  private String cachedFile(String key, String name) throws IOException {
    File file = new File(service.getCachePath(), name);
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
    assertFalse(service.containsItem(KEY));
    assertEquals(CacheItem.State.READY, service.getItem(KEY).state);
  }

  @Test
  public void boundServiceSetsAndQueriesItems() throws IOException {
    service.setItemState(KEY, CacheItem.State.DOWNLOADING);
    Intent change = host.await(P + "AudioCache.broadcast.STATUS_CHANGE");
    assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
    assertEquals(KEY, change.getStringExtra(P + "extra.FILE"));
    assertTrue(service.containsItem(KEY));

    service.setItemStateAt(KEY, 40, CacheItem.State.ERROR);
    assertEquals("ERROR", host.await(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    assertEquals(40, service.getItem(KEY).progress);
    service.setItemProgress(KEY, 70);
    assertEquals(70, service.getItem(KEY).progress);

    assertFalse(service.isSaved(KEY));
    String path = cachedFile(KEY, "a.mp3");
    assertTrue(service.isSaved(KEY));
    assertEquals(path, service.getItemPath(KEY));
    assertEquals("a.mp3", service.getItemName(KEY));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
    String path = cachedFile(KEY, "a.mp3");
    Intent delete = new Intent(P + "AudioCache.action.DELETE", null, context, AudioCacheService.class);
    delete.putExtra(P + "extra.FROM_URI", KEY);
    service.onStartCommand(delete, 0, 2);
    Intent deleted = host.await(P + "AudioCache.broadcast.DELETED");
    assertEquals(KEY, deleted.getStringExtra(P + "extra.FROM_URI"));
    assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isSaved(KEY));

    // A folder that holds a file can't be deleted as a file.
    String folder = cachedFile("http://127.0.0.1/b.mp3", "b.mp3");
    new File(folder).delete();
    new File(folder, "inside").mkdirs();
    assertTrue(service.deleteFile("http://127.0.0.1/b.mp3"));
    Intent error = host.await(P + "AudioCache.broadcast.ERROR");
    assertEquals(context.getString(R.string.unable_to_delete_file, folder), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    assertTrue(service.isSaved("http://127.0.0.1/b.mp3"));
  }

  @Test
  public void aFullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    String path = cachedFile(KEY, "a.mp3");
    for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) service.setItemKeep("key" + i, true);
    assertFalse(service.containsItem(KEY));
    assertFalse(new File(path).exists());
    assertEquals(KEY, host.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    assertTrue(service.containsItem("key1"));
  }

  @Test
  public void downloadWithoutStorageStartsNothing() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertFalse(service.downloadFile(KEY));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }
}
