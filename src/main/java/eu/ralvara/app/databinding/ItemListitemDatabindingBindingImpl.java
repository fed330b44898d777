/*
 * Data binding for a two-line list row. setVariable stores listItem or customViewModel and asks
 * for a rebind. executeBindings then puts the item's description in text1 and the extra model's
 * String.valueOf text in text2, passing over views that are not there.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.databinding.BindingViews;
import eu.ralvara.common.model.ListItem;

/**
 * Binding of layout item_listitem_databinding: variables listItem (its description in text1) and customViewModel
 * (the renderer's extra text, in text2).
 */
public class ItemListitemDatabindingBindingImpl extends ViewDataBinding {

    private ListItem mListItem;
    private Object mCustomViewModel;

    public ItemListitemDatabindingBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Unknown ids return false so the framework knows this layout has no such variable; a
        // listItem of another type throws ClassCastException.
        if (variableId == BR.listItem) {
            mListItem = (ListItem) value;
            requestRebind();
            return true;
        } else if (variableId == BR.customViewModel) {
            mCustomViewModel = value;
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Null variables give null text, so a recycled row does not keep the previous item's
        // words.
        BindingViews.text(getRoot(), android.R.id.text1, mListItem != null ? mListItem.getDescription() : null);
        BindingViews.text(getRoot(), android.R.id.text2, mCustomViewModel != null ? String.valueOf(mCustomViewModel) : null);
    }
}
