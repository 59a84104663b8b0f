/*
 * Checks that ColumnGridLayoutManager raises its span count to fit a wide landscape list, keeps it
 * when the list is attached again, and leaves the given count in portrait.
 */
package cyvatra.eminemmusic.eminem;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
  /**
   * Builds a new activity each call, attaches the list attachments times with a layout pass each
   * time, and returns the span count that results.
   */
  private static int columnsAfterLayout(int attachments) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView list = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
    list.setLayoutManager(layoutManager);
    for (int i = 0; i < attachments; i++) {
      // Setting the same list as content again attaches it again.
      activity.setContentView(list);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return layoutManager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "w470dp-h320dp-land-mdpi")
  public void columnsFollowAWideList() {
    // Base width 320 for 2 columns: 160 a column, so 470 pixels hold 3.
    assertEquals(3, columnsAfterLayout(1));
    // Attached again, it keeps them.
    assertEquals(3, columnsAfterLayout(2));
  }

  @Test
  @Config(qualifiers = "w320dp-h470dp-port-mdpi")
  public void aPortraitListKeepsTheGivenCount() {
    // A width of 320 at 160 a column gives exactly 2 columns, the count given.
    assertEquals(2, columnsAfterLayout(1));
  }
}
