/*
 * Binds a read-only checklist row showing the item's name and value as one line of text, with no
 * click or focus handling.
 */
package eu.ralvara.app.adapter;

import android.view.View;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;

public class ChecklistItemTextViewViewHolder extends ChecklistAdapter.ChecklistItemViewHolder {
    public TextView value;

    public ChecklistItemTextViewViewHolder(View itemView, ChecklistAdapter.OnValuesChangedListener listener, ChecklistAdapter adapter) {
        super(itemView, listener, adapter);
        value = itemView.findViewById(R.id.value);
    }

    @Override
    public void onBind(final ChecklistItem item, final boolean enabled, final boolean compulsoryItem) {
        // set the name of the entry followed by its value
        if(value != null) {
            // A null name drops the prefix and its space. Example: name "Seal" and value "OK" show
            // "Seal OK".
            value.setText((item.getName() != null ? item.getName() + " " : "") + item.getValue());
        }
    }
}
