package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 4 of a mobile originated message: an 8-bit number of pool ids, then the pool address
 * units (pool id and addressing code, see PoolAddressUnit.formatUnitMO). A mobile originated
 * message addresses one pool.
 */
public class FleetUnit4 {

    public BitValue numberOfPoolIds;
    public PoolAddressUnit[] poolAddressUnits = new PoolAddressUnit[1];

    public FleetUnit4() {
        numberOfPoolIds = new BitValue(null, 0, 0);
        poolAddressUnits[0] = new PoolAddressUnit();
    }

    public int formatUnitMO(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        numberOfPoolIds = new BitValue(source, bit, 8);
        bit = numberOfPoolIds.getLastBit();
        for (int i = 0; i < poolAddressUnits.length; i++) {
            poolAddressUnits[i] = new PoolAddressUnit();
            bit = poolAddressUnits[i].formatUnitMO(source, bit);
        }
        return bit;
    }
}
