package eu.ralvara.app.fragment;

/**
 * Told when a shipment detail dialog closes: confirmed when the shipment was acknowledged, reset
 * when its state was changed.
 */
public interface ISelectedShipmentResultCallback {
    void onResultSelectedShipment(boolean confirmed, boolean reset);
}
