/*
 * Shows the vehicle data of one trailer and keeps it current by polling the service-connected
 * activity. A request is sent when the fragment is created, and again on a restart after a stop.
 * Each VehicleDataEvent schedules the next request on the view through Common.postDelayedUpdate.
 * onStop removes handler work posted with the VEHICLE_DATA type as token. Incoming data is merged
 * into mVehicleData, which updateUI renders as a progress state, one of two error texts, or the
 * asset list. Expand clicks and RefreshAssetEvent lead back into the same redraw and request
 * paths.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.event.VehicleDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.VehicleDataView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.VehicleData;
import eu.ralvara.common.model.VehicleDataAsset;

// ===================================================================================================

/**
 * This Fragment shows various vehicle data.
 */
public class VehicleDataFragment extends EventBusFragment {

    // ==========================================================================================
    // CLASS MEMBERS
    // ==========================================================================================

    /**
     * Use this creator-method to create a new instance of this fragment.
     *
     * @return new VehicleDataFragment-object.
     */
    public static VehicleDataFragment newInstance(Trailer trailer) {
        // The trailer is stored as a Serializable under the "trailer" key, and onCreate reads it
        // back from the same key, so the two must stay in step.
        VehicleDataFragment fragment = new VehicleDataFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }


    // ==========================================================================================
    // INSTANCE MEMBERS
    // ==========================================================================================

    // GUI
    private VehicleDataView mVehicelDataView;
    public  TextView        mVehicleDataGenErrorView;
    public  ContentLoadingProgressBar mProgressView;
    public  View            mContentView;

    // data
    private Trailer mTrailer;
    private VehicleData mVehicleData;
    /**
     * Set in onStop and cleared in onStart, so a restart sends a new request while the first
     * onStart after onCreate does not send a second one.
     */
    private boolean mStopped;


    // ==========================================================================================
    // IMPLEMENTATION
    // ==========================================================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A trailer must be supplied through newInstance, because every request built in this
        // class calls mTrailer.getUniqueId().
        mTrailer = (getArguments()!=null ? (Trailer)getArguments().getSerializable("trailer") : null);

