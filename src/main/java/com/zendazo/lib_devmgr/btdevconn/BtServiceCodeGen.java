package com.zendazo.lib_devmgr.btdevconn;

/**
 * Makes the signature (100 bytes as 200 hex characters) that enables an OBU's services for its
 * IMEI. The signature is made with the OBU maker's signing key, which this build does not hold:
 * no signature is made (null), so BtDevConnService sends neither a service activation nor a signed
 * PIN change.
 */
public class BtServiceCodeGen {

    public static String generate_code_for_imei(String imei) {
        return null;
    }
}
