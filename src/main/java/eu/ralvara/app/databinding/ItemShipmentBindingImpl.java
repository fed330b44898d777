/*
 * Binds one shipment row. setVariable stores a ShipmentViewHolder.ViewModel and requests a rebind.
 * executeBindings copies position, product name and consignment into the row, plus the status text
 * with its text colour and the status colour bar. It then makes a tap on the row call the model's
 * onSelected.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ShipmentViewHolder;

/**
 * Binding of layout item_shipment: variable viewModel (ShipmentViewHolder.ViewModel); a tap on the row
 * selects the shipment.
 */
public class ItemShipmentBindingImpl extends ViewDataBinding {

    private ShipmentViewHolder.ViewModel mViewModel;

    public ItemShipmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            mViewModel = (ShipmentViewHolder.ViewModel) value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Read into a final local so the click lambda keeps the model of this bind even if the
        // variable is replaced later.
        final ShipmentViewHolder.ViewModel vm = mViewModel;
        View root = getRoot();
        // A null model writes nothing, so the texts and click listener from an earlier bind stay
        // on the row.
        if (vm != null) {
            BindingViews.text(root, R.id.position, vm.getPosition());
            BindingViews.text(root, R.id.product_name, vm.getProductName());
            BindingViews.text(root, R.id.consignment, vm.getConsignment());
            BindingViews.textRes(root, R.id.status_text, vm.getStatusText(), vm.getStatusTextColor());
            BindingViews.background(root, R.id.status_color, vm.getStatusColor());
            root.setOnClickListener(v -> vm.onSelected());
        }
    }
}
