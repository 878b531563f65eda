/*
 * Builds a compound form field from several parts: a TextInputLayout with a floating hint wraps an
 * edit field created at construction. Around it sit an optional left icon and left label, an
 * underline view, and an error row below with text and an icon. The attribute-taking constructor
 * inflates the frame, and getAttrs reads the styleable attributes, builds the edit field and
 * applies sizes, colours and visibilities. At runtime the underline colour follows state:
 * MyFocusChangeListener switches it between hint and normal colours unless an error is showing,
 * setBaseError switches it to the error colour or back, and MyEditTextWatcher clears the error
 * once non-empty text is entered into a focusable field. Whether an error is showing is read back
 * from the error row's visibility, and both inner listeners forward their events to an optional
 * outside listener held in a public field.
 */
package au.com.valbera.customer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.valbera.customer.R;

/**
 * 通用界面编辑框
 */
public class ComplexEditText extends LinearLayout {

	public EditTextWatcher editTextWatcher;
	public OnFocusChangeListener focusChangeListener;
	private TextInputLayout mInputLayout;
	Context mContext;

	private TextView baseTextView;
	private ImageView mIvHint;
	private LinearLayout mLayoutHint;
	private MyEditText editText;
	private View viewLine;
	private Drawable errorImage;
	private Drawable leftDrawable;
	private ImageView leftImageView;
	private TextView leftTextView;

	private int editTextColor = 0;
	private int editGravity;
	private int errorGravity;
	private int editTextSize;
	private int imeOptions;
	private int editHeight;
	private int editWidth;
	private int editTextRightMargin;
	private int inputType;
	/** line **/
	private int baseLineNormalColor = 0;
	private int baseLineVisible = 0;
	private int baseLineErrorColor = 0;
	/** leftImage **/
	private int leftImageVisible;
	private int leftImageHeight;
	private int leftImageWidth;
	/** leftText **/
	private int leftTextVisible;
	private int leftTextColor;
	private int leftTextSize;
	/** 提示 **/
	private int baseHintErrorTextColor;
	private int baseHintTextSize;
	private String editHints;
	private int editPaddingTop;
	private int editPaddingBottom;
	private int editMaxLength;

	/**
	 * Builds only the empty layout; the children are inflated solely by the three-argument
	 * constructor, so the view fields stay null here.
	 */
	public ComplexEditText(Context context) {
		super(context);

	}

	public ComplexEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public ComplexEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		// Attaches the inflated frame to this view so the findViewById lookups below can find its
		// children.
		LayoutInflater.from(mContext).inflate(R.layout.view_textinputlayout, this);

