/*
 * Plain container for a row's child views and one tag object, separate from RecyclerView; it keeps
 * the array it receives and does no view lookup.
 */
package au.com.valbera.customer.view.adapter;

import android.view.View;

public class ViewHolder {

    /**
     * Null until views are given to the constructor or setParams.
     */
    protected View[] mParams = null;
    protected Object mTag = null;

    public ViewHolder (){

    }

    public ViewHolder(View... params) {
        this.mParams = params;
    }

    public void setParams(View... params) {
        this.mParams = params;
    }

    public View [] getParams() {
        return this.mParams;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

}
