package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Messenger;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import java.util.ArrayList;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase{

    /**
     * Both demo builders read this value modulo a different period (7 for TPMS, 4 for brakes), so
     * one value picks a scenario in each independently. At 0, both use their first scenario.
     */
    private int mDemoState = 0;


    // Builds demo TPMS data; mDemoState selects one of several fixed scenarios.
    private TPMS getDemoDataTPMS() {
        // The fields set before the branches are the same in all seven TPMS scenarios.
        TPMS tpmsData = new TPMS();
        tpmsData.setDataFailure(false);
        tpmsData.setSignalState(0);
        tpmsData.setUpdateInterval(1);
        TPMS.TpmsSetPressures setPressures = new TPMS.TpmsSetPressures();
        setPressures.setValues(9d, 8d, 10d, 6d, 12d);
        tpmsData.setSetPressures(setPressures);
        tpmsData.setAssetName("GM-BA 2016");
        
        // Remainders 0 and 1 share the eight-tire base set. Java's % keeps the sign of the
        // dividend, so a negative state also lands here (for example, -3 % 7 == -3, which is <=
        // 1).
        if (mDemoState % 7 <= 1) {

            tpmsData.setTimestamp(new Date());
            tpmsData.setTpmsState(0);
            tpmsData.setTpmsType("tpmsDemo");

            ArrayList<Tire> tires = new ArrayList<Tire>();
            // Only the first two tires pass true as the last argument; every other tire in every
            // scenario passes false.
            tires.add(Tire.createTire(0, 1, 21.4, 9.1, 9d, 0, 2, 1, 0, true));
            tires.add(Tire.createTire(0, 2, 21.3, 9.2, 9d, 0, 2, 1, 0, true));
            tires.add(Tire.createTire(1, 1, 21d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 4, 41.1, 8.8, 9d, 1, 2, 0, 0, false));
            tires.add(Tire.createTire(2, 1, 21.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 4, 21.3, 8.6, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
            // Remainder 1 adds four tires to the base set, giving 12. The first two arguments stay
            // unique within the list.
            if (mDemoState % 7 == 1) {
                tires.add(Tire.createTire(4, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
            }

            tpmsData.setTires(tires);
        }
        else if (mDemoState % 7 <= 3) {
            tpmsData.setTimestamp(new Date());
            tpmsData.setTpmsState(0);
            tpmsData.setTpmsType("tpmsDemo");

            ArrayList<Tire> tires = new ArrayList<Tire>();
            tires.add(Tire.createTire(1, 1, 21d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 2, 21.1, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 3, 21.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 4, 21.3, 8.6, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 1, 22d,  8.5, 9d, 0, 2, 1, 8, false));
            tires.add(Tire.createTire(2, 2, 22.1, 7.9 ,9d, 1, 3, 1, 0, false));
            tires.add(Tire.createTire(2, 3, 22.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 4, 22.3, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
            tires.add(Tire.createTire(3, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
            if (mDemoState % 7 == 3) {
                tires.add(Tire.createTire(4, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
                tires.add(Tire.createTire(4, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
                tires.add(Tire.createTire(5, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
                tires.add(Tire.createTire(5, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
            }

            tpmsData.setTires(tires);
        }
        // This is a separate if chain, not part of the one above. For remainders 4 to 6 the tire
        // block is skipped, so timestamp, TPMS state, type and tires stay unset and only the
        // airsave state is filled. For remainders 0 to 3 no airsave state is set.
        if (mDemoState % 7 == 4) {
            Date d1 = new Date(System.currentTimeMillis());
            // The index follows the enum's declaration order. The enum must declare at least three
            // constants, or remainder 6 throws ArrayIndexOutOfBoundsException. Reordering the
            // constants changes which state each scenario shows.
            AirsaveState.State s1 = AirsaveState.State.values()[0];
            AirsaveState mState1 = new AirsaveState(d1, s1);
            tpmsData.setAirsaveState(mState1);
        }
        else if (mDemoState % 7 == 5) {
            Date d2 = new Date(System.currentTimeMillis());
            AirsaveState.State s2 = AirsaveState.State.values()[1];
            AirsaveState mState2 = new AirsaveState(d2, s2);
            tpmsData.setAirsaveState(mState2);
        }
        else if (mDemoState % 7 == 6) {
            Date d3 = new Date(System.currentTimeMillis());
            AirsaveState.State s3 = AirsaveState.State.values()[2];
            AirsaveState mState3 = new AirsaveState(d3, s3);
            tpmsData.setAirsaveState(mState3);
        }

        return  tpmsData;

    }

    // -----------------------------------------------------------------------------------------------------------------
    // handleRequestBBV: answers with demo data when demo mode is enabled
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    protected void handleRequestBBV(Messenger msgr, RequestData data, int requestId) {

        // In demo mode the request data is not read at all, and a new demo object is built for
        // every request.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgr, getDemoDataBBV(), requestId);
        }
        else {
            super.handleRequestBBV(msgr, data, requestId);
        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // get BBV demo data
    // -----------------------------------------------------------------------------------------------------------------

    private Brakes getDemoDataBBV() {

        Brakes brakesData = new Brakes();
        brakesData.setDataFailure(false);
        brakesData.setUpdateInterval(1);
        brakesData.setSignalState(0);
        brakesData.setAssetName("GM-BA 2016");
        Date tsNow = new Date();

        // Remainders 0 and 1 give two hubs with six axles; 2 and 3 give one hub with three axles.
        // A negative state yields a remainder of -1 to -3, which falls through to the last branch.
        if (mDemoState % 4 == 0) {

            // ----------------------------
            // 6 Axles / both hubs 1-2
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            // Hub timestamps, status and initial operation must be set before the pads are built.
            // Each createBrakePad call receives the getter values current at that moment, so
            // moving these calls below the list would hand stale values to the pads.
            brakesData.setHubTimestamps(tsNow, tsNow);
            brakesData.setStatus(0, 0);
            brakesData.setInitalOperation(false, false);
            brakesData.setHubsAvailable(true, true);
            brakesData.setCountAxes(6);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            // Axles 1 to 3 take hub 1's status, initial-operation flag and timestamp. Axles 4 to 6
            // take hub 2's. The axle numbers run 1 to 6 to match setCountAxes(6).
            pads.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 1, 37, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));

            brakesData.setBrakes(pads);


        } else if (mDemoState % 4 == 1) {

            // ----------------------------
            // 6 Axles / both hubs 1-2
            // ----------------------------
            Date tsYesterday = new Date(tsNow.getTime() - (1000*3600*24));
            // tsYesterday is tsNow minus 1000*3600*24 = 86,400,000 ms, one day. That product fits
            // in an int, so it does not overflow before being widened for the long subtraction.
            brakesData.setTimestamp(tsYesterday);
            // Hub 1 stays at now and hub 2 is one day old. The overall timestamp matches the older
            // hub.
            brakesData.setHubTimestamps(tsNow, tsYesterday);
            brakesData.setStatus(0, 0);
            // Unlike scenario 0, hub 2 is flagged for initial operation here, so pads on axles 4
            // to 6 carry true.
            brakesData.setInitalOperation(false, true);
            brakesData.setHubsAvailable(true, true);
            brakesData.setCountAxes(6);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            pads.add(BrakePadWear.createBrakePad(1, 1, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 1, 90, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));

            brakesData.setBrakes(pads);

        } else if (mDemoState % 4 == 2) {

            // ----------------------------
            // 3 Axles / one hub 1
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            // With a single hub, the second hub's status and initial-operation values are null.
            // setHubTimestamps is never called in this branch.
            brakesData.setStatus(0, null);
            brakesData.setInitalOperation(false, null);
            brakesData.setHubsAvailable(true, false);
            brakesData.setCountAxes(3);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            // Because no per-hub timestamps are set here, the pads take the overall getTimestamp()
            // instead of getTimestamp1().
            pads.add(BrakePadWear.createBrakePad(1, 1, 10, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 30, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 61, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));

            brakesData.setBrakes(pads);

        } else {

            // ----------------------------
            // 3 Axles / one hub 1
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            brakesData.setStatus(0, null);
            brakesData.setInitalOperation(false, null);
            brakesData.setHubsAvailable(true, false);
            brakesData.setCountAxes(3);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            pads.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooWide, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 20, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.stuck, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            // Wear value 3 is the lowest in any scenario.
            pads.add(BrakePadWear.createBrakePad(3, 1, 3, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            // This is the only pad with a null wear value, paired with a disrupted sensor.
            // Consumers of this data must accept a missing wear value.
            pads.add(BrakePadWear.createBrakePad(3, 2, null, BrakePadWear.SensorState.disrupted, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));

            brakesData.setBrakes(pads);
        }

        // Every branch sets timestamp, status, hub availability, axle count and type before the
        // pads, so all four scenarios return a fully populated object.
        return brakesData;
    }
}
