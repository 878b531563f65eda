/*
 * On-screen keypad with digit, delete and dot keys. onClick maps the tapped key's id to a string
 * and hands it to the callback set with setInputCallback. Taps arrive as "0" to "9", DEL or DOT,
 * and nothing is sent while no callback is set. showDot makes the dot key visible.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import au.com.valbera.customer.R;

public class MyNumberInputView extends LinearLayout implements View.OnClickListener {

    /**
     * Strings passed to the callback for the dot and delete keys, alongside the single-digit
     * strings.
     */
    public static final String DOT = ".";
    public static final String DEL = "DEL";

    Context mContext;
    IInputResult mResult;
    View vDot;

    public MyNumberInputView(Context context) {
        // This chains into the three-argument constructor, which already runs initView, so the
        // call below inflates the keypad again.
        this(context, null);
        mContext = context;
        initView();
    }

    public MyNumberInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        initView();
    }

    public MyNumberInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public void setInputCallback(IInputResult iResult) {
        mResult = iResult;
    }

    private void initView() {
        // The layout is inflated without a parent, so its layout params are set by hand on the
        // next line: full width, with height wrapping the keys.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_number_input, null, false);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.v0).setOnClickListener(this);
        view.findViewById(R.id.v1).setOnClickListener(this);
        view.findViewById(R.id.v2).setOnClickListener(this);
        view.findViewById(R.id.v3).setOnClickListener(this);
        view.findViewById(R.id.v4).setOnClickListener(this);
        view.findViewById(R.id.v5).setOnClickListener(this);
        view.findViewById(R.id.v6).setOnClickListener(this);
        view.findViewById(R.id.v7).setOnClickListener(this);
        view.findViewById(R.id.v8).setOnClickListener(this);
        view.findViewById(R.id.v9).setOnClickListener(this);
        view.findViewById(R.id.vDel).setOnClickListener(this);
        // Kept so that showDot can change the dot key's visibility later; it refers to the most
        // recently inflated keypad.
        vDot = view.findViewById(R.id.vDot);
        vDot.setOnClickListener(this);

        // initView can run more than once during construction (three times from the one-argument
        // constructor), so earlier keypads are removed and only one stays.
        this.removeAllViews();
        this.addView(view);
    }

    public void showDot() {
        vDot.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v0:
                input("0");
                break;
            case R.id.v1:
                input("1");
                break;
            case R.id.v2:
                input("2");
                break;
            case R.id.v3:
                input("3");
                break;
            case R.id.v4:
                input("4");
                break;
            case R.id.v5:
                input("5");
                break;
            case R.id.v6:
                input("6");
                break;
            case R.id.v7:
                input("7");
                break;
            case R.id.v8:
                input("8");
                break;
            case R.id.v9:
                input("9");
                break;
            case R.id.vDel:
                input(DEL);
                break;
            case R.id.vDot:
                input(DOT);
                break;
        }
    }

    private void input(String number) {
        if (mResult != null) {
            mResult.input(number);
        }
    }

    public interface IInputResult {
        void input(String number);
    }

}
