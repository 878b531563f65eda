/*
 * Text input that shows a clear icon at its right edge while it has focus and holds text, and
 * empties the field when that icon is tapped. init registers the view as its own touch, focus and
 * text listener. The overridden listener setters only store outside listeners, which the handlers
 * call after their own work. Text callbacks are passed on to editTextWatcher. setError is
 * overridden so that a null error also removes every compound drawable.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.UIUtils;

public class MyEditText extends TextInputEditText
        implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * Receives every text callback after the clear icon has been updated; null means none.
     */
    public ComplexEditText.EditTextWatcher editTextWatcher;

    private Context mContext;
    private Drawable mClearDrawable;//右边用于清空文本的叉叉图标
    private View.OnFocusChangeListener mOnFocusChangeListener;
    private View.OnTouchListener mOnTouchListener;

    public MyEditText(Context context) {
        super(context);
        init(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.mOnFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }

    private void init(Context context) {
        mContext = context;
        setHintTextColor(getResources().getColor(R.color.generic_hint_color));
        //EditText右边的小×
        mClearDrawable = ContextCompat.getDrawable(mContext, R.drawable.edt_del);

        //设置叉叉的大小（四个参数依次是：The left, top, right, and bottom bounds of the drawable）
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicHeight(), mClearDrawable.getIntrinsicHeight());
        // The icon starts hidden, and the bounds set above make it a square whose side is the
        // intrinsic height.
        setClearDrawableVisible(false);

        // The super setters are needed here because this class's own setters only store outside
        // listeners, so the view's handlers always run first.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    private void setClearDrawableVisible(boolean clearDrawableVisible) {
        mClearDrawable.setVisible(clearDrawableVisible, false);
        // The current drawables are read before setError below, since setError(null, null) clears
        // all four; the saved left, top and bottom drawables are then put back.
        Drawable[] compoundDrawables = getCompoundDrawables();
        Drawable right = clearDrawableVisible ? mClearDrawable : null;
        if (clearDrawableVisible) {
            // Showing the icon first removes any error and sets a 10 dp gap between the text and
            // the drawables.
            setError(null, null);
            setCompoundDrawablePadding(UIUtils.dip2px(mContext, 10));
        }
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], right, compoundDrawables[3]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int x = (int) event.getX();
        // The hit area is to the right of width minus right padding minus icon width; for example,
        // width 600, padding 20 and icon 48 give x above 532.
        if (mClearDrawable.isVisible() && x > getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
            // Down and move events are consumed as well, but only the lift clears the text.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                setText("");
            }
            //点击右边清空,消费了事件 否则无法清空
            return true;
        }
        // Touches outside the icon go to the outside listener; returning false leaves them to the
        // view's normal handling.
        if (mOnTouchListener != null && mOnTouchListener.onTouch(v, event)) {
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon appears only if there is text; on losing focus it is
            // always hidden.
            setClearDrawableVisible(getText().length() > 0);
        } else {
            setClearDrawableVisible(false);
        }

        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * 以下几个为edit的textListener
     *
     * @param s
     * @param start
     * @param before
     * @param count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes made while unfocused, such as setText from code, leave the icon hidden.
        if (isFocused()) {
            setClearDrawableVisible(s.length() > 0);
        }

        if (editTextWatcher != null) {
            editTextWatcher.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (editTextWatcher != null) {
            editTextWatcher.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editTextWatcher != null) {
            editTextWatcher.afterTextChanged(editable);
        }
    }

    public ComplexEditText.EditTextWatcher getEditTextWatcher() {
        return editTextWatcher;
    }

    public void setEditTextWatcher(ComplexEditText.EditTextWatcher editTextWatcher) {
        this.editTextWatcher = editTextWatcher;
    }

    /**
     * Null clears the error through super and then every compound drawable, including the clear
     * icon. An empty string puts only the given icon on the right, with no message. Any other text
     * goes to the normal error display.
     */
    @Override
    public void setError(CharSequence errorText, Drawable icon) {
        if (errorText == null) {
            super.setError(null, icon);
            setCompoundDrawables(null, null, null, null);
        } else if (errorText.toString().equals("")) {
            setCompoundDrawables(null, null, icon, null);
        } else {
            super.setError(errorText, icon);
        }
    }
}
