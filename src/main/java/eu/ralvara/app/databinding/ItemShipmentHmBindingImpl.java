/*
 * Binds one shipment row of the Hm layout from a ShipmentViewHolder.ViewModelHm. The row shows
 * nve, product name, note, LHM info, status text and status colour. A tap calls the model's
 * onSelected. Rebinding follows setVariable storing the model and requesting it.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ShipmentViewHolder;

/**
 * Binding of layout item_shipment_hm: variable viewModel (ShipmentViewHolder.ViewModelHm); a tap on the row
 * selects the shipment.
 */
public class ItemShipmentHmBindingImpl extends ViewDataBinding {

    private ShipmentViewHolder.ViewModelHm mViewModel;

    public ItemShipmentHmBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            mViewModel = (ShipmentViewHolder.ViewModelHm) value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // A final local lets the click lambda keep this bind's model even after the variable
        // changes.
        final ShipmentViewHolder.ViewModelHm vm = mViewModel;
        View root = getRoot();
        // A null model skips every write, so the row shows the previous binding's data.
        if (vm != null) {
            BindingViews.text(root, R.id.nve, vm.getNve());
            BindingViews.text(root, R.id.product_name, vm.getProductName());
            BindingViews.text(root, R.id.note, vm.getNote());
            BindingViews.text(root, R.id.lhm_info, vm.getLHMInfo());
            // Passing 0 as colour resource keeps the status text in the layout's own colour.
            BindingViews.textRes(root, R.id.status_text, vm.getStatusText(), 0);
            BindingViews.background(root, R.id.status_color, vm.getStatusColor());
            root.setOnClickListener(v -> vm.onSelected());
        }
    }
}
