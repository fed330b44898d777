/*
 * Holds one asset's readings from a live data snapshot (name, timestamp, drive state, speed,
 * ignition, odometers, levels, weight, identifiers and electric drive values) plus one UI flag for
 * whether its entry is shown expanded. All readings use wrapper types that start null, so null
 * means the value was not set, and the accessors store and return values without checks.
 * VehicleData compares assets by getAssetName and carries the expanded flag across updates.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

public class VehicleDataAsset implements Serializable {

    /**
     * May be null here, but getAssetName never returns null.
     */
    private String assetName;
    /**
     * UI state, not a reading. It starts true, so a newly received asset shows expanded until
     * VehicleData.updateData copies the previous value over.
     */
    private boolean mUiIsExpanded = true;

    /**
     * Stored and returned by reference, so changing the returned Date changes this asset.
     */
    private Date timestamp;
    private String driveStopState = null;

    /**
     * Each reading below starts null and stays null until its setter runs, so callers must check
     * for null before unboxing. Example: assigning getFms_speed() to an int throws when the speed
     * was never set.
     */
    private Integer fms_speed = null;
    private Boolean ignition = null;

    private Long odometer_fms_meter = null;
    private Long odometer_best_meter = null;
    private Long odometer_gps_meter = null;

    private Integer fuel_level = null;
    private Integer adblue_level = null;
    private Integer comb_weight_kg = null;  // Weight
    private Boolean pto_state = null;

    private String vin = null;
    private String lic_plate = null;
    private String obu_sn = null;
    private String obu_type = null;
    private String pwr = null;

    /**
     * Electric drive values; like the readings above, null until set.
     */
    private Long emob_dist_rem_km = null;
    private Integer emob_soc = null;
    private String emob_charge_state = null;
    private Long emob_total_pwr = null;
    private Double emob_total_pwr_avg = null;

    private Long operating_hours = null;


    /**
     * Leaves every field at its default; values arrive only through the setters.
     */
    public VehicleDataAsset() { }

    public String getAssetName() {
        // Maps null to "" so that VehicleData.changeInAssetsDetected can call equals on it; a null
        // name and an empty name therefore compare equal there. Example: a null name against ""
        // detects no change.
        return assetName != null ? assetName : "";
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getDriveStopState() {
        return driveStopState;
    }

    public void setDriveStopState(String driveStopState) {
        this.driveStopState = driveStopState;
    }

    public Integer getFms_speed() {
        return fms_speed;
    }

    public void setFms_speed(Integer fms_speed) {
        this.fms_speed = fms_speed;
    }

    public Boolean getIgnition() {
        return ignition;
    }

    public void setIgnition(Boolean ignition) {
        this.ignition = ignition;
    }

    public Long getOdometer_fms_meter() {
        return odometer_fms_meter;
    }

    public void setOdometer_fms_meter(Long odometer_fms_meter) {
        this.odometer_fms_meter = odometer_fms_meter;
    }

    public Long getOdometer_best_meter() {
        return odometer_best_meter;
    }

    public void setOdometer_best_meter(Long odometer_best_meter) {
        this.odometer_best_meter = odometer_best_meter;
    }

    public Long getOdometer_gps_meter() {
        return odometer_gps_meter;
    }

    public void setOdometer_gps_meter(Long odometer_gps_meter) {
        this.odometer_gps_meter = odometer_gps_meter;
    }

    public Integer getFuel_level() {
        return fuel_level;
    }

    public void setFuel_level(Integer fuel_level) {
        this.fuel_level = fuel_level;
    }

    public Integer getAdblue_level() {
        return adblue_level;
    }

    public void setAdblue_level(Integer adblue_level) {
        this.adblue_level = adblue_level;
    }

    public Integer getComb_weight_kg() {
        return comb_weight_kg;
    }

    public void setComb_weight_kg(Integer comb_weight_kg) {
        this.comb_weight_kg = comb_weight_kg;
    }

    public Boolean getPto_state() {
        return pto_state;
    }

    public void setPto_state(Boolean pto_state) {
        this.pto_state = pto_state;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getLic_plate() {
        return lic_plate;
    }

    public void setLic_plate(String lic_plate) {
        this.lic_plate = lic_plate;
    }

    public String getObu_sn() {
        return obu_sn;
    }

    public void setObu_sn(String obu_sn) {
        this.obu_sn = obu_sn;
    }

    public String getObu_type() {
        return obu_type;
    }

    public void setObu_type(String obu_type) {
        this.obu_type = obu_type;
    }

    public String getPwr() {
        return pwr;
    }

    public void setPwr(String pwr) {
        this.pwr = pwr;
    }

    public Long getEmob_dist_rem_km() {
        return emob_dist_rem_km;
    }

    public void setEmob_dist_rem_km(Long emob_dist_rem_km) {
        this.emob_dist_rem_km = emob_dist_rem_km;
    }

    public Integer getEmob_soc() {
        return emob_soc;
    }

    public void setEmob_soc(Integer emob_soc) {
        this.emob_soc = emob_soc;
    }

    public String getEmob_charge_state() {
        return emob_charge_state;
    }

    public void setEmob_charge_state(String emob_charge_state) {
        this.emob_charge_state = emob_charge_state;
    }

    public Long getEmob_total_pwr() {
        return emob_total_pwr;
    }

    public void setEmob_total_pwr(Long emob_total_pwr) {
        this.emob_total_pwr = emob_total_pwr;
    }

    public Double getEmob_total_pwr_avg() {
        return emob_total_pwr_avg;
    }

    public void setEmob_total_pwr_avg(Double emob_total_pwr_avg) {
        this.emob_total_pwr_avg = emob_total_pwr_avg;
    }

    public Long getOperating_hours()
    {
        return operating_hours;
    }

    public void setOperating_hours(Long operating_hours)
    {
        this.operating_hours = operating_hours;
    }

    /**
     * VehicleData.updateData reads this from the old asset and writes it onto its replacement.
     */
    public boolean getUiIsExpanded() {
        return mUiIsExpanded;
    }

    public void setUiIsExpanded(boolean mUiIsExpanded) {
        this.mUiIsExpanded = mUiIsExpanded;
    }
}
