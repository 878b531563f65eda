/*
 * Classic SmartRefreshLayout pull-to-refresh header that also reports drag progress to an optional
 * listener. onPulling and onReleasing first let the header update itself through super, then pass
 * the same arguments to the listener set with setDragHeaderListener. onReleased is not passed on.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

public class MyRefreshHeader extends ClassicsHeader{

    /**
     * Null until setDragHeaderListener is called; while it is null, drag callbacks only update the
     * header.
     */
    private OnDragHeaderListener mListener;

    public void setDragHeaderListener(OnDragHeaderListener listener ){
        mListener = listener ;
    }

    public MyRefreshHeader(Context context) {
        super(context);
    }

    public MyRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPulling(float percent, int offset, int headerHeight, int extendHeight ){
        super.onPulling(percent, offset, headerHeight, extendHeight);
        if( mListener != null ) {
            mListener.onPulling(percent, offset, headerHeight, extendHeight) ;
        }
    }

    @Override
    public void onReleasing(float percent, int offset, int headerHeight, int extendHeight ){
        super.onReleasing(percent, offset, headerHeight, extendHeight);
        if( mListener != null ) {
            mListener.onReleasing(percent, offset, headerHeight, extendHeight) ;
        }
    }

    @Override
    public void onReleased( RefreshLayout layout, int headerHeight, int extendHeight ){
        super.onReleased(layout, headerHeight, extendHeight);
    }

    /**
     * Receives the same percent, offset and height values the header gets, both while pulling and
     * while releasing.
     */
    public interface OnDragHeaderListener{

        void onPulling(float percent, int offset, int headerHeight, int extendHeight);

        void onReleasing(float percent, int offset, int headerHeight, int extendHeight);

    }
}
