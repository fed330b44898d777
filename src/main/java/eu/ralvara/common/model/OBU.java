/*
 * Describes an on-board unit by its type and a fixed manufacturer, and maps the two gateway types
 * to their SSID name prefixes; getObuPrefix returns null for UNKOWN and TRUCK_4G.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class OBU implements Serializable {
  
  public static String SSID_PREFIX_GWPRO = "GWPRO"; 
  public static String SSID_PREFIX_GWBASIC = "GWBASIC";
  
  public enum OBUType {
    UNKOWN, GW_PRO, GW_BASIC, TRUCK_4G
  }
  private OBUType type = OBUType.UNKOWN;
  private String manufacturer = "Sample Devices Ltd";
  
  public OBU(OBUType type) {
    this.type = type;
  }
  
  public OBUType getType() {
    return type;
  }
  
  public String getManufacturer(){
    return manufacturer;
  }
  
  public String getObuPrefix(){
    if(this.type==OBUType.GW_PRO){
      return SSID_PREFIX_GWPRO;
    }
    if(this.type==OBUType.GW_BASIC){
      return SSID_PREFIX_GWBASIC;
    }
    
    return null;
  }
}
