/*
 * Describes one temperature asset as the UI shows it: identity and connection, a sensor array,
 * cool unit readings and durations, alarm, warning and info messages, and per-sensor lists of the
 * alarm ranges the TCC allows. Most members are plain getters and setters that other code fills. A
 * few derive answers from the fields: which name to show, and whether any sensor has a temperature
 * or a range. The range lists grow on demand when a higher sensor index is set, and the UI's
 * expanded flags are stored here so they travel with the asset.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Temperatures of one asset (reader) with its sensors, cool unit data, alarm messages and alarm
 * ranges.
 */
public class TemperatureAsset implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The three message lists stay null until setErrorMsgs, and their getters return them as
     * stored.
     */
    private ArrayList<String> alarmMsgs;
    private Double ambientTemperature;
    private String assetId;
    private String assetName;
    private int assetReaderIdx;
    private String assetType;
    private String btAddress;
    private TemperatureAsset.AssetConnectionType connType;
    private Boolean coolUnitActive;
    private boolean coolUnitDataUiIsExpanded;
    private Boolean[] doorStatusOpen;
    private Integer durationDiesel;
    private Integer durationStandby;
    private Integer durationTotal;
    /**
     * Boxed Double arrays let each single element be null as well as a number.
     */
    private Double[] evaporatorTemperatures;
    private String[] favAlarmsList;
    private Double fuelAbsolute;
    private Double fuelLevel;
    private ArrayList<String> infoMsgs;
    private boolean isLocalAsset;
    private boolean isTemperatureBleLiveData;
    private boolean isTemperatureLocalData;
    private String obuSerialNumber;
    private String obuType;
    private Integer[] operatingModes;
    /**
     * Created here, so it is never null; the outer index is the sensor index, and a slot may hold
     * null when it was added only as padding.
     */
    private ArrayList<ArrayList<TemperatureRange>> possibleTccAlarmRanges = new ArrayList<>();
    private Boolean powerElectric;
    private Double[] returnAirTemperatures;
    private Boolean runContinuous;
    private Double[] setPoints;
    private Double[] supplyAirTemperatures;
    private TemperatureSensor[] temperatureSensors;
    private Integer temperaturesTimeout;
    private Date timestamp;
    private Date timestampCoolUnit;
    /**
     * Starts true, so a new asset shows expanded, while the cool unit section starts collapsed
     * because its flag defaults to false.
     */
    private boolean uiIsExpanded = true;
    private ArrayList<String> warningMsgs;
    private boolean assetHasAlarmStateInfo;
    private boolean assetHasFavoriteAlarms;
    private boolean assetHasPossibleAlarms;
    private int temperatureIndex;

    /**
     * Sample asset: one trailer with four sensors, from now.
     */
    public static TemperatureAsset createDummy()
    {
        TemperatureAsset asset = new TemperatureAsset();
        asset.setAssetType("Trailer");
        asset.setAssetName("Dummy");
        asset.setAssetReaderIdx(0);
        asset.setTimestamp(new Date());
        // Six slots but only the first four are filled; slots 4 and 5 stay null, which the sensor
        // loops in this class skip.
        TemperatureSensor[] sensors = new TemperatureSensor[6];
        for (int i = 0; i < 4; i++) {
            // Passes i + 1, so the four sensors get 1 to 4 while sitting at array indexes 0 to 3.
            sensors[i] = new TemperatureSensor(i + 1);
            // Sensor i reads -18 + i, so the four sensors hold -18, -17, -16 and -15.
            sensors[i].setTemperature(-18.0 + i);
        }
        asset.setTemperatureSensors(sensors);
        return asset;
    }

    /**
     * The asset name, or its id when it has no name.
     */
    public String getDisplayName()
    {
        // An empty name counts as missing: with assetName "" and assetId "A1" the result is "A1";
        // with both null it is null.
        return assetName != null && !assetName.isEmpty() ? assetName : assetId;
    }

    /**
     * True when at least one sensor has a temperature.
     */
    public boolean getTemperatureDataAvailable()
    {
        // A null array, or one holding only null sensors, gives false; the loop returns at the
        // first sensor that has a temperature.
        if (temperatureSensors != null) {
            for (TemperatureSensor sensor : temperatureSensors) {
                if (sensor != null && sensor.getTemperature() != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * True when the cool unit sent data.
     */
    public boolean getCoolUnitDataAvailable()
    {
        // Only the cool unit timestamp decides this, so cool unit values set without it still
        // count as not available.
        return timestampCoolUnit != null;
    }

    /**
     * Temperatures are watched when at least one sensor has a temperature range.
     */
    public boolean isTemperatureSurveillanceActive()
    {
        // Same scan as getTemperatureDataAvailable but looking for a range instead of a
        // temperature; null sensors are skipped.
        if (temperatureSensors != null) {
            for (TemperatureSensor sensor : temperatureSensors) {
                if (sensor != null && sensor.getTemperatureRange() != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Seconds after which the temperatures count as outdated; null when not watched.
     */
    public Integer getTemperaturesTimeout()
    {
        return temperaturesTimeout;
    }

    /**
     * Null makes getTemperaturesTimeout report that the temperatures are not watched.
     */
    public void setTemperaturesTimeout(Integer temperaturesTimeout)
    {
        this.temperaturesTimeout = temperaturesTimeout;
    }

    public Double getFuelLevel()
    {
        return fuelLevel;
    }

    public void setFuelLevel(Double fuelLevel)
    {
        this.fuelLevel = fuelLevel;
    }

    /**
     * Sets all three durations at once; each may be null.
     */
    public void setDurations(Integer durationDiesel, Integer durationTotal, Integer durationStandby)
    {
        this.durationDiesel = durationDiesel;
        this.durationTotal = durationTotal;
        this.durationStandby = durationStandby;
    }

    /**
     * Stores the given lists themselves, not copies, so later changes to them show here; passing
     * null for one leaves that list null.
     */
    public void setErrorMsgs(ArrayList<String> alarmMsgs, ArrayList<String> warningMsgs, ArrayList<String> infoMsgs)
    {
        this.alarmMsgs = alarmMsgs;
        this.warningMsgs = warningMsgs;
        this.infoMsgs = infoMsgs;
    }

    /**
     * The alarm ranges the TCC allows for each sensor (index 0..5).
     */
    public ArrayList<ArrayList<TemperatureRange>> getPossibleTccAlarmRanges()
    {
        // Returns the live outer list, so a caller's changes alter this asset.
        return possibleTccAlarmRanges;
    }

    public ArrayList<TemperatureRange> getPossibleTccAlarmRanges(int sensorIdx)
    {
        // An index that is negative or past the end gives null instead of throwing; an index
        // inside the list can also give null for a slot that was only padded.
        return sensorIdx >= 0 && sensorIdx < possibleTccAlarmRanges.size() ? possibleTccAlarmRanges.get(sensorIdx) : null;
    }

    public void setPossibleTccAlarmRanges(int sensorIdx, ArrayList<TemperatureRange> ranges)
    {
        // Pads with nulls so the set below does not throw: with two entries and sensorIdx 4, three
        // nulls are added (size 5) and slot 4 is then set. A negative index skips the loop and
        // makes set throw IndexOutOfBoundsException.
        while (possibleTccAlarmRanges.size() <= sensorIdx)
            possibleTccAlarmRanges.add(null);
        possibleTccAlarmRanges.set(sensorIdx, ranges);
    }

    /**
     * Returns the flag as set by setAssetHasAlarmStateInfo; it is not derived from the message
     * lists, and the same holds for the two flags below.
     */
    public boolean hasAlarmStateInfo()
    {
        return assetHasAlarmStateInfo;
    }

    public boolean hasFavoriteAlarms()
    {
        return assetHasFavoriteAlarms;
    }

    public boolean hasPossibleAlarms()
    {
        return assetHasPossibleAlarms;
    }

    public ArrayList<String> getAlarmMsgs()
    {
        return alarmMsgs;
    }

    public Double getAmbientTemperature()
    {
        return ambientTemperature;
    }

    public void setAmbientTemperature(Double ambientTemperature)
    {
        this.ambientTemperature = ambientTemperature;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public void setAssetId(String assetId)
    {
        this.assetId = assetId;
    }

    public String getAssetName()
    {
        return assetName;
    }

    public void setAssetName(String assetName)
    {
        this.assetName = assetName;
    }

    public int getAssetReaderIdx()
    {
        return assetReaderIdx;
    }

    public void setAssetReaderIdx(int assetReaderIdx)
    {
        this.assetReaderIdx = assetReaderIdx;
    }

    public String getAssetType()
    {
        return assetType;
    }

    public void setAssetType(String assetType)
    {
        this.assetType = assetType;
    }

    public String getBtAddress()
    {
        return btAddress;
    }

    public void setBtAddress(String btAddress)
    {
        this.btAddress = btAddress;
    }

    public TemperatureAsset.AssetConnectionType getConnType()
    {
        return connType;
    }

    public void setConnType(TemperatureAsset.AssetConnectionType connType)
    {
        this.connType = connType;
    }

    /**
     * Boxed, so it can be null as well as true or false; unboxing a null result throws
     * NullPointerException, so callers need a null check.
     */
    public Boolean getCoolUnitActive()
    {
        return coolUnitActive;
    }

    public void setCoolUnitActive(Boolean coolUnitActive)
    {
        this.coolUnitActive = coolUnitActive;
    }

    public boolean getCoolUnitDataUiIsExpanded()
    {
        return coolUnitDataUiIsExpanded;
    }

    public void setCoolUnitDataUiIsExpanded(boolean coolUnitDataUiIsExpanded)
    {
        this.coolUnitDataUiIsExpanded = coolUnitDataUiIsExpanded;
    }

    public Boolean[] getDoorStatusOpen()
    {
        return doorStatusOpen;
    }

    public void setDoorStatusOpen(Boolean[] doorStatusOpen)
    {
        this.doorStatusOpen = doorStatusOpen;
    }

    /**
     * Null until setDurations is called, like the other two durations.
     */
    public Integer getDurationDiesel()
    {
        return durationDiesel;
    }

    public Integer getDurationStandby()
    {
        return durationStandby;
    }

    public Integer getDurationTotal()
    {
        return durationTotal;
    }

    public Double[] getEvaporatorTemperatures()
    {
        return evaporatorTemperatures;
    }

    public void setEvaporatorTemperatures(Double[] evaporatorTemperatures)
    {
        this.evaporatorTemperatures = evaporatorTemperatures;
    }

    public String[] getFavAlarmsList()
    {
        return favAlarmsList;
    }

    public void setFavAlarmsList(String[] favAlarmsList)
    {
        this.favAlarmsList = favAlarmsList;
    }

    public Double getFuelAbsolute()
    {
        return fuelAbsolute;
    }

    public void setFuelAbsolute(Double fuelAbsolute)
    {
        this.fuelAbsolute = fuelAbsolute;
    }

    public ArrayList<String> getInfoMsgs()
    {
        return infoMsgs;
    }

    public boolean getIsLocalAsset()
    {
        return isLocalAsset;
    }

    public void setIsLocalAsset(boolean isLocalAsset)
    {
        this.isLocalAsset = isLocalAsset;
    }

    public boolean getIsTemperatureBleLiveData()
    {
        return isTemperatureBleLiveData;
    }

    public void setIsTemperatureBleLiveData(boolean isTemperatureBleLiveData)
    {
        this.isTemperatureBleLiveData = isTemperatureBleLiveData;
    }

    public boolean getIsTemperatureLocalData()
    {
        return isTemperatureLocalData;
    }

    public void setIsTemperatureLocalData(boolean isTemperatureLocalData)
    {
        this.isTemperatureLocalData = isTemperatureLocalData;
    }

    public String getObuSerialNumber()
    {
        return obuSerialNumber;
    }

    public void setObuSerialNumber(String obuSerialNumber)
    {
        this.obuSerialNumber = obuSerialNumber;
    }

    public String getObuType()
    {
        return obuType;
    }

    public void setObuType(String obuType)
    {
        this.obuType = obuType;
    }

    public Integer[] getOperatingModes()
    {
        return operatingModes;
    }

    public void setOperatingModes(Integer[] operatingModes)
    {
        this.operatingModes = operatingModes;
    }

    public Boolean getPowerElectric()
    {
        return powerElectric;
    }

    public void setPowerElectric(Boolean powerElectric)
    {
        this.powerElectric = powerElectric;
    }

    public Double[] getReturnAirTemperatures()
    {
        return returnAirTemperatures;
    }

    public void setReturnAirTemperatures(Double[] returnAirTemperatures)
    {
        this.returnAirTemperatures = returnAirTemperatures;
    }

    public Boolean getRunContinuous()
    {
        return runContinuous;
    }

    public void setRunContinuous(Boolean runContinuous)
    {
        this.runContinuous = runContinuous;
    }

    public Double[] getSetPoints()
    {
        return setPoints;
    }

    public void setSetPoints(Double[] setPoints)
    {
        this.setPoints = setPoints;
    }

    public Double[] getSupplyAirTemperatures()
    {
        return supplyAirTemperatures;
    }

    public void setSupplyAirTemperatures(Double[] supplyAirTemperatures)
    {
        this.supplyAirTemperatures = supplyAirTemperatures;
    }

    /**
     * Returns the array itself; elements may be null, as createDummy shows for its last two slots.
     */
    public TemperatureSensor[] getTemperatureSensors()
    {
        return temperatureSensors;
    }

    public void setTemperatureSensors(TemperatureSensor[] temperatureSensors)
    {
        this.temperatureSensors = temperatureSensors;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Time of the sensor temperatures; the cool unit data has its own time in timestampCoolUnit,
     * which alone decides getCoolUnitDataAvailable.
     */
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Date getTimestampCoolUnit()
    {
        return timestampCoolUnit;
    }

    public void setTimestampCoolUnit(Date timestampCoolUnit)
    {
        this.timestampCoolUnit = timestampCoolUnit;
    }

    public boolean getUiIsExpanded()
    {
        return uiIsExpanded;
    }

    public void setUiIsExpanded(boolean uiIsExpanded)
    {
        this.uiIsExpanded = uiIsExpanded;
    }

    public ArrayList<String> getWarningMsgs()
    {
        return warningMsgs;
    }

    public void setAssetHasAlarmStateInfo(boolean assetHasAlarmStateInfo)
    {
        this.assetHasAlarmStateInfo = assetHasAlarmStateInfo;
    }

    public void setAssetHasFavoriteAlarms(boolean assetHasFavoriteAlarms)
    {
        this.assetHasFavoriteAlarms = assetHasFavoriteAlarms;
    }

    public void setAssetHasPossibleAlarms(boolean assetHasPossibleAlarms)
    {
        this.assetHasPossibleAlarms = assetHasPossibleAlarms;
    }

    public void setTemperatureIndex(int temperatureIndex)
    {
        this.temperatureIndex = temperatureIndex;
    }

    /**
     * Kept in connType; this class only stores the value and never branches on it.
     */
    public enum AssetConnectionType
    {
        BLE_DATA, BOTH, LATEST_DATA
    }
}
