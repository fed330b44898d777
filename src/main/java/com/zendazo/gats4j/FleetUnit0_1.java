/*
 * Positions the optional 32-bit fields that follow a fleet flag value in a bit buffer and returns
 * the bit after them.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class FleetUnit0_1 {

    public BitValue originatorEquipmentId;
    public BitValue poolId;

    public FleetUnit0_1() {
        originatorEquipmentId = new BitValue(null, 0, 0);
        poolId = new BitValue(null, 0, 0);
    }

    public int formatUnit(ArrayList<Short> source, int fleetFlags, int startBit) {
        int bit = startBit;
        // Flags 3, 5 and 9 add only the originator id, 6 only the pool id, 7 both (64 bits); 1, 4
        // and any other value add nothing, leaving zero-length defaults that read as 0.
        if ((fleetFlags == 1) || (fleetFlags == 4)) {
            //ziadne dalsie polia nenasleduju
        } else {
            if ((fleetFlags == 3) || (fleetFlags == 5) || (fleetFlags == 9) || (fleetFlags == 7)) {
                originatorEquipmentId = new BitValue(source, bit, 32);
                bit = originatorEquipmentId.getLastBit();
            }
            if ((fleetFlags == 6) || (fleetFlags == 7)) {
                poolId = new BitValue(source, bit, 32);
                bit = poolId.getLastBit();
            }
        }
        return bit;
    }
}
