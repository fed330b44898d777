// Stand-in for the androidx data binding runtime (not served here): only the members this
// project calls, written from its callers.
package androidx.databinding;

import android.view.View;

/**
 * Base of the binding classes: holds the root view; setVariable stores a layout variable and
 * executePendingBindings writes the variables into the views (executeBindings of the subclass).
 */
public abstract class ViewDataBinding {

    private final View mRoot;
    protected final DataBindingComponent mBindingComponent;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        mBindingComponent = bindingComponent;
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /**
     * Returns false when the layout has no variable with this BR id.
     */
    public abstract boolean setVariable(int variableId, Object value);

    public void executePendingBindings() {
        executeBindings();
    }

    protected abstract void executeBindings();
}
