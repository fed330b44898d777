/*
 * Compares a device's current connection, a hostname and an OBU type, against accepted parameters:
 * a hostname, an OBU type and a required communication mode. The accepted values come from the
 * three-argument constructor or from updateAcceptedParams, and the current values come from the
 * setters. isAcceptedConnection is true only when both sets are ready and match.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ManagedFleetDevConnInfo implements Serializable{

  public enum CommMode {
    WIFI,
    BLE,
    TCC
  };
  
  private String currentHostname;
  private OBU.OBUType currentObuType; 
  
  private String acceptedHostname;
  private OBU.OBUType acceptedObuType;
  private CommMode requiredCommMode;
  
  
  public ManagedFleetDevConnInfo(){
    this.currentHostname = null;
    this.currentObuType = null;
    
    this.acceptedHostname = null;
    this.acceptedObuType = null;
    this.requiredCommMode = null;
  }
  
  /**
   * The current values stay null here, so areCurrentValuesReady is false until both setters have
   * been called.
   */
  public ManagedFleetDevConnInfo(String hostname, OBU.OBUType obuType, CommMode commMode){
    this.acceptedHostname = hostname;
    this.acceptedObuType = obuType;
    this.requiredCommMode = commMode;
  }
  
  /**
   * A null argument clears all three accepted values instead of leaving them unchanged.
   */
  public void updateAcceptedParams(ManagedFleetDevConnInfo other){
    this.acceptedHostname = other!=null ? other.getAcceptedHostname() : null;
    this.acceptedObuType = other!=null ? other.getAcceptedObuType() : null;
    this.requiredCommMode = other!=null ? other.getRequiredComMode() : null;
  }
  
  /**
   * An UNKOWN or null type, a null or empty hostname, or a missing communication mode each count
   * as not ready.
   */
  public boolean areParamsReady(){
    if(    acceptedObuType==null 
        || acceptedObuType == OBU.OBUType.UNKOWN 
        || acceptedHostname == null
        || acceptedHostname.length() <= 0
        || requiredCommMode == null
    ){
      return false;
    }
    return true;
  }
  
  public boolean areCurrentValuesReady(){
    if(    currentObuType==null 
        || currentObuType == OBU.OBUType.UNKOWN 
        || currentHostname == null
        || currentHostname.length() <= 0
    ){
      return false;
    }
    return true;
  }
  
  /**
   * The hostname check is a suffix test: a current host "node7.site" matches an accepted "site" or
   * ".site"; the required communication mode must be present but is not compared with anything.
   */
  public boolean isAcceptedConnection(){
    return areParamsReady() && areCurrentValuesReady() 
        && currentObuType==acceptedObuType 
        && currentHostname.endsWith(acceptedHostname);
  }
  
  /**
   * Builds a new instance with the same accepted and current values; the strings and enum
   * constants are shared, which works because both kinds are immutable.
   */
  public ManagedFleetDevConnInfo getCopy(){
    ManagedFleetDevConnInfo copy = new ManagedFleetDevConnInfo(this.acceptedHostname, this.acceptedObuType, this.requiredCommMode);
    copy.setCurrentHostname(this.currentHostname);
    copy.setCurrentObuType(this.currentObuType);
    return copy;
  }

  public String getCurrentHostname() {
    return currentHostname;
  }

  public void setCurrentHostname(String hostname) {
    this.currentHostname = hostname;
  }

  public OBU.OBUType getCurrentObuType() {
    return currentObuType;
  }

  public void setCurrentObuType(OBU.OBUType obuType) {
    this.currentObuType = obuType;
  }

  public String getAcceptedHostname() {
    return acceptedHostname;
  }

  public OBU.OBUType getAcceptedObuType() {
    return acceptedObuType;
  }

  public CommMode getRequiredComMode() {
    return requiredCommMode;
  }
}
