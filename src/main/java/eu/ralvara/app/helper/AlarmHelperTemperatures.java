/*
 * Formats temperature alarm data for display: a headline made of sensor label, temperature word
 * and direction phrase, a setpoint label, signed temperature and deviation strings, and an up or
 * down arrow drawable. The static methods share no state. generateTemperatureAlarmMessage relies
 * on beautifySensorName, and setTemperatureArrowsImages relies on getTemperatureArrowIcon
 * returning -1 when no arrow applies.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.widget.ImageView;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TccTemperatureAlarmData;

public class AlarmHelperTemperatures {

	public static String generateTemperatureAlarmMessage(Context ctx, TccTemperatureAlarmData temperatureData) {
		if (temperatureData != null && ctx != null) {
			StringBuilder ret = new StringBuilder();
			ret.append(beautifySensorName(ctx, temperatureData.getFirstSensorName()));
			ret.append(" - ");
			ret.append(ctx.getResources().getString(R.string.temperature));
			ret.append(" ");
			//add condition
			if (temperatureData.getViolationType() != null) {
				String violationType = temperatureData.getViolationType();
				// For NOT_IN, the direction comes from comparing the first actual temperature with
				// the first range value, so 2.5 against 4.0 gives below. The literal string "null"
				// compares the first and second actual temperatures instead. Both parse with
				// Double.parseDouble, which throws on null or non-numeric text. Any other type
				// appends nothing, leaving the trailing space.
				switch (violationType) {
					case "GREATER_THAN":
						ret.append(ctx.getResources().getString(R.string.alarm_tcc_above));
						break;
					case "LESS_THAN":
						ret.append(ctx.getResources().getString(R.string.alarm_tcc_below));
						break;
					case "EQUALS":
						ret.append(ctx.getResources().getString(R.string.alarm_tcc_equal));
						break;
					case "NOT_IN":
						double actualTemp1 = Double.parseDouble(temperatureData.getActualFirstTemperature());
						double actualTemp2 = Double.parseDouble(temperatureData.getFirstRangeValue());
						if (actualTemp1 < actualTemp2) {
							ret.append(ctx.getResources().getString(R.string.alarm_tcc_below));
						} else {
							ret.append(ctx.getResources().getString(R.string.alarm_tcc_above));
						}
						break;
					case "null":
						double actualTemp3 = Double.parseDouble(temperatureData.getActualFirstTemperature());
						double actualTemp4 = Double.parseDouble(temperatureData.getActualSecondTemperature());
						if (actualTemp3 < actualTemp4) {
							ret.append(ctx.getResources().getString(R.string.alarm_tcc_below));
						} else {
							ret.append(ctx.getResources().getString(R.string.alarm_tcc_above));
						}
						break;
				}
			}
			return ret.toString();
		}
		return "";
	}

	public static String generateSetpointMessage(Context ctx, TccTemperatureAlarmData temperatureData) {
		if (temperatureData != null && ctx != null) {
			// Keeps only the digits 1 to 6 of the second sensor name, so a name ending in _3 gives
			// "3". Digits 0, 7, 8 and 9 are dropped.
			return ctx.getResources().getString(R.string.alarm_tcc_setpoint) + " " + temperatureData.getSecondSensorName().replaceAll("[^1-6]", "") + ":";
		}
		return "";
	}

	public static String beautifySensorName(Context ctx, String sensorName) {
		if (sensorName == null) {
			return "";
		}
		//replace every non-numeric character in temperature name. E.g. TTC_TEMP_FRONT_TEMPERATURE_2 ---> 2
		String sensorNumber = sensorName.replaceAll("[^0-9]", "");
		// Integer.parseInt throws NumberFormatException when the name contains no digits at all.
		int beautifiedName = Integer.parseInt(sensorNumber);
		return ctx.getResources().getString(R.string.label_temperature, beautifiedName);
	}

	public static String formatTemperature(String value) {
		if (value == null) {
			return "";
		}
		// A value that already has a sign only gets the unit. An unsigned value gets a plus, so
		// "12.5" becomes "+12.5 °C". The one exception is exactly "0.0", which gets a space
		// instead, so zero shows no sign.
		if (value.startsWith("-") || value.startsWith("+")) {
			value = value + " °C";
		} else {
			if (value.equals("0.0")) {
				value = " " + value + " °C";
			} else {
				value = "+" + value + " °C";
			}
		}
		return value;
	}

	public static String formatSetpointDeviation(String value) {
		if (value == null) {
			return "";
		}
		String setpointDeviation;
		// Strips one leading sign and prefixes ±, so "-2.0" and "2.0" both become "±2.0 °C".
		if (value.startsWith("-") || value.startsWith("+")) {
			setpointDeviation = value.substring(1);
		} else {
			setpointDeviation = value;
		}
		return "±"+setpointDeviation + " °C";
	}

	public static int getTemperatureArrowIcon(TccTemperatureAlarmData data) {
		if(data != null && data.getViolationType() != null) {
			switch (data.getViolationType()) {
				case "GREATER_THAN":
					return eu.ralvara.app.R.drawable.ic_arrow_up;
				case "LESS_THAN":
					return eu.ralvara.app.R.drawable.ic_arrow_down;
			}
		}
		// -1 means no arrow, since only GREATER_THAN and LESS_THAN have icons.
		return -1;
	}


	public static void setTemperatureArrowsImages(ImageView imgArrow, TccTemperatureAlarmData alarmData) {
		if (alarmData != null && imgArrow != null) {
			// When no icon applies, the ImageView is left as it was, not cleared.
			if(getTemperatureArrowIcon(alarmData) != -1) {
				imgArrow.setImageResource(getTemperatureArrowIcon(alarmData));
			}
		}
	}
}
