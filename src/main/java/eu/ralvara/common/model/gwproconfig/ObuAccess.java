package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.OBU;

import java.io.Serializable;

/**
 * Class that is used to check/verify login/password regarding host/obu specific passwords
 * and to access corresponding codes
 */
public class ObuAccess implements Serializable {

    /**
     * A null state counts like NONE for isBlePinSet; only MISSING, WRONG and CHECKING mean a BLE
     * PIN is still required.
     */
    public enum BlePinState {
        UNKNOWN,
        NONE,
        OK,
        MISSING,
        WRONG,
        CHECKING
    }

    private OBU mObu;
    private String obuPin = null;  // Admin Code (PIN)
    private String userPin = null;  // PIN entered by the user
    private String pin2Write = null;  // Admin Code (PIN) 2 write,  or empty
    private String hostName = null;  // if set in the config
    private String lastHostName = null;

    private boolean configRead = false;  // OBU PIN was read from config
    private BlePinState blePinState = null;
    private Long pinRateLimitTimeout;


    public ObuAccess(){

    }

    // returns copy of the current object
    public ObuAccess getCopy(){

        // The copy shares the same OBU reference; all other fields are strings, booleans, a Long
        // or an enum and are copied by reference.
        ObuAccess copy = new ObuAccess();

        copy.init(this, mObu);

        return copy;
    }

    public void init(ObuAccess copyFrom, OBU obu){

        // The OBU is set even when copyFrom is null, which leaves all other fields as they were.
        mObu = obu;

        if (copyFrom != null) {

            this.hostName = copyFrom.hostName;
            this.lastHostName = copyFrom.lastHostName;
            this.obuPin = copyFrom.obuPin;
            this.userPin = copyFrom.userPin;
            this.pin2Write = copyFrom.pin2Write;
            this.configRead = copyFrom.configRead;
            this.blePinState = copyFrom.blePinState;
            this.pinRateLimitTimeout = copyFrom.pinRateLimitTimeout;

        }
    }

    public void updateHostInfo(String host, String lastHost, String pin2Select, String pin2Enter, String pin2Write) {

        obuPin = pin2Select;
        userPin = pin2Enter;
        this.pin2Write = pin2Write;

        hostName = host;
        lastHostName = lastHost;


        // New host data invalidates any PIN read from config, so isConfigRead turns false until
        // setPinFromConfig runs again. The BLE state and timeout are kept.
        configRead = false;
    }

    public String getHostName() {
        return hostName;
    }
    public String getPin2Write() { return pin2Write; }

    public boolean isPinCorrect(String pin){
        // A null obuPin never matches, not even a null pin.
        return (pin != null && pin.equals(obuPin));
    }

    // check if OBU PIN is set
    public boolean isObuPinSet(){
        // && binds tighter than ||, so any known BLE state other than NONE counts as set even with
        // an empty obuPin. Unlike the checks below, no host name is needed.
        return (obuPin != null && obuPin.length() > 0 || isBlePinSet());
    }

    // check if OBU PIN is set and not yet entered, or BLE PIN is required
    public boolean isObuPinRequired(){
        return (hostName != null && hostName.length() > 0 && ((obuPin != null && obuPin.length() > 0 && !obuPin.equals(userPin)) || isBlePinRequired()));
    }

    // check if OBU PIN or BLE PIN is configured
    public boolean isObuPinConfigured(){
        return (hostName != null && hostName.length() > 0 && ((obuPin != null && obuPin.length() > 0) || isBlePinConfigured()));
    }

    public void setPinFromConfig(String pin){
        obuPin = pin;
        configRead = true;
    }

    // set BLE PIN state and reset PIN rate limit timeout
    public void setBlePinState(BlePinState blePinState){
        // Passing null clears any earlier rate limit timeout.
        setBlePinState(blePinState, null);
    }

    // set BLE PIN state and PIN rate limit timeout
    public void setBlePinState(BlePinState blePinState, Long timeout){
        this.blePinState = blePinState;
        this.pinRateLimitTimeout = timeout;

    }

    public boolean resetPin2Write(String group){
        // Only a null, empty or GROUP_ALL group clears the PIN to write. Any other group leaves it
        // and returns false.
        if (group != null && group.length() != 0 && !GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(group)) {
            return false;
        }
        pin2Write = null;
        return true;
    }

    public boolean setObuPin(String host, String pin){
        // check if host is correct and pin is not required
        if (hostName != null && hostName.length() > 0 && this.hostName.equals(host) && !isObuPinRequired() && pin != null) {
            pin2Write = pin;
            return true;
        }
        return false;
    }

    public boolean setUserPin(String host, String pin){
        // check if host is correct and pin is required
        if (hostName != null && hostName.length() > 0 && this.hostName.equals(host) && isObuPinRequired() && isBlePinRequired() == Boolean.TRUE) {
            userPin = pin;
            return true;
        }
        return false;
    }

    // checks if correct admin PIN is used
    public boolean confirmObuPin(String host, String pin){

        // check if host is correct
        if (hostName != null && hostName.length() > 0 && this.hostName.equals(host)) {
            // is PIN required?
            if (isObuPinRequired()) {

                // In the else branch the BLE PIN is not required, so the required PIN must be a
                // non-empty obuPin and equals is safe on it.
                if (isBlePinRequired() == Boolean.TRUE) {
                    userPin = pin;
                    return false;  // BLE PIN still has to be validated
                } else {
                    // check if PIN matches
                    if (obuPin.equals(pin)) {
                        userPin = pin;
                        return true;
                    }
                    return false;
                }
            } else {
                // PIN not required
                return true;
            }
        }
        return false;
    }

    public boolean isConfigRead() {
        return configRead;
    }

    public BlePinState getBlePinState() {
        return blePinState;
    }

    public boolean isBlePinRequired() { return blePinState == BlePinState.MISSING || blePinState == BlePinState.WRONG || blePinState == BlePinState.CHECKING; }

    public boolean isBlePinConfigured() { return isBlePinRequired() || blePinState == BlePinState.OK;  }

    public boolean isBlePinSet() { return blePinState != null && blePinState != BlePinState.NONE; }

    /**
     * Returns the PIN rate limit timeout for the next BLE PIN entry
     * @return timeout, or null if BLE PIN state is not WRONG
     */
    public Long getPinRateLimitTimeout() {
        Long timeout = null;
        // The timeout is kept in other states but only reported while the PIN is WRONG.
        if (blePinState == BlePinState.WRONG) {
            timeout = pinRateLimitTimeout;
        }
        return timeout;
    }

}
