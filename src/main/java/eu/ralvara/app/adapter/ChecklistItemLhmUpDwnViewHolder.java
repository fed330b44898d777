/*
 * Binds a checklist row that holds two numeric values and edits both in one dialog. Tapping the
 * row opens a dialog with two number fields, prefilled from the row's current texts. Accepting the
 * dialog writes both values back into the row and reports them to the listener through
 * on2ValuesChanged. Focusing the row hides the soft keyboard.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemLhmUpDwnViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    public TextView value;
    private ImageView iconUp;
    private ImageView icon_down;
    private final TextView asteriskTextView;
    private final TextView label;

    public TextView value2;
    private final View entireView;
    /**
     * Set on every bind; the accept handler reads it inside onPositiveButtonClicked when reporting
     * the two values.
     */
    ChecklistItem mChecklistItem;

    public ChecklistItemLhmUpDwnViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        entireView = itemView;
        iconUp = itemView.findViewById(R.id.icon_up);
        icon_down = itemView.findViewById(R.id.icon_down);
        value = itemView.findViewById(R.id.value1);
        value2 = itemView.findViewById(R.id.value2);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        label = itemView.findViewById(R.id.label);
    }


    @Override
    public void onBind(ChecklistItem item, boolean enabled, boolean compulsoryItem) {
        // The item is kept in a field for the accept handler, which reports against the item that
        // was bound when the dialog was opened.
        mChecklistItem = item;
        // The item's unique id is stored as the view tag.
        itemView.setTag(item.getUniqueId());
        label.setText(item.getName());
        value.setText(item.getValue());
        value2.setText(item.getValue2());

        // INVISIBLE rather than GONE keeps the asterisk's space, so labels line up whether or not
        // the item is compulsory.
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

        // A new listener is installed on each bind, so the dialog always captures the item and
        // views of the latest bind.
        entireView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View weightEntryView = View.inflate(v.getContext(), R.layout.dialog_lhm_input, null);
                final EditText editText = weightEntryView.findViewById(R.id.value1);
                // TYPE_CLASS_NUMBER gives a digits-only keyboard, so signs and decimal points
                // cannot be typed.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(value.getText());
                // The cursor is placed after the prefilled text, so typing appends to the current
                // value.
                editText.setSelection(value.getText().length());

                final EditText editText2 = weightEntryView.findViewById(R.id.value2);
                editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText2.setText(value2.getText());
                editText2.setSelection(value2.getText().length());
                TextView labelInput = weightEntryView.findViewById(R.id.label);
                labelInput.setText(label.getText());

                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                        .setCancelable(true)
                        .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, (dialog, which) -> {
                            // The field is pointed at the item this listener captured while the
                            // values are reported, then restored, so the field again names the
                            // currently bound item.
                            ChecklistItem boundItem = mChecklistItem;
                            mChecklistItem = item;
                            onPositiveButtonClicked(editText, editText2);
                            mChecklistItem = boundItem;
                        })
                        .setView(weightEntryView)
                        .create();
                alertDialog.setCanceledOnTouchOutside(true);
                if(alertDialog.getWindow() != null) {
                    // The keyboard is shown as soon as the dialog opens, and the window pans
                    // instead of resizing to keep the focused field visible.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                alertDialog.show();
            }
        });

        entireView.setEnabled(enabled);
        entireView.setFocusable(true);
        entireView.setFocusableInTouchMode(true);

        // Returning false lets the touch go on to the click listener; the focus request only
        // triggers the keyboard-hiding handler below.
        entireView.setOnTouchListener( (v,event) -> {
            entireView.requestFocus();
            return false;
        });

        entireView.setOnFocusChangeListener((view, b) -> {
            if(b) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // The arrow icons follow the enabled flag, but the holder gives them no click handling.
        iconUp.setEnabled(enabled);
        icon_down.setEnabled(enabled);
    }

    /**
     * An empty field becomes "0", so the listener never receives an empty string. Example: first
     * field empty and second "12" gives val1 "0" and val2 "12".
     */
    private void onPositiveButtonClicked(final EditText editText, final EditText editText2) {
        String val1 = StringUtils.isEmpty(editText.getText().toString()) ? "0" : editText.getText().toString();
        String val2 = StringUtils.isEmpty(editText2.getText().toString()) ? "0" : editText2.getText().toString();
        value.setText(val1);
        value2.setText(val2);
        mListener.on2ValuesChanged(mChecklistItem, val1, val2);
    }
}
