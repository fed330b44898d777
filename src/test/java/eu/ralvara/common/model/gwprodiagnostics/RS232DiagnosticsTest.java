package eu.ralvara.common.model.gwprodiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.RS232Config;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class RS232DiagnosticsTest {

    /** A Carrier frame with setpoints and temperatures but no zone-mode block still gives the return air. */
    @Test
    public void carrierFrameWithoutZoneModesKeepsReturnAir() {
        RS232Diagnostics rs232 = new RS232Diagnostics(1);
        rs232.setType(RS232Config.rs232_type.COOLING_SYSTEM);
        rs232.setProduct(RS232Config.rs232_product.DATATRAC);
        rs232.setState(GWProDiagnosticsCategories.CategoryState.TODO);
        // msg 0x0F, flags 0x00C0 (setpoints, temperatures), setpoint zone A -20 °C, return air zone A 5 °C
        String frame = "0x0F 00 C0 00 80 FD FF 7F FF 7F 00 00 A0 00 00 00 00 00 00 00 00 00 00 00";
        GWProSignals signals = new GWProSignals();
        signals.setDataFailure(false);
        signals.setSignals(new ArrayList<>(Collections.singletonList(
                new OBUSignal("int_TemperatureVector_Tx", frame, OBUSignal.signalState.VALID, null))));

        rs232.updateSignalsFromObu(signals);

        assertNotNull(rs232.getReturnAirValues());
        assertEquals(278.15f, rs232.getReturnAirValues()[0], 0.01f);
    }
}
