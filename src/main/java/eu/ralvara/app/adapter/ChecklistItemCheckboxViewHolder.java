/*
 * Shows a yes/no checklist item as a checkbox, storing the values "true" and "false", with an
 * asterisk when the item is compulsory. When getiResIdDisabled is non-zero, the checkbox is
 * disabled and greyed and that resource's text is added under the name. Toggles go to
 * onValueUpdated first, and the change callbacks fire only if it returns true. As in the barcode
 * holder, a focusable frame takes focus on touch and hides the soft keyboard.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemCheckboxViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    private final TextView asteriskTextView;
    /**
     * Taken at construction so each enabled bind can restore the normal colours after a disabled
     * bind greyed the text of this recycled holder.
     */
    private final ColorStateList defaultTextColors;
    public CheckBox checkBox;
    public View frame;

    public ChecklistItemCheckboxViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        checkBox = itemView.findViewById(R.id.checkbox);
        defaultTextColors = checkBox.getTextColors();
        frame = itemView.findViewById(R.id.frame);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
    }

    @Override
    public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean focused) {
        // INVISIBLE rather than GONE keeps the asterisk's space, so names line up whether or not
        // an item is compulsory.
        asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        // drop the listener of a previously bound item before setting the recycled state
        checkBox.setOnCheckedChangeListener(null);
        // Only "true", in any letter case, checks the box; null or any other value leaves it
        // unchecked.
        checkBox.setChecked("true".equalsIgnoreCase(checklistItem.getValue()));
        // A resource id of 0 means the item is usable; any other value is a string resource shown
        // as a small second line.
        if (checklistItem.getiResIdDisabled() == 0) {
            checkBox.setText(Html.fromHtml(checklistItem.getName()));
            checkBox.setTextColor(defaultTextColors);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Moving focus to the frame first takes it from any edit text and, through the
                // frame's focus listener, hides the keyboard.
                frame.requestFocus();
                if (mListener != null) {
                    String strCheckbox = isChecked ? "true" : "false";

                    // onValueUpdated acts as a gate; only when it returns true are onValuesChanged
                    // and then onValueChanged called, in that order.
                    if (mListener.onValueUpdated(checklistItem, strCheckbox))
                    {
                        mListener.onValuesChanged();
                        mListener.onValueChanged(checklistItem, strCheckbox);
                    }
                }
            });
            checkBox.setEnabled(enabled);
        } else {
            String claim = checklistItem.getName() + "<br><small>" + Application.getInstance().getResources().getString(checklistItem.getiResIdDisabled()) + "</small>";
            checkBox.setText(Html.fromHtml(claim));
            checkBox.setTextColor(Application.getInstance().getResources().getColor(R.color.text_disabled));
            checkBox.setEnabled(false);
        }

        // The frame must be focusable in touch mode, or the requestFocus calls in the touch and
        // check handlers would not move focus to it.
        frame.setFocusable(true);
        frame.setFocusableInTouchMode(true);

        frame.setOnTouchListener((v, event) -> {
            frame.requestFocus();
            return false;
        } );

        frame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }
}
