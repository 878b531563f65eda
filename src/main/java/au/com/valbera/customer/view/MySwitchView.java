/*
 * Image view that acts as an on/off switch, showing switch_on or switch_off to match its state.
 * Every constructor starts it off. setSwitch sets the state and reverse flips it, and both refresh
 * the image.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import au.com.valbera.customer.R;

public class MySwitchView extends AppCompatImageView {

    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
    /**
     * Holds only STATE_ON or STATE_OFF, which keeps the arithmetic in reverse within range.
     */
    private int state = STATE_OFF;

    public MySwitchView(Context context) {
        super(context);
        setSwitch(false);
    }

    public MySwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSwitch(false);
    }

    public MySwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSwitch(false);
    }

    private void setStateRes() {
        int resource = isSwitchOn() ? R.drawable.switch_on : R.drawable.switch_off;
        setImageResource(resource);
    }

    public boolean isSwitchOn() {
        return state == STATE_ON;
    }

    public void setSwitch(boolean on) {
        state = on ? STATE_ON : STATE_OFF;
        setStateRes();
    }

    public void reverse() {
        // With states 0 and 1, 1 - state toggles the value: 1 becomes 0 and 0 becomes 1.
        state = 1 - state;
        setStateRes();
    }

}
