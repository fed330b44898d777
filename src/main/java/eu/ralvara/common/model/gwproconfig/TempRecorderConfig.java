/*
 * Keeps the temperature-recorder part of a device configuration. It holds a fixed list of
 * configured sensor slots, plus lists of the sensors currently seen in BLE and 1Wire scans. init
 * either sizes the slots by device type (8 for GW_PRO, 10 for GW_BASIC) or copies another
 * instance. setConfigFromOBU fills the detected lists from signals, rebuilds the slots from device
 * params, then merges live readings into the slots by signal name. applyParamChange writes user
 * input into slots and takes live details from another config's detected lists. Slot index i
 * always pairs with availableTempNumbers[i], so init must run before any slot lookup.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.helper.ObuTimeHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

import java.util.ArrayList;
import java.util.Date;

public class TempRecorderConfig extends GWProConfigCategoryBase{
	
	/**
	 * Maps slot index to temp number. It stays null until init runs with a GW_PRO or GW_BASIC
	 * device, and the loops that scan it need it set.
	 */
	private TempSensor.TempNr[] availableTempNumbers = null; 
	/**
	 * Sensors from the latest ble_Scan signal. They belong to no slot and carry a null TempNr.
	 */
	private ArrayList<TempSensor> bt_sensors = new ArrayList<>();
	/**
	 * 1Wire sensors from the latest ow_Scan signal; only filled for GW_PRO devices.
	 */
	private ArrayList<TempSensor> ow_sensors = new ArrayList<>();
	/**
	 * Integer parsed from the ow_State signal. It is null for other device types and when the
	 * signal is invalid or not numeric.
	 */
	private Integer owState = null;
	/**
	 * Configured slots, where null means an unused slot. The size is fixed by init; later code
	 * only replaces entries with set() and never adds, so slot positions stay aligned with
	 * availableTempNumbers.
	 */
	private ArrayList<TempSensor> sensorList = new ArrayList<>();
	public String currentSoftwareVersionOBU;
	public static int MAX_NUM_TEMPS_GW_BASIC = 10;
	public static int MAX_NUM_TEMPS_GW_PRO = 8;
	
	public ArrayList<TempSensor> getSensorList() {
		return sensorList;
	}

	/**
	 * For a device type other than GW_PRO or GW_BASIC, or a null device, availableTempNumbers
	 * keeps its earlier value and a reset leaves sensorList empty.
	 */
	public void init(TempRecorderConfig obuConfigCopy, OBU newObu) {
		super.init(obuConfigCopy, newObu);
		OBU.OBUType obuType = null;
		if (newObu != null) {
			obuType = newObu.getType();
		}
		if (obuType == OBU.OBUType.GW_PRO) {
			this.availableTempNumbers = new TempSensor.TempNr[] {
				TempSensor.TempNr.TEMP1, 
				TempSensor.TempNr.TEMP2, 
				TempSensor.TempNr.TEMP3, 
				TempSensor.TempNr.TEMP4, 
				TempSensor.TempNr.TEMP5, 
				TempSensor.TempNr.TEMP6, 
				TempSensor.TempNr.TEMP7, 
				TempSensor.TempNr.TEMP8
			};
		} else if (obuType == OBU.OBUType.GW_BASIC) {
			this.availableTempNumbers = new TempSensor.TempNr[] {
				TempSensor.TempNr.TEMP1, 
				TempSensor.TempNr.TEMP2, 
				TempSensor.TempNr.TEMP3, 
				TempSensor.TempNr.TEMP4, 
				TempSensor.TempNr.TEMP5, 
				TempSensor.TempNr.TEMP6, 
				TempSensor.TempNr.TEMP7, 
				TempSensor.TempNr.TEMP8,
				TempSensor.TempNr.TEMP9,
				TempSensor.TempNr.TEMP10
			};
		}
		// Builds new lists with each sensor passed through its getCopy, so adding to or replacing
		// entries in these lists does not change the source instance's lists.
		if (obuConfigCopy != null) {
			this.bt_sensors = getSensorListCopy(obuConfigCopy.getBtSensors());
			this.ow_sensors = getSensorListCopy(obuConfigCopy.getOWSensors());
			this.sensorList = getSensorListCopy(obuConfigCopy.getSensorList());
			this.owState = obuConfigCopy.getOwState();
			this.currentSoftwareVersionOBU = obuConfigCopy.getCurrentSoftwareVersionOBU();
		} else {
			bt_sensors = new ArrayList<>();
			ow_sensors = new ArrayList<>();
			sensorList = new ArrayList<>();
			if (obuType == OBU.OBUType.GW_PRO) {
				// One null placeholder per slot: 8 here, matching the GW_PRO temp numbers. Later
				// setters use set(i), which needs the slot to exist.
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
			} else if (obuType == OBU.OBUType.GW_BASIC) {
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
				sensorList.add(null);
			}
			this.owState = null;
			this.currentSoftwareVersionOBU = null;
		}
	}

	/**
	 * Passes this instance's own device, so the copy gets the same slot layout.
	 */
	public TempRecorderConfig getCopy() {
		TempRecorderConfig copy = new TempRecorderConfig();
		copy.init(this, this.mObu);
		return copy;	
	}

	public void clearValues(String affectedConfigGroups) {
		// A null or empty group name, or the temp-recorder or all group, triggers a reset; any
		// other group leaves this config unchanged. init(null, mObu) rebuilds the blank slots.
		if (affectedConfigGroups == null || (affectedConfigGroups.length() == 0 || GWProConfigCategories.UserInputFields.GROUP_TEMP_REC.toString().equals(affectedConfigGroups) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(affectedConfigGroups))) {
			super.clearValues();
			init(null, mObu);
		}
	}
	
	public ArrayList<TempSensor> getBtSensors() {
		return bt_sensors;
	}
	
	public ArrayList<TempSensor> getOWSensors() {
		return ow_sensors;
	}
	
	/**
	 * A null input gives an empty list instead of null. Null entries are kept as null so slot
	 * positions don't shift.
	 */
	private ArrayList<TempSensor> getSensorListCopy(ArrayList<TempSensor> sList) {
		if (sList != null) {
			ArrayList<TempSensor> newList = new ArrayList<>(sList.size());
			for (TempSensor sensor : sList) {
				if (sensor != null) {
					newList.add(sensor.getCopy());
				} else {
					newList.add(null);
				}
			}
			return newList;
		} else {
			return new ArrayList<>();
		}
	}
	
	public boolean isAtLeastOneSensorInUse() {
		// Counts only while activated; any slot whose sensor ID is non-empty is enough.
		if (this.isActivated == Boolean.TRUE) {
			if (sensorList != null) {
				for (TempSensor ts : sensorList) {
					if (ts != null && ts.getSensorID() != null && ts.getSensorID().length() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase orgState) {
		// Compares only when the original state was active, or when it was undetermined (null) and
		// this one is active. Only slots filled in the original are checked, so a sensor added
		// here to a slot that was null in the original is not reported as a change.
		if (orgState.isActivated == Boolean.TRUE || (orgState.isActivated != Boolean.FALSE && isActivated == Boolean.TRUE)) {
			TempRecorderConfig compConfig = (TempRecorderConfig)orgState;
			if (compConfig.getSensorList() != null) {
				int orgSensorListIndex = 0;
				for (TempSensor orgSensor : compConfig.getSensorList()) {
					if (orgSensor != null) {
						TempSensor comp = getSensorByIndex(orgSensorListIndex);
						if (comp == null) {
							return true;
						}
						// A null original position skips this check; otherwise any different enum
						// value, null included, counts as a change.
						if (orgSensor.getSensorPosition() != null && comp.getSensorPosition() != orgSensor.getSensorPosition()) {
							return true;
						}
						if (orgSensor.getSensorID() != null && !orgSensor.getSensorID().equals(comp.getSensorID())) {
							// An empty original ID against a current null ID is not a change: ""
							// vs null gives no change, while "" vs "A1" or "A1" vs null does.
							if (orgSensor.getSensorID().length() != 0 || comp.getSensorID() != null) {
								return true;
							}
						}
					}
					orgSensorListIndex++;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase configStateToCompare) {
		// Needs the compared state to be active, or undetermined while this one is active; an
		// explicitly inactive compared state is never complete.
		if (configStateToCompare.isActivated == Boolean.TRUE || (configStateToCompare.isActivated == null && this.isActivated == Boolean.TRUE)) {
			boolean sensorFound = false;
			TempRecorderConfig compConfig = (TempRecorderConfig)configStateToCompare;
			for (int i = 0; i < this.sensorList.size(); i++) {
				
				// For each slot the compared state's values win over this instance's. For example,
				// if the compared slot has a null position and this one has KAMMER1, KAMMER1 is
				// used.
				TempSensor compSensor = compConfig.getSensorByIndex(i);
				TempSensor mysensor = getSensorByIndex(i);
				TempSensor.Position configuredTempPosition = null;
				if (compSensor != null && compSensor.getSensorPosition() != null) {
					configuredTempPosition = compSensor.getSensorPosition();
				} else if (mysensor != null) {
					configuredTempPosition = mysensor.getSensorPosition();
				}

				// Every slot with a real position must have a non-empty ID, otherwise the config
				// is incomplete at once.
				if (configuredTempPosition != null && configuredTempPosition != TempSensor.Position.NONE) {
					String id = "";
					if (compSensor != null && compSensor.getSensorID() != null) {
						id = compSensor.getSensorID();
					} else if (mysensor != null && mysensor.getSensorID() != null) {
						id = mysensor.getSensorID();
					} 	
					if (id.length() == 0) {
						return false;
					} else {
						sensorFound = true;
					}
				}
			}
			// True only if at least one positioned slot had an ID; with all slots unset or NONE
			// the result is false.
			return sensorFound;
		}
		return false;
	}

	/**
	 * Handles only the group on/off toggle. Other names return false so the caller can try other
	 * handlers. The value "true" activates; anything else, null included, deactivates.
	 */
	public boolean applyParamChange(String paramName, String paramValue, TempRecorderConfig activeConfigForChanges) {
		// handle all params related to this category
		if (GWProConfigCategories.UserInputFields.GROUP_TEMP_REC.toString().equals(paramName)) {
			isActivated = "true".equals(paramValue);
			return true;
		} 
		return false;
	}

	/**
	 * paramIdentifyer is a TempNr name naming the slot. Returns true for the ID and position
	 * inputs and false for any other name.
	 */
	public boolean applyParamChange(String paramName, String paramValue, String paramIdentifyer, TempRecorderConfig activeConfigForChanges) {
		// handle all params related to this category
		if (GWProConfigCategories.UserInputFields.TEMP_REC_SENSOR_ID.toString().equals(paramName)) {
			// remember inputed values for specific temp number
			TempSensor sensor = getOrCreateSensorFromTempNr((TempSensor.TempNr.valueOf(paramIdentifyer)));		
			// The sensor is null when the temp number has no slot. After the ID is stored, the
			// active config's BLE list is searched first and then its 1Wire list. On a match, live
			// details are copied; otherwise they are reset, so a MAC or signal name from an
			// earlier sensor is not kept.
			if (sensor != null) {
				sensor.setSensorID(paramValue);
				//check if configured sensor is currently available 
				TempSensor availableSensor = getSensorByIDInternal(paramValue, activeConfigForChanges.getBtSensors());
				if (availableSensor == null) {
					availableSensor = getSensorByIDInternal(paramValue, activeConfigForChanges.getOWSensors());
				}
				if (availableSensor != null) {
					sensor.setSignalName(availableSensor.getSignalName());
					sensor.setSensorDetected(Boolean.TRUE);
					sensor.setMacAdress(availableSensor.getMacAdress());
					sensor.setSensorType(availableSensor.getSensorType());
					sensor.setSignalStrength(availableSensor.getSignalStrength());
				} else {
					// -> set to default the following parameters
					sensor.setSignalName("");
					sensor.setSensorDetected(Boolean.FALSE);
					sensor.setMacAdress("");
					sensor.setSensorType(TempSensor.SensorType.NONE);
					sensor.setSignalStrength("");
				}	
			}
			return true;
		} else if (GWProConfigCategories.UserInputFields.TEMP_REC_SENSOR_POS.toString().equals(paramName)) {
			// An unknown identifier or position name makes valueOf throw. The error is caught
			// here, nothing changes, and the input still counts as handled.
			try{
				TempSensor sensor = getOrCreateSensorFromTempNr(TempSensor.TempNr.valueOf(paramIdentifyer));				
				TempSensor.Position newPosition = TempSensor.Position.valueOf(paramValue);
				if (sensor != null) {
					sensor.setSensorPosition(newPosition);
				}
			} catch (Exception e) {
				// ignore
			}
			return true;
		} 
		return false;
	}	
	
	/**
	 * Searches only the configured slots, not the detected lists. A null or empty id gives null.
	 */
	public TempSensor getUsedSensorById(String id) {
		if (id != null && id.length() > 0) {
			for (TempSensor sensor : sensorList) {
				if (sensor != null && id.equals(sensor.getSensorID())) {
					return sensor;
				}
			}
		}
		return null;
	}

	/**
	 * Gives TempNr.NONE when the index is out of range or before init. For example, index 8 on
	 * GW_PRO, with 8 entries, gives NONE.
	 */
	public TempSensor.TempNr getTempNrFromIndex (int i) {
		if (this.availableTempNumbers != null && this.availableTempNumbers.length > i && i >= 0) {
			return this.availableTempNumbers[i];
		} else {
			return TempSensor.TempNr.NONE;
		}
	}
	
	/**
	 * Returns -1 when the number is not in the table.
	 */
	public int getSensorIndexFromTempNr (TempSensor.TempNr tempNr) {
		for (int i = 0; i < this.availableTempNumbers.length; i++) {
			if (tempNr == this.availableTempNumbers[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Gives null both for an out-of-range index and for an empty slot.
	 */
	public TempSensor getSensorByIndex (int i) {
		if (sensorList != null && i >= 0 && i < sensorList.size()) {
			return sensorList.get(i);
		}
		return null;
	}
	
	/**
	 * Returns only slots whose sensor ID is set, so a slot holding just a position gives null.
	 */
	public TempSensor getSensorByNr (TempSensor.TempNr tempNr) {
		int i = 0;
		if (tempNr != null) {
			// get index for temp number
			for ( i = 0; i < this.availableTempNumbers.length; i++) {
				if (tempNr == this.availableTempNumbers[i]) {
					break;
				}
			}
			// With no match, i ends at availableTempNumbers.length, which this size check rejects
			// when the list has the same length that init gives it.
			if (i >= 0 && i < sensorList.size()) {
				TempSensor ret = sensorList.get(i);
				if (ret != null && ret.getSensorID() != null) {
					return ret;
				}					
			}
		}
		return null;
	}	
	
	/**
	 * Creates a slot sensor on demand, carrying only its TempNr, so user input has an object to
	 * store into. Returns null when the number has no slot.
	 */
	private TempSensor getOrCreateSensorFromTempNr(TempSensor.TempNr tempNr) {
		int i = 0;
		if (tempNr != null) {
			// get index for temp number
			for ( i = 0; i < this.availableTempNumbers.length; i++) {
				if (tempNr == this.availableTempNumbers[i]) {
					break;
				}
			}
			if (i >= 0 && i < sensorList.size()) {
				TempSensor sensor = sensorList.get(i);
				if (sensor == null) {
					sensor = new TempSensor(tempNr, 
							null, null, null, null, null, null, null, null, null, null, null, null
							);
					sensorList.set(i, sensor);
				}				
				return sensor;
			}
		}
		return null;
	}
	
	/**
	 * True only for GW_PRO, the same type for which setConfigFromOBU reads the ow_Scan signal.
	 */
	public boolean supports1WireSensors() {
		return mObu != null && mObu.getType() == OBU.OBUType.GW_PRO;
	}
	
	/**
	 * Signals come first so the detected lists are current. Params then rebuild the slots, and the
	 * merge runs last so newly configured slots get live values. fromBatchTransaction and
	 * force2Default are not read here.
	 */
	public void setConfigFromOBU (GWProParams obuParamsFull, GWProSignals obuSignals, boolean fromBatchTransaction, boolean force2Default) {
		OBU.OBUType obuType = null;
		if (mObu != null) {
			obuType = mObu.getType();
		}
		if (obuSignals != null) {
			// get time delta between app and obu for corrections
			long appTimeAtOBUSignalsReception = (new Date().getTime()) / 1000; 
			OBUSignal rtcSignal = obuSignals.getSignal("sys_RTCuTime", null);			
			String rtcSignalString = null;
			if (rtcSignal != null) {
				rtcSignalString = rtcSignal.getValue();
			}	
			// Offset between the device clock and app time, used to turn each sensor's device
			// timestamp into app time.
			long timeDeltaObuApp = ObuTimeHelper.getObuTimeOffset(rtcSignalString, appTimeAtOBUSignalsReception);
			// get BT Temp Sensors from OBU signals
			initBtSensorsFromObuSignal(obuSignals.getSignal("ble_Scan", null), timeDeltaObuApp, appTimeAtOBUSignalsReception);
			if (obuType == OBU.OBUType.GW_PRO) {
				// get 1Wire Temp Sensors from OBU signals
				init1WireSensorsFromObuSignal(obuSignals.getSignal("ow_Scan", null));
				updateOwState(obuSignals);
			}
			// get SW version of recorder
			setCurrentSoftwareVersionOBU(obuSignals.getSignal("int_SWVersion", null));
		}
		if (obuParamsFull != null) {
			// temp sensor list from config
			initConfiguredSensorsFromObuConfig(obuParamsFull, obuType);
		}
		// update signal strength, battery voltage and firmware of the configured sensors with values from the detected sensors
		updateSensorValues4ConfiguredSensors(getBtSensors(), getOWSensors());
	}
	
	private void setCurrentSoftwareVersionOBU(OBUSignal signal) {
		// Cleared first, so a missing or invalid signal removes an old version instead of keeping
		// it.
		currentSoftwareVersionOBU = null;
		if (signal != null) {
			if (signal.getState() == OBUSignal.signalState.VALID) {
				currentSoftwareVersionOBU = signal.getValue();
			} 
		} 
	}

	public String getCurrentSoftwareVersionOBU() {
		return currentSoftwareVersionOBU;
	}
	
	/**
	 * Merges live values from another config's detected lists into this config's own slots without
	 * replacing the slots.
	 */
	public void initConfigFromConfig(TempRecorderConfig config) {
		if (config != null) {
			updateSensorValues4ConfiguredSensors(config.getBtSensors(), config.getOWSensors());
		}
	}

	protected void updateOwState(GWProSignals obuSignals) {
		// Cleared first, so a missing, invalid or unparsable signal leaves null rather than an old
		// value.
		owState = null;
		if (getObuType() == OBU.OBUType.GW_PRO) {
			OBUSignal signal = obuSignals.getSignal("ow_State", null);
			if (signal != null) {
				if (signal.getState() == OBUSignal.signalState.VALID && signal.getValue() != null) {
					try {
						owState = Integer.parseInt(signal.getValue());
					} catch (Exception e) {
						//ignore
					}
				}
			}
		} 
	}
	
	// Update BT sensor list from signal
	public void initBtSensorsFromObuSignal (OBUSignal btTempSensorSignal, long timeDeltaObuApp, long appTimeAtOBUSignalsReception) {
		// A null signal or value keeps the previous list. Otherwise the list is rebuilt, so a
		// sensor missing from the new scan disappears.
		if (btTempSensorSignal != null && btTempSensorSignal.getValue() != null) {
			this.bt_sensors.clear();
		
			// Field positions as used below: 0 to 2 go to the constructor's leading strings, 3 is
			// the type code, 4 the RSSI, 5 the battery voltage, 6 the device time and 8 the
			// firmware.
			ArrayList<String[]> sensors = BleSignalsHelper.getBleSensorsFieldsFromBleScan(btTempSensorSignal);
			
			if (sensors != null && sensors.size() > 0) {
				for (String[] sensorfields : sensors) {
					try {
						// Only the codes T, TEN and RHT are kept. An entry with too few fields
						// throws inside the try and is skipped alone.
						if (isAccteptedBtSensorType(sensorfields[3])) {
							String obuSigStr = null;
							if (sensorfields.length > 6) {
								obuSigStr = sensorfields[6];
							}
							// Converts the sensor's device time to app time using the offset. A
							// missing field 6 passes null.
							Long lastTimeCorrected = ObuTimeHelper.getAppTimeFromObuTime(obuSigStr, timeDeltaObuApp);
							
							TempSensor newSensor = new TempSensor(
									null, // TempNr
									sensorfields[0], 
									sensorfields[1], 
									sensorfields[2],
									TempSensor.SensorType.BLUETOOTH, // sensor type BLE
									sensorfields[4], // RSSI
									null, // position
									null, // last Signal Time received
									null, // Num of detections
									true, // Sensor detected
									sensorfields.length > 5 ? sensorfields[5] : null, // batt voltage
									sensorfields.length > 8 ? sensorfields[8] : null, // firmware version
									lastTimeCorrected // lastTransmitTime
									); 
							this.bt_sensors.add(newSensor);
						} else {
							// ignore
						}
					} catch (Exception e){
						// skip 
					}	
				}
			}
		}
	}
	
	/**
	 * For each slot with a signal name, finds the detected sensor with the same name, searching
	 * BLE first. A timed-out match marks the slot undetected but keeps its signal strength. No
	 * match clears the live values.
	 */
	protected void updateSensorValues4ConfiguredSensors ( ArrayList<TempSensor> newSensorsBT, ArrayList<TempSensor> newSensors1Wire) {
		int i,n;
		try {
			// current app time in seconds
			long appTimeAtOBUSignalsReception2 = (new Date().getTime()) / 1000; 
			n = (sensorList != null ? sensorList.size() : 0);
			for (i=1; i<=n; i++) {
				TempSensor existingSensor = sensorList.get(i-1);
				if (existingSensor != null) {
					if (existingSensor.getSignalName()!= null && existingSensor.getSignalName().length() > 0) {
						// find same sensor in new list
						TempSensor sensorToRemove = getSensorBySignalInternal(existingSensor.getSignalName(), newSensorsBT);
						if (sensorToRemove == null) {
							sensorToRemove = getSensorBySignalInternal(existingSensor.getSignalName(), newSensors1Wire);
						}
						if (sensorToRemove != null) {	
							// Fills the ID only when the slot has none, so an ID already set is
							// kept.
							if (existingSensor.getSensorID() == null) {
								existingSensor.setSensorID(sensorToRemove.getSensorID());
							}							
							if (sensorToRemove.isSignalTimedOut(appTimeAtOBUSignalsReception2) == Boolean.TRUE) {
								existingSensor.setSensorDetected(Boolean.FALSE);
								existingSensor.setSignalStrength(sensorToRemove.getSignalStrength());
								existingSensor.setBattVoltage(null);
								existingSensor.setFirmwareVersion(null);
							} else {
								// detected signal
								existingSensor.setSignalStrength(sensorToRemove.getSignalStrength());
								existingSensor.setSensorDetected(Boolean.TRUE);
								existingSensor.setBattVoltage(sensorToRemove.getBattVoltage());
								existingSensor.setFirmwareVersion(sensorToRemove.getFirmwareVersion());
							}
						} else {
							// sensor not detected: without a known sensor ID show the MAC
							if (existingSensor.getSensorID() == null) {
								// For example, MAC "AA" gives "MAC:AA"; a null MAC gives
								// "MAC:null", since string concatenation writes null as "null".
								existingSensor.setSensorID("MAC:" + existingSensor.getMacAdress());
							}
							existingSensor.setSensorDetected(Boolean.FALSE);
							existingSensor.setSignalStrength(null);
							existingSensor.setBattVoltage(null);
							existingSensor.setFirmwareVersion(null);
						}
					}
				}	
			}	
		} catch (Exception e) {
			
		}
	}
	
	// Update 1Wire sensor list from signal
	public void init1WireSensorsFromObuSignal (OBUSignal ow1WireSignal) {
		// The value holds entries split by ';', each entry made of comma-separated fields with
		// optional whitespace.
		if (ow1WireSignal != null && ow1WireSignal.getValue() != null) {
			// new list
			this.ow_sensors.clear();
			
			String sensorsStr = ow1WireSignal.getValue();
			String sensFields[] = null;
			String sensorString = null;
	
			// i is advanced by hand. For example, "a,b,c;d,e,f" yields "a,b,c", sets i to 6, then
			// yields "d,e,f". A trailing ';' ends the loop without an empty entry, since i then
			// equals the length.
			for (int i=0; i < sensorsStr.length(); ) {
				int posNext = sensorsStr.indexOf(";", i);
				if (posNext != -1) {
					sensorString = sensorsStr.substring(i,  posNext);
					i = posNext + 1;
				} else {
					sensorString = sensorsStr.substring(i);
					i = sensorsStr.length();
				}
				try {
					sensFields = sensorString.split("\\s*,\\s*");
					// Entries with fewer than 3 fields are dropped, and fields past the third are
					// ignored.
					if (sensFields != null && sensFields.length >= 3) {
						// used for the GW PRO temp recorder only
						TempSensor newSensor = new TempSensor(
								null, // TempNr
								sensFields[0],
								sensFields[1],
								sensFields[2],
								TempSensor.SensorType.ONEWIRE, // sensor type symbolic
								null, // signal strength
								null, // position
								null, // last Signal Time received
								null, // Num of detections
								true, // Sensor detected
								null, // batt voltage
								null, // firmware version
								null  // lastTransmitTime
								);
						this.ow_sensors.add(newSensor);			
					}
				} catch (Exception e) {
					// skip entry
				} 
			}
		}
	}
	
	/**
	 * GW_PRO reads the alternate param list and GW_BASIC the plain one; any other type gets no
	 * list, so only the activation flag is set.
	 */
	private void initConfiguredSensorsFromObuConfig (GWProParams obuParams, OBU.OBUType obuType) {		
		OBUParam confParam = null;
		boolean tempRecActiveParamConf = false, sensorPositionConf = false;
		ArrayList<OBUParam> obuParamsLst = null;
		if (obuParams != null) {
			if (obuType == OBU.OBUType.GW_PRO) {
				obuParamsLst = obuParams.getParamsAlt();
			} else if (obuType == OBU.OBUType.GW_BASIC) {
				obuParamsLst = obuParams.getParams();
			}
		}
		// An empty or missing param list leaves the slots unchanged and sets isActivated to false.
		if (obuParamsLst != null && obuParamsLst.size() > 0) {
			if (obuType == OBU.OBUType.GW_PRO) {
				confParam = obuParams.getParam("p_TempRecEnabled", obuParamsLst);
				// Only GW_PRO has an explicit enable flag, and only the exact value "1" turns it
				// on.
				if (confParam != null && confParam.getValue() != null && "1".equals(confParam.getValue())) {
					tempRecActiveParamConf = true;
				}
			}
			String temopRecordersensorParamStr = null;
			String[] sensorStringConfigParts = null;
			if (obuType == OBU.OBUType.GW_BASIC) {
				temopRecordersensorParamStr = "p_TempSensor";
			} else {
				temopRecordersensorParamStr = "p_TempRecTempSensor";
			}
			int sensorListIndex = this.sensorList != null ? this.sensorList.size() : 0;
			// Param names are 1-based. For example, slot index 0 on GW_BASIC reads
			// "p_TempSensor1".
			for (int i=1; i<=sensorListIndex; i++) {
				confParam = obuParams.getParam(temopRecordersensorParamStr + i, obuParamsLst);
				try {
					if (confParam != null && confParam.getValue() != null) {
						// split param value into <signal name>, <MAC>, <sensor type>, <ID>_<position>, <calibration time>, <calibration>
						sensorStringConfigParts = splitTempParamString(confParam.getValue());
						sensorPositionConf |= setValuesForConfiguredSensor(sensorStringConfigParts, i, obuType);
					} else {
						sensorPositionConf |= setValuesForConfiguredSensor(null,  i, obuType);
					}
				} catch (Exception e) {
					// A failure while parsing resets the slot as if its param were missing.
					sensorPositionConf |= setValuesForConfiguredSensor(null,  i, obuType);
				}	
			}
		}
		// set isActivated depending on parameters of the OBU 
		this.isActivated = (tempRecActiveParamConf || sensorPositionConf);	
	}
	
	private String[] splitTempParamString(String tempRecParamValue) {
		// The limit of 6 keeps extra commas in the last part. For example,
		// "S,M,BLE,ID7_Kammer2,t,1,2" splits into S, M, BLE, ID7_Kammer2, t and "1,2".
		return tempRecParamValue.split(",", 6);
	}
	
	/**
	 * sensorConfigIndex is 1-based. Returns whether the slot ends up with a sensor or a position.
	 */
	private boolean setValuesForConfiguredSensor (String[] sensorStringConfigParts, int sensorConfigIndex, OBU.OBUType obuType) {
		boolean ret = false;
		TempSensor configuredSensor = this.sensorList.get(sensorConfigIndex - 1);
		if (configuredSensor == null) {
			configuredSensor = new TempSensor(
					this.availableTempNumbers[sensorConfigIndex - 1], // TempNr not null
					null,
					null,
					null,
					null, // sensor type
					null, // signal strength
					null, // sensor position
					null, // last Signal Time received
					null, // Num of detections
					null, // Sensor detected
					null, // batt voltage
					null, // firmware version
					null  // lastTransmitTime
					);
				this.sensorList.set(sensorConfigIndex - 1, configuredSensor);
		}			
		// A valid entry needs at least 4 parts, a non-empty signal name and MAC that are not
		// "NONE", and a recognized type.
		if (sensorStringConfigParts != null && sensorStringConfigParts.length >= 4 && sensorStringConfigParts[0] != null && sensorStringConfigParts[0].length() > 0 && !"NONE".equals(sensorStringConfigParts[0])
				&& sensorStringConfigParts[1] != null && sensorStringConfigParts[1].length() > 0 && !"NONE".equals(sensorStringConfigParts[1])
				&& getSensorType(sensorStringConfigParts[2]) != TempSensor.SensorType.NONE
				) {
			// signalname, macaddr & BLE/1Wire are mandatory
			configuredSensor.setSensorID(sensorStringConfigParts[3] != null ? getSensorIdFromConfigParamValue(sensorStringConfigParts[3]) : null);
			configuredSensor.setSignalName(sensorStringConfigParts[0]);
			configuredSensor.setMacAdress(sensorStringConfigParts[1] != null && sensorStringConfigParts[1].length() > 0 ? sensorStringConfigParts[1] : "NONE");
			configuredSensor.setSensorType(sensorStringConfigParts[2] != null ? getSensorType(sensorStringConfigParts[2]) : TempSensor.SensorType.NONE);
			configuredSensor.setSensorPosition(sensorStringConfigParts[3] != null ? getSensorPositionFromConfigParamValue(sensorStringConfigParts[3]) : TempSensor.Position.NONE);
			if (obuType == OBU.OBUType.GW_PRO) {
				// Calibration is kept only for GW_PRO; missing parts become "".
				configuredSensor.setCalibrationTime(sensorStringConfigParts.length > 4 && sensorStringConfigParts[4] != null ? sensorStringConfigParts[4] : "");
				configuredSensor.setSensorCalibration(sensorStringConfigParts.length > 5 && sensorStringConfigParts[5] != null ? sensorStringConfigParts[5] : "");
			} else {
				configuredSensor.setCalibrationTime("");
				configuredSensor.setSensorCalibration("");
			}
			ret = true;
		} else {
			// -> set to default the following parameters
			configuredSensor.setSensorID(null); // sensor id
			configuredSensor.setMacAdress(null); // mac
			configuredSensor.setSignalName(null); // signal name			
			configuredSensor.setSensorType(TempSensor.SensorType.NONE); // sensor type
			// An entry with no valid sensor can still carry a position. Keeping it lets the slot
			// count toward activation.
			configuredSensor.setSensorPosition(sensorStringConfigParts != null && sensorStringConfigParts.length > 3 && sensorStringConfigParts[3] != null ? getSensorPositionFromConfigParamValue(sensorStringConfigParts[3]) : TempSensor.Position.NONE); // sensor position 
			ret = configuredSensor.getSensorPosition() != TempSensor.Position.NONE;
			configuredSensor.setCalibrationTime("");
			configuredSensor.setSensorCalibration("");
		}
		
		return ret;
	}
	
	private TempSensor.SensorType getSensorType (String sensorType) {
		TempSensor.SensorType retSensorType = TempSensor.SensorType.NONE;
				
		// "1Wire" gives ONEWIRE; "BLE" or T, TEN or RHT give BLUETOOTH; anything else, null
		// included, gives NONE.
		if (sensorType != null && sensorType.equals("1Wire")) {
			retSensorType = TempSensor.SensorType.ONEWIRE;
		} else if (sensorType != null && (sensorType.equals("BLE") || isAccteptedBtSensorType(sensorType))) {
			retSensorType = TempSensor.SensorType.BLUETOOTH;
		}
		return retSensorType;
	}
	
	/**
	 * For example, "ID7_Kammer2" gives "ID7" and "A_B_Kammer1" gives "A_B"; a value with no
	 * underscore gives null.
	 */
	private String getSensorIdFromConfigParamValue(String confParamValue) {
		String sensorId = null;
		if (confParamValue != null) {
			int posSeperator = confParamValue.lastIndexOf("_");
			if (posSeperator >= 0 && posSeperator < confParamValue.length()) {
				sensorId = confParamValue.substring(0, posSeperator);
			}
		}	
		return sensorId;
	}
	
	/**
	 * For example, "ID7_Kammer2" gives KAMMER2. With no underscore the whole value is compared, so
	 * "Kammer3" gives KAMMER3. A trailing underscore, as in "ID7_", compares the whole value and
	 * gives NONE.
	 */
	private TempSensor.Position getSensorPositionFromConfigParamValue(String confParamValue) {
		String sensorPositionString = confParamValue;
		if (confParamValue != null) {
			int posSeperator = confParamValue.lastIndexOf("_");
			if (posSeperator >= 0 && posSeperator + 1 < confParamValue.length()) {
				sensorPositionString = confParamValue.substring(posSeperator + 1);
			}
		}	
		TempSensor.Position retSensorPosition = TempSensor.Position.NONE;
				
		if (sensorPositionString != null) {
			if (sensorPositionString.equals("Kammer1")) {
				retSensorPosition = TempSensor.Position.KAMMER1;
			} else if (sensorPositionString.equals("Kammer2")) {
				retSensorPosition = TempSensor.Position.KAMMER2;
			} else if (sensorPositionString.equals("Kammer3")) {
				retSensorPosition = TempSensor.Position.KAMMER3;
			} else if (sensorPositionString.equals("Kammer4")) {
				retSensorPosition = TempSensor.Position.KAMMER4;
			} else if (sensorPositionString.equals("Kammer5")) {
				retSensorPosition = TempSensor.Position.KAMMER5;
			} else if (sensorPositionString.equals("Kammer6")) {
				retSensorPosition = TempSensor.Position.KAMMER6;
			}
		}
		return retSensorPosition;
	}
	
	/**
	 * Exact, case-sensitive match against the three codes.
	 */
	public boolean isAccteptedBtSensorType(String sensorString)  {
		return (sensorString != null && ("T".equals(sensorString) || "TEN".equals(sensorString) || "RHT".equals(sensorString)));
	}
	
	/**
	 * Returns the first sensor whose ID equals searchId, or null.
	 */
	private TempSensor getSensorByIDInternal(String searchId, ArrayList<TempSensor> sensorList) {
		if (searchId != null && sensorList != null && sensorList.size() > 0) {
			for (TempSensor sensor : sensorList) {
				if (sensor != null && sensor.getSensorID().equals(searchId)) {
					return sensor;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first sensor whose signal name equals searchSignal, or null.
	 */
	private TempSensor getSensorBySignalInternal(String searchSignal, ArrayList<TempSensor> sensorList) {
		if (searchSignal != null && sensorList != null && sensorList.size() > 0) {
			for (TempSensor sensor : sensorList) {
				if (sensor != null && sensor.getSignalName().equals(searchSignal)) {
					return sensor;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first sensor whose MAC equals searchMac, or null.
	 */
	private TempSensor getSensorByMacInternal(String searchMac, ArrayList<TempSensor> sensorList) {
		if (searchMac != null && sensorList != null && sensorList.size() > 0) {
			for (TempSensor sensor : sensorList) {
				if (sensor != null && sensor.getMacAdress().equals(searchMac)) {
					return sensor;
				}
			}
		}
		return null;
	}

	public Integer getOwState() {
		return owState;
	}

	/**
	 * Always true, so this config is always flagged as taking signal updates.
	 */
	@Override
	public boolean requiresSignalUpdates() {
		return true;
	}
}
