/*
 * RecyclerView adapter over an internal list of items of type T, where subclasses create the
 * GenericViewHolder instances. onBindViewHolder binds each item to its holder and stores the item
 * as the row's tag. It also routes each row click through onClick to the registered listener,
 * passing that item. setItems, addItems and clearItems change the list without calling
 * notifyDataSetChanged, unlike remove.
 */
package au.com.valbera.customer.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import au.com.valbera.customer.bean.ItemObj;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericRecycleAdapter<T> extends RecyclerView.Adapter<GenericViewHolder<T>> implements View.OnClickListener {

    /**
     * Never null; setItems and addItems copy the given elements in, so later changes to the
     * caller's list do not reach the adapter.
     */
    private List<T> mItems = new ArrayList<T>();
    public interface OnItemClickListener {
        void onItemClick(View view, Object tag);
    }

    protected OnItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The context argument is not stored.
     */
    public GenericRecycleAdapter(Context context) {
    }

    public void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    public void addItems(List<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void remove(T item) {
        if (mItems != null && !mItems.isEmpty() && item != null) {
            mItems.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live internal list, so edits made through it skip the adapter's notifications.
     */
    public List<T> getItems() {
        return mItems;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void onBindViewHolder(GenericViewHolder<T> holder, int position) {
        T currentItem = mItems.get(position);
        holder.bindHolder(currentItem);
        // The item is kept as the view's tag so onClick can pass it to the listener
        holder.itemView.setTag(currentItem);
        // Only a view without a positive id takes its position as id, so a view first bound at 3
        // and rebound at 7 keeps id 3, while one bound at 0 is reassigned each time.
        if (holder.itemView.getId() <= 0) {
            holder.itemView.setId(position);
        }
        holder.itemView.setOnClickListener(this);

    }

    @Override
    public int getItemViewType(int position) {
        T currentItem = mItems.get(position);
        if (currentItem != null) {
            // Only ItemObj items carry their own view type; null or other items use type 0.
            if (currentItem instanceof ItemObj) {
                return ((ItemObj)currentItem).type;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a listener is set.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, v.getTag());
        }
    }

}
