package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout item_listitem_trailer: no variables; the list adapter fills trailerName itself.
 */
public class ItemListitemTrailerBindingImpl extends ViewDataBinding {

    public ItemListitemTrailerBindingImpl(DataBindingComponent bindingComponent, View root) {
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
