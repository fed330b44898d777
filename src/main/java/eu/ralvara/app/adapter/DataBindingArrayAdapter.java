/*
 * Fills a ListView or Spinner with ListItem objects through Android data binding, letting each
 * item name its own layout by resource name. getView and getDropDownView both go through
 * getViewImpl. It resolves the layout, reuses a recycled view only when its holder was built for
 * that same layout, binds the item and its custom view model, and colours an optional state marker
 * from the item's app state. getCount reads the list passed at construction and returns 0 when it
 * is null.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class DataBindingArrayAdapter extends ArrayAdapter<ListItem>{

    private String mHighlightedId;
    private int mDefaultPicture;
    /**
     * The same list is handed to ArrayAdapter, so getItem and getCount read the same items.
     */
    private ArrayList<ListItem> mListItems;

    /**
     * Delegates with no highlighted id.
     */
    public DataBindingArrayAdapter(Context context, ArrayList<ListItem> listItems, int defaultPicture) {
        this(context, listItems, defaultPicture, null);
    }

    public DataBindingArrayAdapter(Context context, ArrayList<ListItem> listItems, int defaultPicture, String highlightedId) {
        // The simple_list_item_1 layout given to the superclass does not shape the rows returned
        // here, since getView and getDropDownView are both overridden.
        super(context, android.R.layout.simple_list_item_1, listItems);
        mDefaultPicture = defaultPicture;
        mListItems = listItems;
        mHighlightedId = highlightedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(position, convertView, parent);
    }

    /**
     * Drop-down rows use the same layout and binding as the closed view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(position, convertView, parent);
    }

    private View getViewImpl(int position, View convertView, ViewGroup parent) {
        ListItem listItem = getItem(position);

        int layoutRes;
        // The item gives a layout name, resolved at runtime; getIdentifier returns 0 for an
        // unknown name, and inflating 0 then fails.
        if(listItem.getLayoutRes() != null) {
            layoutRes = getContext().getResources().getIdentifier(listItem.getLayoutRes(), "layout", getContext().getPackageName());
        } else {
            layoutRes = R.layout.item_listitem_databinding;
        }

        // reuse the recycled view only if it was inflated from the same layout
        ViewHolder viewHolder = null;
        // A recycled view is reused only when its tag is a ViewHolder built for the same layout,
        // because items may use different layouts.
        if(convertView != null && convertView.getTag() instanceof ViewHolder) {
            if(((ViewHolder)convertView.getTag()).resId == layoutRes) {
                viewHolder = (ViewHolder)convertView.getTag();
            }
        }
        if(viewHolder == null) {
            viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false), layoutRes);
        }

        // The binding is null when DataBindingUtil.bind threw in the holder; the view is then
        // returned unbound.
        ViewDataBinding binding = viewHolder.getBinding();
        if(binding != null) {
            // The layout must declare the listItem and customViewModel variables; setVariable
            // ignores a variable the layout lacks.
            binding.setVariable(BR.listItem, listItem);
            binding.setVariable(BR.customViewModel, listItem.getCustomViewModel());
        }

        if(viewHolder != null) {
            View view = viewHolder.getView();
            if(view != null) {
                // Layouts without a stateMarker view skip colouring.
                View statuslayout = view.findViewById(R.id.stateMarker);
                if(statuslayout != null) {
                    //change color by status
                    if(listItem.getAppState() == null) {
                        statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_grey_dark));
                    } else {
                        if("STARTED".equals(listItem.getAppState())) {
                            statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_blue_dark));
                        } else if("COMPLETED".equals(listItem.getAppState())) {
                            statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_green_dark));
                        } else if("COMPLETED_WITH_ERRORS".equals(listItem.getAppState())) {
                            statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_orange_dark));
                        } else if("REJECTED".equals(listItem.getAppState())) {
                            statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_orange_dark));
                        } else {
                            statuslayout.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_grey_dark));
                        }
                    }
                }
            }
        }

        return viewHolder.getView();
    }

    @Override
    public int getCount() {
        if(mListItems == null) {
            return 0;
        } else {
            return mListItems.size();
        }
    }

    /**
     * Pairs a row view with its binding and the layout id it was inflated from; resId is what
     * getViewImpl compares before reusing a view.
     */
    public static class ViewHolder {

        private View view;
        private ViewDataBinding binding;
        private int resId;

        public ViewHolder(View view, int resId) {
            this.view = view;
            this.resId = resId;
            // Binding failures are logged rather than thrown, so the row still displays but shows
            // no bound data.
            try {
                binding = DataBindingUtil.bind(view);
            } catch(Exception e) {
                Log.e("DataBinding", "data binding failed", e);
            }
        }

        public View getView() {
            return view;
        }

        public ViewDataBinding getBinding() {
            return binding;
        }

    }
}
