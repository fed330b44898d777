/*
 * Shows the position and navigation destination from the latest MapResponseEvent for one trailer.
 * newInstance serializes the trailer into the arguments, and its display text fills the asset name
 * until map data brings a non-empty name. mMapData holds the latest data. onCreateView and each
 * event both end in update(), which redraws the texts. update() also enables the navigate button
 * only while a position is available.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.event.MapResponseEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.MapDataFormat;
import eu.ralvara.common.model.Trailer;

/**
 * The navigation tab of a trailer: the asset's position and navigation destination as the service
 * reports them (MapResponseEvent); a button hands the position on to the navigation app. The app
 * has no map view of its own.
 */
public class MapsFragment extends EventBusFragment {

    private TextView mAssetName;
    private TextView mDestination;
    private TextView mAddress;
    private TextView mEta;
    private TextView mPosition;
    private View mNavigate;
    /**
     * Stays null until the first MapResponseEvent arrives; update() and the click listener both
     * check for null before reading it.
     */
    private MapDataFormat mMapData;

    public static MapsFragment newInstance(Trailer trailer) {
        MapsFragment fragment = new MapsFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        mAssetName = view.findViewById(R.id.asset_name);
        mDestination = view.findViewById(R.id.nav_dest_name);
        mAddress = view.findViewById(R.id.nav_dest_address);
        mEta = view.findViewById(R.id.eta);
        mPosition = view.findViewById(R.id.position);
        mNavigate = view.findViewById(R.id.navigate_nav_dest);
        mNavigate.setOnClickListener(v -> {
            // The data is checked again at click time because mMapData can be replaced after
            // update() last set the button state.
            if (mMapData != null && mMapData.positionAvailable) {
                Common.launchNavigation(getActivity(), mMapData.latitude, mMapData.longitude);
            }
        });
        // Arguments are null when the fragment was not made through newInstance; the asset name
        // then keeps its layout text until map data supplies one.
        Trailer trailer = getArguments() != null ? (Trailer) getArguments().getSerializable("trailer") : null;
        if (trailer != null) {
            mAssetName.setText(Common.getTrailerText2Display(getActivity(), trailer));
        }
        // On a fresh instance mMapData is still null here, so the button starts disabled with the
        // no-position text. A recreated view of the same instance shows the data it last held.
        update();
        return view;
    }

    /**
     * EventBus calls this on the main thread; each event replaces the held data as a whole rather
     * than merging into it.
     */
    public void onEventMainThread(MapResponseEvent event) {
        mMapData = event.getMapData();
        update();
    }

    private void update() {
        boolean hasPosition = mMapData != null && mMapData.positionAvailable;
        mNavigate.setEnabled(hasPosition);
        // Without map data only the position line and button change; destination, address and ETA
        // keep whatever text they had.
        if (mMapData == null) {
            mPosition.setText(com.solmetor.lib_string_res.R.string.map_no_position);
            return;
        }
        // An empty name keeps the trailer text set in onCreateView.
        if (!mMapData.assetName.isEmpty()) {
            mAssetName.setText(mMapData.assetName);
        }
        mDestination.setText(mMapData.navigationDestinationName);
        // The parts are joined with fixed separators, e.g. street "Main", number "5", postcode
        // "12345", city "Town", country "DE" gives "Main 5, 12345 Town DE".
        mAddress.setText(mMapData.geoStreet + " " + mMapData.geoHouseNumber + ", " + mMapData.geoPostalCode + " "
                + mMapData.geoCity + " " + mMapData.geoCountry);
        mEta.setText(mMapData.navigationEta);
        if (hasPosition) {
            // Locale.US fixes the decimal point regardless of device language, and %.5f rounds to
            // five places. For example, 48.1234567 and 11.5 become "48.12346, 11.50000".
            mPosition.setText(String.format(java.util.Locale.US, "%.5f, %.5f", mMapData.latitude, mMapData.longitude));
        } else {
            mPosition.setText(com.solmetor.lib_string_res.R.string.map_no_position);
        }
    }
}
