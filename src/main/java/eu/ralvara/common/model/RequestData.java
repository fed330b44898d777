package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Request of the UI for one kind of data; id names the item (driver, tour, stop, ...) where the
 * type needs one. The UI's language goes along.
 */
public class RequestData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        UNDEFINED, INIT, LOGIN_STATE, DRIVER, TOUR, TASK, VEHICLE, TRAILER, VEHICLE_DATA, CHAMBER,
        TEMPERATURES, TEMP_LOG, DRIVINGTIMES, DRIVING_LICENCE_DATA, EBS, TIRES_TPMS, BBV_BRAKE_PAD_WEAR,
        LIFT_DATA, IGURTS, ECO_RESPONSE, PARTNER, POI_DATA, ALARMS, SYSNOTIFICATIONS, COMMUNICATION_STATE,
        DIAGNOSTICS, SYSTEM_TESTS, BLE_DATA_REQ, DEVCONN_DATA, DEVCFGUI, DEVRPTUI, MAINTENANCE_DATA,
        TCC_USER_DATA
    }

    private final Type type;
    private final String id;
    private final String language;

    public RequestData(Type type, String id)
    {
        this.type = type;
        this.id = id;
        this.language = Locale.getDefault().getLanguage();
    }

    public Type getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public String getLanguage()
    {
        return language;
    }
}
