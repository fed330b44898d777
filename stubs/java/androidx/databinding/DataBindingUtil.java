// Stand-in for the androidx data binding runtime (not served here): only the members this
// project calls, written from its callers.
package androidx.databinding;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates or binds a data-binding layout through the mappers. The runtime starts from the app
 * module's mapper; as a library it knows that one only by its class name (the manifest package of
 * the app, com.solmetor.app.proxy.standalone) and takes the driver UI's mapper when the app module
 * is absent.
 */
public class DataBindingUtil {

    private static final String[] APP_MAPPERS = {
            "com.solmetor.app.proxy.standalone.DataBinderMapperImpl",
            "eu.ralvara.app.DataBinderMapperImpl"};

    private static List<DataBinderMapper> sMappers;

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                       boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        return bind(view, layoutId);
    }

    /**
     * Null when the root view carries no data-binding layout tag.
     */
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            return null;
        }
        for (DataBinderMapper mapper : mappers()) {
            int layoutId = mapper.getLayoutId((String) tag);
            if (layoutId != 0) {
                return bind(root, layoutId);
            }
        }
        throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }

    private static synchronized List<DataBinderMapper> mappers() {
        if (sMappers == null) {
            List<DataBinderMapper> result = new ArrayList<>();
            for (String name : APP_MAPPERS) {
                try {
                    add(result, (DataBinderMapper) Class.forName(name).newInstance());
                    break;
                } catch (ReflectiveOperationException e) {
                    Log.d("DataBindingUtil", "no mapper " + name);
                }
            }
            sMappers = result;
        }
        return sMappers;
    }

    private static void add(List<DataBinderMapper> result, DataBinderMapper mapper) {
        for (DataBinderMapper known : result) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        result.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(result, dependency);
        }
    }
}
