/*
 * Base holder for GenericRecycleAdapter that wraps a row view; subclasses fill it from one item in
 * bindHolder.
 */
package au.com.valbera.customer.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class GenericViewHolder<T> extends RecyclerView.ViewHolder {

    public GenericViewHolder(View v) {
        super(v);
    }

    public abstract void bindHolder(T item);

}
