/*
 * Shows a date picker dialog with its own OK and Cancel buttons in an inflated layout and reports
 * the chosen date to an optional OnDateSetListener. The constructors chain to the full one, which
 * inflates the layout, wires both buttons to onClick and initialises the picker with the given
 * date. Passing showTitle as false hides the day column through hidePicker. OK reads the picker
 * and notifies before dismissing, Cancel only dismisses, and the picker's date is saved to and
 * restored from the dialog's state bundle.
 */
package au.com.valbera.customer.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import au.com.valbera.customer.R;

import java.lang.reflect.Field;

/**
 * 自定义datepicker dialog
 */
public class DatePickerDialog extends android.app.AlertDialog implements View.OnClickListener,
		DatePicker.OnDateChangedListener {

	private final DatePicker mDatePicker_start;
	private final OnDateSetListener mCallBack;

	private static final String START_YEAR = "start_year";
	private static final String START_MONTH = "start_month";
	private static final String START_DAY = "start_day";

	@Override
	public void onClick(View view) {
		// Cancel dismisses without notifying. OK notifies first, so the callback reads the picker
		// before the dialog closes.
		switch (view.getId()) {
		case R.id.dialog_cancel:
			dismiss();
			break;
		case R.id.dialog_ok:
			tryNotifyDateSet();
			dismiss();
			break;
		}
	}

	public static interface OnDateSetListener {

		/**
		 * @param view
		 *            The view associated with this listener.
		 * @param year
		 *            The year that was set.
		 * @param monthOfYear
		 *            The month that was set (0-11) for compatibility with
		 *            {@link java.util.Calendar}.
		 * @param dayOfMonth
		 *            The day of the month that was set.
		 */
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	public DatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		// Theme 0 falls back to the context's default dialog theme.
		this(context, 0, callBack, year, monthOfYear, dayOfMonth);
	}

	public DatePickerDialog(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		this(context, theme, callBack, year, monthOfYear, dayOfMonth, true);
	}

	public DatePickerDialog(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, boolean showTitle) {

		super(context, theme);
		mCallBack = callBack;
		Context themeContext = getContext();
		setIcon(0);
		LayoutInflater inflater = (LayoutInflater) themeContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.date_picker_dialog, null);
		setView(view);
		mDatePicker_start = (DatePicker) view.findViewById(R.id.datePickerStart);
		view.findViewById(R.id.dialog_ok).setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		mDatePicker_start.init(year, monthOfYear, dayOfMonth, this);
		if (!showTitle) {
			// Going by the code, false hides the day column and leaves month and year visible.
			hidePicker(mDatePicker_start);
		}
	}

	private void hidDay(DatePicker mDatePicker) {
		Class<?> pickerClass = mDatePicker.getClass();
		Field[] fields = pickerClass.getDeclaredFields();
		// getDeclaredFields lists only fields declared by the runtime class itself, so a
		// DatePicker subclass yields no match and nothing is hidden.
		for (Field field : fields) {
			if ("mDaySpinner".equals(field.getName())) {
				field.setAccessible(true);
				Object dayPicker = new Object();
				try {
					dayPicker = field.get(mDatePicker);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				((View) dayPicker).setVisibility(View.GONE);
			}
		}
	}

	public static void hidePicker(DatePicker datePicker) {
		Class<?> dpClass = datePicker.getClass();
		Field dayPickerField = null;
		Field monthPickerField = null;
		Field yearPickerField = null;
		try {
			// From Lollipop on, the day column is found by the platform's "day" view id instead of
			// by private fields. If the id or the view is missing nothing is hidden, and the
			// method returns in either case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int daySpinnerId = Resources.getSystem().getIdentifier(
						"day",
						"id",
						"android");

				if (daySpinnerId != 0) {
					View daySpinner = datePicker.findViewById(daySpinnerId);
					if (daySpinner != null) {
						daySpinner.setVisibility(View.GONE);
					}

				}
				// 新版本没有可反射的字段，找不到日选择器时直接返回
				return;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				// Private field names differ by API level. A missing field throws
				// NoSuchFieldException, which is printed and swallowed, leaving the picker
				// unchanged.
				dayPickerField = dpClass.getDeclaredField("mDaySpinner");
				monthPickerField = dpClass.getDeclaredField("mMonthSpinner");
				yearPickerField = dpClass.getDeclaredField("mYearSpinner");
			} else {
				dayPickerField = dpClass.getDeclaredField("mDayPicker");
				monthPickerField = dpClass.getDeclaredField("mMonthPicker");
				yearPickerField = dpClass.getDeclaredField("mYearPicker");
			}
			dayPickerField.setAccessible(true);
			monthPickerField.setAccessible(true);
			yearPickerField.setAccessible(true);
			View dayPicker = (View) dayPickerField.get(datePicker);
			View monthPicker = (View) monthPickerField.get(datePicker);
			View yearPicker = (View) yearPickerField.get(datePicker);
			dayPicker.setVisibility(View.GONE);
			monthPicker.setVisibility(View.VISIBLE);
			yearPicker.setVisibility(View.VISIBLE);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Reacts only to the picker from this dialog's layout, re-initialising it with the new
		// date and keeping this dialog as its listener.
		if (view.getId() == R.id.datePickerStart) {
			mDatePicker_start.init(year, monthOfYear, dayOfMonth, this);
		}

	}

	public DatePicker getDatePickerStart() {
		return mDatePicker_start;
	}

	public void updateStartDate(int year, int monthOfYear, int dayOfMonth) {
		mDatePicker_start.updateDate(year, monthOfYear, dayOfMonth);
	}

	private void tryNotifyDateSet() {
		if (mCallBack != null) {
			// Clearing focus first commits any value still being typed into a spinner before the
			// getters read it.
			mDatePicker_start.clearFocus();
			mCallBack.onDateSet(mDatePicker_start, mDatePicker_start.getYear(),
					mDatePicker_start.getMonth(),
					mDatePicker_start.getDayOfMonth());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// The month is stored as 0-11, the way the picker reports it.
		state.putInt(START_YEAR, mDatePicker_start.getYear());
		state.putInt(START_MONTH, mDatePicker_start.getMonth());
		state.putInt(START_DAY, mDatePicker_start.getDayOfMonth());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys missing from the bundle read as 0. The values go straight into init with this
		// dialog as the listener.
		int startYear = savedInstanceState.getInt(START_YEAR);
		int startMonth = savedInstanceState.getInt(START_MONTH);
		int startDay = savedInstanceState.getInt(START_DAY);
		mDatePicker_start.init(startYear, startMonth, startDay, this);
	}
}
