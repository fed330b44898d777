package eu.ralvara.app.helper;

import android.app.Activity;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

/**
 * Sends the state change of a Leclerc or Nagel shipment to the service as a driver action.
 */
public class ShipmentsHelperLc {

    /**
     * activity must be a ServiceConnectedActivity. status is the new state code as text.
     */
    public static void changeShipment(Activity activity, String shipmentId, String status) {
        Driver driver = Application.getInstance().getDriver();
        ((ServiceConnectedActivity) activity).sendMessage(
                MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipmentId, status, null))
        );
    }
}
