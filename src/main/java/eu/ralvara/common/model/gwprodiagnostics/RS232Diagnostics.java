package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.RS232Config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class RS232Diagnostics extends RS232Config {

	/**
	 * Negative sentinels that the Carrier decoder writes into fuelLevel when the unit reports only
	 * an OK or not-OK status bit instead of a percentage. Readers of fuelLevel must test for them
	 * before treating it as a percentage.
	 */
	public static int FUEL_LEVEL_CARRIER_OK = -1;
	public static int FUEL_LEVEL_CARRIER_NOK = -2;

	private GWProDiagnosticsCategories.CategoryState state;
	private String comment;
	private ArrayList<OBUSignal> signals2Display = null; //data set, sent along with "todo" state transmission
	private Date signalTimestamp = null; //this is the timestamp for the signals displayed to the checker
	private Long totalEngineHours;
	/**
	 * Per-zone temperatures in kelvin as written by the decoders. An element is null when its zone
	 * was absent or out of range, and the whole array is null when nothing was decoded.
	 */
	private Float returnAir[];
	private Float setPoint[];
	/**
	 * A percentage from 0 to 100, one of the negative sentinels above, or null.
	 */
	private Integer fuelLevel;
	/**
	 * Decoded from the unit's data by the AED45 decoder. The requested flag below is set only
	 * through the UI toggle in applyDiagnosticsUiChange.
	 */
	private Boolean bCoolUnitActive;
	private Boolean bCoolUnitActiveRequested;
	/**
	 * Written by the Carrier decoder as the negation of the "STANDARD" software-name match, and
	 * read back through isCarrierAdvancedController.
	 */
	private Boolean carrierAdvancedControllerFlag;

	/**
	 * Signal names shown for reader index 1. The last name is also the raw vector that
	 * updateSignalsFromObu hands to the cool-unit decoder.
	 */
	public static String signalNamesReader1[] = new String[]{"int_Temp1",
			"int_Temp2",
			"int_Temp3",
			"int_Temp4",
			"int_ValueTemperatureSensor5",
			"int_ValueTemperatureSensor6",
			"int_ValueTemperDigin1",
			"int_ValueTemperDigin2",
			"int_ValueTemperDigin3",
			"int_ValueTemperDigin4",
			"int_TemperatureVector_Tx"};

	/**
	 * Names used for every reader index other than 1. The slot order mirrors signalNamesReader1,
	 * and the last slot is again the raw vector.
	 */
	public static String signalNamesReader2[] = new String[]{"int_Temp1_2",
			"int_Temp2_2",
			"int_Temp3_2",
			"int_Temp4_2",
			"int_ValueTemperatureSens5_2",
			"int_ValueTemperatureSens6_2",
			"int_ValueTemperDigin1_2",
			"int_ValueTemperDigin2_2",
			"int_ValueTemperDigin3_2",
			"int_ValueTemperDigin4_2",
			"int_TemperatureVector_Tx_2"};

	/**
	 * Only the index goes to the superclass; every diagnostic field stays null until init or a
	 * decoder fills it.
	 */
	public RS232Diagnostics(int idx) {
		super(idx);
	}

	public void setSignalTimestamp(Date signalTimestamp) {
		this.signalTimestamp = signalTimestamp;
	}

	public Date getSignalTimestamp() {
		return signalTimestamp;
	}

	public ArrayList<OBUSignal> getCategorySignals() {
		return signals2Display;
	}

	public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
		this.signals2Display = signals2Display;
	}

	public void setState(GWProDiagnosticsCategories.CategoryState nState) {
		this.state = nState;
	}

	public GWProDiagnosticsCategories.CategoryState getState() {
		return state;
	}

	public String getComment() {
		return this.comment;
	}

	/**
	 * Clipped through the inherited cutString to the inherited comment limit, so the stored text
	 * may be shorter than what the UI sent.
	 */
	public void setComment(String nComment) {
		this.comment = cutString(nComment, getMaxLenCommentText());
	}

	public Long getTotalEngineHours() {
		return totalEngineHours;
	}

	public void setTotalEngineHours(Long nTotalEngineHours) {
		this.totalEngineHours = nTotalEngineHours;
	}

	public Float[] getReturnAirValues() {
		return returnAir;
	}

	public void setReturnAirValues(Float nReturnAir[]) {
		this.returnAir = nReturnAir;
	}

	public Float[] getSetPointValues() {
		return setPoint;
	}

	public void setSetPointValues(Float nSetPoint[]) {
		this.setPoint = nSetPoint;
	}

	public Integer getFuelLevel() {
		return fuelLevel;
	}

	public void setFuelLevel(Integer fuelLevel) {
		this.fuelLevel = fuelLevel;
	}

	public Boolean isCoolUnitActive() {
		return bCoolUnitActive;
	}

	public void setCoolUnitActive(Boolean flag) {
		this.bCoolUnitActive = flag;
	}

	public Boolean isCoolUnitActiveRequested() {
		return bCoolUnitActiveRequested;
	}

	public void setCoolUnitActiveRequested(Boolean flag) {
		this.bCoolUnitActiveRequested = flag;
	}

	public Boolean getCarrierAdvancedControllerFlag() {
		return carrierAdvancedControllerFlag;
	}

	public void setCarrierAdvancedControllerFlag(Boolean carrierAdvancedControllerFlag) {
		this.carrierAdvancedControllerFlag = carrierAdvancedControllerFlag;
	}

	/**
	 * Tri-state result: null unless the unit is a DATATRAC cooling system, the only product routed
	 * to the Carrier decoder that sets the flag. The stored flag may itself still be null before
	 * the first decode.
	 */
	public Boolean isCarrierAdvancedController() {
		Boolean retVal = null;
		if ((this.getType() == rs232_type.COOLING_SYSTEM) &&
				(this.getProduct() == rs232_product.DATATRAC)) {
			retVal = this.carrierAdvancedControllerFlag;
		}
		return retVal;
	}

	/**
	 * Builds a fresh instance with the same index and fills it through init, so the copy gets its
	 * own cloned return-air and setpoint arrays rather than sharing them.
	 */
	public RS232Diagnostics getCopy() {
		RS232Diagnostics copy = new RS232Diagnostics(this.getIndex());
		copy.init(this, this.mObu);
		return copy;
	}

	/**
	 * Takes over the configuration from the box if the active value changed or the current state is not set or todo.
	 * If the active value changed, the old state is dropped.
	 */
	public void setConfigFromObuConfig(RS232Config newConfig, OBU obu) {
		if (newConfig != null) {
			if ((hasCategoryActiveValueChanged(newConfig)) ||
					((this.state == null) || (this.state == GWProDiagnosticsCategories.CategoryState.TODO))) {
				if (hasCategoryActiveValueChanged(newConfig)) {
					this.state = null; //reset state
				}
				// The state is cleared before super.init and derived after it. getInitState
				// therefore receives null as the previous state whenever the active value changed,
				// together with isActivated as it stands after init.
				super.init(newConfig, obu);
				this.state = GWProDiagnosticsCategories.getInitState(this.state, isActivated);
			}
		}
	}

	/**
	 * Copies the configuration through the superclass and then every diagnostic field from src.
	 * The arrays are cloned and the signal list goes through copySignalsList, while a null src
	 * resets every diagnostic field to null.
	 */
	public void init(RS232Diagnostics src, OBU obu) {
		super.init(src, obu);
		if (src != null) {
			this.state = src.getState();
			this.comment = src.getComment();
			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(src.getCategorySignals());
			this.signalTimestamp = src.getSignalTimestamp();
			this.totalEngineHours = src.getTotalEngineHours();
			this.fuelLevel = src.getFuelLevel();
			this.bCoolUnitActive = src.isCoolUnitActive();
			this.bCoolUnitActiveRequested = src.isCoolUnitActiveRequested();
			this.carrierAdvancedControllerFlag = src.getCarrierAdvancedControllerFlag();
			// Reset first so that a source without arrays does not leave this instance's old
			// values behind.
			this.returnAir = null;
			Float tmpReturnAir[] = src.getReturnAirValues();
			if (tmpReturnAir != null) {
				this.returnAir = tmpReturnAir.clone();
			}
			this.setPoint = null;
			Float tmpSetPoint[] = src.getSetPointValues();
			if (tmpSetPoint != null) {
				this.setPoint = tmpSetPoint.clone();
			}
		} else {
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
			this.totalEngineHours = null;
			this.fuelLevel = null;
			this.bCoolUnitActive = null;
			this.bCoolUnitActiveRequested = null;
			this.returnAir = null;
			this.setPoint = null;
			this.carrierAdvancedControllerFlag = null;
		}
	}

	@Override
	public void clearValues(String group) {
		// A null or empty group means all groups; any group name other than GROUP_RS232 leaves the
		// object untouched, including inherited values. Measured values such as engine hours, fuel
		// and temperatures survive the clear.
		if ((group == null) || (group.length() == 0) || (GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_RS232.toString().equals(group))) {
			super.clearValues(group);
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
		}
	}

	/**
	 * Returns true when the field is handled: STATUS only when the value names a CategoryState,
	 * COMMENT always, and TOGGLE_COOLUNIT for any value, though only "enable" and "disable" change
	 * anything. A null field or one without a case returns false.
	 */
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields field, String value) {
		boolean bApplied = false;
		if (field != null) {
			switch (field) {
				case STATUS:
					try {
						// valueOf throws for an unknown or null name. The exception is swallowed,
						// so the state stays unchanged and false is returned.
						this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
						bApplied = true;
					} catch (Exception ex) {
					}
					break;
				case COMMENT:
					this.setComment(value);
					bApplied = true;
					break;
				case TOGGLE_COOLUNIT:
					if ("enable".equals(value)) {
						this.setCoolUnitActiveRequested(true);
					} else if ("disable".equals(value)) {
						this.setCoolUnitActiveRequested(false);
					}
					bApplied = true;
					break;
			}
		}
		return bApplied;
	}

	public void updateSignalsFromObu(GWProSignals signals) {
		if (signals != null) {
			if (signals.getDataFailure() == Boolean.FALSE) {
				if (this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
					//if category is to skip, do not update signals
					this.signalTimestamp = signals.getTimestamp();
					// Index 1 selects the first reader's names and vector signal, and any other
					// index uses the _2 set. Both branches read the same lock-state signal.
					if (this.getIndex() == 1) {
						this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNamesReader1, signals));
						OBUSignal signal = signals.getSignal("int_TemperatureVector_Tx", null);
						// At most one of the two parses does any work, because the cooling and
						// lock paths each require a different configured type.
						parseCoolUnitData(signal);
						signal = signals.getSignal("arr_ELB_ICMState", null);
						parseDoorLockData(signal);
					} else {
						this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNamesReader2, signals));
						OBUSignal signal = signals.getSignal("int_TemperatureVector_Tx_2", null);
						parseCoolUnitData(signal);
						signal = signals.getSignal("arr_ELB_ICMState", null);
						parseDoorLockData(signal);
					}
				}
			}
		}
	}

	/**
	 * Parses the cool unit data and saves the setpoint and return air values into config
	 *
	 * @param signal The cool unit signal
	 */
	private void parseCoolUnitData(OBUSignal signal) {
		try {
			if ((this.getType() == rs232_type.COOLING_SYSTEM) && //
					(signal != null) && //
					(signal.getValue() != null)) {
				// Each product selects one decoder. For the AED45 family, the number passed is
				// both the zone byte the message must carry and the cool-box type used for
				// setpoint limits. A cooling product without a case leaves the previous values in
				// place, since nothing clears them.
				switch (this.getProduct()) {
					case IBOX:
						parseIboxAed11(signal.getValue());
						break;
					case DATATRAC:
						parseCarrierAed15(signal.getValue());
						break;
					case MB_TU85_100:
						parseAed45(1, signal.getValue());
						break;
					case MBTDJS:
						parseAed45(2, signal.getValue());
						break;
					case MBTDJS_EL:
						parseAed45(3, signal.getValue());
						break;
					case TFV150:
						parseAed45(6, signal.getValue());
						break;
					case TE30:
						parseAed45(7, signal.getValue());
						break;
					case MB_TEJ100:
						parseAed45(4, signal.getValue());
						break;
					case TRS:
						parseAed45TRS(signal.getValue());
						break;
					case DAIKIN_ZANOTTI_ZERO:
						parseDaikinZero(signal.getValue());
						break;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only a LOCK_SYSTEM configured as TRANSP_ELB_LOCK reaches the lock decoder; other lock
	 * products leave the stored values untouched.
	 */
	private void parseDoorLockData(OBUSignal signal) {
		try {
			if ((this.getType() == rs232_type.LOCK_SYSTEM) && //
					(signal != null) && //
					(signal.getValue() != null)) {
				switch (this.getProduct()) {
					case TRANSP_ELB_LOCK:
						parseAed19(signal.getValue());
						break;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads len bytes from byte index and stops at the first pair that cannot be read. It then
	 * returns only the bytes read so far, or null if even the first failed. Example: asking for 11
	 * bytes from a vector that ends after 8 returns an 8-byte array.
	 */
	private byte[] getByteArray(String val, int index, int len) {
		byte result[] = null;
		if ((val != null) && (len > 0)) {
			try {
				byte bytes[] = new byte[len];
				int stIdx;
				for (int i = 0; i < len; i++) {
					stIdx = (index + i) * 3;
					try {
						bytes[i] = (byte) (Integer.parseInt(val.substring(stIdx + 2, stIdx + 4), 16) & 0xFF);
					} catch (Exception ex) {
						if (i > 0) {
							byte bytesRead[] = new byte[i];
							for (int j = 0; j < bytesRead.length; j++) {
								bytesRead[j] = bytes[j];
							}
							result = bytesRead;
						}
						break;
					}
					// The last byte parsed without error, so the full array becomes the result.
					if (i == (len - 1)) {
						result = bytes;
					}
				}
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Byte n sits at characters 3n+2 and 3n+3, so the vector is two leading characters followed by
	 * two hex digits and one separator per byte. Example: index 1 reads characters 5 and 6. A
	 * parse or range failure yields null rather than an exception.
	 */
	private Integer getU8Value(String val, int index) {
		Integer result = null;
		if (val != null) {
			int stIdx = index * 3;
			try {
				result = Integer.parseInt(val.substring(stIdx + 2, stIdx + 4), 16);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Same position rule as getU8Value, then sign-extended from bit 7. Example: hex F6 parses as
	 * 246 and becomes -10.
	 */
	private Integer getS8Value(String val, int index) {
		Integer result = null;
		if (val != null) {
			int stIdx = index * 3;
			try {
				int parsed = Integer.parseInt(val.substring(stIdx + 2, stIdx + 4), 16);
				if ((parsed & 0x80) == 0x80) {
					parsed |= 0xFFFFFF00;
				}
				result = parsed;
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Takes five characters covering two bytes and drops the space between them, so multi-byte
	 * reads need a space as separator. In little endian the second byte is high: "34 12" gives
	 * 0x1234, 4660, while big endian gives 0x3412.
	 */
	private Integer getU16Value(String val, int index, boolean bLittleEndian) {
		Integer result = null;
		if (val != null) {
			int stIdx = index * 3;
			try {
				String sub = val.substring(stIdx + 2, stIdx + 7).replace(" ", "");
				int parsed;
				if (bLittleEndian) {
					//little endian
					parsed = Integer.parseInt(sub.substring(2, 4) + sub.substring(0, 2), 16);
				} else {
					//big endian
					parsed = Integer.parseInt(sub, 16);
				}
				result = parsed;
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Like getU16Value, then sign-extended from bit 15. Example: little-endian "9C FF" gives
	 * 0xFF9C, which becomes -100.
	 */
	private Integer getS16Value(String val, int index, boolean bLittleEndian) {
		Integer result = null;
		if (val != null) {
			int stIdx = index * 3;
			try {
				String sub = val.substring(stIdx + 2, stIdx + 7).replace(" ", "");
				int parsed;
				if (bLittleEndian) {
					//little endian
					parsed = Integer.parseInt(sub.substring(2, 4) + sub.substring(0, 2), 16);
				} else {
					//big endian
					parsed = Integer.parseInt(sub, 16);
				}
				if ((parsed & 0x8000) == 0x8000) {
					parsed |= 0xFFFF0000;
				}
				result = parsed;
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Eleven characters hold four bytes, and little endian reverses their order, so "78 56 34 12"
	 * gives 0x12345678. A long is used because values with the top bit set exceed int.
	 */
	private Long getU32Value(String val, int index, boolean bLittleEndian) {
		Long result = null;
		if (val != null) {
			int stIdx = index * 3;
			try {
				String sub = val.substring(stIdx + 2, stIdx + 13).replace(" ", "");
				long parsed;
				if (bLittleEndian) {
					//little endian
					parsed = Long.parseLong(sub.substring(6, 8) +
							sub.substring(4, 6) +
							sub.substring(2, 4) +
							sub.substring(0, 2), 16);
				} else {
					//big endian
					parsed = Long.parseLong(sub, 16);
				}
				result = parsed;
			} catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Input is tenths of a degree Fahrenheit and the result is kelvin. Example: 320 is 32.0 °F,
	 * giving (32.0 + 459.67) × 5/9 = 273.15 K. Results outside about 233.15 K to 343.15 K give
	 * null, and the lower bound sits just under 233.15 so a result a hair below it still passes.
	 */
	private Float temperatureIBox(Integer nValue) {
		Float temp = null;
		if (nValue != null) {
			//convert F to kelvin:  K = ( F + 459.67) × 5/9
			Double tempCels = (((nValue * 0.1) + 459.67) * 5.0 / 9.0); //resolution 0.1; range 233 K to 343 K
			if ((tempCels >= 233.14999999999998d) && (tempCels <= 343.15d)) {
				temp = tempCels.floatValue();
			}
		}
		return temp;
	}

	private void parseIboxAed11(String nDataVector) {
		try {
			// Clearing first means a rejected or failing message never leaves values from an
			// earlier decode; every decoder below starts the same way.
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
			Integer msgId = getU8Value(nDataVector, 0);
			// Accepts message IDs 0x0B or 0x4B. A null read throws on unboxing here or at any
			// later null field, such as engine hours, and the catch ends the decode with the
			// remaining outputs still null.
			if ((msgId == 0x0B) || (msgId == 0x4B)) {
				Integer val = getU8Value(nDataVector, 1);
				// Raw units are half a percent, truncated. Example: 200 and 201 both give 100,
				// while 0 and anything above 100 become null.
				int nFuelLevel = (int) (val * 0.5f);
				if ((nFuelLevel > 0) && (nFuelLevel <= 100)) {
					this.setFuelLevel(nFuelLevel);
				} else {
					this.setFuelLevel(null);
				}
				Long engineHours = getU32Value(nDataVector, 4, true);
				// Raw units are 0.05 h; for example, raw 20000 gives 1000 h. Zero, raw values of
				// 2,000,000 or more, and values whose scaled result rounds to 32767 are dropped.
				if ((engineHours != 0) && (Math.round(engineHours * 0.05) != 32767) && (engineHours < 2000000)) {
					this.setTotalEngineHours((long) (engineHours * 0.05));
				} else {
					this.setTotalEngineHours(null);
				}
				Integer statusByte1 = getU8Value(nDataVector, 12);
				Integer statusByte2 = getU8Value(nDataVector, 13);
				Integer tmpSensor1 = getU16Value(nDataVector, 14, true);
				Integer tmpSensor2 = getU16Value(nDataVector, 18, true);
				// Bit 7 of each zone's status byte gates that zone's return-air reading and bit 5
				// its setpoint. Only two zones exist in this message, so these arrays have two
				// slots.
				Integer returnAir[] = new Integer[]{
						(statusByte1 & 0x80) == 0 ? null : tmpSensor1, (statusByte2 & 0x80) == 0 ? null : tmpSensor2};
				this.setReturnAirValues(new Float[]{temperatureIBox(returnAir[0]), temperatureIBox(returnAir[1])});
				Integer tmpSP_Zone1 = getU16Value(nDataVector, 36, true);
				Integer tmpSP_Zone2 = getU16Value(nDataVector, 38, true);
				Integer setPoint[] = new Integer[]{(statusByte1 & 0x20) == 0 ? null : tmpSP_Zone1, (statusByte2 & 0x20) != 0 ? tmpSP_Zone2 : null};
				this.setSetPointValues(new Float[]{temperatureIBox(setPoint[0]), temperatureIBox(setPoint[1])});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Rounds half up via BigDecimal. The float is widened to double first, so the rounding follows
	 * the float's binary value rather than its printed digits.
	 */
	private static float roundFloat(float a, int decimalPlaces) {
		return BigDecimal.valueOf(a).setScale(decimalPlaces, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * The U16 flag word at bytes 2 and 3 says which blocks follow, and each set bit decodes or
	 * skips its block while advancing currByteOffs. Bits must be handled in ascending order, and
	 * every block length must be right, or all later offsets shift.
	 */
	private void parseCarrierAed15(String nDataVector) {
		try {
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
			Integer msgId = getU8Value(nDataVector, 0);
			if ((msgId == 0x0F) || (msgId == 0x4F)) {
				boolean bCarrierControllerStandardAmbient = false;
				int nEvacuationMode = -1;
				Integer nZoneMode[] = new Integer[]{null, null, null};
				Integer currByteOffs;
				int dependentSize;
				int i;
				Integer tmp;
				float temp_mv;
				int nSensor1 = 1;
				int nSensor2 = 3;
				int nSensor3 = 5;

				Integer validLenFlags = getU16Value(nDataVector, 2, true);
				int validLenFlagsTmp = (validLenFlags != null) ? validLenFlags : 0;

				// Bit 0: byte 4 is the evacuation mode and bytes 5 to 7 are the zone modes for
				// zones A to C, with the block ending at byte 10. Evacuation mode 6 ends the
				// decode with all outputs null and the advanced-controller flag unchanged.
				if ((validLenFlagsTmp & (1 << 0)) == (1 << 0)) {
					tmp = getU8Value(nDataVector, 4);
					nEvacuationMode = tmp;
					if (nEvacuationMode == 0x06) {
						return;
					} else {
						nZoneMode[0] = getU8Value(nDataVector, 5);
						nZoneMode[1] = getU8Value(nDataVector, 6);
						nZoneMode[2] = getU8Value(nDataVector, 7);
					}
					currByteOffs = 10;
				} else {
					// Without bit 0 the zone modes stay null, so any setpoint decoded under bit 6
					// is dropped.
					currByteOffs = 4;
				}
				if ((validLenFlagsTmp & (1 << 1)) == (1 << 1)) {
					// Bits 1 and 2 are length-prefixed: one length byte is read, then that many
					// bytes are skipped. Example: length 5 at offset 10 moves the offset to 16.
					tmp = getU8Value(nDataVector, currByteOffs++);
					currByteOffs += (tmp != null) ? tmp : 0; //skip block of the given length
				}
				if ((validLenFlagsTmp & (1 << 2)) == (1 << 2)) {
					tmp = getU8Value(nDataVector, currByteOffs++);
					currByteOffs += (tmp != null) ? tmp : 0; //skip block of the given length
				}
				if ((validLenFlagsTmp & (1 << 3)) == (1 << 3)) {
					currByteOffs += 11; //skip disk time handling state
				}
				if ((validLenFlagsTmp & (1 << 4)) == (1 << 4)) {
					dependentSize = 11;
					// The name block is 11 bytes, but only its first eight are compared as ASCII.
					// A read that yields fewer than 8 bytes leaves the controller counted as
					// advanced.
					byte controllerSwName[] = getByteArray(nDataVector, currByteOffs, dependentSize);
					if ((controllerSwName != null) && (controllerSwName.length >= 8)) {
						String softwareName;
						try {
							softwareName = new String(controllerSwName, 0, 8, "US-ASCII");
						} catch (Exception ex) {
							softwareName = null;
						}
						if (("STANDARD").equals(softwareName)) {
							bCarrierControllerStandardAmbient = true;
						}
					}
					currByteOffs += dependentSize;
				}
				// Set on every accepted message, including those without bit 4, where the flag
				// becomes true.
				this.setCarrierAdvancedControllerFlag(!bCarrierControllerStandardAmbient);

				if ((validLenFlagsTmp & (1 << 5)) == (1 << 5)) {
					currByteOffs += 3; //skip battery voltage
				}
				if ((validLenFlagsTmp & (1 << 6)) == (1 << 6)) {
					Integer setPoint[] = new Integer[]{null, null, null};
					Float setPointMv[] = new Float[3];
					for (i = 0; i < setPoint.length; i++) {
						// Three little-endian S16 setpoints in 1/32 °C; 0x7FFF marks an
						// unavailable zone and leaves its slot null.
						setPoint[i] = getS16Value(nDataVector, currByteOffs + (i * 2), true);
						if ((setPoint[i] != null) && //
								((setPoint[i] & 0xFFFF) != 0x7FFF)) { //check for not available
							// Kept only when the zone mode is 1 to 4, or 0 while the evacuation
							// mode is 1 or 3. Example: raw -640 is -20.00 °C, stored as 253.15 K.
							if ((nZoneMode[i] != null) && ((nZoneMode[i] == 1) || //
									(nZoneMode[i] == 2) || //
									(nZoneMode[i] == 3) || //
									(nZoneMode[i] == 4) || //
									((nZoneMode[i] == 0) && (nEvacuationMode == 1 || nEvacuationMode == 3)))) {

								temp_mv = (float) ((setPoint[i] / 32.0) + 273.15); //32 counts = 1 degree
								setPointMv[i] = roundFloat(temp_mv, 2); //round to 2 decimal places
							} else {
								//zone mode without a valid setpoint
								setPointMv[i] = null;
							}
						}
					}

					// The offset moves past all three setpoints even when some reads failed.
					currByteOffs += 6; //skip setpoint zone a-c
					this.setSetPointValues(setPointMv);
				} else {
					this.setSetPointValues(null);
				}
				// Seven S16 temperatures in 1/32 °C follow, and only positions 1, 3 and 5 serve as
				// return air for zones A to C. Example: raw 160 gives 5.00 °C, stored as 278.15 K;
				// anything beyond ±50 °C is null.
				if ((validLenFlagsTmp & (1 << 7)) == (1 << 7)) {
					Integer temperatures[] = new Integer[]{null, null, null, null, null, null, null};
					Float temperaturesMv[] = new Float[3];
					for (i = 0; i < temperatures.length; i++) {
						temperatures[i] = getS16Value(nDataVector, currByteOffs + (i * 2), true);
					}
					currByteOffs += 14; //skip 7 temperatures
					Integer return_air[] = new Integer[]{temperatures[nSensor1], temperatures[nSensor2], temperatures[nSensor3]};

					for (i = 0; i < temperaturesMv.length; i++) {
						if (return_air[i] != null) {
							temp_mv = roundFloat((float) (return_air[i] / 32.0), 2);
							if ((temp_mv < -50.0) || (temp_mv > 50.0)) { //invalid temp measured
								temperaturesMv[i] = null;
							} else {
								temperaturesMv[i] = temp_mv + 273.15f;
							}
						}
					}
					this.setReturnAirValues(temperaturesMv);
				} else {
					this.setReturnAirValues(null);
				}
				// Bit 8 marks a 6-byte block that is skipped.
				currByteOffs += (validLenFlagsTmp & (1 << 8)) == (1 << 8) ? 6 : 0; //skip trip

				if ((validLenFlagsTmp & (1 << 9)) == (1 << 9)) {
					// The status byte is the third byte of the 6-byte bit-9 block, and 0xFF means
					// no data. With bit 7 set, the low seven bits are the fuel percentage (0xB2
					// gives 50); otherwise a clear bit 0 gives the OK sentinel and a set bit 0
					// gives the not-OK sentinel.
					Integer status = getU8Value(nDataVector, currByteOffs + 2);
					if ((status != null) && (status != 0xFF)) {
						if ((status & 0x80) != 0) { //bit 7 set: lower bits hold the fuel level
							this.setFuelLevel(status & 0x7F);
						} else {
							this.setFuelLevel((status & 0x01) == 0 ? FUEL_LEVEL_CARRIER_OK : FUEL_LEVEL_CARRIER_NOK);
						}
					} else {
						this.setFuelLevel(null);
					}
					currByteOffs += 6;
				}
				if ((validLenFlagsTmp & (1 << 10)) == (1 << 10)) {
					// Bit 10: engine hours as a raw little-endian U32 with no scaling.
					this.setTotalEngineHours(getU32Value(nDataVector, currByteOffs, true));
				} else {
					this.setTotalEngineHours(null);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Checks if the current setpoint is in the valid range for the given cooling box type
	 *
	 * @param sp      The setpoint temperature
	 * @param cb_type The cooling box type
	 * @return True if the current setpoint is in the valid range for the given cooling box type, false otherwise
	 */
	public boolean isSetpointValid(float sp, int cb_type) {
		// Passes measure type 0, which matters only for type 8, where it selects the -30 to 30
		// range.
		return isSetpointValid(sp, cb_type, 0);
	}

	/**
	 * Lock decoder that only clears the cooling outputs; nothing is taken from the lock vector.
	 */
	private void parseAed19(String nDataVector) {
		try {
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Requires byte 0 to be 0x2D and byte 1 to equal coolUnitType, otherwise the outputs stay
	 * null. The body has three measure vectors, each led by its own flag byte, then a U16
	 * generator flag word and, for types 6 and 7 only, a U32 misc flag word. Every flag bit
	 * decodes or skips a fixed-size field, so the skip sizes must match the layout exactly.
	 */
	private void parseAed45(int coolUnitType, String nDataVector) {
		try {
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
			this.setCoolUnitActive(null);
			Integer msgId = getU8Value(nDataVector, 0);
			Integer zoneIdx = getU8Value(nDataVector, 1);
			if ((msgId == 0x2D) && (zoneIdx == coolUnitType)) {
				Float returnAir[] = new Float[3];
				Float setPoint[] = new Float[]{null, null, null};
				Integer start_index_data = 2;
				Integer val = null;
				float temp_mv;
				int flags;
				int index;
				Boolean coolUnitActive = null;

				Integer validLenFlag = getU8Value(nDataVector, start_index_data); //Validlenflag
				flags = (validLenFlag != null) ? validLenFlag : 0;

				/*------------------- Messvektor 1 ---------------------*/
				index = start_index_data + 1;
				// Setpoints are S16 in 0.5 °C and checked against the type's range from
				// isSetpointValid. Example: raw -40 gives -20.0 °C, which lies within type 1's -35
				// to 30 and is stored as 253.15 K.
				if ((flags & 0x02) == 0x02) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				}

				if (val == null) {
					setPoint[0] = null;
				} else {
					temp_mv = val * 0.5f;
					setPoint[0] = isSetpointValid(temp_mv, coolUnitType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				// Reset so that a missing return-air field is not confused with the setpoint just
				// read.
				val = null;

				if ((flags & 0x04) == 0x04) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				}
				// Return air is S16 in 0.1 °C and is kept only between -60 and 80 °C. Example: raw
				// 55 gives 5.5 °C, stored as 278.65 K.
				if (val == null) {
					returnAir[0] = null;
				} else {
					temp_mv = val * 0.1f;
					if ((temp_mv < -60.0f) || (temp_mv > 80.0f)) {
						returnAir[0] = null;
					} else {
						returnAir[0] = temp_mv + 273.15f;
					}
				}
				val = null;

				if ((flags & 0x08) == 0x08) {
					index += 2; //skip Measure Vector 1 Defrost
				}
				// State byte: values above 2 other than 7 count as active, so 5 is active and 7 is
				// not. A null read throws on unboxing and aborts the decode through the catch.
				if ((flags & 0x10) == 0x10) {
					val = getU8Value(nDataVector, index);
					index++;
					if ((val > 0x02) && (val != 0x07)) {
						coolUnitActive = true;
					} else {
						coolUnitActive = false;
					}
				}

				/*------------------- Messvektor 2 ---------------------*/
				val = getU8Value(nDataVector, index); //Validlenflag
				flags = (val != null) ? val : 0;
				index++;
				if ((flags & 0x02) == 0x02) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				} else {
					val = null;
				}

				if (val == null) {
					setPoint[1] = null;
				} else {
					temp_mv = val * 0.5f;
					setPoint[1] = isSetpointValid(temp_mv, coolUnitType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				val = null;

				if ((flags & 0x04) == 0x04) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				}
				if (val == null) {
					returnAir[1] = null;
				} else {
					temp_mv = val * 0.1f;
					if ((temp_mv < -60.0f) || (temp_mv > 80.0f)) {
						returnAir[1] = null;
					} else {
						returnAir[1] = temp_mv + 273.15f;
					}
				}
				val = null;

				if ((flags & 0x08) == 0x08) {
					index += 2; //skip Measure Vector 2 Defrost
				}
				if ((flags & 0x10) == 0x10) {
					if (coolUnitActive == null) {
						val = getU8Value(nDataVector, index);
						if ((val > 0x02) && (val != 0x07)) {
							coolUnitActive = true;
						} else {
							coolUnitActive = false;
						}
					}
					index++;
				}

				/*------------------- Messvektor 3 ---------------------*/
				val = getU8Value(nDataVector, index); //Validlenflag
				flags = (val != null) ? val : 0;
				index++;
				if ((flags & 0x02) == 0x02) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				} else {
					val = null;
				}

				if (val == null) {
					setPoint[2] = null;
				} else {
					temp_mv = val * 0.5f;
					setPoint[2] = isSetpointValid(temp_mv, coolUnitType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				val = null;

				if ((flags & 0x04) == 0x04) {
					val = getS16Value(nDataVector, index, true);
					index += 2;
				}
				if (val == null) {
					returnAir[2] = null;
				} else {
					temp_mv = val * 0.1f;
					if ((temp_mv < -60.0f) || (temp_mv > 80.0f)) {
						returnAir[2] = null;
					} else {
						returnAir[2] = temp_mv + 273.15f;
					}
				}
				val = null;

				if ((flags & 0x08) == 0x08) {
					index += 2; //skip Measure Vector 3 Defrost
				}
				if ((flags & 0x10) == 0x10) {
					if (coolUnitActive == null) {
						val = getU8Value(nDataVector, index);
						if ((val > 0x02) && (val != 0x07)) {
							coolUnitActive = true;
						} else {
							coolUnitActive = false;
						}
					}
					index++;
				}
				// Only vector 3 carries these extra fields. The 0x80 block is 15 bytes for types 6
				// and 7 and 10 bytes for the others.
				if ((flags & 0x20) == 0x20) {
					index += 2;
				}
				if ((flags & 0x40) == 0x40) {
					index += 4;
				}
				if ((flags & 0x80) == 0x80) {
					if ((coolUnitType == 6) || (coolUnitType == 7)) {
						index += 15;
					} else {
						index += 10;
					}
				}

				// Generator flag word, little-endian U16; a null read counts as no flags.
				val = getU16Value(nDataVector, index, true);
				flags = (val != null) ? val.intValue() : 0;
				index += 2;

				/*------------------- Generator ---------------------*/
				if ((flags & 0x0001) == 0x0001) {
					// Thirty U32 values follow. Only the first, taken raw, becomes engine hours,
					// and four more bytes are then skipped.
					Long valL[] = new Long[30];
					for (int i = 0; i < valL.length; i++) {
						valL[i] = getU32Value(nDataVector, index, true);
						index += 4; //32bit little endian
					}
					setTotalEngineHours(valL[0]);
					index += 4;
				} else {
					setTotalEngineHours(null);
				}

				if ((flags & 0x0002) == 0x0002) {
					index += 92; //skip 23 elements, S32 (no BE/LE conversion)
				}
				if ((flags & 0x0004) == 0x0004) {
					index += 2; //skip S16
				}
				if ((flags & 0x0008) == 0x0008) {
					index += 2; //skip S16
				}
				if ((flags & 0x0010) == 0x0010) {
					index += 1; //skip
				}
				if ((flags & 0x0020) == 0x0020) {
					index += 2; //skip S16
				}
				if ((flags & 0x0040) == 0x0040) {
					index += 2; //skip S16
				}
				if ((flags & 0x0080) == 0x0080) {
					index += 2; //skip S16
				}
				if ((flags & 0x0100) == 0x0100) {
					index += 2; //skip S16
				}
				if ((flags & 0x0200) == 0x0200) {
					index += 2; //skip S16
				}
				if ((flags & 0x0400) == 0x0400) {
					index += 2; //skip S16
				}
				if ((flags & 0x0800) == 0x0800) {
					index += 2; //skip S16
				}
				if ((flags & 0x1000) == 0x1000) {
					index += 2; //skip S16
				}
				if ((flags & 0x2000) == 0x2000) {
					index += 1; //skip 1 byte
				}
				if ((flags & 0x4000) == 0x4000) {
					index += 8; //skip 8 bytes
				}
				if ((flags & 0x8000) == 0x8000) {
					index += 10; //skip 10 bytes
				}
				Integer fuelLevel = null;

				// Types 6 and 7 append a misc block that can fill gaps. Return air for zones 1 and
				// 2 is taken only when the vectors gave none, and fuel comes from the 0.1 % field
				// or, failing that, the whole-percent S8 field.
				if ((coolUnitType == 6) || (coolUnitType == 7)) {
					// A null read throws on unboxing here. Engine hours, already stored, would
					// then survive while the other outputs remain null.
					long miscFlags = getU32Value(nDataVector, index, true); //Misc 13
					index += 4;

					if ((miscFlags & 0x00000001L) == 0x00000001L) {
						index += 4;
					}
					if ((miscFlags & 0x00000002L) == 0x00000002L) { //return air zone 1
						if (returnAir[0] == null) {
							val = getS16Value(nDataVector, index, true);
							if (val != null) {
								temp_mv = val * 0.1f;
								if ((temp_mv >= -60.0f) && (temp_mv <= 80.0f)) {
									returnAir[0] = temp_mv + 273.15f;
								}
							}
						}
						index += 2;
					}
					if ((miscFlags & 0x00000004L) == 0x00000004L) {
						index += 2;
					}
					if ((miscFlags & 0x00000008L) == 0x00000008L) {
						index += 2;
					}
					if ((miscFlags & 0x00000010L) == 0x00000010L) {
						index += 2;
					}
					if ((miscFlags & 0x00000020L) == 0x00000020L) {
						index += 2;
					}
					if ((miscFlags & 0x00000040L) == 0x00000040L) {
						index += 2;
					}
					if ((miscFlags & 0x00000080L) == 0x00000080L) {
						index += 2;
					}
					if ((miscFlags & 0x00000100L) == 0x00000100L) {
						index += 2;
					}
					if ((miscFlags & 0x00000200L) == 0x00000200L) {
						index += 2;
					}
					if ((miscFlags & 0x00000400L) == 0x00000400L) {
						index += 2;
					}
					if ((miscFlags & 0x00000800L) == 0x00000800L) {
						index += 2;
					}
					if ((miscFlags & 0x00001000L) == 0x00001000L) { //fuel level in 0.1 %
						val = getU16Value(nDataVector, index, true);
						index += 2;
						// Example: raw 655 is 65.5 %, truncated to 65; values above 1000 become
						// null.
						if ((val >= 0) && (val <= 1000)) {
							fuelLevel = (int) (val / 10.0);
						} else {
							fuelLevel = null;
						}
					}
					if ((miscFlags & 0x00002000L) == 0x00002000L) {
						index += 2;
					}
					if ((miscFlags & 0x00004000L) == 0x00004000L) { //return air zone 2
						if (returnAir[1] == null) {
							val = getS16Value(nDataVector, index, true);
							if (val != null) {
								temp_mv = val * 0.1f;
								if ((temp_mv >= -60.0f) && (temp_mv <= 80.0f)) {
									returnAir[1] = temp_mv + 273.15f;
								}
							}
						}
						index += 2;
					}
					if ((miscFlags & 0x00008000L) == 0x00008000L) {
						index += 2;
					}
					if ((miscFlags & 0x00010000L) == 0x00010000L) {
						index += 2;
					}
					if ((miscFlags & 0x00020000L) == 0x00020000L) {
						index += 2;
					}
					if ((miscFlags & 0x00040000L) == 0x00040000L) {
						index += 2;
					}
					if ((miscFlags & 0x00080000L) == 0x00080000L) {
						index += 2;
					}
					if ((miscFlags & 0x00100000L) == 0x00100000L) {
						index += 2;
					}
					if ((miscFlags & 0x00200000L) == 0x00200000L) {
						index += 2;
					}
					if ((miscFlags & 0x00400000L) == 0x00400000L) {
						index += 2;
					}
					if ((miscFlags & 0x00800000L) == 0x00800000L) {
						index += 1;
					}
					// Fallback used only when the 0.1 % field was absent or out of range; negative
					// values and values above 100 become null.
					if (((miscFlags & 0x01000000L) == 0x01000000L) && (fuelLevel == null)) { //fuel level in %
						fuelLevel = getS8Value(nDataVector, index);
						if ((fuelLevel < 0) || (fuelLevel > 100)) {
							fuelLevel = null;
						}
					}
				}

				// Setpoints, return air, fuel and activity are stored only here, so any earlier
				// failure leaves them null from the clear at the start.
				this.setSetPointValues(setPoint);
				this.setReturnAirValues(returnAir);
				this.setFuelLevel(fuelLevel);
				this.setCoolUnitActive(coolUnitActive);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Accepts message 0x2D with zone byte 5 or 8. Zone 8 adds a measure-type byte at offset 2:
	 * type 1 uses the same U8-flagged block as zone 5, type 2 uses a U16-flagged block, and any
	 * other type reads neither block, so all values stay null. Sensor values are used only when
	 * the sensor's availability byte equals 1.
	 */
	private void parseAed45TRS(String nDataVector) {
		try {
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
			this.setCoolUnitActive(null);
			Integer msgId = getU8Value(nDataVector, 0);
			Integer zoneIdx = getU8Value(nDataVector, 1);
			if ((msgId == 0x2D) && ((zoneIdx == 5) || (zoneIdx == 8))) {
				Float returnAir[] = new Float[3];
				Float setPoint[] = new Float[]{null, null, null};
				Integer start_index_data = 2;
				Integer val;
				int flags;
				int index = start_index_data;
				int measureType = 0;
				Boolean sensorAvalaible[] = new Boolean[]{false, false, false};
				Integer sensor[] = new Integer[]{null, null, null};
				Integer measured[] = new Integer[]{null, null, null};

				if (zoneIdx == 8) {
					measureType = getU8Value(nDataVector, index); //measure type
					index += 1;
				}

				if ((zoneIdx == 5) || (measureType == 1)) {
					val = getU8Value(nDataVector, index); //Validlenflag
					flags = (val != null) ? val : 0;
					index += 1;

					// Each sensor's availability byte precedes its value, so a value is read only
					// after its flag has marked the sensor available. The index still advances
					// past an ignored value.
					if ((flags & 0x01) == 0x01) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[0] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x02) == 0x02) {
						sensor[0] = sensorAvalaible[0] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
					if ((flags & 0x04) == 0x04) {
						index += 1;
					}
					if ((flags & 0x08) == 0x08) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[1] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x10) == 0x10) {
						sensor[1] = sensorAvalaible[1] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
					if ((flags & 0x20) == 0x20) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[2] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x40) == 0x40) {
						sensor[2] = sensorAvalaible[2] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
				} else if (measureType == 2) {
					// Measure type 2 lists all three availability bytes first, then the three
					// values, then three one-byte defrost fields.
					val = getU16Value(nDataVector, index, true); //Validlenflag
					flags = (val != null) ? val : 0;
					index += 2;

					if ((flags & 0x01) == 0x01) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[0] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x02) == 0x02) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[1] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x04) == 0x04) {
						val = getU8Value(nDataVector, index);
						sensorAvalaible[2] = (val != null) && (val == 1);
						index += 1;
					}
					if ((flags & 0x08) == 0x08) {
						sensor[0] = sensorAvalaible[0] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
					if ((flags & 0x10) == 0x10) {
						sensor[1] = sensorAvalaible[1] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
					if ((flags & 0x20) == 0x20) {
						sensor[2] = sensorAvalaible[2] ? getS16Value(nDataVector, index, true) : null;
						index += 2;
					}
					if ((flags & 0x40) == 0x40) {
						index += 1;
					} //defrost
					if ((flags & 0x80) == 0x80) {
						index += 1;
					} //defrost
					if ((flags & 0x100) == 0x100) {
						index += 1;
					} //defrost
				}

				//translate measured values to output values!
				setPoint[0] = null;
				// Values are in 0.1 °C and checked against the range for the zone byte and measure
				// type: zone 5 or type 1 allows -50 to 100 °C, and type 2 allows -30 to 80.
				// Example: raw -185 gives -18.5 °C, stored as 254.65 K.
				if (sensor[0] != null) {
					float temp_mv = sensor[0] * 0.1f;
					setPoint[0] = isSetpointValid(temp_mv, zoneIdx, measureType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				setPoint[1] = null;
				if (sensor[1] != null) {
					float temp_mv = sensor[1] * 0.1f;
					setPoint[1] = isSetpointValid(temp_mv, zoneIdx, measureType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				setPoint[2] = null;
				if (sensor[2] != null) {
					float temp_mv = sensor[2] * 0.1f;
					setPoint[2] = isSetpointValid(temp_mv, zoneIdx, measureType) ? Float.valueOf(temp_mv + 273.15f) : null;
				}
				// Setpoints are stored before the second block is read, so a failure there keeps
				// them while return air stays null.
				this.setSetPointValues(setPoint);

				// Second flag word, little-endian U16. A null read throws when unboxed into flags
				// below, ending the decode.
				val = getU16Value(nDataVector, index, true); //Validlenflag
				index += 2;

				if ((zoneIdx == 5) || ((zoneIdx == 8) && (measureType == 1))) {
					flags = val;

					if ((flags & 0x01) == 0x01) {
						index += 1;
					}
					if ((flags & 0x02) == 0x02) {
						Integer hours = getU16Value(nDataVector, index, true); //Fuel_h_st
						// Engine hours come from a raw U16 with no scaling.
						this.setTotalEngineHours((hours != null) ? (long) hours : null);
						index += 2;
					}
					if ((flags & 0x04) == 0x04) {
						index += 1; //skip Controller state
					}
					if ((flags & 0x08) == 0x08) {
						index += 1; //skip measure type
					}
					if ((flags & 0x10) == 0x10) {
						measured[0] = sensorAvalaible[0] ? getS16Value(nDataVector, index, true) : null; //Measured value 1
						index += 2;
					}
					if ((flags & 0x20) == 0x20) {
						index += 1; //skip Misure state
					}
					if ((flags & 0x40) == 0x40) {
						index += 2; //skip Power state
					}
					if ((flags & 0x80) == 0x80) {
						index += 2;
					}
					if ((flags & 0x100) == 0x100) {
						measured[1] = sensorAvalaible[1] ? getS16Value(nDataVector, index, true) : null; //Measured value 2
						index += 2;
					}
					if ((flags & 0x200) == 0x200) {
						index += 2;
					}
					if ((flags & 0x400) == 0x400) {
						index += 2;
					}
					// The third measured value is read only if its sensor is available, and
					// nothing follows it.
					if (((flags & 0x800) == 0x800) && sensorAvalaible[2]) {
						measured[2] = getS16Value(nDataVector, index, true); //Measured value 3
					}
				} else if ((zoneIdx == 8) && (measureType == 2)) {
					flags = val;

					if ((flags & 0x01) == 0x01) {
						measured[0] = sensorAvalaible[0] ? getS16Value(nDataVector, index, true) : null; //Measured value 1
						index += 2;
					}
					if ((flags & 0x02) == 0x02) {
						measured[1] = sensorAvalaible[1] ? getS16Value(nDataVector, index, true) : null; //Measured value 2
						index += 2;
					}
					if (((flags & 0x04) == 0x04) && sensorAvalaible[2]) {
						measured[2] = getS16Value(nDataVector, index, true); //Measured value 3
					}
				}

				// Measured values are in 0.1 °C and reuse the setpoint range check rather than a
				// separate return-air range.
				returnAir[0] = null;
				if (measured[0] != null) {
					float temp_mv = measured[0] * 0.1f;
					if (isSetpointValid(temp_mv, zoneIdx, measureType)) {
						returnAir[0] = temp_mv + 273.15f;
					}
				}
				returnAir[1] = null;
				if (measured[1] != null) {
					float temp_mv = measured[1] * 0.1f;
					if (isSetpointValid(temp_mv, zoneIdx, measureType)) {
						returnAir[1] = temp_mv + 273.15f;
					}
				}
				returnAir[2] = null;
				if (measured[2] != null) {
					float temp_mv = measured[2] * 0.1f;
					if (isSetpointValid(temp_mv, zoneIdx, measureType)) {
						returnAir[2] = temp_mv + 273.15f;
					}
				}
				this.setReturnAirValues(returnAir);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads fixed character positions directly rather than through the byte helpers, with the
	 * first byte of each pair as the high byte. By the three-characters-per-byte rule, the
	 * setpoints are bytes 37-38 and 39-40, return air is bytes 3-4, and the runtime counters are
	 * bytes 16-17 and 18-19. A vector too short for any position throws and leaves everything
	 * null, since all setters run at the end.
	 */
	private void parseDaikinZero(String nDataVector) {
		try {
			this.setSetPointValues(null);
			this.setReturnAirValues(null);
			this.setFuelLevel(null);
			this.setTotalEngineHours(null);
			this.setCoolUnitActive(null);
			Float setp_mv[] = new Float[3];
			int t, setp; //Setpoint Temperatur
			t = Integer.parseInt(nDataVector.substring(113, 115) + nDataVector.substring(116, 118), 16);
			// Sign-extended from bit 15, then the raw tenths are range-checked. Example: 0xFF38 is
			// -200, -20.0 °C, stored as 253.15 K.
			if ((t & 0x8000) != 0) {
				t |= 0xFFFF0000;
			}
			setp = t;
			setp_mv[0] = isInValidTempRangeDaikin(t) ? (setp * 0.1f + 273.15f) : null;

			t = Integer.parseInt(nDataVector.substring(119, 121) + nDataVector.substring(122, 124), 16);
			if ((t & 0x8000) != 0) {
				t |= 0xFFFF0000;
			}
			setp = t;
			setp_mv[1] = isInValidTempRangeDaikin(t) ? (setp * 0.1f + 273.15f) : null;

			// Only zone 1 has return air here; the other slots, like the third setpoint, stay
			// null.
			Float ret_air_mv[] = new Float[3];
			int retair; //Return Temperatur
			t = Integer.parseInt(nDataVector.substring(11, 13) + nDataVector.substring(14, 16), 16);
			if ((t & 0x8000) != 0) {
				t |= 0xFFFF0000;
			}
			retair = t;
			ret_air_mv[0] = isInValidTempRangeDaikin(t) ? (retair * 0.1f + 273.15f) : null;

			String strHT = nDataVector.substring(50, 52) + nDataVector.substring(53, 55);
			String strLT = nDataVector.substring(56, 58) + nDataVector.substring(59, 61);
			int ht = Integer.parseInt(strHT, 16);
			int lt = Integer.parseInt(strLT, 16);
			// Engine runtime is the sum of the two unsigned counters, taken without scaling.
			Long runtime = (long) (ht + lt);

			this.setSetPointValues(setp_mv);
			this.setReturnAirValues(ret_air_mv);
			this.setTotalEngineHours(runtime);
		} catch (Exception ex) {
		}
	}

	/**
	 * Raw tenths strictly between -499 and 499, so -49.8 to 49.8 °C pass.
	 */
	private static boolean isInValidTempRangeDaikin(int t) {
		return (t > -499) && (t < 499);
	}

	/**
	 * Checks if the current setpoint is in the valid range for the given cooling box type
	 *
	 * @param sp        The setpoint temperature
	 * @param cb_type   The cooling box type
	 * @param measureTp The cooling box measure type
	 * @return True if the current setpoint is in the valid range for the given cooling box type, false otherwise
	 */
	public boolean isSetpointValid(float sp, int cb_type, int measureTp) {
		float upperLimit, lowerLimit;
		// Limits are in °C and inclusive. cb_type is the AED45 type or the TRS zone byte, and
		// measureTp matters only for type 8. Any other type returns false, which discards every
		// value checked with it. Example: -32.0 fails for type 2, whose limit is -30, but passes
		// for type 1.
		switch (cb_type) {
			case 1: //MB_TU85_100:
				lowerLimit = -35.0f;
				upperLimit = 30.0f;
				break;
			case 2: //MBTDJS:
				lowerLimit = -30.0f;
				upperLimit = 60.0f;
				break;
			case 3: //MBTDJS_EL:
			case 4: //MB_TEJ100:
				lowerLimit = -30.0f;
				upperLimit = 30.0f;
				break;
			case 5: //TRS:
				lowerLimit = -50.0f;
				upperLimit = 100.0f;
				break;
			case 6: //TFV150:
			case 7: //TE30:
				lowerLimit = -30.0f;
				upperLimit = 30.0f;
				break;
			case 8: //TRS
				if (measureTp == 1) {
					lowerLimit = -50.0f;
					upperLimit = 100.0f;
				} else if (measureTp == 2) {
					lowerLimit = -30.0f;
					upperLimit = 80.0f;
				} else {
					lowerLimit = -30.0f;
					upperLimit = 30.0f;
				}
				break;
			default:
				return false;
		}
		return (sp >= lowerLimit) && (sp <= upperLimit);
	}

}
