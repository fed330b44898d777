package eu.ralvara.common.model;

/**
 * Cool unit alarm of the TCC backend: unit type and its alarm, warning and info codes.
 */
public class TccCoolUnitAlarmData extends TccAlarmData
{
    private static final long serialVersionUID = 1L;
    private String[] alarmCodesList;
    private String coolUnitType;
    private String[] infoCodesList;
    private String[] warningCodesList;

    public String[] getAlarmCodesList()
    {
        return alarmCodesList;
    }

    public String getCoolUnitType()
    {
        return coolUnitType;
    }

    public String[] getInfoCodesList()
    {
        return infoCodesList;
    }

    public String[] getWarningCodesList()
    {
        return warningCodesList;
    }
}
