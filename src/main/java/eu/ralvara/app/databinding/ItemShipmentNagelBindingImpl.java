/*
 * Binds one shipment row of the Nagel layout from a ShipmentViewHolder.ViewModelNagel. It writes
 * nve, product name, LHM count and code, customer, note and second extra info. It also writes the
 * status text in its colour and the status colour bar. A tap calls the model's onSelected.
 * Rebinding follows setVariable storing the model and requesting it.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ShipmentViewHolder;

/**
 * Binding of layout item_shipment_nagel: variable viewModel (ShipmentViewHolder.ViewModelNagel); a tap on the row
 * selects the shipment.
 */
public class ItemShipmentNagelBindingImpl extends ViewDataBinding {

    private ShipmentViewHolder.ViewModelNagel mViewModel;

    public ItemShipmentNagelBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            mViewModel = (ShipmentViewHolder.ViewModelNagel) value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Kept in a final local so the click lambda uses this bind's model even if a new one is
        // set before the tap.
        final ShipmentViewHolder.ViewModelNagel vm = mViewModel;
        View root = getRoot();
        // When no model is set nothing is written, and the row keeps earlier texts and its old
        // click listener.
        if (vm != null) {
            BindingViews.text(root, R.id.nve, vm.getNve());
            BindingViews.text(root, R.id.product_name, vm.getProductName());
            BindingViews.text(root, R.id.num_lhm, vm.getNumLhm());
            BindingViews.text(root, R.id.code_lhm, vm.getCodeLhm());
            BindingViews.text(root, R.id.customer, vm.getCustomer());
            BindingViews.text(root, R.id.note, vm.getNote());
            BindingViews.text(root, R.id.ext_info2, vm.getExtInfo2());
            // Status text and colour come as resource ids, resolved by BindingViews against the
            // root's context; colour 0 keeps the view's colour.
            BindingViews.textRes(root, R.id.status_text, vm.getStatusText(), vm.getStatusTextColor());
            BindingViews.background(root, R.id.status_color, vm.getStatusColor());
            root.setOnClickListener(v -> vm.onSelected());
        }
    }
}
