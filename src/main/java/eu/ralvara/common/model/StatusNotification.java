/*
 * Carries one notification the service pushes to UI clients: a Type and up to two strings whose
 * meaning the type decides. It is built either empty, for the setters or deserialization to fill,
 * or with a type and a value. Nothing in this class assigns value2, so a notification built by
 * either constructor has it null until something outside fills it.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Notification that the service sends to every UI client unasked. The type decides what value and
 * value2 carry; either may be null.
 */
public class StatusNotification implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        LOGIN_RESULT, LOGIN_RESULT_2FA, LOGOUT_RESULT, NEW_DRIVER_RECEIVED, NEW_TOUR, CHANGED_OR_NEW_TOUR_RECEIVED,
        ACTUAL_TOUR_CHANGED, TOUR_OTHER_THEN_ACTUAL_TOUR_CHANGED, TOUR_OR_JOB_CANCELLED, NEW_STOP_RECEIVED,
        TASK_UPDATED, TOUR_REQUEST_TOURS_AVAILABLE, TOUR_REQUEST_NO_TOURS, TOUR_REQUEST_TIMEOUT,
        TOUR_REQUEST_TOUR_RECEIVED, NEW_MESSAGE_RECEIVED, MESSAGE_STATUS_CHANGED, NEW_ALARM_RECEIVED,
        ALERT_REVOKED, NEW_SYSNOTIFICATION_RECEIVED, NEW_COMMUNICATION_STATE, NEW_POI_DATA_RECEIVED,
        NAVI_CANCEL_ROUTE_REQUEST, REMOTE_START_NAVIGATION, TEMPERATURE_LOG_UPDATE, ASSET_SELECTION,
        DEVICE_CONFIG_UPDATED, DEVICE_CONFIG_REPORT_UPDATED, MAINTENANCE_DATA_UPDATED,
        MAINTENANCE_BLE_ERROR
    }

    private Type type;
    private String value;
    private String value2;

    /**
     * Leaves type, value and value2 null; the setters fill the first two afterwards.
     */
    public StatusNotification()
    {
    }

    /**
     * Sets only type and value; value2 stays null.
     */
    public StatusNotification(Type type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue2()
    {
        return value2;
    }
}
