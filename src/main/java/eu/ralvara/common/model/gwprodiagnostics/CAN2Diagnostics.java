package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.CAN2Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CAN2Diagnostics extends CAN2Config
{
	/**
	 * Names passed to buidlCategorySignalsList when a snapshot is taken; the decoders below look
	 * up their signals by some of these names.
	 */
	public static String [] signalNames =
	{
		"tr_TemperatureFrigoMsg",
		"arr_FrigoblockFk13Id30",
		"arr_FrigoblockFk25i35iId30",
		"arr_FrigoblockFk13Id32",
		"arr_FrigoblockFk25i35iId32",
		"arr_TailLiftIdentity",
		"arr_TailLiftState",
		"arr_Daikin"
	};
	
	/**
	 * Temperatures are raw 16-bit values times 0.03125 minus 273; each one is null when the raw
	 * value is 64255 or above.
	 */
	public class FrigoBlockSignalData implements Serializable
	{
		public Float fAnsaugluft1;	 // luftansaug temperatur chamber 1
		public Float fAnsaugluft2;	 // luftansaug temperatur chamber 2
		public Float fSetPoint1;	 // sollwert chamber 1
		public Integer flagStatusChamber1;   // status0 = off, 1=heizen, 2=khlen, 3=continuous air recirculation, 8=defrost suck.line magnet valve, 9=defrost pressure magnet valve, 10=pre cooling, 12=colling off, 13=heating off, 14=cooling
		public Float fSetPoint2;     // fsollwert chamber 2 ingorbar
		public Integer flagStatusChamber2;  // status0 = off, 1=heizen, 2=khlen, 3=continuous air recirculation, 8=defrost suck.line magnet valve, 9=defrost pressure magnet valve, 10=pre cooling, 12=colling off, 13=heating off, 14=cooling
	}
	
	public class DaikinSignalData implements Serializable
	{
		public Float setPointZone1;
		public Float setPointFreeze;
		public String firmwareVersion;
	}
	
	public class BaerCargoliftSignalData implements Serializable
	{
		public String hardwareVersion;
		public String softwareVersion;
		public String serialNumber;
		public Integer position;
	}	

	private String comment;
	/**
	 * Null until a snapshot is taken, and again after clearValues or init from null.
	 */
	private ArrayList<OBUSignal> signals2Display=null;		// 8 Werte min
	private Date signalTimestamp = null;
	GWProDiagnosticsCategories.CategoryState state;
	
	
	public void setSignalTimestamp(Date signalTimestamp)
	{
		this.signalTimestamp = signalTimestamp;
	}


	public Date getSignalTimestamp()
	{
		return signalTimestamp;
	}


	public ArrayList<OBUSignal> getCategorySignals() {
		return signals2Display;
	}

	public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
		this.signals2Display = signals2Display;
	}

	public void setComment(String comment) {
		// The stored comment is cut to getMaxLenCommentText, so getComment may return less than
		// was passed in.
		this.comment = cutString(comment, getMaxLenCommentText());

	}
	public String getComment() {
		return comment;
	}

    public void setState(GWProDiagnosticsCategories.CategoryState state){
        this.state = state;
    }
	public GWProDiagnosticsCategories.CategoryState getState()
	{
        return this.state;
	}

	public CAN2Diagnostics getCopy()
	{
		CAN2Diagnostics retval = new CAN2Diagnostics();
		// The copy goes through init, so the signal list is copied with copySignalsList rather
		// than shared.
		retval.init(this,mObu);
		return retval;
	}

	public void setConfigFromObuConfig(CAN2Config obuConfig, OBU obu)
	{
		if (obuConfig != null)
		{
			// Config from the OBU is applied only while the category is still open to change, or
			// when its activation flag differs; a reviewed state otherwise survives later config
			// updates.
			if (hasCategoryActiveValueChanged(obuConfig) || (state == null) || (state == GWProDiagnosticsCategories.CategoryState.TODO))
			{
                // Clearing the state first makes getInitState derive a fresh state from
                // isActivated instead of keeping the old one.
                if (hasCategoryActiveValueChanged(obuConfig)) state = null;
				super.init(obuConfig,obu);
				this.state = GWProDiagnosticsCategories.getInitState(this.state, isActivated);
			}
		}
	}
	public void init(CAN2Diagnostics other, OBU obu)
	{
		super.init(other,obu);
		if (other != null)
		{	
			this.state = other.getState();
			this.comment = other.getComment();
			this.signals2Display = GWProDiagnosticsCategories.copySignalsList(other.getCategorySignals());
			this.signalTimestamp = other.getSignalTimestamp();
		}
		else
		{
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp = null;
		}	
	}	
	public void clearValues(String type)
	{
		 // A null or empty type, or the GROUP_CAN2 name, clears everything; any other type leaves
		 // this object unchanged.
		 if ((type == null) || (type.length() == 0) ||
		    GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_CAN2.toString().equals(type))		 
		{	
			super.clearValues(type);
			this.state = null;
			this.comment = null;
			this.signals2Display = null;
			this.signalTimestamp=null;		
		}
	}

	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields field,String value){
		if (field == null) return false;
		switch (field)
		{
		case STATUS:
			// valueOf throws on null or an unknown name; the catch falls through to return false
			// and leaves the state as it was.
			try{
				setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
				return true;
			}catch(Exception ex)
			{}
			break;
		case COMMENT:
			setComment(value);
			return true;
		}
		return false;
	}


	public CAN2Diagnostics.FrigoBlockSignalData getCurrentFrigoblockSignalData()
	{
		String line = null;
		try
		{
			String signalName = null;
			// Only the four Frigoblock types set a name; any other type leaves it null, so the
			// method returns null.
			switch (getType())
			{
				case FB_FK13: signalName = "arr_FrigoblockFk13Id30"; break;
				case FB_FK25_FK35I: signalName = "arr_FrigoblockFk25i35iId30"; break;
				case FB_FK13_W_TRAILER: signalName = "arr_FrigoblockFk13Id32"; break;
				case FB_FK25_FK35I_W_TRAILER: signalName = "arr_FrigoblockFk25i35iId32"; break;
			}
			OBUSignal sig = null;
			if ((this.signals2Display != null) && (this.signals2Display.size() > 0) && (signalName != null) && (signalName.length() > 0))
			{
				for (OBUSignal item : this.signals2Display)
				{
					if (signalName.equals(item.getName()))
					{
						sig = item;
						break;
					}
				}
			}
			if ((sig != null) && (sig.getValue() != null))
			{
				CAN2Diagnostics.FrigoBlockSignalData result = new CAN2Diagnostics.FrigoBlockSignalData();
				line = sig.getValue();
				// hex bytes sind low byte first ==> drehen
				int value = Integer.parseInt(line.substring(23, 25) + line.substring(20, 22), 16)&0xffff;
				result.fAnsaugluft1 = (value < 64255) ? (((float)value)*0.03125f -273.0f) : null;
				value = Integer.parseInt(line.substring(47, 49) + line.substring(44, 46), 16)&0xffff;
				result.fAnsaugluft2 = (value < 64255) ? (((float)value)*0.03125f -273.0f) : null;
				value = Integer.parseInt(line.substring(149, 151) + line.substring(146, 148), 16)&0xffff;
				result.fSetPoint1 = (value < 64255) ? (((float)value)*0.03125f -273.0f) : null;
				// Only the lowest four bits are kept, so the status is always 0 to 15.
				value = Integer.parseInt(line.substring(152, 154), 16)&0x0f;
				result.flagStatusChamber1 = value;
				value = Integer.parseInt(line.substring(161, 163) + line.substring(158, 160), 16)&0xffff;
				result.fSetPoint2 = (value < 64255) ? (((float)value)*0.03125f -273.0f) : null;
				value = Integer.parseInt(line.substring(164, 166), 16)&0x0f;
				result.flagStatusChamber2 = value;
				return result;
			}
		}catch(Exception ex){}
		return null;
	}

	public CAN2Diagnostics.DaikinSignalData getCurrentDaikinSignalData()
	{
		String line = null;
		try
		{
			String signalName = null;
			switch (getType())
			{
				case DAIKIN_ZANOTTI_UNO: signalName="arr_Daikin"; break;
			}
			OBUSignal sig = null;
			if ((this.signals2Display != null) && (this.signals2Display.size() > 0) && (signalName != null) && (signalName.length() > 0))
			{
				for (OBUSignal item : this.signals2Display)
				{
					if (signalName.equals(item.getName()))
					{
						sig = item;
						break;
					}
				}
			}
			if ((sig != null) && (sig.getValue() != null))
			{
				DaikinSignalData result = new DaikinSignalData();
				line = sig.getValue();
        		// Like the Frigoblock decoder, this swaps two bytes so the high byte comes first
        		// before parsing; this value is the freeze set point.
        		int value = Integer.parseInt(line.substring(56, 58) + line.substring(53, 55), 16);
				// The value is taken as negative when bit 0x8000 is set and scaled by 0.01,
				// so raw 0xFE0C becomes -500, which is -5.00.
				result.setPointFreeze = ((((value&0x8000) != 0) ? (value | 0xffff0000) : (value & 0xffff)) * 0.01f);
				value = Integer.parseInt(line.substring(62, 64) + line.substring(59, 61), 16);
				// The zone 1 set point is decoded the same way, from the bytes at 59-61 (low) and
				// 62-64 (high).
				result.setPointZone1 = ((((value&0x8000) != 0) ? (value | 0xffff0000) : (value & 0xffff)) * 0.01f);
				// Three single bytes form a dotted decimal version; for example 01, 02, 0A gives
				// "1.2.10".
				value = Integer.parseInt(line.substring(131, 133), 16);
				String firmwareVersion = String.valueOf(value&0xff);
				value = Integer.parseInt(line.substring(134, 136), 16);
				firmwareVersion += "."+String.valueOf(value&0xff);
				value = Integer.parseInt(line.substring(137, 139), 16);
				firmwareVersion += "."+String.valueOf(value&0xff);
				result.firmwareVersion = firmwareVersion;
				return result;
			}
		}catch(Exception ex){}
		return null;
	}


	/**
	 * offs is a byte index. Byte n starts at character 2+n*3, so the first two characters are
	 * skipped. With pad2Long, seven bytes are read and "00" is prepended to make 16 hex digits;
	 * otherwise eight bytes are read. The digits keep their text order and are printed as an
	 * unsigned decimal.
	 */
	private String getULongStringFromValue(String value,int offs,boolean pad2Long)
	{
		if ((value == null) || (value.length() < (offs+8)))
			return "BADFORMAT";
		String hex = pad2Long ? "00"+value.substring(2+offs*3, 2+(offs+7)*3).replace(" ", "") :
			 value.substring(2+offs*3, 2+(offs+8)*3).replace(" ", "");
		try
		{
			// ULONG nicht mit integer parsen sondern mit long !
			return Long.toUnsignedString(Long.parseUnsignedLong(hex,16));
		}catch(Exception ex) {}
		return "BADFORMAT";
	}
	
	
	public CAN2Diagnostics.BaerCargoliftSignalData getCurrentBaerCargoliftData()
	{
		String signalValue = null;
		try
		{
			CAN2Diagnostics.BaerCargoliftSignalData result = new CAN2Diagnostics.BaerCargoliftSignalData();
			OBUSignal liftIdentitySignal = null;
			OBUSignal liftStateSignal = null;
			if ((this.signals2Display != null) && (this.signals2Display.size() > 0))
			{
				// search stops at the first lift state signal
				for (OBUSignal item : this.signals2Display)
				{
					// Each identity entry met before the stop replaces the one before, so the last
					// identity ahead of the first state signal is used.
					if ("arr_TailLiftIdentity".equals(item.getName())) liftIdentitySignal = item;
					if ("arr_TailLiftState".equals(item.getName()))
					{
						liftStateSignal = item;
						break;
					}
				}
			}
			// Only VALID signals are decoded; otherwise these fields stay null, yet the result
			// object is still returned.
			if ((liftIdentitySignal != null) && (liftIdentitySignal.getValue() != null) && (liftIdentitySignal.getState() == OBUSignal.signalState.VALID))
			{
					// hex bytes are low byte first
				signalValue = liftIdentitySignal.getValue();	
				try
				{
					result.hardwareVersion = getULongStringFromValue(signalValue,8, true);
					result.softwareVersion = getULongStringFromValue(signalValue,16, true);
					result.serialNumber = getULongStringFromValue(signalValue,24, true);
				}catch (Exception ex)
				{
					result.hardwareVersion = null;
					result.softwareVersion = null;
					result.serialNumber = null;
				}
			}
			if ((liftStateSignal != null) && (liftStateSignal.getValue() != null) && (liftStateSignal.getState() == OBUSignal.signalState.VALID))
			{
				signalValue = liftStateSignal.getValue();
				try
				{
					// ASCII HEX Letzte Position LuftfederBAERLIFT
					result.position = Integer.parseInt(signalValue.substring(5, 7),16)&0xff;
				}catch (Exception ex)
				{
					result.position = null;
				}
			}
			return result;
		}catch(Exception ex){}
		return null;  // ungltige signale nicht aufbereiten
	}
	
	/*!
	 * \brief hex string in zeichenkette konvertieren
	 * \param txtInHex ascii hex bytefolge
	 */
	public static String hexToString(String txtInHex)
	{
		// Each pair of hex digits becomes one character, so "4142" gives "AB". A trailing odd
		// digit is dropped, and a null input throws.
		StringBuilder sb = new StringBuilder();
        char[] hexData = txtInHex.toCharArray();
        for (int count = 0; count < hexData.length - 1; count += 2) 
            sb.append((char) ((Character.digit(hexData[count], 16) * 16) + Character.digit(hexData[count + 1], 16)));
		return sb.toString();
	}
	
	public void updateSignalsFromObu(GWProSignals fromOBU)
	{
		// Signals are taken only when getDataFailure is Boolean.FALSE; a null or true flag is
		// treated as a failure.
		if ((fromOBU==null)||(fromOBU.getDataFailure()!=Boolean.FALSE)) return;
		if (state == GWProDiagnosticsCategories.CategoryState.TODO)
		{
			signalTimestamp = fromOBU.getTimestamp();
			setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames,fromOBU));
		}
	}	
}
