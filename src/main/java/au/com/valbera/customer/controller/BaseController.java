/*
 * Keeps the context that subclasses use to build their requests.
 */
package au.com.valbera.customer.controller;

import android.content.Context;

public class BaseController {
    protected Context mContext;

    public BaseController(Context context) {
        mContext = context;
    }
}
