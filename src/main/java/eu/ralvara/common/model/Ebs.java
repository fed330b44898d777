/*
 * Carries one snapshot of brake-system readings for an asset between the service and the UI as a
 * Java-serialized bean. Every field is private and is reached only through accessors, which store
 * and return values unchanged, with no checks or conversions. The wrapper types (Integer, Boolean,
 * Double) can hold null, so a consumer can tell an unset reading from zero or false. The primitive
 * fields dataFailure, signalState and showDetailedTimestamp instead default to false or 0. The
 * enum-typed fields take their types from enums nested in EBSDiagnostics and EbpmsLightStatus.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics;
import eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * EBS (trailer brake system) data of an asset: loads, lamps, errors, brake performance and states.
 */
public class Ebs implements Serializable
{
    /**
     * Fixed version id for Java serialization; if it changes, streams written with the old value
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String assetName;
    private Integer axleLoadSum;
    private String chassisNumber;
    private Boolean controlLampRed;
    private Boolean controlLampYellow;
    /**
     * This flag is primitive, so it is false on a fresh instance and can never be null, unlike the
     * Boolean lamp and error flags.
     */
    private boolean dataFailure;
    private String dtcErrorListCritical;
    private String dtcErrorListMajor;
    private String dtcErrorListTrivial;
    private Boolean ebpmsMaintenanceRequired;
    /**
     * Enum fields are serialized by constant name, so renaming or removing a constant in
     * EbpmsLightStatus or EBSDiagnostics breaks reading objects written earlier.
     */
    private EbpmsLightStatus.ebpmsPerformance ebpmsPerformance;
    private EbpmsLightStatus.ebpmsPerformanceTrend ebpmsPerformanceTrend;
    /**
     * Both lift axle states use the same enum type, but each field is set and read on its own, and
     * either may be null.
     */
    private EBSDiagnostics.lift_axle_states liftAxle1State;
    private EBSDiagnostics.lift_axle_states liftAxle2State;
    private Integer loadAxle;
    private Integer loadingWeight;
    private Integer mileage;
    private Integer numLoadedAxles;
    private Integer overloadAxles;
    private Boolean overloadState;
    private Integer overloadSum;
    private boolean showDetailedTimestamp;
    /**
     * This is a plain int, so 0 stands both for a reported zero and for a value that was never
     * set.
     */
    private int signalState;
    private Integer speed;
    private EBSDiagnostics.sw_sensor_states swState;
    /**
     * The mutable Date is kept by reference: setTimestamp stores the caller's object and
     * getTimestamp hands out the same one, so changing it later also changes this snapshot.
     */
    private Date timestamp;
    private String type;
    private Integer updateInterval;
    private Double voltageOut;
    /**
     * These Boolean flags start as null, which is distinct from an explicit false.
     */
    private Boolean criticalError;
    private String loadStatus;
    private Boolean majorError;
    private Integer minLoadingWeight;
    private Boolean overloadAxleState;
    private Boolean trivialError;

    public String getAssetName()
    {
        return assetName;
    }

    public void setAssetName(String assetName)
    {
        this.assetName = assetName;
    }

    /**
     * Integer getters return null when a value is unset, and unboxing that null into an int throws
     * NullPointerException.
     */
    public Integer getAxleLoadSum()
    {
        return axleLoadSum;
    }

    public void setAxleLoadSum(Integer axleLoadSum)
    {
        this.axleLoadSum = axleLoadSum;
    }

    public String getChassisNumber()
    {
        return chassisNumber;
    }

    public void setChassisNumber(String chassisNumber)
    {
        this.chassisNumber = chassisNumber;
    }

    public Boolean getControlLampRed()
    {
        return controlLampRed;
    }

    public void setControlLampRed(Boolean controlLampRed)
    {
        this.controlLampRed = controlLampRed;
    }

    public Boolean getControlLampYellow()
    {
        return controlLampYellow;
    }

    public void setControlLampYellow(Boolean controlLampYellow)
    {
        this.controlLampYellow = controlLampYellow;
    }

    /**
     * The flag is returned as a primitive, so a caller gets false, never null, when no failure was
     * recorded.
     */
    public boolean getDataFailure()
    {
        return dataFailure;
    }

    public void setDataFailure(boolean dataFailure)
    {
        this.dataFailure = dataFailure;
    }

    public String getDtcErrorListCritical()
    {
        return dtcErrorListCritical;
    }

    public void setDtcErrorListCritical(String dtcErrorListCritical)
    {
        this.dtcErrorListCritical = dtcErrorListCritical;
    }

    public String getDtcErrorListMajor()
    {
        return dtcErrorListMajor;
    }

    public void setDtcErrorListMajor(String dtcErrorListMajor)
    {
        this.dtcErrorListMajor = dtcErrorListMajor;
    }

    public String getDtcErrorListTrivial()
    {
        return dtcErrorListTrivial;
    }

