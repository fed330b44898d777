package eu.ralvara.common.model;

public enum DevConnType {

    DEV_CONN_TYPE_UNKNOWN,
    DEV_CONN_TYPE_WIFI,
    DEV_CONN_TYPE_BLE,
    DEV_CONN_TYPE_TCC // coupling over Truck Control Center (Requestor)
}