        // The first request goes out as soon as the fragment is created, before any view exists.
        requestVehicleData();
    }

    private void requestVehicleData() {
        ServiceConnectedActivity activity      = (ServiceConnectedActivity) getActivity();
        if(activity != null) {
            // The reply lambda is empty, so the direct reply is ignored; updateUI only receives
            // non-null data from onEventMainThread(VehicleDataEvent).
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.VEHICLE_DATA, mTrailer.getUniqueId())), msg -> {
            }, 30000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pending request was dropped in onStop, so polling starts again with a request now.
        if (mStopped) {
            mStopped = false;
            requestVehicleData();
        }
    }

    @Override
    public void onStop() {
        if (getView() != null && getView().getHandler() != null) {
            // Removes everything posted to the view's handler with the VEHICLE_DATA type as its
            // token, so delayed work posted with that token does not run while the fragment is
            // stopped.
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.VEHICLE_DATA);
        }
        mStopped = true;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Build view
        View result = inflater.inflate(R.layout.fragment_vehicle_data, container, false);


        // The lookup is wrapped so that a failing lookup leaves headerLabel null and the header
        // step is skipped.
        TextView headerLabel = null;
        try {
            headerLabel = result.findViewById(R.id.vehicle_data_page_label);
        }
        catch (Exception e) {
            headerLabel = null;
        }
        if (headerLabel != null) {
            SpannableString ss1 = new SpannableString(getString(com.solmetor.lib_string_res.R.string.alarm_vehicle_label));
            // Colours the whole label text, from 0 to its length, with text_vehicle_data.
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_vehicle_data)), 0, ss1.length(), 0);
            headerLabel.setText(ss1);
        }

        // determine GUI elements
        mProgressView            = result.findViewById(R.id.progress);
        mContentView             = result.findViewById(R.id.content);
        mVehicleDataGenErrorView = result.findViewById(R.id.vehicle_data_general_error);
        mVehicelDataView         = result.findViewById(R.id.vehicle_data_assets);


        return result;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Passing null keeps any stored mVehicleData; on a first view it is still null, so the
        // progress state is shown.
        super.onViewCreated(view, savedInstanceState);

        // update UI
        updateUI(null);
    }


    /**
     * Each event schedules the next request, so polling runs as a chain of event followed by a
     * delayed request. The delay is vd's update interval, or 10 when vd is null. The UI and
     * mVehicleData are only updated while the fragment is visible, so data that arrives while it
     * is hidden is dropped.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(VehicleDataEvent event) {
        // get vehicle data object
        VehicleData vd = event.getVehicleData();

        // schedule the next vehicle data request
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.VEHICLE_DATA, mTrailer.getUniqueId()), (vd != null ? vd.getUpdateInterval() : 10));

        // update UI
        if (isVisible()) {
            updateUI(vd);
        }
    }

    /**
     * Merges vd into mVehicleData, then picks a display state. Example: with stored data and a vd
     * whose assets are unchanged, updateData copies the values in and vdRefresh=true goes to
     * setAssetViews. A vd with changed assets replaces the stored object, and vdRefresh stays
     * false. With vd=null the stored data is only redrawn.
     */
    private void updateUI(VehicleData vd) {
        // sanity checks
        Context context = getContext();
        AppCompatActivity act = (AppCompatActivity) getActivity();

        // set activity title on tablets
        if (act != null && act.getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(com.solmetor.lib_string_res.R.string.alarm_vehicle_label));
            }
        }

        // If mVehicelData does not exist yet consider vd as initial vehicle data.
        // If vd has no change in asset data, update values of mVehicelData.
        // If mVehicelData has already been defined and there are changes in assets
        // vd is considered as the new mVehicelData.
        boolean vdRefresh = false;
        if (mVehicleData != null && vd != null && mVehicleData.changeInAssetsDetected(vd) == false) {
            mVehicleData.updateData(vd);
            vdRefresh = true;
        }
        if (vdRefresh == false && vd != null) {
            mVehicleData = vd;
        }


        // Missing data or a missing context falls through to the progress state in the final else.
        if (mVehicleData != null && context != null)  {
            // The order of checks matters: a data failure shows the spinner whatever the signal
            // state is. State 1 shows the no-data text, state 2 the format-error text, and any
            // other value shows the assets.
            if (mVehicleData.getDataFailure() == true) {
                // vehicle_data data failure
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
                mVehicleDataGenErrorView.setVisibility(View.GONE);
                mVehicelDataView.setVisibility(View.GONE);

            } else if(mVehicleData.getSignalState() == 1){

                // no data --> show error
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mVehicleDataGenErrorView.setVisibility(View.VISIBLE);
                mVehicleDataGenErrorView.setText(context.getString(com.solmetor.lib_string_res.R.string.temperatures_state_nodata));
                mVehicelDataView.setVisibility(View.GONE);

            } else if(mVehicleData.getSignalState() == 2){

                // other error due to wrong data --> show error
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mVehicleDataGenErrorView.setVisibility(View.VISIBLE);
                mVehicleDataGenErrorView.setText(context.getString(com.solmetor.lib_string_res.R.string.lastest_data_format_error));
                mVehicelDataView.setVisibility(View.GONE);

            } else {
                // no failure --> display views for asset data

                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mVehicleDataGenErrorView.setVisibility(View.GONE);
                mVehicelDataView.setVisibility(View.VISIBLE);
                // The listener sends expand clicks back to onClickExpandIcon, which redraws
                // through this method.
                mVehicelDataView.setAssetViews(mVehicleData, vdRefresh, new VehicleDataView.OnAssetClickedListener() {
                    @Override
                    public void onExpandClicked(int index) {
                        onClickExpandIcon(index);
                    }
                });
            }

        } else {
            // vehicle_data data failure
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            mVehicleDataGenErrorView.setVisibility(View.GONE);
            mVehicelDataView.setVisibility(View.GONE);
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final RefreshAssetEvent event) {
        // update UI
        if (isVisible()) {
            // Nothing happens while the fragment is not visible. A delay of 0 sends the request at
            // once through the activity; any other value is posted on the view, as in regular
            // polling.
            int millis = event.getRefreshDelay();
            if(millis == 0){
                // refresh now
                ServiceConnectedActivity activity      = (ServiceConnectedActivity) getActivity();
                if(activity != null) {
                    activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.VEHICLE_DATA, mTrailer.getUniqueId())), msg -> {
                    }, 30000);
                }
            }else{
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.VEHICLE_DATA, mTrailer.getUniqueId()), millis);
            }
        }
    }


    public void onClickExpandIcon(int index) {
        // change ui is expanded value for clicked sensor
        if (mVehicleData != null) {
            VehicleDataAsset asset = mVehicleData.getAsset(index);
            if (asset != null) {
                // When getAsset returns null, nothing is toggled, but the UI is still redrawn
                // below.
                asset.setUiIsExpanded(!asset.getUiIsExpanded());
            }
        }
        // Redraws from the stored data with vd=null, so vdRefresh is false when setAssetViews is
        // called.
        updateUI(null);
    }
}
