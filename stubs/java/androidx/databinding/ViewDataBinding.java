// Stand-in for the androidx data binding runtime (not served here): only the members this
// project calls, written from its callers.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Base of the binding classes: holds the root view; setVariable stores a layout variable and
 * requests a rebind: executePendingBindings runs in a task posted to the main looper (the library
 * waits for the next frame), once for the variables set meanwhile. executePendingBindings writes
 * the variables into the views (executeBindings of the subclass) at once.
 */
public abstract class ViewDataBinding {

    private final View mRoot;
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = () -> {
        if (mPendingRebind) {
            executePendingBindings();
        }
    };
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

    /**
     * Called by the variable setters: the views get the variables once the main looper runs the
     * posted rebind, unless executePendingBindings ran first.
     */
    protected void requestRebind() {
        if (!mPendingRebind) {
            mPendingRebind = true;
            mUiThreadHandler.post(mRebindRunnable);
        }
    }

    public void executePendingBindings() {
        mPendingRebind = false;
        executeBindings();
    }

    protected abstract void executeBindings();
}
