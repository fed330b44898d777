package eu.ralvara.common.model;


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
