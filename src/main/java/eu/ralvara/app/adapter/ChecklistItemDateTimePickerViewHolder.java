/*
 * Edits one checklist item as two read-only fields, a date and a time, backed by one stored value
 * of the form "dd.MM.yyyy HH:mm" that is split on spaces. Tapping either field hides the soft
 * keyboard and opens a dialog seeded from the matching part, or from the current date or time when
 * that part is missing or fails strict parsing. The picked part is joined with the other part,
 * which also falls back to now. The result goes through setNewValues and updateValue to the
 * listener, and onValuesChanged and onValueChanged run only if onValueUpdated returns true. onBind
 * stores the item the pickers read, so a bind must come before any tap.
 */
package eu.ralvara.app.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChecklistItemDateTimePickerViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

	LinearLayout input_date;
	public EditText dateValue;
	ChecklistItem mChecklistItem;
	private final TextView asteriskTextView;
	private TextInputLayout dateLabel;
	LinearLayout input_time;
	public EditText timeValue;
	private TextInputLayout timeLabel;

	public ChecklistItemDateTimePickerViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(view, listener, adapter);

		this.asteriskTextView = view.findViewById(R.id.asterisk);

		this.input_date = view.findViewById(R.id.input_date);
		if (this.input_date != null) {
			this.dateValue = this.input_date.findViewById(R.id.value);
			// hide default keyboard on click and open date picker
			if (this.dateValue != null) {
				this.dateValue.setOnClickListener(v -> {
					hideKeyboard(v);
					openDatePicker();
				});
			}

			this.dateLabel = this.input_date.findViewById(R.id.label);
			if (this.dateLabel != null) {
				// no start icon in date picker
				this.dateLabel.setStartIconDrawable(null);
			}
		}

		this.input_time = view.findViewById(R.id.input_time);
		if (this.input_time != null) {
			this.timeValue = this.input_time.findViewById(R.id.value);
			// hide default keyboard on click and open time picker
			if (this.timeValue != null) {
				this.timeValue.setOnClickListener(v -> {
					hideKeyboard(v);
					openTimePicker();
				});
			}

			this.timeLabel = this.input_time.findViewById(R.id.label);
			if (this.timeLabel != null) {
				// no start icon in time picker
				this.timeLabel.setStartIconDrawable(null);
			}
		}
	}

	@Override
	public void onBind(ChecklistItem item, boolean isEnabled, boolean isVisible) {
		mChecklistItem = item;

		// The name is split on single spaces: the first word becomes the date hint and the second
		// the time hint. A one-word name clears the time hint, and any words after the second are
		// not shown.
		String[] labels = splitName(item);
		if (labels != null) {
			dateLabel.setHint(labels[0]);
			timeLabel.setHint(labels.length > 1 ? labels[1] : null);
		}
		itemView.setTag(item.getUniqueId());
		// A null value empties both fields; a value without a space fills only the date field and
		// leaves the time field empty.
		if (item.getValue() != null) {
			dateValue.setText(getDateFromValue(item.getValue()));
			timeValue.setText(getTimeFromValue(item.getValue()));
		} else {
			dateValue.setText(null);
			timeValue.setText(null);
		}
		this.asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

		// disable sublayouts
		input_date.setEnabled(isEnabled);
		dateValue.setEnabled(isEnabled);
		dateLabel.setEnabled(isEnabled);
		// handle click
		dateValue.setFocusable(true);
		dateValue.setFocusableInTouchMode(true);
		// Returning false lets the touch reach the field's own handling, so the constructor's
		// click listener still opens the picker after focus is taken.
		dateValue.setOnTouchListener((v, event) -> {
			dateValue.requestFocus();
			return false;
		});

		// disable sublayouts
		input_time.setEnabled(isEnabled);
		timeValue.setEnabled(isEnabled);
		timeLabel.setEnabled(isEnabled);
		// handle click
		timeValue.setFocusable(true);
		timeValue.setFocusableInTouchMode(true);
		timeValue.setOnTouchListener((v, event) -> {
			timeValue.requestFocus();
			return false;
		});

		// These focus handlers get the input method service from the application object rather
		// than the row's context.
		dateValue.setOnFocusChangeListener((v, hasFocus) -> {
			// hide default keyboard
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) Application.getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		timeValue.setOnFocusChangeListener((v, hasFocus) -> {
			// hide default keyboard
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) Application.getInstance()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	private void openDatePicker() {
		// Months arrive 0-based, so monthOfYear 11 and day 5 become "05.12." plus the year. The
		// time half is kept from the stored value or taken as the current HH:mm.
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
			int m = monthOfYear + 1;
			if (m > 12 || dayOfMonth > 31) {
				return;
			}

			String mStr = m > 9 ? String.valueOf(m) : "0" + m;
			String dStr = dayOfMonth > 9 ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
			String newDate = new StringBuilder().append(dStr).append(".").append(mStr).append(".").append(year).toString();
			setNewValues(newDate, getTimeOrNow());
		};

		String[] dateParts = null;
		String dateValueOrToday = getDateValueOrToday();
		if (dateValueOrToday != null) {
			dateParts = dateValueOrToday.split("\\.");
		}

		if (dateParts != null && dateParts.length == 3) {
			int year = Integer.parseInt(dateParts[2]);
			int month = Integer.parseInt(dateParts[1]) - 1;    // 0-based
			int day = Integer.parseInt(dateParts[0]);

			DatePickerDialog dlg = new DatePickerDialog(itemView.getContext(), DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day);

			// no future dates
			dlg.getDatePicker().setMaxDate(System.currentTimeMillis());

			dlg.show();
		}
	}

	private void openTimePicker() {
		// Hours and minutes are zero-padded, so 9 and 5 give "09:05". The date half is kept or
		// replaced by today, so picking only a time still stores a full value.
		TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> {
			// set time even if date did not change
			if (hourOfDay <= 24 && minute <= 59) {
				String hStr = hourOfDay > 9 ? String.valueOf(hourOfDay) : "0" + hourOfDay;
				String mStr = minute > 9 ? String.valueOf(minute) : "0" + minute;
				String newTime = new StringBuilder().append(hStr).append(":").append(mStr).toString();
				setNewValues(getDateOrToday(), newTime);
			}
		};

		String[] timeParts = null;
		String timeValueOrNow = getTimeValueOrNow();
		if (timeValueOrNow != null) {
			timeParts = timeValueOrNow.split(":");
		}

		// The dialog opens only when the time text splits into exactly two colon-separated parts;
		// the last argument, true, selects the 24-hour clock.
		if (timeParts != null && timeParts.length == 2) {
			int h = Integer.parseInt(timeParts[0]);
			int m = Integer.parseInt(timeParts[1]);
			TimePickerDialog dlg = new TimePickerDialog(itemView.getContext(), DatePickerDialog.THEME_HOLO_LIGHT, timeSetListener, h, m, true);
			dlg.show();
		}
	}

	/**
	 * Both fields are rewritten and the combined value goes to the listener, which stores it on
	 * the item and counts it as a change.
	 */
	private void setNewValues(String newDate, String newTime) {
		// Both fields show the new parts even if the listener later declines the combined value.
		timeValue.setText(newTime);
		dateValue.setText(newDate);

		// Joined with a single space so getDateFromValue and getTimeFromValue can split it apart
		// again on the next bind or pick.
		String newValue = newDate + " " + newTime;
		updateValue(newValue);

		hideKeyboard(dateValue);
		hideKeyboard(timeValue);

		dateValue.clearFocus();
		timeValue.clearFocus();
	}

	/**
	 * Used after a date pick: returns the stored time if it parses strictly as HH:mm, otherwise
	 * the current time in that format.
	 */
	private String getTimeOrNow() {
		String sourceValue = getTimeFromValue(mChecklistItem.getValue());
		if (!StringUtils.isEmpty(sourceValue) && !isInvalidTimeFormat(sourceValue)) {
			return sourceValue;
		}

		// if there is no time, use now
		Date now = new Date();
		String format = "HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(now);
	}

	/**
	 * Used after a time pick: returns the stored date if it parses strictly as dd.MM.yyyy,
	 * otherwise today in that format.
	 */
	private String getDateOrToday() {
		String sourceValue = getDateFromValue(mChecklistItem.getValue());
		if (!StringUtils.isEmpty(sourceValue) && !isInvalidDateFormat(sourceValue)) {
			return sourceValue;
		}

		// if there is no date, use today's
		Date now = new Date();
		String format = "dd.MM.yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(now);
	}

	private String getDateValueOrToday() {
		String sourceValue = getDateFromValue(mChecklistItem.getValue());

		// fail-safe: date value might not exist
		if (!StringUtils.isEmpty(sourceValue) && !isInvalidDateFormat(sourceValue)) {
			return sourceValue;
		}

		// if there is no date, use today's
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;    // 1-based
		int d = cal.get(Calendar.DAY_OF_MONTH);
		String mStr = m > 9 ? String.valueOf(m) : "0" + m;
		String dStr = d > 9 ? String.valueOf(d) : "0" + d;
		return new StringBuilder().append(dStr).append(".").append(mStr).append(".").append(y).toString();
	}

	/**
	 * Seeds the time dialog with the stored HH:mm part, or with the current hour of day (0–23) and
	 * minute, each padded to two digits.
	 */
	private String getTimeValueOrNow() {
		String sourceValue = getTimeFromValue(mChecklistItem.getValue());

		// fail-safe: time value might not exist
		if (!StringUtils.isEmpty(sourceValue) && !isInvalidTimeFormat(sourceValue)) {
			return sourceValue;
		}

		// if there is no time, use now
		Calendar cal = Calendar.getInstance();
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		String hStr = h > 9 ? String.valueOf(h) : "0" + h;
		String mStr = m > 9 ? String.valueOf(m) : "0" + m;
		return new StringBuilder().append(hStr).append(":").append(mStr).toString();
	}

	/**
	 * Non-lenient parsing rejects an out-of-range hour or minute instead of rolling it over; any
	 * ParseException marks the text invalid.
	 */
	private boolean isInvalidTimeFormat(String time) {
		String format = "HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false); // ensures strict format checking

		try {
			sdf.parse(time);
		} catch (ParseException e) {
			return true;
		}

		return false;
	}

	private boolean isInvalidDateFormat(String date) {
		String dateFormat = "dd.MM.yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setLenient(false); // ensures strict format checking

		try {
			sdf.parse(date);
		} catch (ParseException e) {
			return true;
		}

		return false;
	}

	/**
	 * Null is ignored, and nothing happens without a listener. The two change callbacks fire only
	 * when onValueUpdated reports that the listener took the value.
	 */
	private void updateValue(String value) {
		if (value != null) {
			if (mListener != null) {
				if (mListener.onValueUpdated(mChecklistItem, value)) {
					mListener.onValuesChanged();
					mListener.onValueChanged(mChecklistItem, value);
				}
			}
		}
	}

	private String[] splitName(ChecklistItem item) {
		if (item != null && item.getName() != null) {
			return item.getName().split(" ");
		}
		return null;
	}

	private String getDateFromValue(String value) {
		if (value != null) {
			// Returns the text before the first space, which is the date half of "dd.MM.yyyy
			// HH:mm"; a value with no space comes back whole.
			return value.split(" ")[0];
		}
		return null;
	}

	private String getTimeFromValue(String value) {
		if (value != null) {
			// Only a value containing a space has a time half, which is the second space-separated
			// token: "d t" gives "t", and "d" alone gives null.
			if (value.contains(" ")) {
				String[] split = value.split(" ");
				return split[1];
			}
		}
		return null;
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm =
			(InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
