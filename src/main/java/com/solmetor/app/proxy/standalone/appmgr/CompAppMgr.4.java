package com.solmetor.app.proxy.standalone.appmgr;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Messenger;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import eu.ralvara.common.android.helper.PermissionHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import java.util.ArrayList;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase {
    
    @Override
    protected void handleCouplingRequest(Messenger messenger, DriverAction driverAction, int replyToId) {
        ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        // Without the coupling component or an action, nothing is coupled, no signal changes and
        // no reply is sent.
        if (couplingCtrl != null && driverAction != null) {
            // the action id holds "<tractionAction>_<trailerAction>"
            String[] couplingActions = driverAction.getId() != null ? driverAction.getId().split("_") : null;
            // Both halves default to NONE. A missing part, or a name that valueOf rejects, leaves
            // NONE, so an id without "_" sets only the traction action.
            CouplingRequest.CouplingAction tractionAction = CouplingRequest.CouplingAction.NONE;
            CouplingRequest.CouplingAction trailerAction = CouplingRequest.CouplingAction.NONE;
            if (couplingActions != null) {
                if (couplingActions.length > 0) {
                    try { tractionAction = CouplingRequest.CouplingAction.valueOf(couplingActions[0]); }
                    catch (Exception e) {}
                }
                if (couplingActions.length > 1) {
                    try { trailerAction = CouplingRequest.CouplingAction.valueOf(couplingActions[1]); }
                    catch (Exception e) {}
                }
            }
            couplingCtrl.couple(driverAction.getValue1(), null, tractionAction, driverAction.getValue2(), null, trailerAction);
            // A null trailer id becomes "" so the signal and the alarm list get an empty id
            // instead of null.
            String trailerId = driverAction.getValue2() != null ? driverAction.getValue2() : "";
            updateTrailerIdSignal(trailerId);
            ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
            if (tccAlarmMgr != null) {
                tccAlarmMgr.updateAlarmList(trailerId);
            }
        }
    }
    
    @Override
    protected void handleTrailerDecoupled(Messenger messenger, DriverAction driverAction, int replyToId) {
        // Decouple first, then reply with an empty trailer id.
        decoupleTrailer();      
        replyWithTrailer(messenger, "", replyToId);
    }
    
    @Override
    protected void handleTrailerChangeRequestInternal(String trailerId) {
        // This handler only logs and changes nothing.
        Trace.d("CompAppMgrBase", "handleTrailerChangeRequestInternal: this should no longer be happening");
    }
    
    @Override
    protected void handleNewManualTrailer(Messenger messenger, DriverAction driverAction, int replyToId) {
        
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: New Manual Trailer");
        
        // value2 is used without a null check. The signal is set before the recently used list,
        // the coupling and the alarm update take the same id.
        String trailerId = driverAction.getValue2();
        updateTrailerIdSignal(trailerId);
        
        updateMostRecentlyUsedTrailers(trailerId);
        
        coupleTrailer(trailerId);

        ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (tccAlarmMgr != null) {
            tccAlarmMgr.updateAlarmList(trailerId);
        }
        
        replyWithTrailer(messenger, trailerId, replyToId);
    }

    @Override
    protected void handleRequestToursFromServer(Messenger messenger, DriverAction driverAction, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> handleRequestToursFromServer");
        
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if ( dataMgr != null ) {
            Signal driverIdSignal = dataMgr.getSignal("int_Driv1Id");
            // The driver id falls back to "" unless the signal is VALID, and the same value fills
            // both driver1Id and driverIdFilter.
            String driverId = driverIdSignal.getStatus() == SignalStatus.VALID 
                    ? driverIdSignal.getValue().getValue() : "";
            FvDataList fv = new FvDataList.Builder("List")
                    .insertString("driver1Id", driverId)
                    .insertString("distance", "0")
                    .insertString("driverIdFilter", driverId)
                    .insertString("filterType", String.format("%d", FlavorConfig.getTourRequestFilterType()))
                    .toFvList();
            // Only a value1 of exactly "TOUR_REQ_ALL" asks for all tours. Any other value, null
            // included, asks for the driver's own tours.
            sendPublicAppEventMessage("TourReq", "Tours", "TOUR_REQ_ALL".equals(driverAction.getValue1()) ? "All_REQ" : "Mine_REQ", fv);
        }
        else
            Trace.e("CompAppMgrBase", "handleRequestToursFromServer: datamgr not found");
    }

    @Override
    protected void handleActionLiftData(Messenger messenger, DriverAction driverAction, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestLiftData(Messenger messenger, RequestData reqCfg, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestDriver(Messenger messenger, RequestData reqCfg, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driver");
        try {
            sendReplySuccess(messenger, queryCurrentDriver(), replyToId);
        } catch (QueryUtilities.QueryFailedException e) {
            Trace.e("CompAppMgrBase", "Error Request Driver", e);
            // The failure reply carries no reply id.
            sendReplyFailure(messenger);
        }
    }
    
    @Override
    protected String[] getRequiredPermissions() {
        return getRequiredPermissions(Build.VERSION.SDK_INT, mContext);
    }
    
    /**
     * Returns the runtime permissions to request for osVersion. Fleetboard hardware gets its fixed
     * list as is; every other list is filtered against the manifest. The result keeps the order of
     * the candidate list and is null, not an empty array, when the manifest list is unavailable or
     * nothing matches.
     */
    public static String[] getRequiredPermissions(int osVersion, Context context) {
        String[] allPerm;
        if (FlavorConfig.isFleetboardHardware()) {
            return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, 
                    Manifest.permission.ACCESS_FINE_LOCATION, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else if (osVersion >= Build.VERSION_CODES.Q) {
            // Higher levels are checked first. Q and R get location plus phone state, S adds
            // Bluetooth scan and connect, and Tiramisu and later also add notifications.
            if (osVersion >= Build.VERSION_CODES.TIRAMISU) {
                // For API 33
                allPerm = new String[] { 
                        Manifest.permission.ACCESS_COARSE_LOCATION, 
                        Manifest.permission.ACCESS_FINE_LOCATION, 
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS
                };
            } else if (osVersion >= Build.VERSION_CODES.S)
                allPerm = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                };
            else
                allPerm = new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                };
        }
        else {
            // Only below Q are storage permissions part of the list.
            allPerm = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, 
                    Manifest.permission.ACCESS_FINE_LOCATION, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE};
        }
        
        // keep only the permissions that the manifest requests
        String[] requestedPermissions = PermissionHelper.getRequestedPermissionsFromManifest(osVersion, context);
        String[] result = null;
        if (requestedPermissions != null) {
            List<String> res = new ArrayList<>();
            for (String permA : allPerm) {
                for (String permB : requestedPermissions) {
                    if (permA.equals(permB)) {
                        res.add(permA);
                        // Stop at the first match so a permission listed twice in the manifest is
                        // added once.
                        break;
                    }
                }
            }
            if (res.size() > 0) {
                result = res.toArray(new String[0]);
            }
        }
        return result;
    }

}
