package cyvatra.eminemmusic.eminem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Acts for Android in the tests: records the local broadcasts of the given actions, and runs the
 * services that the code under test started, which Robolectric only records.
 */
class Host extends BroadcastReceiver {
  /**
   * Filled by onReceive during main-looper runs, and emptied one intent at a time by await.
   */
  private final List<Intent> received = new ArrayList<>();

  Host(String... actions) {
    IntentFilter filter = new IntentFilter();

    for (String action : actions) filter.addAction(action);

    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  /**
   * Stops recording; LocalBroadcastManager's instance outlives a test.
   */
  void close() {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    received.add(intent);
  }

  /**
   * Waits, running the main thread, for the next broadcast of action, and takes it.
   */
  Intent await(String action) {
    // Gives up after 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      // Local broadcasts are delivered on the main looper, so it must run before the buffer is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();

      for (Intent intent : received)
        if (action.equals(intent.getAction())) {
          // Removing during the for-each loop works only because the method returns at once.
          received.remove(intent);
          return intent;
        }

      try {
        // The short sleep gives worker threads time to finish and broadcast.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("no " + action);
    // Never reached, because fail throws; Java still requires a return here.
    return null;
  }

  /**
   * Starts every service that was started since the last call, as Android would.
   */
  @SuppressWarnings("unchecked")
  static void runStartedServices() throws ClassNotFoundException {
    // Takes recorded starts until none is left, so a start recorded while this loop runs is taken
    // too; the service class comes from the intent's component name.
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
      Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
              .create().startCommand(0, 1);
  }
}
