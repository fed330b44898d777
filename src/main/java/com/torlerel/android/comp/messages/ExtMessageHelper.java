/*
 * Static helpers that hold the message being composed: its text, attachment list and a pending
 * camera file. They turn messages, log text, driver tasks and maintenance events into hand-built
 * JSON strings, and parse received message JSON back into a Message. The attachment methods are
 * synchronized on the class and share attachments and numAttachmentsAdded; the text and file
 * accessors are not synchronized. Free text, names and reference ids go through JSONObject.quote,
 * while the locale, enum-derived values and ids such as taskId are placed between literal quotes
 * without escaping.
 */
package com.torlerel.android.comp.messages;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtMessageHelper {

	public static final String REFID_MSG_PICTURES = "msg_pic";

	public static final int DB_MESSAGE_TYPE_TEXT = DatabaseHelper.MESSAGE_TYPE_CHAT;
	public static final int DB_MESSAGE_TYPE_EXTMSG = DatabaseHelper.MESSAGE_TYPE_EXT_MESSAGE;

	/**
	 * Static, so one composed text is shared by every caller in the process.
	 */
	private static String messageText = "";
	/**
	 * Null until the first addAttachment and again after resetAttachments; the readers treat null
	 * as an empty list.
	 */
	private static ArrayList<Attachment> attachments;

	/**
	 * Counts additions since the last reset and is not lowered by removeAttachment. For example,
	 * adding three and removing one leaves size 2, but getNextAttmNumber returns 4.
	 */
	private static int numAttachmentsAdded = 0;
	private static File requestedFile = null;

	/**
	 * One-shot hand-off: the first call returns the pending file and clears it, so a second call
	 * returns null.
	 */
	public static File receiveRequestedFile() {
		File tmpFile;
		tmpFile = requestedFile;
		requestedFile = null;
		return tmpFile;
	}
	public static void resetRequestedFile() {
		requestedFile = null;
	}

	public static void requestFileFormCamera(File myFile) {
		requestedFile = myFile;
	}


	/**
	 * Returns the shared list itself, not a copy, so changes through it affect later reads and
	 * bypass the class lock.
	 */
	public static synchronized ArrayList<Attachment> getActiveAttachments() {
		return attachments;
	}

	public static synchronized int getNumAttachments() {
		if (null != attachments) {
			return attachments.size();
		} else
			return 0;
	}

	public static synchronized int getNextAttmNumber() {
		return numAttachmentsAdded + 1;
	}

	public static synchronized void resetAttachments() {
		attachments = null;
		numAttachmentsAdded = 0;
	}

	/**
	 * Returns the index of the new entry, so the first add after a reset returns 0.
	 */
	public static synchronized int addAttachment(Attachment attm) {
		if (null == attachments) {
			attachments = new ArrayList<Attachment>();
		}
		attachments.add(attm);
		numAttachmentsAdded++;
		return attachments.size() - 1;
	}

	/**
	 * Returning right after remove ends the loop before the iterator can throw
	 * ConcurrentModificationException. refId is dereferenced as soon as a non-null entry is
	 * compared, so it must not be null then.
	 */
	public static synchronized void removeAttachment(String refId) {
		if (null != attachments) {
			if (attachments.size() > 0) {
				for (Attachment attm : attachments) {
					if (null != attm) {
						if (refId.equals((attm.getRefId()))) {
							// only the first match is removed
							attachments.remove(attm);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the renamed entry, counting null entries too. It returns -1 when the
	 * list is null or empty, either argument is empty, or no refId matches.
	 */
	public static synchronized int editAttachmentName(String refId, String newName) {
		if (null != attachments) {
			if (attachments.size() > 0) {
				if (!(StringUtils.isEmpty(refId) || StringUtils.isEmpty(newName))) {
					int i = 0;
					for (Attachment attm : attachments) {
						if (null != attm) {
							if (refId.equals((attm.getRefId()))) {
								attm.setName(newName);
								return i;
							}
						}
						i++;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Every attachment is written as type photo and filetype jpg, whatever the Attachment holds. A
	 * null or empty list leaves out the attachments key entirely.
	 */
	public static String buildJsonStringFromMessage(String msgText, ArrayList<Attachment> msgAttachments) {
		String ret = "";
		ret = "{";
		ret += "\"type\":\"driver_msg\"";
		ret += ",\"ver\":\"1.0\"";
		ret += ",\"text\":" + JSONObject.quote(msgText);
		// The locale string, for example en_US, is inserted without escaping.
		ret += ",\"lang\":" + "\"" + Locale.getDefault().toString() + "\"";

		if (null != msgAttachments) {
			if (msgAttachments.size() > 0) {
				ret += ",\"attachments\":[";
				boolean isFirst = true;
				for (Attachment attm : msgAttachments) {
					if (!isFirst)
						ret += ",";
					else
						isFirst = false;
					ret += "{";
					ret += "\"type\":\"" + Attachment.attachmentType.photo.toString() + "\"";
					ret += ",\"filetype\":\"" + Attachment.attachmentFileType.jpg.toString() + "\"";
					ret += ",\"name\":" + JSONObject.quote(attm.getName());
					ret += ",\"refid\":" + JSONObject.quote(attm.getRefId());
					ret += "}";
				}
				ret += "]";
			}
		}
		ret += "}";

		return ret;
	}

	public static String buildLogMsgJsonString(String msgText, String origUid) {
		String ret = "";
		ret = "{";
		ret += "\"type\":\"log_msg\"";
		ret += ",\"ver\":\"1.0\"";
		// The stopid is origUid followed by _logMsg, or none_logMsg when origUid is null; origUid
		// is not escaped.
		ret += ",\"stopid\":\"" + (( null != origUid ) ? origUid : "none") + "_logMsg\"";
		ret += ",\"log\":" + JSONObject.quote(msgText);
		ret += ",\"lang\":" + "\"" + Locale.getDefault().toString() + "\"";

		ret += "}";

		return ret;
	}

	public static class DrvTaskMaintenanceEvent {
		public enum levelType {
			NONE, ALARM, CRITICAL
		}

		private final levelType level;
		private final String assetName;

		public DrvTaskMaintenanceEvent(levelType maintenLevel, String maintenAssetName) {
			level = maintenLevel;
			assetName = maintenAssetName;
		}

		/**
		 * Lower-cases the enum name, so CRITICAL gives "critical"; a null level gives null, which
		 * buildMaintenanceJsonString skips.
		 */
		public String getLevelString() {
			if (null != level)
				return level.toString().toLowerCase();
			{
				return null;
			}
		}

		public String getAssetName() {
			return assetName;
		}

	}

	/**
	 * Returns a fragment that starts with a comma, meant to be spliced into an enclosing object,
	 * or "" when nothing qualifies. Events with a null level or an empty asset name are dropped.
	 * Example: ALARM with asset "Brake" gives
	 * ,"maintenance":[{"level":"alarm","assetname":"Brake"}].
	 */
	public static String buildMaintenanceJsonString(ArrayList<DrvTaskMaintenanceEvent> maintenanceEvents) {

		if (maintenanceEvents == null || maintenanceEvents.isEmpty()) {
			return "";
		}
		
		List<String> maintenanceEntries = new ArrayList<>();

		for (DrvTaskMaintenanceEvent maintenanceEvent : maintenanceEvents) {
			String level = maintenanceEvent.getLevelString();
			String assetName = maintenanceEvent.getAssetName();
			if(level != null && ! StringUtils.isEmpty(assetName)) {
				String entry = String.format("{\"level\":\"%s\",\"assetname\":%s}", level, JSONObject.quote(assetName));
				maintenanceEntries.add(entry);
			}
		}
		if (! maintenanceEntries.isEmpty()) {
			return String.format(",\"maintenance\":[%s]", String.join(",", maintenanceEntries));
		}
		return "";
	}

	/**
	 * Attachment names are appended to the text as bullet lines under attmNameTitle. Example: text
	 * "Hi" with attachments a and b gives "Hi", a blank line, the title, then " • a" and " • b".
	 * Content is set only when a text key exists, and any parse failure returns the Message with
	 * whatever was set before it.
	 */
	public static Message getMessageFromJson(String jsonStr, String attmNameTitle) {
		Message retMsg = new Message();

		try {
			JSONObject jsonMsg = new JSONObject(jsonStr);
			ArrayList<Attachment> attmsAsStrings = null;
			String AttmStrg = "";
			if (jsonMsg.has("attachments")) {
				JSONArray attmsArray = jsonMsg.getJSONArray("attachments");
				if (attmsArray.length() > 0) {
					attmsAsStrings = new ArrayList<Attachment>();
					for (int i=0; i < attmsArray.length(); i++) {
						// The cast expects each element to be an object; any other element throws
						// and is caught by the catch below.
						JSONObject josnAttm = (JSONObject) attmsArray.get(i);
						if (null != josnAttm) {
							String nameAttm = "";
							String refAttm = "";
							if (josnAttm.has("name")) {
								nameAttm = josnAttm.getString("name");
							}
							if (josnAttm.has("refid")) {
								refAttm = josnAttm.getString("refid");
							}
							// A missing name or refid becomes "", and the third constructor
							// argument is always "".
							attmsAsStrings.add(new Attachment(refAttm, nameAttm, ""));
							AttmStrg += "\n" + " \u2022 " + nameAttm;
						}
					}
				}
			}
			// Stays null when there is no attachments key or the array is empty.
			retMsg.setAttachments(attmsAsStrings);

			if (jsonMsg.has("text")) {
				String msgText = jsonMsg.getString("text");
				if(!StringUtils.isEmpty(AttmStrg)) {
					retMsg.setContent(msgText + "\n\n" + attmNameTitle + AttmStrg);
				} else {
					retMsg.setContent(msgText);
				}
			}
		} catch (Exception e) {
			// handled by showing empty message
		}

		return retMsg;
	}

	public static void setMessageText(String msgTxt) {
		messageText = msgTxt;
	}

	public static String getMessageText() {
		return messageText;
	}

	public static String buildJsonStringFromDrvTask(String msgText, ArrayList<Attachment> msgAttachments, String taskId, DriverTask.DriverTaskType taskName, DriverTask.DriverTaskResult taskResult, ArrayList<DrvTaskMaintenanceEvent> maintenanceEvents, Long startTime, Long endTime) {

		String result = translateDriverTaskResult(taskResult);
		String name = translateDriverTaskName(taskName);
		String maintenanceJson = ExtMessageHelper.buildMaintenanceJsonString(maintenanceEvents);
		// Fields are written in a fixed order, with the maintenance fragment between task_state
		// and start_time. start_time is omitted when null, and time falls back to the current
		// epoch milliseconds when endTime is null.
		String ret = new StringBuilder().append("{").append("\"type\":\"orders_attm\"").append(",\"ver\":\"1.0\"").append(",\"taskid\":\"").append(taskId).append("\"").append(",\"task_type\":\"").append(name).append("\"").append(",\"task_state\":\"").append(result).append("\"").append(maintenanceJson).append(startTime != null ? ",\"start_time\":" + startTime : "").append(",\"time\":" + ((endTime != null) ? endTime.longValue() : new Date().getTime())).append(",\"text\":").append(JSONObject.quote(msgText)).toString();

		ret += ",\"lang\":" + "\"" + Locale.getDefault().toString() + "\"";

		if (null != msgAttachments) {
			if (msgAttachments.size() > 0) {
				ret += ",\"attachments\":[";
				boolean isFirst = true;
				for (Attachment attm : msgAttachments) {
					if (!isFirst)
						ret += ",";
					else
						isFirst = false;
					ret += "{";					
					// Unlike buildJsonStringFromMessage, type and filetype come from each
					// attachment.
					ret += "\"type\":\"" + attm.getType() + "\"";
					ret += ",\"filetype\":\"" + attm.getFileType() + "\"";
					ret += ",\"name\":" + JSONObject.quote(attm.getName());
					ret += ",\"refid\":" + JSONObject.quote(attm.getRefId());
					ret += "}";
				}
				ret += "]";
			}
		}
		ret += "}";

		return ret;
	}

	/**
	 * A null result gives "", so task_state is written as an empty string; an enum value not
	 * listed here gives "unknown".
	 */
	private static String translateDriverTaskResult(DriverTask.DriverTaskResult taskResult) {
		String result = "";
		if (null != taskResult) {
			switch (taskResult) {
			case OK:
				result = "ok";
				break;
			case NOK:
				result = "nok";
				break;
			case WARNING:
				result = "warning";
				break;
			case ALARM:
				result = "alarm";
				break;
			default:
				result = "unknown";
			}
		}
		return result;
	}

	/**
	 * A null type gives "" and an unlisted value gives "unknown", matching
	 * translateDriverTaskResult.
	 */
	private static String translateDriverTaskName(DriverTask.DriverTaskType taskName) {
		String name = "";
		if (null != taskName) {
			switch (taskName) {
			case DEPARTURE_CHECK:
				name = "departure_check";
				break;
			case ARRIVAL_CHECK:
				name = "arrival_check";
				break;
			case REFUELING:
				name = "refueling";
				break;
			case DAMAGE_REPORT:
				name = "damage_report";
				break;
			case WASHING:
				name = "washing";
				break;
			default:
				name = "unknown";
			}
		}
		return name;
	}

}
