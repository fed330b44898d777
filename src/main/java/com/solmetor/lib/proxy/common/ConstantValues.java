package com.solmetor.lib.proxy.common;

/**
 * Value mappings shared by the service parts.
 */
public class ConstantValues {

    /**
     * Maps the tachograph driver work state of the truck box (0 rest, 1 availability, 2 work,
     * 3 driving) to the app's work status (1 availability, 2 work, 3 break, 4 driving; 0 unknown).
     */
    public static int workStatusTruckBoxValueToAppValue(int truckBoxValue) {
        switch (truckBoxValue) {
            case 0:
                return 3;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            default:
                return 0;
        }
    }
}
