/*
 * Shows a filterable list of navigation destinations, each with name, a merged address line,
 * contact and a navigate button that hands the destination to OnPoiClickListener. updatePois
 * stores the full list and applyFilter stores a lowercase filter; both rerun runFilter, which puts
 * either the full list or the entries accepted by containsFilter into mFilteredPois and redraws
 * all rows. Binding and counting read only mFilteredPois, which stays null until the first
 * runFilter.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.PoiData;

import java.util.ArrayList;

public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.ViewHolder> {

    public interface OnPoiClickListener {
        void onPoiClicked(NavDest poi);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View mWrapper;

        TextView mName;

        TextView mAddress;

        TextView mContact;

        View mNavButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mWrapper = itemView.findViewById(R.id.wrapper);
            mName = itemView.findViewById(R.id.nav_dest_name);
            mAddress = itemView.findViewById(R.id.nav_dest_address);
            mContact = itemView.findViewById(R.id.nav_dest_contact);
            mNavButton = itemView.findViewById(R.id.navigate_nav_dest);
        }
    }


    private ArrayList<NavDest> mPois;

    /**
     * Either the very same list object as mPois when no filter is set, or a new list of the
     * matching entries.
     */
    private ArrayList<NavDest> mFilteredPois;

    /**
     * Null means no filtering; otherwise the text is stored in lowercase.
     */
    private String mFilter = null;

    private final FragmentActivity mActivity;

    private final OnPoiClickListener mOnPoiClickListener;

    public PoiAdapter(FragmentActivity activity, OnPoiClickListener listener) {
        mActivity = activity;
        mOnPoiClickListener = listener;
    }

    @Override
    public PoiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_navdest, parent, false);

        // create ViewHolder

        return new PoiAdapter.ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(PoiAdapter.ViewHolder holder, int position) {
        NavDest item = mFilteredPois.get(position);
        holder.mName.setText(item.getName());
        // merge address
        String address = "";
        if (!StringUtils.isEmpty(item.getStreet())) {
            address += item.getStreet();
        }
        String city = "";
        if (!StringUtils.isEmpty(item.getPostcode())) {
            city += item.getPostcode();
        }
        if (!StringUtils.isEmpty(item.getCity())) {
            // Appends the city, with a separating space only when a postcode came first.
            city = city += (city.length() > 0 ? " " : "") + item.getCity();
        }
        if (!StringUtils.isEmpty(city)) {
            address += (address.length() > 0 ? ", " : "") + city;
        }
        if (!StringUtils.isEmpty(item.getCountry())) {
            // The country goes in parentheses after other parts and stands alone without
            // parentheses otherwise.
            address += address.length() > 0 ? " (" + item.getCountry() + ")" : item.getCountry();
        }
        holder.mAddress.setText(address);
        holder.mContact.setText(item.getContact());

        // The lambda captures this bind's item and replaces the listener of a recycled holder.
        holder.mNavButton.setOnClickListener(v -> mOnPoiClickListener.onPoiClicked(item));
    }

    public void applyFilter(String filter) {
        // A null or empty filter becomes null and shows everything; lowercasing means
        // containsFilter always receives lowercase text.
        mFilter = StringUtils.isEmpty(filter) ? null : filter.toLowerCase();
        runFilter();
    }

    private void runFilter() {
        if (mFilter == null) {
            mFilteredPois = mPois;
        } else {

            ArrayList<NavDest> filteredPois = new ArrayList<>();

            // A filter applied before any data arrives yields an empty list, so zero rows rather
            // than a null list.
            if(mPois!=null){
                for (NavDest navDest : mPois) {
                    if (navDest.containsFilter(mFilter)) {
                        filteredPois.add(navDest);
                    }
                }
            }
            mFilteredPois = filteredPois;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFilteredPois != null ? mFilteredPois.size() : 0;
    }

    public void updatePois(PoiData poiData) {
        // poiData must be non-null; the current filter is reapplied to the new list.
        mPois = poiData.getPois();
        runFilter();
    }

    /**
     * @return Number of POIs that have been selected by the current filter (all POIs if no filter is set), or null if no POI list is available
     */
    public Integer getNumFilteredEntries() {
        // Returns an Integer so that null (no list yet) can be told apart from 0 (a list with no
        // matches).
        return mFilteredPois != null ? mFilteredPois.size() : null;
    }

}
