package eu.ralvara.common.model.gwprodiagnostics;

import java.io.Serializable;

/**
 * EBPMS (brake performance monitoring) light status as the OBU reports it, kept as its raw value.
 * The nested enums are the rated performance and its trend (codes 0.. in the order NOT_RATED
 * first; anything else UNKNOWN).
 */
public class EbpmsLightStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ebpmsPerformance { UNKNOWN, NOT_RATED, OK, BAD, AGGRESSIVE }

    public enum ebpmsPerformanceTrend { UNKNOWN, NOT_RATED, FALLING, CRASHING, CONSISTENT, RISING, STRONGLY_RISING }

    private final String value;

    public EbpmsLightStatus(String value)
    {
        this.value = value;
    }

    public EbpmsLightStatus getCopy()
    {
        return new EbpmsLightStatus(value);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
