package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Parameter read from an OBU over Wi-Fi or from the TCC backend (the counterpart of the BLE
 * connect.BtParam): name, value as text and the type the OBU gave it.
 */
public class OBUParam implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum fv_type { UNKNOWN, LONG, STRING, BOOLEAN_TEXT, FLOAT_TEXT }

    private final String name;
    private final String value;
    private final fv_type orgType;

    public OBUParam(String name, String value, fv_type orgType)
    {
        this.name = name;
        this.value = value;
        this.orgType = orgType;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The type the OBU gave the value.
     */
    public fv_type getOrgType()
    {
        return orgType;
    }

    @Override
    public String toString()
    {
        return name + "=" + value + " (" + orgType + ")";
    }
}
