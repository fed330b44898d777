/*
 * Request body for the activation endpoint: a mutable, Serializable holder of code, device id and
 * optional type, with value equality over all three fields.
 */
package com.zendazo.lib_activation;

import java.io.Serializable;

public final class ActivationRequest implements Serializable {

    private String code;
    private String deviceId;
    private String type;

    ActivationRequest(String code, String deviceId) {
        this.code = code;
        this.deviceId = deviceId;
        // The two-argument form leaves type null; equals treats two null fields as equal.
        this.type = null;
    }

    ActivationRequest(String code, String deviceId, String type) {
        this.code = code;
        this.deviceId = deviceId;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivationRequest that = (ActivationRequest) o;

        // Each field is compared null-safely, so requests differing only in whether type is null
        // or set are unequal.
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier, counting null as 0. For example, code
        // "a" with null deviceId and type gives 97, then 3007, then 93217.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The output includes the code and the device id verbatim.
        return "ActivationRequest{" +
                "code='" + code + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