    public void setDtcErrorListTrivial(String dtcErrorListTrivial)
    {
        this.dtcErrorListTrivial = dtcErrorListTrivial;
    }

    /**
     * Returns null when the maintenance flag was never set, so callers must check for null before
     * unboxing it to boolean.
     */
    public Boolean getEbpmsMaintenanceRequired()
    {
        return ebpmsMaintenanceRequired;
    }

    public void setEbpmsMaintenanceRequired(Boolean ebpmsMaintenanceRequired)
    {
        this.ebpmsMaintenanceRequired = ebpmsMaintenanceRequired;
    }

    public EbpmsLightStatus.ebpmsPerformance getEbpmsPerformance()
    {
        return ebpmsPerformance;
    }

    public void setEbpmsPerformance(EbpmsLightStatus.ebpmsPerformance ebpmsPerformance)
    {
        this.ebpmsPerformance = ebpmsPerformance;
    }

    public EbpmsLightStatus.ebpmsPerformanceTrend getEbpmsPerformanceTrend()
    {
        return ebpmsPerformanceTrend;
    }

    public void setEbpmsPerformanceTrend(EbpmsLightStatus.ebpmsPerformanceTrend ebpmsPerformanceTrend)
    {
        this.ebpmsPerformanceTrend = ebpmsPerformanceTrend;
    }

    public EBSDiagnostics.lift_axle_states getLiftAxle1State()
    {
        return liftAxle1State;
    }

    public void setLiftAxle1State(EBSDiagnostics.lift_axle_states liftAxle1State)
    {
        this.liftAxle1State = liftAxle1State;
    }

    public EBSDiagnostics.lift_axle_states getLiftAxle2State()
    {
        return liftAxle2State;
    }

    public void setLiftAxle2State(EBSDiagnostics.lift_axle_states liftAxle2State)
    {
        this.liftAxle2State = liftAxle2State;
    }

    public Integer getLoadAxle()
    {
        return loadAxle;
    }

    public void setLoadAxle(Integer loadAxle)
    {
        this.loadAxle = loadAxle;
    }

    public Integer getLoadingWeight()
    {
        return loadingWeight;
    }

    public void setLoadingWeight(Integer loadingWeight)
    {
        this.loadingWeight = loadingWeight;
    }

    public Integer getMileage()
    {
        return mileage;
    }

    public void setMileage(Integer mileage)
    {
        this.mileage = mileage;
    }

    public Integer getNumLoadedAxles()
    {
        return numLoadedAxles;
    }

    public void setNumLoadedAxles(Integer numLoadedAxles)
    {
        this.numLoadedAxles = numLoadedAxles;
    }

    public Integer getOverloadAxles()
    {
        return overloadAxles;
    }

    public void setOverloadAxles(Integer overloadAxles)
    {
        this.overloadAxles = overloadAxles;
    }

    public Boolean getOverloadState()
    {
        return overloadState;
    }

    public void setOverloadState(Boolean overloadState)
    {
        this.overloadState = overloadState;
    }

    public Integer getOverloadSum()
    {
        return overloadSum;
    }

    public void setOverloadSum(Integer overloadSum)
    {
        this.overloadSum = overloadSum;
    }

    public boolean getShowDetailedTimestamp()
    {
        return showDetailedTimestamp;
    }

    public int getSignalState()
    {
        return signalState;
    }

    /**
     * Stores any int; this class gives the signal state no range or meaning.
     */
    public void setSignalState(int signalState)
    {
        this.signalState = signalState;
    }

    public Integer getSpeed()
    {
        return speed;
    }

    public void setSpeed(Integer speed)
    {
        this.speed = speed;
    }

    public EBSDiagnostics.sw_sensor_states getSwState()
    {
        return swState;
    }

    public void setSwState(EBSDiagnostics.sw_sensor_states swState)
    {
        this.swState = swState;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Stores any text as is; the class defines no list of allowed types.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public Double getVoltageOut()
    {
        return voltageOut;
    }

    /**
     * The value is stored as given, with no unit conversion; null leaves the voltage unknown.
     */
    public void setVoltageOut(Double voltageOut)
    {
        this.voltageOut = voltageOut;
    }

    /**
     * Setting null here stores null, so the error level reads as unknown rather than false.
     */
    public void setCriticalError(Boolean criticalError)
    {
        this.criticalError = criticalError;
    }

    public void setLoadStatus(String loadStatus)
    {
        this.loadStatus = loadStatus;
    }

    public void setMajorError(Boolean majorError)
    {
        this.majorError = majorError;
    }

    public void setMinLoadingWeight(Integer minLoadingWeight)
    {
        this.minLoadingWeight = minLoadingWeight;
    }

    public void setOverloadAxleState(Boolean overloadAxleState)
    {
        this.overloadAxleState = overloadAxleState;
    }

    public void setTrivialError(Boolean trivialError)
    {
        this.trivialError = trivialError;
    }
}
