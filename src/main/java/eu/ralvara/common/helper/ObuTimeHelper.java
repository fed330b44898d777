package eu.ralvara.common.helper;

public class ObuTimeHelper {

	/**
	 * Calculate OBU time offset of local device time
	 * @param obuTimeText OBU time as string
	 * @param localTime local time as long
	 * @return OBU time offset to local device time
	 */
	public static long getObuTimeOffset(String obuTimeText, long localTime)
	{
		// Missing or unparsable text gives offset 0, so OBU times are then used unshifted.
		if ((obuTimeText == null) || (obuTimeText.length() <= 0))
			return 0;

		
		long obuTime = 0;
		try
		{
			obuTime = Long.parseLong(obuTimeText);
		}
		catch(Exception e)
		{
			return 0;
		}
		
		// Example: localTime 1000 and OBU time "400" give 600. Then getAppTimeFromObuTime("450",
		// 600) returns 1050.
		return localTime - obuTime;
	}
	
	/**
	 * Get local app timestamp from OBU timestamp given as string
	 * @param obuTimeText OBU time as string
	 * @param obuTimeOffset offset to local device time calculated with getObuTimeOffset method
	 * @return local app time
	 */
	public static Long getAppTimeFromObuTime(String obuTimeText, long obuTimeOffset)
	{	
		// Returns null rather than 0 so callers can tell a missing timestamp from epoch zero.
		if ((obuTimeText == null) || (obuTimeText.length() <= 0))
			return null;

		long obuTime = 0;
		try
		{
			obuTime = Long.parseLong(obuTimeText);
		}
		catch(Exception e)
		{
			return null;
		}

		return obuTime + obuTimeOffset;
	}
}
