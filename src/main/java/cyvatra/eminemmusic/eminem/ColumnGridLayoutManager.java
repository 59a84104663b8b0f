/*
 * A GridLayoutManager that picks its column count from the RecyclerView's measured width when
 * DisplayUtils allows dynamic columns. On attach it keeps a weak reference to the view and sets
 * the span count from that reference. If the view has no width yet, a one-shot global layout
 * listener recomputes the count after layout. Detach clears the reference, so later computations
 * return the default unchanged.
 */
package cyvatra.eminemmusic.eminem;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null); //init with empty ref to avoid NPE

  protected int spanCount;

  /**
   * The count given at construction, for the base width; each recomputation starts from it.
   */
  protected final int defaultSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    defaultSpanCount = spanCount;
  }

  /**
   * Aims for a column width of base width divided by the default count and tries counts from the
   * default up to default plus eight, keeping the closest. With base 600, default 2 and parent
   * 1000, the ideal is 300: two columns give 500 (off by 200), three give 333 (off by 33), four
   * give 250 (off by 50), so the loop stops and returns 3.
   */
  protected final int computeSpanCount(int defaultColumns) {
    final RecyclerView recyclerView = recyclerViewRef.get();

    if (recyclerView == null)
      return defaultColumns;

    //doesn't work if currently zero
    if (recyclerView.getWidth() == 0) {
      final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

      // The listener recomputes once the view has a width; until then the default count is
      // returned.
      viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

      return defaultColumns;
    }

    final Context context = recyclerView.getContext();

    if (DisplayUtils.useDynamicColumns(context)) {
      final int parentWidth = recyclerView.getWidth();
      int minimumDifference = Integer.MAX_VALUE;
      int bestSpanCount = defaultColumns;
      final int idealColumnWidth = DisplayUtils.getBaseWidth(context) / defaultColumns;
      int lastDifference = minimumDifference;

      for (int spanCountFactor = 0; spanCountFactor < 9; spanCountFactor++) {
        final int candidateSpanCount = defaultColumns + spanCountFactor;
        final int candidateColumnWidth = parentWidth / candidateSpanCount;
        final int newDifference = Math.abs(candidateColumnWidth - idealColumnWidth);

        if (newDifference < minimumDifference) {
          minimumDifference = newDifference;
          bestSpanCount = candidateSpanCount;
        } else if (newDifference > lastDifference)
          break;

        lastDifference = newDifference;
      }

      return bestSpanCount;
    } else {
      return defaultColumns;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<>(view);

    // The constructor's count is passed as the default, so attaching again gives the same count.
    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // With the reference cleared, computeSpanCount returns its argument unchanged until the next
    // attach.
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The override keeps this copy in step with the superclass.
    this.spanCount = spanCount;
  }

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView v) {
      recyclerView = v;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so it runs once; releases below Jelly Bean only offer
      // the older method name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

      gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }
}
