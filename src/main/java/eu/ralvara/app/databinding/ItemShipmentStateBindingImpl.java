package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout item_shipment_state: no variables; the list adapter fills label and stateMarker itself.
 */
public class ItemShipmentStateBindingImpl extends ViewDataBinding {

    public ItemShipmentStateBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
