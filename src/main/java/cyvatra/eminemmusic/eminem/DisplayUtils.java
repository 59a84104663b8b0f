/*
 * Gives layout code two display facts: a resource flag for dynamic grid columns and the display's
 * shorter side in pixels.
 */
package cyvatra.eminemmusic.eminem;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
  private DisplayUtils() {
  }

  /**
   * Whether a grid's columns follow its width: the bool resource use_dynamic_columns.
   */
  public static boolean useDynamicColumns(Context context) {
    return context.getResources().getBoolean(R.bool.use_dynamic_columns);
  }

  /**
   * The width, in pixels, for which a grid's given column count is meant: the display's portrait
   * width, its smaller side.
   */
  public static int getBaseWidth(Context context) {
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    // Example: a 1080 by 1920 display gives 1080 in either orientation.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
