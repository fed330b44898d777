/*
 * Holds one reading of a tension device: identifiers, actual and target tension, signal strength,
 * battery level, an alarm flag and two timestamps. Beyond the plain accessors, it derives a
 * two-character short id and the tension loss as a percentage of the target, formatted with an
 * explicit sign for display.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class IGurt implements Serializable {
	
	private String id;
	private String btAdr;
	private Date timestamp;
	private Integer actualTension;
	private Integer targetTension;
	private Date timeTargetValue;
	private Integer signalStrength;
	private Integer battery;
	private boolean alarmActive;
	
	public IGurt(String id, String btAdr, Integer actualTension, Integer targetTension, 
			Integer signalStrength, Integer battery, Date timestamp, Date timeTargetValue, boolean alarmActive) {
		
		this.id = id;
		this.btAdr = btAdr;
		this.actualTension = actualTension;
		this.targetTension = targetTension;
		this.signalStrength = signalStrength;
		this.battery = battery;
		this.timestamp = timestamp;
		this.timeTargetValue = timeTargetValue;
		this.alarmActive = alarmActive;
	}

	public String getId() {
		// A null id is returned as an empty string.
		return id != null ? id : "";
	}

	public String getShortId() {
		// Keeps the last two characters, so "A1B2C3" gives "C3", while ids of up to two characters
		// come back unchanged.
		if (id == null) {
			return "";
		}
		if (id.length() <= 2) {
			return id;
		}
		return id.substring(id.length() - 2);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBtAdr() {
		return btAdr;
	}

	public void setBtAdr(String btAdr) {
		this.btAdr = btAdr;
	}


	public Integer getBattery() {
		return battery;
	}


	public void setBattery(Integer battery) {
		this.battery = battery;
	}


	public Date getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	
	public Date getTimestampTargetValue() {
		return timeTargetValue;
	}


	public void setTimestampTargetValue(Date timeTargetValue) {
		this.timeTargetValue = timeTargetValue;
	}


	public Integer getSignalStrength() {
		return signalStrength;
	}


	public void setSignalStrength(Integer signalStrength) {
		this.signalStrength = signalStrength;
	}


	public Integer getActualTension() {
		return actualTension;
	}


	public void setActualTension(Integer actualTension) {
		this.actualTension = actualTension;
	}


	public Integer getTargetTension() {
		return targetTension;
	}

	public void setTargetTension(Integer targetTension) {
		this.targetTension = targetTension;
	}

	public void setAlarmActive(boolean alarmActive) {
		this.alarmActive = alarmActive;
	}

	public boolean isAlarmActive() {
		return this.alarmActive;
	}

	public int getRemainingTensionPercent() {
		// A negative actual tension yields 0 and a zero target yields 100, both before the
		// division, which would otherwise divide by zero.
		if (actualTension < 0) {
			// invalid
			return 0;
		}

		if (targetTension == 0) {
			// internal error
			return 100;
		}

		// Integer division truncates: actual 33 and target 40 give 3300/40 = 82.
		return (actualTension * 100) / targetTension;
	}

	public int getTensionLossPercent() {
		// Negative when tension has dropped: remaining 82 gives -18, and remaining 105 gives +5.
		return -(100 - getRemainingTensionPercent());
	}

	public String getTensionLossPercentStr() {
		int percent = getTensionLossPercent();
		// Zero gets its own ±0% text rather than the +0% the pattern below would produce.
		if (percent == 0) {
			return "±0%";
		}
		// The signed pattern is applied only when the locale's formatter is a DecimalFormat; it
		// prefixes + or - and appends a literal %, so -18 becomes "-18%".
		NumberFormat formatter = NumberFormat.getNumberInstance();
		if (formatter instanceof DecimalFormat) {
			((DecimalFormat)formatter).applyPattern("+0'%';-0'%'");
		}
		return formatter.format(percent);
	}
}
