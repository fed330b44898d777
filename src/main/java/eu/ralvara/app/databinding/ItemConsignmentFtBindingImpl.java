package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;

/**
 * Binding of layout item_consignment_ft: variable viewModel (the consignment row model of the consignments adapter); the adapter fills the views.
 */
public class ItemConsignmentFtBindingImpl extends ViewDataBinding {

    private Object mViewModel;

    public ItemConsignmentFtBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.viewModel) {
            mViewModel = value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
