/*
 * Converts a maintenance error type string into a BLE result code once, at construction, and then
 * exposes that code read-only.
 */
package eu.ralvara.app.event;

import com.zendazo.interfaces.IBtDevConnCallbacks;

public class MaintenanceBleErrorEvent {
    private IBtDevConnCallbacks.ble_result_code bleError = null;

    public MaintenanceBleErrorEvent(String errorType) {

        // Matching is exact and case-sensitive, so a null, lowercase or unknown type such as
        // "error_ind" falls through to UNKONW_ERROR, and getBleError never returns null.
        if ("Error_IND".equals(errorType)) {
            bleError = IBtDevConnCallbacks.ble_result_code.SECURITY_ERROR;
        } else if ("Range_IND".equals(errorType)) {
            bleError = IBtDevConnCallbacks.ble_result_code.LIMIT_OUTOFRANGE;
        } else if ("IgnTime_IND".equals(errorType)) {
            bleError = IBtDevConnCallbacks.ble_result_code.IGN_CHANGE_REQ;
        } else {
            bleError = IBtDevConnCallbacks.ble_result_code.UNKONW_ERROR;
        }
    }

    public IBtDevConnCallbacks.ble_result_code getBleError() {
        return bleError;
    }
}
