/*
 * Holds one snapshot of a lift's reported state and counters as a serializable bean, filled either
 * through the twelve-argument constructor or field by field through setters. All three
 * constructors set iStateRequested to -1 and updateInterval to 10. The boolean-only constructor
 * lets a caller mark a snapshot as a data failure while every reading stays null. createDummy
 * builds a fully filled sample, and isControlLocked turns the control_state string into a
 * tri-state flag.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class LiftData implements Serializable {
  private String vendorName;
  private String position_state;
  private String control_state;
  private String lift_type;
  private Date timestampMaintenance;
  private Long operatingHours;
  private Long operatingCycles;
  private Date timestamp;
  private String hwVersion;
  private String swVersion;
  private String serialNr;
  private Date timestampDataCollected;
  
  /**
   * iStateRequested and updateInterval are taken by no constructor, so they keep their defaults
   * until their setters are called.
   */
  private int iStateRequested;
  private Integer updateInterval;
  /**
   * The no-argument constructor never assigns this field, so it relies on Java's default of false
   * for boolean fields.
   */
  private boolean dataFailure;
  
  /**
   * Produces an empty snapshot; the explicit null assignments only repeat Java's field defaults.
   */
  public LiftData(){
    vendorName = null;
    position_state = null;
    control_state = null;
    lift_type = null;
    timestampMaintenance = null;
    operatingHours = null;
    operatingCycles = null;
    timestamp = null;
    hwVersion = null;
    swVersion = null;
    serialNr = null;
    timestampDataCollected = null;
    
    iStateRequested = -1;
    updateInterval = 10;
  }
  
  /**
   * Identical to the no-argument constructor except for the given failure flag, so a failed read
   * can be reported without any readings.
   */
  public LiftData(boolean dataFailure) {
    this.dataFailure = dataFailure;
    vendorName = null;
    position_state = null;
    control_state = null;
    lift_type = null;
    timestampMaintenance = null;
    operatingHours = null;
    operatingCycles = null;
    timestamp = null;
    hwVersion = null;
    swVersion = null;
    serialNr = null;
    timestampDataCollected = null;
    
    iStateRequested = -1;
    updateInterval = 10;
  }
  
  /**
   * The parameter order starts with timestamp, unlike the field order, so check argument positions
   * when calling; the three trailing fields are reset to their defaults, with dataFailure false.
   */
  public LiftData(Date timestamp, 
      String vendorName, 
      String position_state, 
      String control_state, 
      String lift_type,
      Date timestampMaintenance,
      Long operatingHours,
      Long operatingCycles,
      String hwVersion,
      String swVersion,
      String serialNr,
      Date timestampDataCollected) {
    this.vendorName = vendorName;
    this.position_state = position_state;
    this.control_state = control_state;
    this.lift_type = lift_type;
    this.timestampMaintenance = timestampMaintenance;
    this.operatingHours = operatingHours;
    this.operatingCycles = operatingCycles;
    this.timestamp = timestamp;
    this.hwVersion = hwVersion;
    this.swVersion = swVersion;
    this.serialNr = serialNr;
    this.timestampDataCollected = timestampDataCollected;
    
    this.iStateRequested = -1;
    this.updateInterval = 10;
    this.dataFailure = false;
  }
  
  
  /**
   * Uses the current time for both timestamp and timestampDataCollected, and a maintenance time
   * seven days ahead; Calendar.add rolls over month ends, so for example the 28th of a 30-day
   * month becomes the 5th of the next month.
   */
  public static LiftData createDummy() {
    Date timestamp = new Date();
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_MONTH, 7);
    Date timestampMaintenance = cal.getTime();
    
    return new LiftData(timestamp, "947", "1", "0", "3", timestampMaintenance, 123L, 456L, "4.2", "2.3", "12345677890", timestamp );
  }
  
  public Date getTimestamp() {
    return timestamp;
  }
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }
  public String getVendorName() {
    return vendorName;
  }
  public void setVendorName(String vendorName) {
    this.vendorName = vendorName;
  }
  public String getPosition_state() {
    return position_state;
  }
  public void setPosition_state(String position_state) {
    this.position_state = position_state;
  }
  public String getControl_state() {
    return control_state;
  }
  public void setControl_state(String control_state) {
    this.control_state = control_state;
  }
  public String getLift_type() {
    return lift_type;
  }
  public void setLift_type(String lift_type) {
    this.lift_type = lift_type;
  }
  public Date getTimestampMaintenance() {
    return timestampMaintenance;
  }
  public void setTimestampMaintenance(Date timestampMaintenance) {
    this.timestampMaintenance = timestampMaintenance;
  }
  public String getHwVersion() {
    return hwVersion;
  }
  public void setHwVersion(String hwVersion) {
    this.hwVersion = hwVersion;
  }
  public String getSwVersion() {
    return swVersion;
  }
  public void setSwVersion(String swVersion) {
    this.swVersion = swVersion;
  }
  public String getSerialNr() {
    return serialNr;
  }
  public void setSerialNr(String serialNr) {
    this.serialNr = serialNr;
  }
  public Date getTimestampDataCollected() {
    return timestampDataCollected;
  }
  public void setTimestampDataCollected(Date timestampDataCollected) {
    this.timestampDataCollected = timestampDataCollected;
  }
  public Integer getUpdateInterval() {
    return updateInterval;
  }
  public void setUpdateInterval(Integer updateInterval) {
    this.updateInterval = updateInterval;
  }
  public int getiStateRequested() {
    return iStateRequested;
  }
  public void setiStateRequested(int iStateRequested) {
    this.iStateRequested = iStateRequested;
  }
  public boolean getDataFailure() {
    return dataFailure;
  }
  /**
   * The Boolean argument is unboxed into the primitive field, so passing null throws
   * NullPointerException.
   */
  public void setDataFailure(Boolean dataFailure) {
    this.dataFailure = dataFailure;
  }
  public Long getOperatingHours() {
    return operatingHours;
  }
  public void setOperatingHours(Long operatingHours) {
    this.operatingHours = operatingHours;
  }
  public Long getOperatingCycles() {
    return operatingCycles;
  }
  public void setOperatingCycles(Long operatingCycles) {
    this.operatingCycles = operatingCycles;
  }
  
  /**
   * Maps control_state to a tri-state: "0" gives true, "1" gives false, and null or any other
   * string gives null, so callers must check for null before unboxing the result.
   */
  public Boolean isControlLocked() {
    if(control_state==null){
      return null;
    }
    else if("0".equals(control_state)) {
      return true;
    }
    else if("1".equals(control_state)) {
      return false;
    }
    else {
      return null;
    }
  }
}
