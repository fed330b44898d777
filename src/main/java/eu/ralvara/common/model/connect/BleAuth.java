/*
 * Holds the Bluetooth authorization state of one device: its IMEI, activation, PIN and service
 * states, the selected service, the scanned QR code, PIN values and the last error code. The
 * setters for the QR code, the new PIN and the error code also move the related state, so one call
 * leaves value and state in step. getCopy and the copy constructor give a field-by-field snapshot,
 * and getDebugStateString renders the states for display.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.FleetDev;

import java.io.Serializable;

public class BleAuth implements Serializable {

    public enum activation_state { NONE, OK, NOK, NOK_WRONG_CODE, NOK_CODE_NOT_FOUND, NOK_WRONG_TYPE, NOK_NOCONN, CODE_SET, RUNNING };
    public enum pin_state { NONE, OK, NOK, NEW_PIN_SET, CHANGING, CHANGED};
    public enum service_state { NONE, ERROR, WAIT4ACT, RUNNING, OK, NOK };
    public enum service_value { NONE, SIGNALS, TEMPLOG, SIGNALS_TEMPLOG, UNKOWN };

    private String imei = null;
    private activation_state actState = null;
    private pin_state pinState = null;
    private service_state servState = null;
    private service_value servValue = null;
    private String qrCode = null;
    private String newPin = null;
    private String pin2Set = null;
    private FleetDev.ble_error_code ble_error = null;

    /**
     * The service value, QR code, PINs and error start as null.
     */
    public BleAuth(String imei, activation_state actState, pin_state pinState, service_state servState) {
        this.imei = imei;
        this.actState = actState;
        this.pinState = pinState;
        this.servState = servState;
    }

    /**
     * A null source yields an object with every field null, the same as a blank state.
     */
    public BleAuth(BleAuth ba) {
        if (ba != null) {
            this.imei = ba.getImei();
            this.actState = ba.getActState();
            this.pinState = ba.getPinState();
            this.servState = ba.getServState();
            this.servValue = ba.getServValue();
            this.qrCode = ba.getQrCode();
            this.newPin = ba.getNewPin();
            this.pin2Set = ba.getPin2Set();
            this.ble_error = ba.getBleError();
        } else {
            this.imei = null;
            this.actState = null;
            this.pinState = null;
            this.servState = null;
            this.servValue = null;
            this.qrCode = null;
            this.newPin = null;
            this.pin2Set = null;
            this.ble_error = null;
        }
    }

    public BleAuth getCopy() {
        return new BleAuth(this);
    }

    public boolean hasImei() {
        return imei!=null && imei.length()>0;
    }

    public boolean hasQrCode() {
        return qrCode!=null && qrCode.length()>0;
    }

    public boolean hasQrCodeError() {
        // Only the three code-related rejections count, and only while a code is present; NOK or
        // NOK_NOCONN are not reported as QR code errors.
        return hasQrCode() && (actState == activation_state.NOK_CODE_NOT_FOUND || actState==activation_state.NOK_WRONG_CODE || actState==activation_state.NOK_WRONG_TYPE);
    }

    public String getImei() {
        return imei;
    }

    public activation_state getActState() {
        return actState;
    }

    public void setActState(activation_state actState) {
        this.actState = actState;
    }

    public pin_state getPinState() {
        return pinState;
    }

    public void setPinState(pin_state pinState) {
        this.pinState = pinState;
    }

    public service_state getServState() {
        return servState;
    }

    public void setServState(service_state servState) {
        this.servState = servState;
    }

    public service_value getServValue() {
        return servValue;
    }

    public void setServValue(service_value serviceType) {
        this.servValue = serviceType;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String code) {
        // Setting the code always rewrites actState. Any length other than twelve, or null, gives
        // NONE and replaces an earlier result such as NOK_WRONG_CODE.
        qrCode = code;
        // only a 12 character code counts as set
        actState = qrCode!=null && qrCode.length()==12 ? activation_state.CODE_SET:activation_state.NONE;
    }

    public String getNewPin() {
        return newPin;
    }

    /**
     * Repeating the current PIN leaves pinState alone, so a CHANGING or CHANGED state is kept. A
     * different PIN sets NEW_PIN_SET, and null clears both value and state to NONE.
     */
    public void setNewPin(String pin) {
        if (pin!=null) {
            if (!pin.equals(newPin)) {
                newPin = pin;
                pinState = pin_state.NEW_PIN_SET;
            }
        } else {
            newPin = null;
            pinState  = pin_state.NONE;
        }
    }

    public boolean hasPin2Set() {
        return pin2Set!=null && pin2Set.length()>0;
    }

    public String getPin2Set() {
        return pin2Set;
    }

    public void setPin2Set(String pin) {
            pin2Set = pin;
   }

    public FleetDev.ble_error_code getBleError() {
        return ble_error;
    }

    public void setBleError(FleetDev.ble_error_code bleError) {
        this.ble_error = bleError;
    }

    /**
     * Codes 0, 2, 3 and 4 map to their own error constants, and any other value, including 1, maps
     * to UNKONW_ERROR. Code 2 also resets the service value to NONE.
     */
    public void updateBleErrorCode(byte bleErrCode) {
        if (bleErrCode == 0) {
            ble_error = FleetDev.ble_error_code.OK;
        } else if (bleErrCode == 2) {
            ble_error = FleetDev.ble_error_code.SERVICE_NOT_ENABLED;
            setServValue(service_value.NONE);
        }  else if (bleErrCode == 3) {
            ble_error = FleetDev.ble_error_code.PIN_MISSING;
        }  else if (bleErrCode == 4) {
            ble_error = FleetDev.ble_error_code.PIN_WRONG;
        }  else {
            ble_error = FleetDev.ble_error_code.UNKONW_ERROR;
        }
    }

    /**
     * Each null field shows as "-", with one field per line; the QR code and PIN values are left
     * out.
     */
    public String getDebugStateString()
    {
        String iId = imei!=null ? imei : "-";
        String nErr = ble_error!=null ? ble_error.toString() : "-";
        String nAct = actState!=null ? actState.toString() : "-";
        String nPin = pinState!=null ? pinState.toString() : "-";
        String nServ = servState!=null ? servState.toString() : "-";
        String nServValue = servValue !=null ? servValue.toString() : "-";

        return "imei:" + iId +
                "\nble_error:" + nErr +
                "\nactState:" + nAct+
                "\npinState:" + nPin +
                "\nservState:" + nServ +
                "\nservValue:" + nServValue;
    }

}
