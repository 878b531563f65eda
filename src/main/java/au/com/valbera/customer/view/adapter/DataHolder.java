/*
 * Base for one list entry: it keeps a data object and an id fixed at construction, and subclasses
 * supply view creation and later refresh through the two abstract hooks.
 */
package au.com.valbera.customer.view.adapter;

import android.content.Context;
import android.view.View;

public abstract class DataHolder {

    private int mId;

    private Object mData = null;

    public DataHolder(final Object data) {
        mData = data;
        // Identity hash code serves as this holder's id
        mId = super.hashCode();
    }

    public int getId() {
        return mId;
    }

    public Object getData() {
        return mData;
    }

    /**
     * Always 0 here; subclasses override it to give entries different view kinds.
     */
    public int getType() {
        return 0;
    }

    public abstract View onCreateView(Context context, int position, Object data);

    public abstract void onUpdateView(Context context, int position, View v, Object data);

}
