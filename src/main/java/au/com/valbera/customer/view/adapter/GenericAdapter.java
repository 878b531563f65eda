/*
 * Backs a ListView with a list of DataHolder objects: the adapter only counts, indexes and hands
 * out holders, while each holder builds or refreshes its own row through the Context given at
 * construction. Callers append with addDataHolders or empty the list with clearDataHolders, and
 * both make the list redraw.
 */
package au.com.valbera.customer.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over DataHolders: each holder creates its row once and updates it when the row
 * is reused.
 */
public class GenericAdapter extends BaseAdapter {

    private Context mContext;

    private List<DataHolder> mDataHolders = new ArrayList<>();

    public GenericAdapter(Context context) {
        mContext = context;
    }

    public void addDataHolders(List<DataHolder> dataHolders) {
        mDataHolders.addAll(dataHolders);
        notifyDataSetChanged();
    }

    public void clearDataHolders() {
        mDataHolders.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataHolders.size();
    }

    @Override
    public DataHolder getItem(int position) {
        return mDataHolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the holders themselves, so two holders reporting the same id give the
        // list duplicate ids.
        return mDataHolders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataHolder holder = mDataHolders.get(position);
        // A null convertView means no recycled row is available, so the holder creates one;
        // otherwise the recycled row is refilled in place and returned as is.
        if (convertView == null) {
            return holder.onCreateView(mContext, position, holder.getData());
        }
        holder.onUpdateView(mContext, position, convertView, holder.getData());
        return convertView;
    }
}
