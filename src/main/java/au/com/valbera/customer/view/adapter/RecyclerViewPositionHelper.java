/*
 * Walks the children a RecyclerView's layout manager currently has attached, in the manager's
 * child order, and returns the adapter position of the first one whose decorated bounds overlap
 * the area between the top and bottom padding.
 */
package au.com.valbera.customer.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Finds the adapter position of the first row of a RecyclerView that shows on screen, whatever its
 * layout manager.
 */
public class RecyclerViewPositionHelper {

    private final RecyclerView recyclerView;

    RecyclerViewPositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * The only public way to build a helper, so a null view fails here rather than on the first
     * lookup.
     */
    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        if (recyclerView == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewPositionHelper(recyclerView);
    }

    /**
     * Returns RecyclerView.NO_POSITION when no row is visible.
     */
    public int findFirstVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // Overlap uses strict bounds: with top padding 10, height 500 and bottom padding 20
            // the band is 10 to 480, so a child whose decorated bottom is exactly 10 is skipped.
            if (layoutManager.getDecoratedBottom(child) > top && layoutManager.getDecoratedTop(child) < bottom) {
                return recyclerView.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
