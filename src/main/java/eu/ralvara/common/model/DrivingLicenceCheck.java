/*
 * Holds one driver's driving-licence check: name, tag, date of the last control, a control
 * interval in days and a State. getNextControl derives the due date from the last control and the
 * interval. dataNeedsAutoDelete tells which states lead to the check data being deleted.
 * createDrivingLicenceCheck fills all five fields in one call.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DrivingLicenceCheck implements Serializable {
    
    private String driverFullName;
    private Date lastControl;
    private State controlState;
    private String drivingLicenceTag;
    /**
     * Number of days getNextControl adds to lastControl; while it is null, no next control date
     * can be computed.
     */
    private Integer controlInterval;

    public static DrivingLicenceCheck createDrivingLicenceCheck(String driverFullName, Date lastControl, String dlTag, State state, Integer interval) {
        DrivingLicenceCheck dlc = new DrivingLicenceCheck();
        dlc.setDriverFullName(driverFullName);
        dlc.setLastControl(lastControl);
        dlc.setControlState(state);
        dlc.setDrivingLicenceTag(dlTag);
        dlc.setControlInterval(interval);
        return dlc;
    }

    public void setDriverFullName(String driverFullName) {
        this.driverFullName = driverFullName;
    }
    
    public String getDriverFullName() {
        return driverFullName;
    }
    
    /**
     * Returns lastControl plus controlInterval days, using the default calendar and time zone from
     * Calendar.getInstance. With an interval of 30, the result is 30 days after the last control,
     * and a negative interval gives an earlier date. Returns null when either value is null or
     * when any exception is thrown during the calculation.
     */
    public Date getNextControl() {
        Date result = null;
        
        try {
            if (getLastControl() != null && getControlInterval() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(getLastControl());
                // Calendar.add carries into month and year, so adding 10 days to day 25 of a
                // 30-day month gives day 5 of the following month.
                cal.add(Calendar.DAY_OF_YEAR, getControlInterval());
                result = cal.getTime();
            }
        } catch (Exception ignore) {
        }
        
        return result;
    }

    public void setLastControl(Date lastControl) {
        this.lastControl = lastControl;
    }
    
    public Date getLastControl() {
        return lastControl;
    }

    public void setControlState(State controlState) {
        this.controlState = controlState;
    }
    
    public State getControlState() {
        return controlState;
    }
    
    public void setDrivingLicenceTag(String drivingLicenceTag) {
        this.drivingLicenceTag = drivingLicenceTag;
    }
    
    public String getDrivingLicenceTag() {
        return drivingLicenceTag;
    }

    public void setControlInterval(Integer controlInterval) {
        this.controlInterval = controlInterval;
    }

    public Integer getControlInterval() {
        return controlInterval;
    }
    
    /**
     * Returns {@code true} if the check data should be deleted for the given state.
     * 
     * @param newState  the current/new state of the {@code DrivingLicenceCheck}.
     * 
     * @return {@code true} if the check data should be deleted
     */
    public static boolean dataNeedsAutoDelete(State newState) {
        boolean result = false;

        // With no state there is nothing to judge, so the data is kept.
        if (newState == null) {
            return result;
        }

        // Only these four states give true: the successful control and three of the errors.
        // REQUEST_TAG, CHECK_DATA, UNKNOWN and the remaining errors all fall to the default and
        // keep the data.
        switch(newState) {
            case CONTROL_SUCCESSFUL:
            case ERROR_NFC_DEACTIVATED:
            case ERROR_WRONG_TAG:
            case ERROR_LICENCE_EXPIRED:
                // delete data
                result = true;
                break;

                default:
                    // don't touch
                    break;
        }

        return result;
    }
    
    public enum State {
        UNKNOWN,
        REQUEST_TAG,
        CHECK_DATA,
        CONTROL_SUCCESSFUL,
        ERROR_NFC_NOT_SUPPORTED,
        ERROR_NFC_DEACTIVATED,
        ERROR_NO_DRIVER_ID,
        ERROR_WRONG_TAG,
        ERROR_LICENCE_EXPIRED,
        ERROR_NO_DRIVER_TAG_ON_SERVER,
    }

}
