package eu.ralvara.common.model.boxconfig.report;

import java.io.Serializable;

/**
 * Report of a device configuration (installer, vehicle, temperature): state of each part and the
 * fields the user fills in.
 */
public class DeviceConfigReport implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum State
    {
        READY, TODO
    }

    public enum UserInputFields
    {
        GROUP_STATE_TEMP1, GROUP_STATE_TEMP2, INSTALL_COMPANY, INSTALL_NAME, INSTALL_NOTES,
        INSTALL_SIGNATURE, LICENSE_PLATE, TRUCK_MANUFACTURER
    }
}
