/*
 * Shows one checklist item as a tap-only dropdown. Its choices come from the item's value, read as
 * a comma-separated list in which a trailing "*" marks an entry. onBind rebuilds an ArrayAdapter
 * that displays each entry trimmed and without its star, moves the list selection to starred
 * entries, and fills the field from the index ChecklistItemHelper returns. Picking an entry strips
 * its star and offers it to the listener, and the result of onValueUpdated decides whether the
 * change callbacks run. Taps on the frame, row, label or field hide the keyboard and open the
 * list, and the field cannot be typed into.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerel.rt.core.Trace;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.util.Objects;

public class ChecklistItemDropdownAdvancedViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
	public LinearLayout dropdown_item;
	public TextView label;
	View frame;
	private final TextView asteriskTextView;
	private final TextInputLayout dropdown_label;
	private final AutoCompleteTextView value;

	public ChecklistItemDropdownAdvancedViewHolder(View view, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
		super(view, listener, adapter);
		frame = view.findViewById(R.id.frame);
		dropdown_item = view.findViewById(R.id.dropdown_item);
		asteriskTextView = view.findViewById(R.id.asterisk);
		label = view.findViewById(R.id.label);
		dropdown_label = dropdown_item.findViewById(R.id.label);
		if (dropdown_label != null) {
			dropdown_label.setStartIconDrawable(null);
			dropdown_label.setHint(null);
		}
		value = dropdown_item.findViewById(R.id.value);
	}

	@Override
	public void onBind(ChecklistItem item, boolean isEnabled, boolean isVisible) {
		this.asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
		// The name is parsed as HTML, so markup in it is rendered rather than shown as tags.
		this.label.setText(Html.fromHtml(item.getName()));

		// get list items from source
		if (item.getValue() != null) {
			// The array keeps surrounding spaces and stars, and only the views trim and unstar
			// them: "A, B*" displays "A" and "B" while the adapter items stay "A" and " B*".
			String[] items = item.getValue().split(",");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_list_item_1, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					String itemValueRaw = items[position];
					itemValueRaw = itemValueRaw.trim();    // trim from source
					String itemValueToShow = itemValueRaw;
					if (itemValueRaw.endsWith("*")) {
						itemValueToShow = itemValueRaw.substring(0, itemValueRaw.length() - 1);
					}
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(android.R.id.text1)).setText(itemValueToShow);
					((TextView) view.findViewById(android.R.id.text1)).setTextColor(getContext().getResources().getColor(R.color.text_default));
					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					String itemValueRaw = items[position];
					itemValueRaw = itemValueRaw.trim();    // trim from source
					String itemValueToShow = itemValueRaw;
					if (itemValueRaw.endsWith("*")) {
						itemValueToShow = itemValueRaw.substring(0, itemValueRaw.length() - 1);
					}
					View view = super.getDropDownView(position, convertView, parent);

					//set value to show textview
					((TextView) view.findViewById(android.R.id.text1)).setText(itemValueToShow);
					return view;
				}
			};
			adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
			value.setAdapter(adapter);

			// for items that end on *, move the selection to their index
			for (int i = 0; i < items.length; i++) {
				String itemValue = items[i].trim();    // trim
				if (itemValue.endsWith("*")) {
					value.setListSelection(i);
				}
			}

			int idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
			if (idx >= 0) {
				// getItem returns the raw entry. Only a starred entry is cleaned, with every star
				// removed and the result trimmed; an unstarred entry keeps its spaces.
				String selectedItemRaw = Objects.requireNonNull(adapter.getItem(idx));
				if (selectedItemRaw.endsWith("*")) {
					selectedItemRaw = selectedItemRaw.replace("*", "").trim();
				}
				value.setText(selectedItemRaw, false);    // disabled filtering to show all items in dropdown list
			}
		}

		// add listener
		value.setOnItemClickListener((parent, view, position, id) -> {
			// The raw entry arrives here, so " B*" becomes "B" before it reaches the listener,
			// while an unstarred entry is passed on untrimmed.
			String selectedValue = parent.getItemAtPosition(position).toString();
			Trace.d("CLIH", "ChecklistItemDropdownAdvancedViewHolder->selectedValue_raw: " + selectedValue);

			if (selectedValue.endsWith("*")) {
				selectedValue = selectedValue.replace("*", "").trim();
			}

			if (mListener != null) {
				if (mListener.onValueUpdated(item, selectedValue)) {
					Trace.d("CLIH", "ChecklistItemDropdownAdvancedViewHolder->selectedValue: " + selectedValue);
					mListener.onValuesChanged();
					mListener.onValueChanged(item, selectedValue);
				} else {
					Trace.d("CLIH", "ChecklistItemDropdownAdvancedViewHolder->selectedValue->noupdate");
					// When the listener declines the value, the field text is still set to the
					// cleaned choice, without filtering the list.
					value.setText(selectedValue, false);
				}
			}
		});

		value.setEnabled(isEnabled);
		dropdown_label.setEnabled(isEnabled);
		dropdown_item.setEnabled(isEnabled);
		label.setEnabled(isEnabled);

		// handle click
		value.setFocusable(true);
		value.setClickable(true);
		value.setFocusableInTouchMode(true);
		value.setCursorVisible(false);
		// Together with the null key listener and hidden cursor, this makes the field a picker
		// that never raises the soft keyboard or accepts typing.
		value.setShowSoftInputOnFocus(false);
		value.setKeyListener(null);

		View.OnClickListener clickListener = (v) -> {
			// Captures isEnabled from this bind; the listeners are replaced on every bind, so the
			// check follows the latest state.
			if (!isEnabled) return;

			// hide keyboard
			InputMethodManager imm =
				(InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			value.requestFocus();

			value.showDropDown();
		};

		frame.setOnClickListener(clickListener);
		dropdown_item.setOnClickListener(clickListener);
		label.setOnClickListener(clickListener);
		value.setOnClickListener(clickListener);
		// Returning true consumes every touch event, so touches never reach the field's own
		// handling or its click listener. Each event hides the keyboard and shows the list, and a
		// disabled row swallows touches.
		value.setOnTouchListener((v, event) -> {
			if (!isEnabled) return true;

			// hide keyboard
			InputMethodManager imm =
				(InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			value.requestFocus();

			value.showDropDown();
			return true;
		});
	}
}
