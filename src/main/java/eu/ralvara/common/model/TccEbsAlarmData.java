/*
 * Holds one EBS alarm: the signal as a constant of the nested enum, and its value, threshold and
 * kind of violation as plain strings. The getters read all four back; only the signal name can
 * also be set from code.
 */
package eu.ralvara.common.model;

/**
 * EBS alarm of the TCC backend: signal, value, threshold and kind of violation.
 */
public class TccEbsAlarmData extends TccAlarmData
{
    private static final long serialVersionUID = 1L;
    /**
     * Typed as the nested enum, so it can hold only the listed names or null, while the value,
     * threshold and violation stay free text.
     */
    private TccEbsAlarmData.ebsSignalNames signalName;
    private String signalValue;
    private String valueThreshold;
    private String violationType;

    public TccEbsAlarmData.ebsSignalNames getSignalName()
    {
        return signalName;
    }

    public void setSignalName(TccEbsAlarmData.ebsSignalNames signalName)
    {
        this.signalName = signalName;
    }

    public String getSignalValue()
    {
        return signalValue;
    }

    public String getValueThreshold()
    {
        return valueThreshold;
    }

    public String getViolationType()
    {
        return violationType;
    }

    public enum ebsSignalNames
    {
        BEM_EMERGENCY_BRAKE_VALUE, BRAKE_LIGHT_POWER, DTC_ACTIVE_CRITICAL, DTC_ACTIVE_ERROR,
        DTC_EVENT_CRITICAL, DTC_EVENT_ERROR, EBS_ABS_ACTIVE, EBS_AGGREGATE_WEIGHT_VALUE,
        EBS_AMBER_LAMP, EBS_BRAKEPADWEAR_MINVALUE, EBS_BRAKE_CONDITION, EBS_DYNDRVCTRL,
        EBS_RED_LAMP, UNKOWN, WEIGHT_ABOVE_LIMIT
    }
}
