package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Signal read from an OBU over Wi-Fi or from the TCC backend (the counterpart of the BLE
 * connect.BtSignal): name, value, validity state and unit.
 */
public class OBUSignal implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum signalState { UNKOWN, VALID, INVALID, TIMEOUT, NOT_AVAILABLE, ERROR }

    private final String name;
    private final String value;
    private final signalState state;
    private final String unit;

    public OBUSignal(String name, String value, signalState state, String unit)
    {
        this.name = name;
        this.value = value;
        this.state = state;
        this.unit = unit;
    }

    public OBUSignal getCopy()
    {
        return new OBUSignal(name, value, state, unit);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public signalState getState()
    {
        return state;
    }

    /**
     * For example "12.5 V" for a valid signal, "12.5 V (TIMEOUT)" otherwise, or " (n/a)" without
     * state.
     */
    public String getValueAndStateText()
    {
        String val = (value != null ? value : "") + (unit != null && !unit.isEmpty() ? " " + unit : "");
        if (state == signalState.VALID)
            return val;
        return val + " (" + (state != null ? state.toString() : "n/a") + ")";
    }

    @Override
    public String toString()
    {
        return name + "=" + getValueAndStateText();
    }
}
