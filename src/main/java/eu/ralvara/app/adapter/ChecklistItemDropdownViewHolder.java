/*
 * Shows a checklist item as a spinner-like dropdown whose options come from the item's value, a
 * comma-separated list in which a trailing asterisk marks a preselected entry. The asterisk and
 * surrounding spaces are stripped for display and before a choice is reported. The starting text
 * comes from the index ChecklistItemHelper returns. A picked entry goes to the listener's
 * onValueUpdated, and only a true return fires onValuesChanged and onValueChanged. Clicks and
 * touches on the frame, container, label and field hide the soft keyboard and open the popup
 * unless the item is not editable.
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

public class ChecklistItemDropdownViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    public LinearLayout dropdown_item;
    private final TextInputLayout label;
    View frame;
    private final TextView asteriskTextView;
    private final AutoCompleteTextView value;

    public ChecklistItemDropdownViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener changeListener, ChecklistAdapter adapter) {
        super(itemView, changeListener, adapter);
        frame = itemView.findViewById(R.id.frame);
        dropdown_item = itemView.findViewById(R.id.dropdown_item);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        label = dropdown_item.findViewById(R.id.label);
        if (label!=null){
            label.setStartIconDrawable(null);
        }
        value = dropdown_item.findViewById(R.id.value);
    }

    @Override
    public void onBind(ChecklistItem item, boolean editable, boolean autoFocusSet) {
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        label.setHint(Html.fromHtml(item.getName()));
        // Entries keep their spaces and asterisk, e.g. "A, B*, C" gives "A", " B*" and " C"; the
        // adapter overrides below clean them only for display.
        String[] items = item.getValue().split(",");
        // getItem and getItemAtPosition still return the raw entries from items, so each place
        // that reads a selection strips the asterisk again itself.
        ArrayAdapter myAdapter = new ArrayAdapter<String>(itemView.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // a trailing '*' marks the preselected entry and is not displayed
                String itemText = items[position].trim();
                if (itemText.endsWith("*")) {
                    itemText = itemText.substring(0, itemText.length() - 1);
                }

                // text1 is overwritten after super.getView has filled it with the raw entry, so
                // the cleaned label is what the closed field shows.
                View view = super.getView(position, convertView, parent);
                ( (TextView) view.findViewById(android.R.id.text1)).setText(itemText);
                ( (TextView) view.findViewById(android.R.id.text1)).setTextColor(getContext().getResources().getColor(R.color.text_default));
                return view;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                String itemText = items[position].trim();
                if (itemText.endsWith("*")) {
                    itemText = itemText.substring(0, itemText.length() - 1);
                }
                View v = super.getDropDownView(position, convertView, parent);
                ( (TextView) v.findViewById(android.R.id.text1)).setText(itemText);
                return v;
            }
        };
        // Both overrides look up android.R.id.text1 in the row, so this layout must provide a
        // TextView with that id.
        myAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
        value.setAdapter(myAdapter);
        // Each starred entry sets the list selection in turn, so with several asterisks the last
        // one's index is the one left.
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().endsWith("*")) {
                value.setListSelection(i);
            }
        }

        // A negative index leaves the field's current text as it is.
        int selItemIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
        if (selItemIdx>=0) {
            // E.g. raw " B*" ends with an asterisk and becomes "B"; setText with false below sets
            // it without filtering the list.
            String selValue =  Objects.requireNonNull(myAdapter.getItem(selItemIdx)).toString();
            if (selValue.endsWith("*"))
                selValue = selValue.replace("*","").trim();
            value.setText(selValue, false);
        }

        value.setOnItemClickListener((parent, view, position, id) -> {
            String selectedValue_raw = parent.getItemAtPosition(position).toString();
            Trace.d("CLIH","ChecklistItemDropdownViewHolder->selectedValue_raw: " + selectedValue_raw );
            if (selectedValue_raw.endsWith("*")){
                selectedValue_raw=selectedValue_raw.replace("*", "").trim();
            }
            if (mListener!=null) {
                // On a false return no change events fire, and the field text is set to the chosen
                // entry without filtering.
                if (mListener.onValueUpdated(item,selectedValue_raw)) {
                    Trace.d("CLIH","ChecklistItemDropdownViewHolder->selectedValue: " + selectedValue_raw );
                    mListener.onValuesChanged();
                    mListener.onValueChanged(item, selectedValue_raw);
                } else {
                    Trace.d("CLIH","ChecklistItemDropdownViewHolder->selectedValue->noupdate");
                    value.setText(selectedValue_raw, false);
                }
            }
        });

        // Handle disabled item
        value.setEnabled(editable);
        dropdown_item.setEnabled(editable);
        label.setEnabled(editable);

        // make dropdown look like an spinner
        // show dropdown values on popUp
        value.setFocusable(true);
        value.setClickable(true);
        value.setFocusableInTouchMode(true);
        value.setCursorVisible(false);
        value.setShowSoftInputOnFocus(false);
        value.setKeyListener(null);

        View.OnClickListener showDropdownListener = v->{
            if (!editable) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            value.requestFocus();
            value.showDropDown();
        };

        frame.setOnClickListener(showDropdownListener);
        dropdown_item.setOnClickListener(showDropdownListener);
        label.setOnClickListener(showDropdownListener);
        value.setOnClickListener(showDropdownListener);

        // Returning true consumes every touch event, also for a non-editable item, so touches on
        // the field open the popup here on each event of the gesture rather than through the click
        // listener.
        value.setOnTouchListener((v, event) -> {
            if (!editable) {
                return true;
            }
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            value.requestFocus();
            value.showDropDown();
            return true;
        });

    }
}
