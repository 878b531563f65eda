/*
 * Shows a full-width dialog pinned to the bottom of the screen, built from a fixed frame: a title,
 * a close control in the corner and a content area that callers fill through setView. The
 * constructor installs the frame and wires the close control to dismiss. back, resetClose and
 * setCloseListenrer later swap that control's icon or listener. The three standard setContentView
 * overloads throw, so the frame cannot be replaced.
 */
package au.com.valbera.customer.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;

/**
 * 通用的Dialog 顶部有关闭按钮 可自定义布局
 */

public class AlertDialog extends Dialog {

	private TextView title = null;
	private LinearLayout close;
	private ImageView ivCmd;
	private LinearLayout content = null;
	private Button confirmButton = null;
	private Context mContext;
	private TextView msg;

	public AlertDialog(Context context) {
		super(context);
		// Calls the superclass directly because this class's own setContentView overloads throw;
		// the frame must be in place before the findViewById lookups below.
		super.setContentView(R.layout.generic_dialog);
		mContext = context;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims what lies behind the dialog to half strength; dimAmount runs from 0 (no dimming) to
		// 1 (fully dark).
		lp.dimAmount = 0.5f;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setAttributes(lp);
		// Fully transparent, so only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setWindowAnimations(R.style.dialog_anim_style);
		// Touches outside the dialog do not cancel it, so the close control or code has to dismiss
		// it.
		setCanceledOnTouchOutside(false);
		title = findViewById(R.id.title);
		close = findViewById(R.id.layoutClose);
		content = findViewById(R.id.content);
		close.setOnClickListener(view -> {
			dismiss();
		});
		ivCmd = findViewById(R.id.ivCmd);
	}

	@Override
	public void setContentView(int resId) {
		throw new IllegalStateException("call setView instead.");
	}

	@Override
	public void setContentView(View view) {
		throw new IllegalStateException("call setView instead.");
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new IllegalStateException("call setView instead.");
	}

	@Override
	public void setTitle(CharSequence title) {
		// Null or empty titles are ignored and the text already shown stays.
		if (!TextUtils.isEmpty(title)) {
			this.title.setText(title);
		}
	}

	@Override
	public void setTitle(int resId) {
		// Zero or negative ids are skipped and the current title stays.
		if (resId > 0) {
			this.title.setText(resId);
		}
	}

	public void hideClose() {
		close.setVisibility(View.GONE);
	}

	/**
	 * A null listener is ignored, leaving icon and handler unchanged. Otherwise the control shows
	 * the back icon and runs only the given listener, which does not dismiss the dialog unless it
	 * does so itself.
	 */
	public void back(View.OnClickListener l) {
		if (l != null) {
			ivCmd.setImageResource(R.drawable.back);
			close.setOnClickListener(l);
		}
	}

	public void resetClose() {
		ivCmd.setImageResource(R.drawable.close);
		close.setOnClickListener(view -> {
			dismiss();
		});

	}

	public void setCloseListenrer(View.OnClickListener l) {
		if (l != null) {
			close.setOnClickListener(l);
		}
	}

	public void setView(View view) {
		// Clears the previous content first, so the content area holds one view at a time.
		content.removeAllViews();
		content.addView(view);
	}

	public void setView(int resId) {
		// Inflating with a null root means the layout_ attributes on the layout's root view are
		// not applied before addView.
		setView(LayoutInflater.from(getContext()).inflate(resId, null));
	}

}
