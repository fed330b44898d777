/*
 * Binds a checklist row that records a time of day. The stored value is epoch milliseconds, shown
 * as HH:mm, with the value area hidden while no time is set. Tapping the label stamps the current
 * time, updates the row and the item, and reports the milliseconds to the listener.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChecklistItemSetTimeViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    /**
     * The formatter is static, so every holder shares it; it uses the device's default locale and
     * time zone.
     */
    static final SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public TextView value;
    public LinearLayout valueWrapper;
    public TextView label;
    private final TextView asteriskTextView;
    private Long mCurrentTimeMillis;
    /**
     * Read by the label's click listener to update the item's value.
     */
    private ChecklistItem mChecklistItem;

    public ChecklistItemSetTimeViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        asteriskTextView = itemView.findViewById(R.id.asterisk);
        label = itemView.findViewById(R.id.label);
        value = itemView.findViewById(R.id.value);
        valueWrapper = itemView.findViewById(R.id.value_wrapper);
    }

    @Override
    public void onBind(final ChecklistItem item, boolean enabled, boolean compulsoryItem) {
        mChecklistItem = item;
        asteriskTextView.setVisibility(item.isCompulsory() ? View.VISIBLE : View.INVISIBLE);
        // A non-empty value must be a decimal count of milliseconds, since Long.parseLong throws
        // on any other text.
        if (item.getValue() != null && !item.getValue().isEmpty()) {
            long milliSeconds = Long.parseLong(item.getValue());
            String strDateAndTime = sdfDateAndTime.format(new Date(milliSeconds));
            valueWrapper.setVisibility(View.VISIBLE);
            value.setText(strDateAndTime);
        } else {
            valueWrapper.setVisibility(View.GONE);
            value.setText("");
        }

        // The label is null-checked because the layout may lack it; without a label the row cannot
        // be stamped.
        if(label != null) {
            label.setOnClickListener(v -> {
                // Each tap takes a fresh timestamp, so tapping again replaces the earlier time.
                mCurrentTimeMillis = System.currentTimeMillis();
                String strDateAndTime = sdfDateAndTime.format(new Date(mCurrentTimeMillis));
                valueWrapper.setVisibility(View.VISIBLE);
                value.setText(strDateAndTime);
                // The item keeps the formatted HH:mm text, while all three listener calls below
                // receive the millisecond string.
                mChecklistItem.setValue(strDateAndTime);
                mListener.onValueUpdated(item, String.valueOf(mCurrentTimeMillis));
                mListener.onValuesChanged();
                mListener.onValueChanged(mChecklistItem, String.valueOf(mCurrentTimeMillis));
            });

            label.setEnabled(enabled);
            label.setFocusable(true);
            label.setFocusableInTouchMode(true);

            // Returning false lets the click reach the stamping listener after the focus request
            // hides the keyboard.
            label.setOnTouchListener( (v,event) -> {
                label.requestFocus();
                return false;
            });

            label.setOnFocusChangeListener((view, b) -> {
                if(b) {
                    InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }
    }

}
