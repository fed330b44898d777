package eu.ralvara.app.viewmodel;

import android.content.Context;

import java.util.List;

import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

/**
 * The shipments of one stop with the state choices the driver may set on each. The subclasses
 * supply the choices; a choice goes to the service through the DriverActionSender.
 */
public abstract class ShipmentsViewModel {

    /**
     * Sends a state the driver chose for a shipment.
     */
    public interface DriverActionSender {
        void sendDriverActionShipmentState(String shipmentId, String shipmentState);
    }

    protected TourStop mTourStop;
    protected DriverActionSender mDriverActionSender;
    protected StopShipmentsAdapter mAdapter;

    /**
     * The Friedsped view model when the stop's shipments are Friedsped shipments, the Leclerc one
     * otherwise. The stop must have at least one shipment.
     */
    public static ShipmentsViewModel createShipmentsViewModel(TourStop tourStop, Context context, DriverActionSender sender) {
        if (tourStop.getShipments().get(0).getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED) {
            return new FriedspedShipmentsViewModel(tourStop, context, sender);
        }
        return new LeclercShipmentsViewModel(tourStop, context, sender);
    }

    protected abstract List<String> createStatusStrings(Context context);

    protected abstract int[] createStatusCodes(Context context);

    public StopShipmentsAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Takes over the shipment of the same unique id (any case); a shipment the stop lacks is
     * ignored.
     */
    public void updateShipment(Shipment shipment) {
        if (shipment == null || mTourStop == null || mTourStop.getShipments() == null) {
            return;
        }
        List<Shipment> shipments = mTourStop.getShipments();
        for (int i = 0; i < shipments.size(); i++) {
            if (shipments.get(i).getUniqueId().equalsIgnoreCase(shipment.getUniqueId())) {
                shipments.set(i, shipment);
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * The driver picked the state of the status code for the shipment.
     */
    public void onShipmentStateSelected(Shipment shipment, int statusCode) {
        if (mDriverActionSender != null && shipment != null) {
            mDriverActionSender.sendDriverActionShipmentState(shipment.getUniqueId(), Integer.toString(statusCode));
        }
    }
}
