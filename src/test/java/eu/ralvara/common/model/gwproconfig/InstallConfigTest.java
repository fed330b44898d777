/*
 * Checks that an InstallConfig with name, customer, plate, asset name, VIN, axle count and
 * location set still reports incomplete when no vehicle type is set, compared against a fresh user
 * config.
 */
package eu.ralvara.common.model.gwproconfig;

import static org.junit.Assert.assertFalse;

import eu.ralvara.common.model.OBU;

import org.junit.Test;

public class InstallConfigTest {

    @Test
    public void configWithoutVehicleTypeIsNotComplete() {
        OBU obu = new OBU(OBU.OBUType.GW_PRO);
        InstallConfig current = new InstallConfig();
        current.init(null, obu);
        current.setName("Trailer 7");
        current.setCustomer("Fleet");
        current.setLic_plate("B-XY 123");
        current.setAssetName("T7");
        current.setVin("WDB1234567");
        current.setNumAxles(3);
        current.setLocation("Depot");
        InstallConfig user = new InstallConfig();
        user.init(null, obu);

        // The user config is only initialised, so any field the check reads from it is at its
        // default.
        assertFalse(current.isConfigCompleteSubItmes(user));
    }
}
