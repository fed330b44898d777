package eu.ralvara.app.helper;

import android.content.Context;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

/**
 * Makes the WorkStateHelper of the logged-in driver: obuState true takes the work state the
 * driver set at the OBU, false the state the tachograph reports.
 */
public final class WorkStateHelperFactory {

    private WorkStateHelperFactory() {
    }

    public static WorkStateHelper createWorkStateHelper(Context context, boolean obuState) {
        Driver driver = Application.getInstance().getDriver();
        DrivingTime data = driver != null ? driver.getDrivingTimeData() : null;
        Integer state = null;
        if (data != null) {
            state = obuState ? Integer.valueOf(data.getOBUWorkStatus()) : data.getTCOWorkStatus();
        }
        return new WorkStateHelper(context, state);
    }
}
