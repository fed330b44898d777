/*
 * Defines the kinds of data requests and device-connection commands, plus a public flag for
 * whether device search is on, which is off by default.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class DevConnData implements Serializable {

    public enum DataReqType {
        UNDEFINED,
        DEVICES,
        WIFI_DEVICES,
        BLE_DEVICES,
        BTDEVCONN_DIAG
    };

    public enum Cmd {
        DEV_CONNECT,
        DEV_DISCONNECT,
        DEV_SEARCH_START,
        DEV_SEARCH_STOP,
        DEV_LIST_RESET,
        DEV_DISCONNECT_CUR
    }

    public boolean mSearchEnabled = false;
}
