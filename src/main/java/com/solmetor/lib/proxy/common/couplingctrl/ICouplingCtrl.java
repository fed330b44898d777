package com.solmetor.lib.proxy.common.couplingctrl;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;

import java.util.ArrayList;

/**
 * Coupling of truck and trailer ("CouplingCtrl").
 */
public interface ICouplingCtrl {

    /** the last known coupling state (a copy), or null before the first answer */
    CouplingState getCurrentCouplingState();

    /** requests a coupling change; a NONE action leaves that asset as it is */
    void couple(String truckName, String truckId, CouplingRequest.CouplingAction truckAction,
                String trailerName, String trailerId, CouplingRequest.CouplingAction trailerAction);

    /** couples the named truck and/or trailer (null: unchanged) */
    void couple(String truckName, String truckId, String trailerName, String trailerId);

    void decoupleTrailer(String trailerName);

    /** the trailers used last, newest first */
    ArrayList<BaseAsset> getTrailerMruList();

    /** the trucks used last, newest first */
    ArrayList<BaseAsset> getTruckMruList();
}
