package eu.ralvara.common.model.gwprodiagnostics;

import static org.junit.Assert.assertEquals;

import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class TPMSDiagnosticsTest {

    /** An R141 signal with the spare tyre at its first position keeps single tyres on the axles. */
    @Test
    public void r141SpareAtFirstPositionDoesNotSwitchToTwinTires() {
        TPMSDiagnostics tpms = new TPMSDiagnostics();
        tpms.init(null, null);
        tpms.applyParamChange(GWProConfigCategories.UserInputFields.TPMS_TYPE.toString(), "EBS_PROVIDED_R141", null);
        tpms.setTwinTiresAvailable(false);
        // spare (POS 8), axle 1 tyres 1 and 2; the last record only pads the signal
        String signal = "0x08 64 5A 00 00 00 00 00 00 01 64 5A 00 00 00 00 00 00 02 64 5A 00 00 00 00 00 00 FF";
        tpms.setCategorySignals(new ArrayList<>(Collections.singletonList(
                new OBUSignal("grp_TpmsTire", signal, OBUSignal.signalState.VALID, null))));

        tpms.updateTpmsSignalsFromObu();

        assertEquals(Boolean.FALSE, tpms.areTwinTiresAvailable());
        assertEquals(2, tpms.getAxleList().get(1).size());
        assertEquals(549.0f, tpms.getAxleList().get(1).get(0).getTireDiagnostics().fPressure, 0.1f);
    }
}
