package au.com.valbera.customer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging: a row image follows the finger, and the row under
 * the finger is exchanged with the dragged one when the listener allows it.
 */
public class DragListView extends ListView {

    /**
     * Decides where a drag may start, prepares the row image and accepts each exchange.
     */
    public abstract static class SimpleAnimationDragItemListener {

        /** x and y are the touch point in the list's coordinates. */
        public abstract boolean canDrag(View itemView, int x, int y);

        public abstract void beforeDrawingCache(View itemView);

        public abstract Bitmap afterDrawingCache(View itemView, Bitmap bitmap);

        public abstract boolean canExchange(int targetposition, int startposition);
    }

    private SimpleAnimationDragItemListener mListener;

    private Bitmap mDragBitmap;
    private int mDragPosition = INVALID_POSITION;
    // Distance from the dragged row's top to the touch point, kept while dragging.
    private int mTouchOffset;
    private int mTouchY;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragItemListener(SimpleAnimationDragItemListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mListener != null && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View itemView = getChildAt(position - getFirstVisiblePosition());
        if (itemView == null || !mListener.canDrag(itemView, x, y)) {
            return false;
        }
        mListener.beforeDrawingCache(itemView);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, itemView.getWidth()), Math.max(1, itemView.getHeight()), Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(bitmap));
        mDragBitmap = mListener.afterDrawingCache(itemView, bitmap);
        mDragPosition = position;
        mTouchOffset = y - itemView.getTop();
        mTouchY = y;
        // The drag keeps the gesture from a scrolling or swiping parent.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mTouchY = (int) ev.getY();
                int target = pointToPosition((int) ev.getX(), mTouchY);
                if (target != INVALID_POSITION && target != mDragPosition && mListener.canExchange(target, mDragPosition)) {
                    mDragPosition = target;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                mDragBitmap = null;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mTouchY - mTouchOffset, null);
        }
    }
}
