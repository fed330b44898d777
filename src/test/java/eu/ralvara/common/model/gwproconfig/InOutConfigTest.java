/*
 * Checks that reading GW_PRO params from the OBU keeps a FUEL_WIESEN function on analog input 1:
 * the string param p_HwAnalog_1 is fed through setConfigFromOBU and read back by InOutId.
 */
package eu.ralvara.common.model.gwproconfig;

import static org.junit.Assert.assertEquals;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

import org.junit.Test;

import java.util.ArrayList;

public class InOutConfigTest {

    @Test
    public void wiesenFuelSensorReadFromObuIsKept() {
        InOutConfig config = new InOutConfig();
        config.init(null, new OBU(OBU.OBUType.GW_PRO));
        ArrayList<OBUParam> list = new ArrayList<>();
        list.add(new OBUParam("p_HwAnalog_1", "FUEL_WIESEN", OBUParam.fv_type.STRING));
        GWProParams params = new GWProParams();
        params.setParams(list);

        // The null and the two false flags select the plainest read path.
        config.setConfigFromOBU(params, null, false, false);

        assertEquals(InOutConfig.InOutFunction.FUEL_WIESEN, config.getInOutFunction(InOutConfig.InOutId.ANA_IN_1));
    }
}