		mInputLayout = findViewById(R.id.generic_inputlayout);
		viewLine = findViewById(R.id.generic_line);
		baseTextView = findViewById(R.id.generic_tv_hint);
		mLayoutHint = findViewById(R.id.generic_layout_hint);
		mIvHint = findViewById(R.id.generic_iv_hint);
		leftImageView = findViewById(R.id.generic_editleft_image);
		leftTextView = findViewById(R.id.generic_editleft_text);
		getAttrs(context, attrs, defStyle);

	}

	@SuppressLint("RestrictedApi")
	private void getAttrs(Context context, AttributeSet attrs, int defStyleAttr) {

		// All setup, including creation of the edit field, happens inside this check, so with null
		// attrs no edit field is created.
		if (attrs != null) {

			TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.ComplexEditText, 0, 0);
			editTextColor = typedArray.getColor(R.styleable.ComplexEditText_cet_editTextColor,
					getResources().getColor(R.color.generic_name_color));
			inputType = typedArray.getInt(R.styleable.ComplexEditText_cet_inputType, InputType.TYPE_CLASS_TEXT);
			editGravity = typedArray.getInt(R.styleable.ComplexEditText_cet_editGravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			errorGravity = typedArray.getInt(R.styleable.ComplexEditText_cet_errorGravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			imeOptions = typedArray.getInt(R.styleable.ComplexEditText_cet_imeOptions, EditorInfo.IME_ACTION_NEXT);
			editTextSize = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editTextSize, 0);
			editHeight = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editHeight, 0);
			editWidth = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editWidth, 0);
			editHints = typedArray.getString(R.styleable.ComplexEditText_cet_editHint);

			/** 分线参数 **/
			baseLineNormalColor = typedArray.getColor(R.styleable.ComplexEditText_cet_baseLineNormalColor, getResources().getColor(R.color.dark_gray));
			baseLineErrorColor = typedArray.getColor(R.styleable.ComplexEditText_cet_baseLineErrorColor, getResources().getColor(R.color.generic_error_color));
			// The values 0, 1 and 2 are mapped further down to VISIBLE, INVISIBLE and GONE.
			baseLineVisible = typedArray.getInt(R.styleable.ComplexEditText_cet_baseLineVisible, 0);

			/** 提示参数 **/
			baseHintErrorTextColor = typedArray.getColor(R.styleable.ComplexEditText_cet_baseHintErrorTextColor, getResources().getColor(R.color.generic_error_color));
			baseHintTextSize = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_baseHintTextSize, 0);

			/** 编辑框图表参数 **/
			errorImage = typedArray.getDrawable(R.styleable.ComplexEditText_cet_baseErrorImage);

			/** 左侧图片参数 **/
			leftDrawable = typedArray.getDrawable(R.styleable.ComplexEditText_cet_leftDrawable);
			leftImageWidth = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_leftImageWidth, 0);
			leftImageHeight = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_leftImageHeight, 0);
			// The default View.GONE is 8, which matches none of the 0, 1, 2 branches below, so an
			// unset attribute leaves the view with its layout-defined visibility.
			leftImageVisible = typedArray.getInt(R.styleable.ComplexEditText_cet_leftImageVisible, View.GONE);

			/** 左侧文本参数 **/
			leftTextSize = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_leftTextSize, 0);
			leftTextColor = typedArray.getColor(R.styleable.ComplexEditText_cet_leftTextViewColor, getResources().getColor(R.color.generic_name_color));
			leftTextVisible = typedArray.getInt(R.styleable.ComplexEditText_cet_isLeftTextVisible, View.GONE);
			/** 其他参数 **/
			editTextRightMargin = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editRightMargin, 0);
			editPaddingTop = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editPaddingTop, 0);
			editPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.ComplexEditText_cet_editPaddingBottom, 0);
			editMaxLength = typedArray.getInt(R.styleable.ComplexEditText_cet_editMaxLength, 0);
			typedArray.recycle();

			// Reads standard TextInputLayout attributes from the same tag by raw index, to set up
			// the password toggle and the hint text style.
			TypedArray a;
			a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.TextInputLayout, 0, 0);

			final boolean passwordToggleEnabled = a.getBoolean(13, false);
			final Drawable toggleDrawable = a.getDrawable(12);

			if (toggleDrawable != null) {
				mInputLayout.setPasswordVisibilityToggleDrawable(toggleDrawable);
			}
			mInputLayout.setPasswordVisibilityToggleEnabled(passwordToggleEnabled);
			if (passwordToggleEnabled) {
				// Negative right padding pulls the layout's right edge 10dp outward when the
				// toggle is on; at density 3.0 that is -30px.
				mInputLayout.setPadding(0, 0, -dp2px(getContext(), 10), 0);
			}

			final int hintAppearance = a.getResourceId(10, -1);
			if (hintAppearance != -1) {
				mInputLayout.setHintTextAppearance(hintAppearance);
			}
			a.recycle();

			// Inflated without a parent and added later with explicit LayoutParams, so layout_
			// attributes on the root of view_edittext are not used.
			editText = (MyEditText) LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null);
			editText.setTextColor(editTextColor);
			editText.setInputType(inputType);
			editText.setGravity(editGravity);

			// Padding is applied only if either value is set, and left and right padding are then
			// forced to 0.
			if (editPaddingTop != 0 || editPaddingBottom != 0) {
				editText.setPadding(0, editPaddingTop, 0, editPaddingBottom);
			}

			// A length of 0 or less means no limit; a value of 11, for example, installs a filter
			// that refuses input beyond the 11th character.
			if (editMaxLength > 0) {
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editMaxLength) });
			}

			((LinearLayout.LayoutParams) leftImageView.getLayoutParams()).gravity = editGravity;

			editText.setImeOptions(imeOptions);

			if (!TextUtils.isEmpty(editHints)) {
				mInputLayout.setHint(editHints);
			}

			if (editTextSize != 0) {
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);
			}

			// These are installed before any outside listener exists. They do their own underline
			// and error work and forward events only when the public fields are non-null.
			editText.setEditTextWatcher(new MyEditTextWatcher());
			editText.setOnFocusChangeListener(new MyFocusChangeListener());

			int width = editWidth != 0 ? editWidth : LinearLayout.LayoutParams.MATCH_PARENT;
			// An unset width fills the parent. An unset height defaults to 54dp: at density 2.0
			// that is 54 × 2.0 + 0.5 = 108.5, truncated to 108px.
			int height = (editHeight != 0) ? editHeight : dp2px(getContext(), 54);
			LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(width, height);
			if (editTextRightMargin > 0)
				editParams.rightMargin = editTextRightMargin;

			mLayoutHint.setGravity(errorGravity);
			mInputLayout.addView(editText, editParams);

			if (baseHintTextSize != 0)
				baseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHintTextSize);

			if (leftDrawable != null)
				leftImageView.setImageDrawable(leftDrawable);
			if (leftImageHeight != 0)
				((LinearLayout.LayoutParams) leftImageView.getLayoutParams()).height = leftImageHeight;
			if (leftImageWidth != 0)
				((LinearLayout.LayoutParams) leftImageView.getLayoutParams()).width = leftImageWidth;
			if (leftImageVisible == 0)
				leftImageView.setVisibility(View.VISIBLE);
			if (leftImageVisible == 1)
				leftImageView.setVisibility(View.INVISIBLE);
			if (leftImageVisible == 2)
				leftImageView.setVisibility(View.GONE);

			if (leftTextVisible == 0)
				leftTextView.setVisibility(View.VISIBLE);
			if (leftTextVisible == 1)
				leftTextView.setVisibility(View.INVISIBLE);
			if (leftTextVisible == 2)
				leftTextView.setVisibility(View.GONE);

			if (leftTextSize != 0)
				leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);

			leftTextView.setTextColor(leftTextColor);
			((LinearLayout.LayoutParams) leftTextView.getLayoutParams()).gravity = editGravity;


			if (baseLineVisible == 0)
				viewLine.setVisibility(View.VISIBLE);
			if (baseLineVisible == 1)
				viewLine.setVisibility(View.INVISIBLE);
			if (baseLineVisible == 2)
				viewLine.setVisibility(View.GONE);
			mInputLayout.postInvalidate();
			invalidate();

		}
	}

	public void setLeftImage(int resId) {
		leftImageView.setImageResource(resId);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
	 */
	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Divides by scaledDensity, which includes the user's font scale, and adds 0.5 before
		// truncating so the result rounds to the nearest value: 42px at 3.0 gives 14 + 0.5 = 14.5,
		// so 14.
		return (int) (pxValue / fontScale + 0.5f);
	}

	private int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding as px2sp but with density, which ignores font scale; the +0.5
		// rounds positive values to the nearest pixel.
		return (int) (dpValue * scale + 0.5f);
	}

	public int getFontHeight(float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// fm.top is negative, so descent - top spans from the tallest glyph's top to the descent
		// line. With top -37.1 and descent 9.8 this gives ceil(46.9) = 47, returned as 49.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	/**
	 * Only recolours the underline and leaves the error row as it is. A colour of 0 counts as
	 * unset here and in setBaseError.
	 */
	public ComplexEditText setErrorLine() {
		if (baseLineErrorColor != 0)
			viewLine.setBackgroundColor(baseLineErrorColor);
		return this;
	}

	public ComplexEditText setBaseError(String error) {
		// Null or empty text clears the error: the row goes INVISIBLE but keeps its space, and the
		// underline returns to the normal colour. The error icon's own visibility is not reset; it
		// is hidden only along with its row.
		if (TextUtils.isEmpty(error)) {
			mLayoutHint.setVisibility(View.INVISIBLE);

			if (baseLineNormalColor != 0)
				viewLine.setBackgroundColor(baseLineNormalColor);

			return this;
		}
		mLayoutHint.setVisibility(View.VISIBLE);

		// Falls back to the error colour resource when the attribute resolved to 0.
		baseTextView.setTextColor(baseHintErrorTextColor != 0 ? baseHintErrorTextColor : getResources().getColor(R.color.generic_error_color));
		baseTextView.setText(error);

		if (baseLineErrorColor != 0)
			viewLine.setBackgroundColor(baseLineErrorColor);

		// The icon is shown only when one came from the attributes or from setErrorImage.
		if (errorImage != null) {
			mIvHint.setVisibility(View.VISIBLE);
			mIvHint.setImageDrawable(errorImage);
		}
		return this;
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		editText.setOnEditorActionListener(l);
	}

	public void setEditFocusChangeListener(OnFocusChangeListener l) {
		this.focusChangeListener = l;
		// Installs a fresh MyFocusChangeListener, which reads the focusChangeListener field on
		// each event.
		editText.setOnFocusChangeListener(new MyFocusChangeListener());
	}

	public class MyFocusChangeListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// A visible error row counts as an active error. In that case the underline keeps its
			// error colour and the event is only forwarded.
			boolean hasError = mLayoutHint.getVisibility() == View.VISIBLE;

			if (hasError) {
				if (focusChangeListener != null)
					focusChangeListener.onFocusChange(v, hasFocus);
				return;
			}

			if (hasFocus) {
				viewLine.setBackgroundColor(getResources().getColor(R.color.generic_hint_color));
			} else {
				// On focus loss the stored normal colour is applied even when it is 0, which is
				// transparent.
				viewLine.setBackgroundColor(baseLineNormalColor);
			}

			if (focusChangeListener != null)
				focusChangeListener.onFocusChange(v, hasFocus);

		}
	}

	/**
	 * Shows the error row with this icon without changing its text. The drawable is kept so later
	 * setBaseError calls reuse it.
	 */
	public ComplexEditText setErrorImage(int resId) {
		mLayoutHint.setVisibility(View.VISIBLE);
		mIvHint.setVisibility(View.VISIBLE);
		errorImage = getResources().getDrawable(resId);
		mIvHint.setImageDrawable(errorImage);
		mIvHint.setVisibility(View.VISIBLE);
		return this;
	}

	public ComplexEditText setLeftText(String leftText) {
		// Empty text leaves the label and its visibility unchanged.
		if (TextUtils.isEmpty(leftText)) {
			return this;
		}
		leftTextView.setText(leftText);
		leftTextView.setVisibility(View.VISIBLE);
		return this;
	}

	public String getEditTextStr() {
		return editText.getText().toString();
	}

	public void setEditText(String text) {
		editText.setText(text);
	}

	public EditText getEditText() {
		return editText;
	}

	public void setEditTextWatcher(EditTextWatcher editTextWatcher) {
		this.editTextWatcher = editTextWatcher;
		// Stores the outside watcher; the MyEditTextWatcher passed down forwards events to it
		// through that field.
		this.editText.setEditTextWatcher(new MyEditTextWatcher());
	}

	public class MyEditTextWatcher implements EditTextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (editTextWatcher != null)
				editTextWatcher.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (editTextWatcher != null)
				editTextWatcher.onTextChanged(s, start, before, count);

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Non-empty text in a focusable field clears any error, which sets the normal
			// underline colour. The next line then overrides it with the hint colour, so this
			// order decides the final colour.
			if (s.toString().length() > 0 && getEditText().isFocusable()) {
				setBaseError("");
				viewLine.setBackgroundColor(getResources().getColor(R.color.generic_hint_color));
			}

			if (editTextWatcher != null)
				editTextWatcher.afterTextChanged(s);

		}
	}

	/**
	 * Outside callback with the three TextWatcher methods; MyEditTextWatcher relays events to it.
	 */
	public interface EditTextWatcher {

		public void beforeTextChanged(CharSequence s, int start, int count, int after);

		public void onTextChanged(CharSequence s, int start, int before, int count);

		public void afterTextChanged(Editable editable);

	}

}
