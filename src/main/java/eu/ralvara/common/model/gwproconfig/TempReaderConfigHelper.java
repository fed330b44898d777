/*
 * Reads the temperature reader settings out of a GWProParams set into public fields. parseFvParams
 * looks up each parameter by its fixed name through getString, and getInt turns the numeric ones
 * into Integer. Fields for reader 1 and reader 2 mirror each other, and two more fields cover the
 * external send flag and serialPortELB.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.OBUParam;

/**
 * Temperature reader setup of the two RS232 ports as the OBU parameters give it. A field is null
 * when its parameter is missing or, for the numbers, not a number.
 */
public class TempReaderConfigHelper
{
    public Integer tempReader1Active;
    public String tempReader1Type;
    public Integer tempReader1PollInt;
    public Integer tempReader1SendMakro;
    public Integer tempReader1SendAed;
    public String tempReader1Port;
    public Integer tempReader2Active;
    public String tempReader2Type;
    public Integer tempReader2PollInt;
    public Integer tempReader2SendMakro;
    public Integer tempReader2SendAed;
    public String tempReader2Port;
    public Integer tempReaderSendExtAed;
    public String serialPortELB;

    /**
     * Null without params.
     */
    public static TempReaderConfigHelper parseFvParams(GWProParams params)
    {
        // Both checks come first because getString passes params.getParams() into every lookup.
        if (params == null || params.getParams() == null)
            return null;

        TempReaderConfigHelper helper = new TempReaderConfigHelper();
        helper.tempReader1Active = getInt(params, "p_TempReader1Active");
        helper.tempReader1Type = getString(params, "p_TempReader1Type");
        helper.tempReader1PollInt = getInt(params, "p_TempReader1PollInt");
        helper.tempReader1SendMakro = getInt(params, "p_TempReader1SendMakro");
        helper.tempReader1SendAed = getInt(params, "p_TempReader1SendAed");
        helper.tempReader1Port = getString(params, "p_TempReader1Port");
        helper.tempReader2Active = getInt(params, "p_TempReader2Active");
        helper.tempReader2Type = getString(params, "p_TempReader2Type");
        helper.tempReader2PollInt = getInt(params, "p_TempReader2PollInt");
        helper.tempReader2SendMakro = getInt(params, "p_TempReader2SendMakro");
        helper.tempReader2SendAed = getInt(params, "p_TempReader2SendAed");
        helper.tempReader2Port = getString(params, "p_TempReader2Port");
        helper.tempReaderSendExtAed = getInt(params, "p_TempReaderSendExtAed");
        helper.serialPortELB = getString(params, "p_SerialPortELB");
        return helper;
    }

    private static String getString(GWProParams params, String name)
    {
        // A null from the lookup becomes a null field rather than an exception.
        OBUParam param = params.getParam(name, params.getParams());
        return param != null ? param.getValue() : null;
    }

    private static Integer getInt(GWProParams params, String name)
    {
        // Whitespace around the value is trimmed before parsing, so " 42 " gives 42 and "-3" gives
        // -3. Text such as "4 2" or "abc" throws NumberFormatException and yields null. A number
        // outside the int range, such as 3000000000, also fails to parse and yields null.
        String value = getString(params, name);
        try {
            return value != null ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
