/*
 * Binds one shipment row of the Lc layout from a ShipmentViewHolder.ViewModelLc. It writes nve,
 * product name, temperature range, customer, note and second extra info. It also writes the status
 * text in its colour and the status colour. A tap on the row calls onSelected. Rebinding follows
 * setVariable storing the model and requesting it.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ShipmentViewHolder;

/**
 * Binding of layout item_shipment_lc: variable viewModel (ShipmentViewHolder.ViewModelLc); a tap on the row
 * selects the shipment.
 */
public class ItemShipmentLcBindingImpl extends ViewDataBinding {

    private ShipmentViewHolder.ViewModelLc mViewModel;

    public ItemShipmentLcBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            mViewModel = (ShipmentViewHolder.ViewModelLc) value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Final local so the lambda captures the model of this bind rather than reading the field
        // when tapped.
        final ShipmentViewHolder.ViewModelLc vm = mViewModel;
        View root = getRoot();
        // Null model: no view and no listener is touched, so the row keeps its earlier content.
        if (vm != null) {
            BindingViews.text(root, R.id.nve, vm.getNve());
            BindingViews.text(root, R.id.product_name, vm.getProductName());
            BindingViews.text(root, R.id.temp_range, vm.getTempRange());
            BindingViews.text(root, R.id.customer, vm.getCustomer());
            BindingViews.text(root, R.id.note, vm.getNote());
            BindingViews.text(root, R.id.ext_info2, vm.getExtInfo2());
            // The text colour is a colour resource id resolved against the root's context; 0 would
            // leave the colour unchanged.
            BindingViews.textRes(root, R.id.status_text, vm.getStatusText(), vm.getStatusTextColor());
            BindingViews.background(root, R.id.status_color, vm.getStatusColor());
            root.setOnClickListener(v -> vm.onSelected());
        }
    }
}
