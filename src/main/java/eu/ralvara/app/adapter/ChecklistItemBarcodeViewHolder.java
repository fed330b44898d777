/*
 * Shows a barcode checklist item as one text, "name (value)". When enabled, a tap stores the item
 * and the text view on the adapter and then starts a ZXing scan from the host activity. Touch and
 * focus handlers let the text take focus and hide the soft keyboard.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemBarcodeViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    public TextView value;

    public ChecklistItemBarcodeViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        this.value = itemView.findViewById(R.id.value);
    }

    @Override
    public void onBind(ChecklistItem checklistItem, boolean enabled, boolean focused) {
        final ChecklistItem item = checklistItem;

        // With name "Pallet" and value "123" this shows "Pallet (123)"; a null value is printed as
        // "null".
        value.setText(String.format("%1$s (%2$s)", item.getName(), item.getValue()));

        value.setOnClickListener(v -> {
            mAdapter.mTextViewThatRequestedTheBarcode = value;
            mAdapter.mChecklistItemThatRequestedTheBarcode = item;
            // The cast needs the item view's context to be an Activity, because the integrator
            // starts the scan from it.
            IntentIntegrator integrator = new IntentIntegrator((Activity) itemView.getContext());
            integrator.initiateScan();
        });

        // The click listener is set first and then cleared when disabled, so a disabled row cannot
        // start a scan even if it was recycled from an enabled one.
        if (!enabled) value.setOnClickListener(null);

        value.setFocusable(true);
        value.setFocusableInTouchMode(true);

        // Returning false lets the touch go on to the click handling. requestFocus fires the focus
        // listener below, which closes a keyboard left open by another row.
        value.setOnTouchListener((v, event) -> {
            value.requestFocus();
            return false;
        } );

        value.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }
}
