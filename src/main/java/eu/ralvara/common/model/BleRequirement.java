/*
 * Pairs a Bluetooth GATT service UUID with the characteristic UUIDs needed from it.
 */
package eu.ralvara.common.model;

import java.util.UUID;

public class BleRequirement {

    private UUID service;
    private UUID[] characteristic;


    public BleRequirement(UUID service, UUID[] characteristic) {

        this.service = service;
        this.characteristic = characteristic;
    }

    /**
     * True only when the service is set and the array is non-empty with no null entry; an empty
     * array or a single null element makes it false.
     */
    public boolean isValidReq() {

        boolean valid = (service != null) && (characteristic != null) && (characteristic.length > 0);
        if (valid)
            for (UUID c: characteristic)
                if (c == null) return false;
        return valid;
    }

    public UUID getService() {
        return service;
    }

    public UUID[] getCharacteristics() {
        return characteristic;
    }
}
