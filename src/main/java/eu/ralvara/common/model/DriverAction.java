/*
 * Holds one driver-side action as a serializable record: a Type tag, an id, up to three free
 * string values, the driver's unique id and a timestamp kept as text. Instances are filled through
 * the field constructors, through the no-argument constructor plus setters, through createDummy,
 * or through the nested Builder, whose build passes its fields to the setters. No field is
 * checked, so any of them may be null.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class DriverAction implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = 9l;

	/**
	 * The T and the Z are quoted literals, so the Z is written as a plain character and not as a
	 * time-zone field. The pattern itself does no zone conversion, and this one instance is shared
	 * by every user of the constant.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Java serialization writes enum constants by name. Renaming or removing a constant breaks
	 * reading stored actions that carry it, while adding new constants does not.
	 */
	public static enum Type {
		UNDEFINED,
		SIGNATURE_CLIENT,
		SIGNATURE_DRIVER,
		PICTURE, // Picture of e.g. POD
		CHANGE_OF_STATUS, // e.g. "Driving"
		DRIVER_REMARK, // Note added by driver
		CHECKLIST_ITEM,
		CHANGE_OF_WORK_STATUS,
		LOGIN,
		LOGIN_2FA,
		CHANGE_OF_SORT_ORDER,
		NEW_DRIVER_SELECTED,
		NEW_VEHICLE_SELECTED,
		NEW_TRAILER_RECEIVED,
		DEVICE_DETACHED_FROM_VEHICLE,
		SELECTED_DRIVER_ITEM_CHANGED,
		ASSET_NAME_CHANGED,
		CHAT_MESSAGE,
		EXT_CHAT_MESSAGE,
		LOGOUT,
		SIGNATURE_TEMPERATURE_LOG, // Reefer, Signature on Temperature Log
		TRAILER_DECOUPLED,
		COUPLING_REQ,
		ALERT_CONFIRMED,
		DIAGNOSTICS_OFF,
		AUDIO_MESSAGE,
		TEMPERATURE_LOG, // Reefer, Temperature Log
		ALK_ETA_CHANGED,
		ALK_DISTANCE_TO_DESTINATION_CHANGED,
		ALK_DESTINATION_CHANGED,
		NEW_MANUAL_VEHICLE_OR_TRAILER,
		ASSET_SELECTED,
		ALARM_REQ,
		SET_TEMPERATURE_RANGE,
		SET_ALARM_GROUP_TEMPERATURES,
		SET_TEMP_RANGE_FAVS,
		SYSNOTE_REQ,
		ARCHIVE_FINISHED_TOUR,
		REQUEST_TOURS_FROM_SERVER,
		CHANGE_SHIPMENT_DATA,
		REQUEST_TEMP_LOG,
		DEBUG_REQUEST_REST_MACRO,
		DEBUG_REQUEST_DEMO_TOGGLE,
		DELETE_ALL_MESSAGE_REQUEST,
		DELETE_MESSAGE_REQUEST,
		TOGGLE_IGURT_ALARMS,
		LIFT_DATA_LOCK_UNLOCK,
		DEVCFGMGR,
		DEVRPTMGR,
		NAVI_CANCEL_ROUTE_CONFIRMED,
		DRIVING_LICENCE_CHECK_TAG,
		DRIVING_LICENCE_CLEAR_DATA,
		DRIVING_TIME_DETAILS,
		PERMISSION_CHECK_REQ,
		MAINTENANCE_ACTION, // Driver-side Data and Calls from the Maintenance Screen
		DEVCONN_ACTION, // Device Connection Action
		SYSTEM_TESTS, // request run manual systemTests e.g. camera
		SEND_SHIPMENT_ACK, // Send the shipment acknowledgement request to server
		ADD_SHIPMENT_AND_SEND_ACK, // Add a new shipment and send the shipment acknowledgement request to server
		DELETE_SHIPMENT, // Delete a shipment and send delete tour request to server
		DRIVERTASK_ACTION,
		POI_MGR_ACTION,				// Action Request Poi data from the Server
		SVR_NAVI_REQ,
		TELEMETRY_ACTION, // Action for TelemetryMgr
		DELETE_USER_DATA // perform user data cleanup
	}


	private Type type;
	private String id;
	private String value1;
	private String value2;
	private String value3;
	private String uniqueIdDriver;
	/**
	 * Stored as the caller supplies it; nothing in this class parses or checks the text.
	 */
	private String timeStamp;


	/**
	 * Leaves every field null; createDummy relies on this before filling fields through the
	 * setters.
	 */
	public DriverAction() {
	}

	/**
	 * Copies all seven builder fields through the setters, so any field the builder never set ends
	 * up null.
	 */
	public DriverAction( final Builder pBuilder ) {
		setId (pBuilder.id);
		setType (pBuilder.type);
		setTimeStamp (pBuilder.timeStamp);
		setUniqueIdDriver (pBuilder.uniqueIdDriver);
		setValue1 (pBuilder.value1);
		setValue2 (pBuilder.value2);
		setValue3 (pBuilder.value3);
	}

	/**
	 * timeStamp and value3 stay null with this form.
	 */
	public DriverAction(String uniqueId, Type type, String id, String value1, String value2) {
		this.uniqueIdDriver = uniqueId;
		this.type = type;
		this.id = id;
		this.value1 = value1;
		this.value2 = value2;
	}

	/**
	 * value3 stays null with this form.
	 */
	public DriverAction(String uniqueId, Type type, String id, String value1, String value2, String timeStamp) {
		this.uniqueIdDriver = uniqueId;
		this.type = type;
		this.id = id;
		this.value1 = value1;
		this.value2 = value2;
		this.timeStamp = timeStamp;
	}
	
	/**
	 * timeStamp comes before value3 in the parameter list, so callers must pass them in that order
	 * even though the fields are assigned the other way round.
	 */
	public DriverAction(String uniqueId, Type type, String id, String value1, String value2, String timeStamp, String value3) {
		this.uniqueIdDriver = uniqueId;
		this.type = type;
		this.id = id;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Leaves uniqueIdDriver and timeStamp null; setting value3 to null only restates the default.
	 */
	public static DriverAction createDummy (Type type, String id, String val1, String val2) {
		DriverAction da = new DriverAction();
		da.setType(type);
		da.setId(id);
		da.setValue1(val1);
		da.setValue2(val2);
		da.setValue3(null);
		return da;
	}

	public Type getType() {
		return this.type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue1() {
		return this.value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue2() {
		return this.value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getValue3() {
		return this.value3;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}

	public String getUniqueIdDriver() {
		return uniqueIdDriver;
	}

	public void setUniqueIdDriver(String uniqueIdDriver) {
		this.uniqueIdDriver = uniqueIdDriver;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}


	/**
	 * Collects values in its own fields until build is called. Each build creates a new
	 * DriverAction from the current values, so one builder can produce several actions, and later
	 * setter calls do not alter actions already built.
	 */
	public static class Builder {

		private String uniqueIdDriver;
		private Type type;
		private String id;
		private String value1;
		private String value2;
		private String value3;
		private String timeStamp;

		public Builder() {

		}

		/**
		 * Each setter returns this so calls can be chained. For example, new
		 * Builder().type(Type.LOGIN).id("x").build() leaves the other five fields null.
		 */
		public Builder uniqueIdDriver(final String pUniqueIdDriver) {
			uniqueIdDriver = pUniqueIdDriver;
			return this;
		}

		public Builder type(final Type pType) {
			type = pType;
			return this;
		}

		public Builder id(final String pId) {
			id = pId;
			return this;
		}

		public Builder value1(final String pValue1) {
			value1 = pValue1;
			return this;
		}

		public Builder value2(final String pValue2) {
			value2 = pValue2;
			return this;
		}

		public Builder value3(final String pValue3) {
			value3 = pValue3;
			return this;
		}

		public Builder timeStamp(final String pTimeStamp) {
			timeStamp = pTimeStamp;
			return this;
		}

		public DriverAction build() {
			return new DriverAction(this);
		}
	}

}
