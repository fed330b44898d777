/*
 * Tests TPMSConfig for a GW_PRO OBU: whether emptied sensors on an axle count as found when there
 * is no axle limit, and which EBS data transmission types a param limit allows. newConfig gives
 * each test its own initialised config.
 */
package eu.ralvara.common.model.gwproconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class TPMSConfigTest {

    private static TPMSConfig newConfig() {
        TPMSConfig config = new TPMSConfig();
        config.init(null, new OBU(OBU.OBUType.GW_PRO));
        return config;
    }

    @Test
    public void emptiedSensorOnRealAxleWithoutAxleLimitIsRefused() {
        TPMSConfig user = newConfig();
        TPMSTire emptied = new TPMSTire(1);
        emptied.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
        // Axle 0 holds sensors 8 and 9; axle 1 holds the emptied tyre 1 and tyre 2.
        user.axleList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(new TPMSTire(8), new TPMSTire(9))),
                new ArrayList<>(Arrays.asList(emptied, new TPMSTire(2)))));

        // The reference config is fresh and carries no axle limits, so the emptied sensor on axle
        // 1 is refused.
        assertFalse(user.areAllChangedSensorsFound(newConfig()));
    }

    @Test
    public void ebsLimitAllowingZeroAndR141AllowsR141Transmission() {
        TPMSConfig config = newConfig();
        config.updateParamLimits(new ArrayList<>(Arrays.asList(
                new ParamLimit("p_EbsExtendedFunctionActivation", "55", OBUParam.fv_type.LONG, "0|16777216"))), config);

        // A range that includes zero and reaches 16777216 must list UN_ECE_R141 among the allowed
        // types.
        assertTrue(config.getLimitEbsDtTypes().contains(TPMSConfig.ebsDataTransType.UN_ECE_R141));
    }
}
