/*
 * Declares only the State enum for the RXSWIN lookup flow, covering login results, checking,
 * available data and errors.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class RxswinState implements Serializable {

    public enum State { NONE, IDLE, LOGIN_REQUIRED, LOGIN_OK, LOGIN_FAILED_CREDENTIALS,
            LOGIN_FAILED_2FA, LOGIN_FAILED_CONNECTION, LOGIN_FAILED_PERMISSION,
                        CHECKING,
                        DATA_AVAILABLE,
                        ERROR,
                        ERROR_IMEI_NOT_FOUND
                        }
}
