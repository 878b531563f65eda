/*
 * Custom toolbar: a white, vertical LinearLayout that inflates the generic toolbar layout, puts a
 * dark gray divider line under it, and offers chainable setters for the title, the icons,
 * visibility and click handlers. Every constructor calls init, which looks up the child views that
 * all the setters use. By default the back button hides the soft keyboard and finishes the host
 * Activity. The back button starts shown and the command button starts hidden.
 */
package au.com.valbera.customer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;
import au.com.valbera.customer.util.UIUtils;

public class MyToolbar extends LinearLayout {
    View mContent, mDivider, mCmd, mBack;
    ImageView mCmdImg, mIvBack;
    TextView mTitle;
    Context mContext;

    public MyToolbar(Context context) {
        super(context);
        init(context);
    }

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(final Context context) {
        mContext = context;
        // Inflated without a parent, so the root attributes of the layout file are not applied;
        // addView below attaches it as the first child, above the divider.
        mContent = LayoutInflater.from(context).inflate(R.layout.generic_toolbar, null, false);
        mBack = mContent.findViewById(R.id.back);
        mIvBack = (ImageView) mContent.findViewById(R.id.ivBack);
        mCmd = mContent.findViewById(R.id.cmd);
        mCmdImg = (ImageView) mContent.findViewById(R.id.cmdImg);
        mTitle = (TextView) mContent.findViewById(R.id.title);

        setBackgroundColor(context.getResources().getColor(R.color.white));
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(mContent);

        // The divider is built in code and added second, so it sits under the content; its height
        // comes from a dimension resource.
        mDivider = new View(context);
        int dividerHeight = mContent.getResources().getDimensionPixelSize(R.dimen.divider_height_line);
        mDivider.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
        mDivider.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
        addView(mDivider);

        // Default back action: it does nothing unless the context is an Activity, and it hides the
        // keyboard before finishing that Activity.
        setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof Activity) {
                    UIUtils.hideSoftKeyboard((Activity) context);
                    ((Activity)context).finish();
                }
            }
        });

        hideBack(false);
        hideCmd(true);
    }

    public MyToolbar hideBack(boolean hide) {
        // INVISIBLE keeps the button's space, so the title does not shift when the button is
        // hidden.
        mBack.setVisibility(hide ? INVISIBLE : VISIBLE);
        return this;
    }

    public MyToolbar hideCmd(boolean hide) {
        mCmd.setVisibility(hide ? INVISIBLE : VISIBLE);
        return this;
    }

    public MyToolbar hideDivider(boolean hide) {
        // GONE, unlike the buttons, removes the divider's height from the layout.
        mDivider.setVisibility(hide ? GONE : VISIBLE);
        return this;
    }

    public MyToolbar hideBackAndCmd(boolean hide) {
        hideBack(hide);
        hideCmd(hide);
        return this;
    }

    public MyToolbar setTransparent() {
        // Paints only the inflated content with the theme color, removes the divider and swaps in
        // the white back icon.
        mContent.setBackgroundColor(getResources().getColor(R.color.theme_color));
        mDivider.setVisibility(View.GONE);
        mIvBack.setImageResource(R.drawable.back_white);
        return this;
    }

    public MyToolbar setTitle(int resId) {
        mTitle.setText(resId);
        return this;
    }

    public MyToolbar setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public MyToolbar setImgRes(int resId) {
        mCmdImg.setImageResource(resId);
        return this;
    }

    public MyToolbar setBackListener(OnClickListener listener) {
        // A null listener is ignored, so the previous handler (at first the default finish action)
        // stays in place.
        if (listener != null) {
            mBack.setOnClickListener(listener);
        }
        return this;
    }

    public MyToolbar setCmdListener(OnClickListener listener) {
        // Null is ignored here too, so a command listener cannot be cleared this way.
        if (listener == null) {
            return this;
        }
        mCmd.setOnClickListener(listener);
        return this;
    }
}
