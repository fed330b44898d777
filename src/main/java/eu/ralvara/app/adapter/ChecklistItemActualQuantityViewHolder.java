/*
 * Binds one checklist item that takes a free number. It shows the name, marks compulsory items
 * with an asterisk and fills the number field from the item's value. When the field loses focus or
 * the keyboard's Done is pressed, commit hands the text to the listener's onValueUpdated. Only if
 * that returns true are onValuesChanged and then onValueChanged called, in that order.
 */
package eu.ralvara.app.adapter;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

/**
 * A quantity without an expected value: the item name and a number field. The number is passed
 * to the listener on focus loss and on Done.
 */
public class ChecklistItemActualQuantityViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    private final TextView label;
    private final EditText value;
    private final TextView asteriskTextView;

    public ChecklistItemActualQuantityViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        label = itemView.findViewById(R.id.label);
        value = itemView.findViewById(R.id.value);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
    }

    @Override
    public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean focused) {
        itemView.setTag(checklistItem.getUniqueId());
        label.setText(checklistItem.getName());
        asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        // The previous item's listeners are removed first so that the rebinding steps below
        // (setText, setEnabled, requestFocus) cannot reach a callback that commits into the item
        // this view showed before.
        value.setOnFocusChangeListener(null);
        value.setOnEditorActionListener(null);
        value.setText(checklistItem.getValue());
        // A disabled field gets TYPE_NULL, so the soft keyboard offers no input; an enabled field
        // accepts decimal numbers.
        value.setInputType(enabled ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        value.setEnabled(enabled);
        if (focused) {
            value.requestFocus();
        }
        // The listeners are attached only after the text and focus are set, so binding itself does
        // not trigger a commit.
        value.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                commit(checklistItem);
            }
        });
        value.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commit(checklistItem);
            }
            // Returning false leaves the Done action to its default handling, such as closing the
            // keyboard.
            return false;
        });
    }

    /**
     * Sends the field's current text, possibly empty. When the listener returns false, or no
     * listener is set, no one is told anything further.
     */
    private void commit(ChecklistItem checklistItem) {
        String inputValue = value.getText().toString();
        if (mListener != null && mListener.onValueUpdated(checklistItem, inputValue)) {
            mListener.onValuesChanged();
            mListener.onValueChanged(checklistItem, inputValue);
        }
    }
}
