package au.com.valbera.customer.util;

import android.view.View;

/**
 * A view's position within its parent, translation included.
 */
public class ViewUtil {

    public static int getX(View view) {
        return (int) view.getX();
    }

    public static int getY(View view) {
        return (int) view.getY();
    }
}
