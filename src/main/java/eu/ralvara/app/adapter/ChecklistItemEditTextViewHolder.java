/*
 * Binds a checklist item to a text field whose input type, filters and height follow the item's
 * value type. Edited text goes to the listener's onValueUpdated, and only a true return fires
 * onValuesChanged and onValueChanged. This happens when the field loses focus or the Done action
 * arrives, and for multiline items also after every text change. The one TextWatcher kept in a
 * field is removed before the new item's text is set, so a recycled row does not report that text
 * against the item it showed before.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerel.android.util.PartialRegexInputFilter;
import com.google.android.material.textfield.TextInputLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemEditTextViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {

    private TextInputLayout label;
    private TextView headerLabel;
    private final TextView asteriskTextView;
    public EditText value;
    LinearLayout input;
    private TextWatcher textWatcher;

    /**
     * headerLabel is looked up only when headerAbove is set; otherwise it stays null and the
     * STRING_ADVANCED case shows no header text.
     */
    public ChecklistItemEditTextViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener changeListener,
                                           ChecklistAdapter adapter, boolean headerAbove) {
        super(itemView, changeListener, adapter);
        input = itemView.findViewById(R.id.input_text);
        if (headerAbove){
            headerLabel = itemView.findViewById(R.id.header_label);
        }
        // onBind uses input, value and label without null checks, so a layout bound here needs
        // input_text with value and label inside it.
        if (input!=null) {
            value = input.findViewById(R.id.value);
            label = input.findViewById(R.id.label);
            if (label!=null){
                label.setStartIconDrawable(null);
            }
        }
        asteriskTextView = itemView.findViewById(R.id.asterisk);
    }

    @Override
    public void onBind(final ChecklistItem checklistItem, boolean enabled, boolean autoFocus) {
        itemView.setTag(checklistItem.getUniqueId());
        label.setHint(checklistItem.getName());
        if (textWatcher != null) {
            value.removeTextChangedListener(textWatcher);
        }
        value.setText(checklistItem.getValue());
        asteriskTextView.setVisibility(checklistItem.isCompulsory() ? View.VISIBLE : View.INVISIBLE);

        switch (checklistItem.getValueType()) {
            case INTEGER: {
                value.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
            case DOUBLE: {
                // The two flags occupy different bits, so adding them gives the same value as
                // OR-ing them.
                value.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            }
            case DATE_TIME: {
                value.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
                InputFilter[] filters = new InputFilter[1];
                // The pattern describes day.month.year hour:minute, with one- or two-digit parts
                // and a four-digit year, separated by dots, a space and a colon.
                filters[0] = new PartialRegexInputFilter("\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s\\d{1,2}\\:\\d{1,2}");
                value.setFilters(filters);
                break;                
            }

            case STRING_ML:
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) input.getLayoutParams();
                float scale = itemView.getContext().getResources().getDisplayMetrics().density;
                // 100 density-independent pixels converted to pixels and truncated: at density 2.0
                // the row gets 200 px.
                lp.height = (int) (scale * 100);
                input.setLayoutParams(lp);
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                value.setSingleLine(false);
                break;
            case STRING_ADVANCED:
                // The name, read as HTML, moves to the header above the field, and the floating
                // hint is cleared.
                if (headerLabel!=null){
                    headerLabel.setText(Html.fromHtml(checklistItem.getName()));
                }
                label.setHint(null);
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                value.setSingleLine(true);
                break;
            default: {
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                value.setSingleLine(true);
                break;
            }
        }
        
        if (autoFocus)
            value.requestFocus();
            
        // Only focus loss commits; gaining focus reads the text and does nothing with it.
        value.setOnFocusChangeListener((v, hasFocus) -> {
            String inputValue = value.getText().toString();
            if (!hasFocus && mListener != null) {
                if (mListener.onValueUpdated(checklistItem, inputValue)) {
                    mListener.onValuesChanged();
                    mListener.onValueChanged(checklistItem, inputValue);
                }
            }
        });

        // TYPE_NULL is set after the switch so it overrides the type chosen there; since the
        // switch sets the type on every bind, a re-enabled recycled row gets its proper type back.
        if (!enabled) {
            value.setInputType(InputType.TYPE_NULL);
        }
        value.setEnabled(enabled);
        input.setEnabled(enabled);
        label.setEnabled(enabled);
        value.setFocusable(enabled);
        value.setFocusableInTouchMode(enabled);
        value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Clearing focus can also run the focus-loss commit above, so the listener may
                    // receive the same value twice.
                    value.clearFocus();

                    String inputValue = value.getText().toString();
                    if (mListener != null && mListener.onValueUpdated(checklistItem, inputValue)) {
                        mListener.onValuesChanged();
                        mListener.onValueChanged(checklistItem, inputValue);
                    }
                }
                // Returning false lets the default editor handling run as well.
                return handled;
            }
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only multiline items commit on every edit; other types wait for focus loss or
                // Done.
                if (checklistItem.getValueType() == eu.ralvara.common.model.ChecklistItem.ValueType.STRING_ML) {
                    String inputValue = s.toString();
                    if (mListener != null && mListener.onValueUpdated(checklistItem, inputValue)) {
                        mListener.onValuesChanged();
                        mListener.onValueChanged(checklistItem, inputValue);
                    }
                }
            }
        };
        value.addTextChangedListener(textWatcher);
    }


}
