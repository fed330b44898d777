/*
 * Shows one checklist item as a read-only date field. Tapping it hides the soft keyboard and opens
 * a holo-light date dialog, seeded from the item's stored dd.MM.yyyy value or from today when that
 * value is missing or fails strict parsing. A picked date goes back to the field in the same form
 * and is offered to the listener, and only a true result from onValueUpdated triggers
 * onValuesChanged and onValueChanged. The constructor wires the click handler once. onBind stores
 * the item the picker reads, so a row must be bound before it is tapped.
 */
package eu.ralvara.app.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Row holder for date items; the flag given at construction decides whether the picker may go
 * beyond the current moment.
 */
public class ChecklistItemDatePickerViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
	LinearLayout input;
	public EditText value;
	ChecklistItem mChecklistItem;
	private final TextView asteriskTextView;
	private TextInputLayout label;
	boolean mIsFutureDateAllowed;

	public ChecklistItemDatePickerViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener,
											 ChecklistAdapter adapter, boolean isFutureDateAllowed) {
		super(view, listener, adapter);
		mIsFutureDateAllowed = isFutureDateAllowed;
		// The field is found on the whole row first, then looked up again inside input_text when
		// that container exists, so the nested field wins.
		this.value = view.findViewById(R.id.value);

		this.asteriskTextView = view.findViewById(eu.ralvara.app.R.id.asterisk);

		this.input = view.findViewById(eu.ralvara.app.R.id.input_text);
		if (this.input != null) {
			this.value = this.input.findViewById(eu.ralvara.app.R.id.value);
			// hide default keyboard on click and open date picker
			if (this.value != null) {
				this.value.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard(v);
						openDatePicker();
					}
				});
			}

			this.label = this.input.findViewById(eu.ralvara.app.R.id.label);
			if (this.label != null) {
				// no start icon in date picker
				this.label.setStartIconDrawable(null);
			}
		}
	}

	@Override
	public void onBind(ChecklistItem item, boolean isEnabled, boolean isVisible) {
		mChecklistItem = item;

		itemView.setTag(item.getUniqueId());

		// Expects the layout to contain input, label and value, since they are used here directly.
		label.setHint(item.getName());
		value.setText(item.getValue());
		// INVISIBLE keeps the asterisk's space in the layout for items that are not compulsory.
		this.asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
		input.setEnabled(isEnabled);
		label.setEnabled(isEnabled);
		value.setEnabled(isEnabled);

		value.setFocusable(true);
		value.setFocusableInTouchMode(true);
		// Returning false lets the touch go on to the field's own handling, so the constructor's
		// click listener still opens the picker once focus is taken.
		value.setOnTouchListener((v, event) -> {
			value.requestFocus();
			return false;
		});

		value.setOnFocusChangeListener((v, hasFocus) -> {
			// hide default keyboard
			if (hasFocus) {
				hideKeyboard(v);
			}
		});
	}

	private void openDatePicker() {
		// The dialog reports months 0-based, so monthOfYear 2 and day 7 become "07.03." followed
		// by the year.
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
			int m = monthOfYear + 1;
			if (m > 12 || dayOfMonth > 31) {
				return;
			}

			String mStr = m > 9 ? String.valueOf(m) : "0" + m;
			String dStr = dayOfMonth > 9 ? String.valueOf(dayOfMonth) : "0" + dayOfMonth;
			String newValue = new StringBuilder().append(dStr).append(".").append(mStr).append(".").append(year).toString();
			// The field shows the new date before the listener is asked, so it keeps it even when
			// onValueUpdated returns false.
			value.setText(newValue);
			if (mListener != null) {
				if (mListener.onValueUpdated(mChecklistItem, newValue)) {
					mListener.onValuesChanged();
					mListener.onValueChanged(mChecklistItem, newValue);
				}
			}
		};

		String[] dateParts = null;
		String dateValueOrToday = getDateValueOrToday();
		if (dateValueOrToday != null) {
			dateParts = dateValueOrToday.split("\\.");
		}

		// The dialog is only shown when the text splits into exactly three dot-separated parts,
		// read as day, month and year.
		if (dateParts != null && dateParts.length == 3) {
			int year = Integer.parseInt(dateParts[2]);
			int month = Integer.parseInt(dateParts[1]) - 1;    // 0-based
			int day = Integer.parseInt(dateParts[0]);
			DatePickerDialog dlg = new DatePickerDialog(itemView.getContext(), DatePickerDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day);

			// future dates: up to 5 * 365 days ahead
			long maxDateInMillis = mIsFutureDateAllowed 
				? System.currentTimeMillis() + 157680000000L 
				: System.currentTimeMillis();
			// The limit counts from now, not from the chosen date: 157,680,000,000 ms is 5 × 365 ×
			// 86,400,000 ms, and with the flag off no day after today can be picked.
			dlg.getDatePicker().setMaxDate(maxDateInMillis);
			dlg.show();
		}
	}

	/**
	 * Returns the stored value if it parses strictly as dd.MM.yyyy, otherwise today's date
	 * zero-padded in that same form, so the caller always gets dot-separated text.
	 */
	private String getDateValueOrToday() {
		String sourceValue = mChecklistItem.getValue();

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
	 * Non-lenient parsing rejects values such as day 32 or month 13 instead of rolling them over,
	 * and any ParseException counts as invalid.
	 */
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

	private void hideKeyboard(View v) {
		InputMethodManager imm =
			(InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
