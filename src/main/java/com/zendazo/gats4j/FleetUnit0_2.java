/*
 * Positions the optional fields a fleet flag value selects in a bit buffer, in the fixed order
 * originator id, originator flag, address unit, pool id, and returns the bit after the last.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0_2 {

    public BitValue originatorEquipmentId;
    public BitValue originatorFlag;
    public BitValue poolId;
    public AddressUnit addressUnit;

    public FleetUnit0_2() {
        originatorEquipmentId = new BitValue(null, 0, 0);
        originatorFlag = new BitValue(null, 0, 0);
        poolId = new BitValue(null, 0, 0);
        addressUnit = new AddressUnit();
    }

    public int formatUnit(ArrayList<Short> source, int fleetFlags, int startBit) {
        int bit = startBit;

        if (fleetFlags == 1) {
            return bit;
        }

        // Flag 9, for example, takes a 32-bit originator id, the address unit and a 32-bit pool
        // id, while flag 2 takes only the single flag bit; fields not selected keep their
        // zero-length defaults.
        if ((fleetFlags == 3) || (fleetFlags == 5) || (fleetFlags == 7) || (fleetFlags == 9)) {
            originatorEquipmentId = new BitValue(source, bit, 32);
            bit = originatorEquipmentId.getLastBit();
        }
        if (fleetFlags == 2) {
            originatorFlag = new BitValue(source, bit, 1);
            bit = originatorFlag.getLastBit();
        }
        if ((fleetFlags == 4) || (fleetFlags == 5) || (fleetFlags == 8) || (fleetFlags == 9)) {
            // The position the address unit returns becomes the start of the pool id, so its size
            // shifts everything after it.
            bit = addressUnit.formatUnitIn(source, bit);
        }
        if ((fleetFlags == 6) || (fleetFlags == 7) || (fleetFlags == 8) || (fleetFlags == 9)) {
            poolId = new BitValue(source, bit, 32);
            bit = poolId.getLastBit();
        }
        return bit;
    }
}
