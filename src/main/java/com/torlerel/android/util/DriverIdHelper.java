package com.torlerel.android.util;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.util.StringUtils;

public class DriverIdHelper {

	/**
	 * This is a convenient wrapper of {@link #getDriver1IdFromStrings(String, String, String)}.
	 * Pass the three providers to that function and get back the right drviderId as string.
	 * A valid "defaultDriverId" signal is returned directly.
	 * @return The driver1Id in trimmed up format and with unallowed chars in the driverid substituted as spaces.
	 * Might return null or empty string!
	 */
	@SuppressWarnings("deprecation")
	public static String getDriver1IdFromDataMgr() {
		// Returns null when no DataMgr component is registered.
		IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
		if (dataMgr == null) {
			return null;
		}

		Signal defaultDriver = dataMgr.getSignal("defaultDriverId");
		// A valid defaultDriverId overrides all other signals.
		if (defaultDriver.getStatus() == SignalStatus.VALID) {
			return StringUtils.cleanMoreInvalidCharsFromString(defaultDriver.getValue().getValue());
		}

		Signal driver1IdInt = dataMgr.getSignal("int_Driv1Id");
		// Signals that are not VALID become null, which getDriver1IdFromStrings treats as absent.
		String driver1IdIntString = (driver1IdInt.getStatus() == SignalStatus.VALID) ?
				(driver1IdInt.getValue().getValue()) :
					null;

				Signal driver1Id = dataMgr.getSignal("d8_Driver1Id");
				String driver1IdString = (driver1Id.getStatus() == SignalStatus.VALID) ?
						(driver1Id.getValue().getValue()) :
							null;

						Signal driver2Id = dataMgr.getSignal("d8_Driver2Id");
						String driver2IdString = (driver2Id.getStatus() == SignalStatus.VALID) ?
								(driver2Id.getValue().getValue()) :
									null;

								// The result comes only from int_Driv1Id; the d8 ids only decide
								// whether it is shortened.
								return getDriver1IdFromStrings(driver1IdIntString, driver1IdString, driver2IdString);

	}

	/**
	 * Use this function to get the best driver1 id for given assumptions.
	 * If the internal id is longer than 16 chars and equals one of the other two ids,
	 * only its last 16 chars are used.
	 *
	 * @return The driver1Id in trimmed up format and with unallowed chars in the driverid substituted as spaces.
	 * Null if the internal id is empty.
	 */
	public static String getDriver1IdFromStrings(String driver1IdIntString, String driver1IdString, String driver2IdString) {
		String ret = null;

		// A null or empty internal id gives null, even when the d8 ids are set.
		if(!StringUtils.isEmpty(driver1IdIntString)) {
			//takes best dirverId possible
			ret = driver1IdIntString;
			// Example: the 20-character internal id "ABCD1234567890123456", equal to d8_Driver1Id,
			// becomes "1234567890123456". Without a match it stays at full length.
			if(ret.length() > 16 && (
					(!StringUtils.isEmpty(driver1IdString) && driver1IdString.equals(driver1IdIntString)) ||
							(!StringUtils.isEmpty(driver2IdString) && driver2IdString.equals(driver1IdIntString)) )
					) {
				ret = ret.substring(ret.length() - 16);
			}
			return StringUtils.cleanMoreInvalidCharsFromString(ret);
		}

		return null;
	}


}
