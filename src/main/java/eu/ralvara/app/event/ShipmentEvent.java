/*
 * Immutable holder passing one Shipment to EventBus subscribers; the reference is stored and
 * returned as given, null included.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Shipment;

/**
 * Posted on the EventBus: one shipment.
 */
public class ShipmentEvent {

    private final Shipment shipment;

    public ShipmentEvent(Shipment shipment) {
        this.shipment = shipment;
    }

    public Shipment getShipment() {
        return shipment;
    }
}
