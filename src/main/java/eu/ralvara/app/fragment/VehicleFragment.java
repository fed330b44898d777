/*
 * Shows one vehicle with its picture, name and alerts, and asks the service-connected activity for
 * its tire pressure data when created. The vehicle given to newInstance is kept in mVehicle.
 * VehicleEvent replaces it when the unique id matches, AlertRevokedEvent removes an alert from it,
 * and TPMSEvent only triggers a redraw. Every path ends in updateUI, which renders mVehicle onto
 * the views found in onCreateView.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.TPMSView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Vehicle;

/**
 * This Fragment represents a {@link Vehicle}.
 */
public class VehicleFragment extends EventBusFragment {

    // ==========================================================================================
    // CLASS MEMBERS
    // ==========================================================================================

    /**
     * Use this creator-method to create a new instance of this fragment.
     *
     * @return new VehicleFragment-object.
     */
    public static VehicleFragment newInstance(Vehicle vehicle) {
        VehicleFragment fragment = new VehicleFragment();
        Bundle args = new Bundle();
        // onCreate reads the vehicle back from the "vehicle" key, so the two keys must stay in
        // step.
        args.putSerializable("vehicle", vehicle);
        fragment.setArguments(args);
        return fragment;
    }


    // ==========================================================================================
    // INSTANCE MEMBERS
    // ==========================================================================================

    // GUI
    public  ImageView               mImageView;
    public  TextView                mNameView;
    public  ContentLoadingProgressBar mProgressView;
    public  View                    mContentView;
    public  View                    mTpmsWrapperView;
    public  View                    mAlertWrapperView;
    public  TPMSView                mTpmsView;

    // data
    private Vehicle mVehicle;


    // ==========================================================================================
    // IMPLEMENTATION
    // ==========================================================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() and the activity are used without null checks, so the fragment has to be
        // created through newInstance and attached to a ServiceConnectedActivity.
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");

        ServiceConnectedActivity activity      = (ServiceConnectedActivity) getActivity();
        // The reply lambda is empty, so the TPMS reply is not read here; TPMSEvent only redraws.
        activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TIRES_TPMS, mVehicle.getUniqueId())), msg -> {
        }, 30000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Build view
        View result = inflater.inflate(R.layout.fragment_vehicle, container, false);

        // determine GUI elements
        mImageView         = result.findViewById(R.id.image);
        mNameView          = result.findViewById(R.id.name);
        mContentView       = result.findViewById(R.id.content);
        mProgressView      = result.findViewById(R.id.progress);
        mTpmsView          = result.findViewById(R.id.tpms);
        mTpmsWrapperView   = result.findViewById(R.id.tpms_wrapper);
        mAlertWrapperView  = result.findViewById(R.id.alert_wrapper);

        return result;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The alert wrapper is made visible once here; updateUI fills it but never changes its
        // visibility.
        mAlertWrapperView.setVisibility(View.VISIBLE);

        // update UI
        updateUI();
    }


    private void updateUI() {
        // Events can arrive while no view exists, and this early return keeps updateUI from
        // touching unset views.
        if (getView() == null) {
            return;
        }

        if (mVehicle != null) {
            AppCompatActivity act             = (AppCompatActivity) getActivity();
            ActionBar         actionBar       = act.getSupportActionBar();
            // The title is set only on tablets, where is_tablet is true, and only when the
            // activity has an action bar.
            if (actionBar != null && getContext().getResources().getBoolean(R.bool.is_tablet)) {
                // set activity title on tablets
                actionBar.setTitle(getString(com.solmetor.lib_string_res.R.string.ab_title_vehicle, mVehicle.getName()));
            }

            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);


            // Picasso loads the picture asynchronously; ic_auto is shown while it loads and when
            // the load fails.
            Picasso.get()
                    .load(mVehicle.getPictureUrl())
                    .placeholder(R.drawable.ic_auto)
                    .error(R.drawable.ic_auto)
                    .into(mImageView);

            mNameView.setText(mVehicle.getName());

            // The TPMS wrapper is hidden on every redraw, even after a TPMSEvent.
            if(mTpmsWrapperView != null) {
                mTpmsWrapperView.setVisibility(View.GONE);
            }

            // Only the vehicle's alerts of type 0 are handed to the alert view.
            AlertViewHelper.forView(mAlertWrapperView)
                    .setVehicle(mVehicle)
                    .setAlerts(Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 0));
        } else {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }
    }

    // ==========================================================================================
    // EVENT BUS CALLBACKS
    // ==========================================================================================


    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(VehicleEvent event) {
        // Events for other vehicles are ignored; only an event with the same unique id replaces
        // mVehicle.
        if(event.getVehicle().getUniqueId().equals(mVehicle.getUniqueId())){
            // vehicle data update
            mVehicle = event.getVehicle();
            // update UI
            updateUI();
        }
    }


    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(AlertRevokedEvent event ) {
        // Passes the revoked id, null and mVehicle to Common.removeAlert, then redraws so the
        // alert view shows the result.
        Common.removeAlert(event.getId(), null, mVehicle);
        // update UI
        updateUI();
    }


    /**
     * The event content is not read; the view is simply redrawn from mVehicle.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(TPMSEvent event ) {

        // update UI
        updateUI();
    }
}
