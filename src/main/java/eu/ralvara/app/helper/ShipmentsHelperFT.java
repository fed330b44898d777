package eu.ralvara.app.helper;

import android.app.Activity;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

/**
 * Sends shipment change requests to the service as driver actions.
 */
public class ShipmentsHelperFT {

    // the stop-temp global filter helper
    // one MSG-type per change request is transported via driver action message
    // new: bit - value scheme
    public final static int StopTempFilter_2to8 = 1;
    public final static int StopTempFilter_15to25 = 2;
    /**
     * Equals StopTempFilter_2to8 | StopTempFilter_15to25 (1 | 2 = 3), so the wide range is the
     * union of both bits.
     */
    public final static int StopTempFilter_2to25 = 3;

    // helper to detect movement events that require a tour refresh
    public static boolean bNeedTourRefresh = false;

    /**
     * activity must be a ServiceConnectedActivity, or the cast below throws. With an empty
     * connShipDbId no extension is sent and null is passed instead.
     */
    public static void changeShipment(Activity activity, String shipmentId, String stopId, String value, String addlInfo, String connShipDbId) {
		String fvExtension = null;
		// temp watch with connected customerShip-IDs/position (just one so far but potentially more to change together)
		if (!StringUtils.isEmpty(connShipDbId)) {
			FvDataList.Builder fvExtenBuilder = new FvDataList.Builder("addData");
			fvExtenBuilder.insertString("connShipDbId", connShipDbId);
			fvExtension = FvDataXmlStreamer.streamLight(fvExtenBuilder.toFvList());
		}

        Driver driver = Application.getInstance().getDriver();

		((ServiceConnectedActivity) activity).sendMessage(
                MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipmentId, stopId, value, fvExtension, addlInfo))
		);
	}
}
