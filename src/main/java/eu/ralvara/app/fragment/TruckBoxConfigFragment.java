/*
 * Shows the truck box configuration fetched from the service and lets the driver act on it.
 * onCreate sends a DEVCFGUI request; the answer arrives as a DeviceConfigEvent, which stores the
 * configuration and redraws. A DeviceConfigUpdatedEvent triggers a fresh request. The header and
 * digital-input views report their requests back to this fragment through
 * IDeviceConfigChangeReqListener: an info request pushes a help page, and an IMEI confirmation
 * becomes a DriverAction.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DeviceConfigEvent;
import eu.ralvara.app.event.DeviceConfigUpdatedEvent;
import eu.ralvara.app.widget.DigInView;
import eu.ralvara.app.widget.boxconfig.tct.HeaderView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

/**
 * Truck box configuration: asks the service for the box's configuration (DEVCFGUI) and shows its
 * header (IMEI, sending intervals, shutdown delay). A confirmed OBU change goes back to the service
 * as a DEVCFGMGR action; the info buttons open the matching help page.
 */
public class TruckBoxConfigFragment extends EventBusFragment implements IDeviceConfigChangeReqListener {
    private ContentLoadingProgressBar mProgressView;
    private View mContentView;
    private HeaderView mHeaderView;
    private DeviceConfig mConfig;

    public static TruckBoxConfigFragment newInstance() {
        return new TruckBoxConfigFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestConfig();
    }

    private void requestConfig() {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // Nothing is sent without an attached activity. The reply callback does nothing, since the
        // configuration comes through DeviceConfigEvent.
        if (activity != null)
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCFGUI, null)), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truckboxconfig, container, false);
        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mHeaderView = view.findViewById(R.id.header);
        // Both views call back into this fragment for help pages and IMEI confirmation.
        mHeaderView.setConfigChangeReqListener(this);
        DigInView digInView = view.findViewById(R.id.digin_view);
        digInView.setConfigChangeReqListener(this);
        updateUI();
        return view;
    }

    public void onEventMainThread(DeviceConfigEvent event) {
        // A null configuration sends the screen back to the progress view.
        mConfig = event.getDeviceConfig();
        updateUI();
    }

    public void onEventMainThread(DeviceConfigUpdatedEvent event) {
        // The old configuration stays on screen until the next DeviceConfigEvent replaces it.
        requestConfig();
    }

    private void updateUI() {
        if (mContentView == null)
            return;
        if (mConfig == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
            return;
        }
        mProgressView.hide();
        mContentView.setVisibility(View.VISIBLE);
        // Only the header is filled here, from the configuration's header and state.
        mHeaderView.setData(mConfig.getHeader(), mConfig.getState());
    }

    @Override
    public void OnShowInfoText(String key) {
        // Replaces the whole container and adds the change to the back stack, so Back returns
        // here. For example, the key FMS uses the tag tc_config_documentation_help_FMS and the
        // back-stack name tbc_help_FMS.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance(key), "tc_config_documentation_help_" + key)
                .addToBackStack("tbc_help_" + key)
                .commit();
    }

    @Override
    public void OnConfirmObuImeiReq(String imei) {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (activity != null)
            activity.sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver() != null
                    ? Application.getInstance().getDriver().getUniqueId() : null, DriverAction.Type.DEVCFGMGR, "confirm_imei", imei, null)));
    }
}
