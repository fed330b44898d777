/*
 * Builds the driver-facing model of tours from tour and job data lists, turning them into Tour,
 * TourStop and Task objects and registering a TaskContext or StopContext for each in the shared
 * mState maps. Later callbacks find these contexts again, format acknowledgement documents and
 * pass them to sendAllMissingAcks. createTour drives construction and sends each job, by its type,
 * to createTourStopForJobtyp30 through 35, which assemble the arrival, loading or unloading,
 * transport, goods damage and stop info tasks. The departure check at tour start and the stop info
 * checklist are rebuilt by handleChecklistItemWithResult whenever a changed item alters their
 * layout. Completing the stop info task runs completeTourStop, which reports shipment results in
 * chunks as ack 13 before the closing ack 15. Photos and signatures go through the FiSeMgr
 * component, and the reference ids it returns are written into the documents and into attachment
 * metadata.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import eu.ralvara.common.model.TourStop;
import android.content.Context;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import java.util.Iterator;
import com.torlerel.rt.core.fvdata.FvDataException;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import java.util.Set;
import android.content.SharedPreferences;
import android.text.Html;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TaskResult;
import java.util.HashSet;
import java.util.concurrent.Future;

/**
 * Extends CargoFleetTourRenderer and overrides its list, tour, stop and shipment hooks. Members
 * such as mState, mContext, mTitleColor, mAckDocumentFormatter, mTaskStatusChangeCallback and
 * sendAllMissingAcks are not declared here and come from the superclass.
 */
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

	/**
	 * Log tag used only by the stop info callback; the other Trace calls write the class name out
	 * as a literal.
	 */
	private static final String TAG = "OT2iDemoTourRenderer";

	/**
	 * Written into field 170 of the truck departure check document. getActualTourVehicle looks for
	 * the same "18" in the tour acknowledgement history to detect that a different truck was
	 * reported.
	 */
	private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
	/**
	 * Field 170 values of the separate damage documents for truck and trailer, which are built
	 * only when a bodywork damage description was entered.
	 */
	private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
	/**
	 * Field 170 value of the trailer departure check document; getActualTourTrailer searches the
	 * history for this "19".
	 */
	private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
	private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";
	/**
	 * Upper bound for a single shipment number in the ack 13 result text; longer numbers are cut
	 * to their first 64 characters.
	 */
	private static final int MAXLEN_SHIPMENT_ID = 64;
	/**
	 * Chunk threshold for the ack 13 result text. Once the accumulated text reaches 800 characters
	 * it is sent and a new chunk begins, so a chunk can exceed 800 by the one entry that crossed
	 * the limit.
	 */
	private static final int MAXLEN_SHIPMENT_RESULTS = 800;
	
	/**
	 * Snapshot of the last rebuilt stop info checklist as name:value; pairs, kept only so that the
	 * log message of completeTourStop can include it. It is static, so all renderer instances
	 * share it, and it is reset to null after every completion.
	 */
	private static String mDebugMsgChecklist;

	/**
	 * Trace of driver actions and stop info rebuilds, with entries such as "drA:<id> i1: <value>"
	 * and " crSI:<refId>". It grows until completeTourStop puts it into a log message and clears
	 * it.
	 */
	private static String mDebugMsgActionsAndCreate;

	/**
	 * Serves two lookups in the goods damage formatter. Item paths such as goods_damage/gr_picture
	 * map to CSV labels, and value words such as true or reason2 map to CSV values.
	 */
	private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<String, String>();
    /**
     * Maps the short departure check item ids to the labels written into the CSV. The truck and
     * trailer variants of the same check share one label.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

	/**
	 * Status callback of every stop info (dep_info) task. It returns the tour id that the status
	 * change belongs to, which is the job id itself for tour tasks.
	 */
	private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
		// Synchronized on this anonymous callback instance. completeTourStop is also synchronized,
		// on the renderer.
		public synchronized int onStatusChange(TaskContext context, int status) {
			ArrayList<ChecklistItem> checklist = context.getTask()
					.getChecklist();
			String jobId = String.valueOf(context.jobID);
			
			// Status 3 is the value the tour end task uses for COMPLETED. Here it triggers the
			// final stop report, cancels any active route and resets the stop id text through
			// setStopIdText2DataMgr.
			if(status == 3)
			{
				// Runs before the navigation reset, so the shipment and completion acks are
				// produced even when no NaviMgr component is registered.
				completeTourStop(jobId, checklist);
				
				INaviMgr naviMgr = (INaviMgr) Runtime.getComponent("NaviMgr");
				if (naviMgr != null) {
					naviMgr.cancelRouteIfActive();
				}
				setStopIdText2DataMgr("");
			}

			// Tour-level tasks report their own job id as the tour id.
			if (context.isTourTask) {
				return (int) context.jobID;
			}

			// Stop tasks are looked up by the stop's job id in mState.stopContexts, which the
			// createTourStopForJobtyp methods fill. The stop context holds the tour id as text, so
			// it must be numeric for parseInt.
			StopContext stopContext = mState.stopContexts.get(jobId);
			if (stopContext != null) {
				return Integer.parseInt(stopContext.tourID);
			} else {
				Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
				// -42 is the value returned when no StopContext exists for the job id.
				return -42;
			}
		}
	};

	/**
	 * Formats the truck part of the departure check when the tour start task completes. It returns
	 * a DocsList with one Doc, plus a DmgDoc when a bodywork damage description was entered, or
	 * null for a null or empty checklist.
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {

		// Accepts short ids that begin with dc_ but not with dc_tr_. dc_trailer itself passes,
		// because no underscore follows its dc_tr, so the truck document also records whether a
		// trailer is present.
		private boolean includeItemInAckDoc(String uniqueId) {
			if (uniqueId != null && uniqueId.startsWith("dc_")
					&& !uniqueId.startsWith("dc_tr_"))
				return true;
			else
				return false;
		}

		@Override
		public FvDataList createAckDocument(int taskType,
				ArrayList<ChecklistItem> checklist,	ArrayList<ChecklistItem> valueChecklist,
				ArrayList<ChecklistItem> actionObjects,
				String id,String tourStopId, String taskId, String driverId) {

			if (checklist == null) {
				return null;
			}

			if (checklist.isEmpty()) {
				return null;
			}

			String itemUId = ""; // uniqueId for next item
			String shortUId = "";
			String docCsvString = "#V2 ";
			String licencePlateString = "";
			String dmgDescrString = "";
			String photosString = "";
			String mileageString = "";

			for (ChecklistItem checkItem : checklist) {
				// Only the part after the last '/' is matched, e.g. a/b/dc_fa_warnweste gives
				// dc_fa_warnweste. An id without '/' is used whole, because lastIndexOf returns -1
				// and substring starts at 0.
				itemUId = checkItem.getUniqueId();
				shortUId = itemUId.substring(itemUId.lastIndexOf("/") + 1);

				if (!includeItemInAckDoc(shortUId))
					continue;

				// Vehicle name, mileage, damage description and photos go into their own fields.
				// The continue statements keep them out of the CSV.
				if (itemUId.endsWith("dc_vehicleName")) { // licence plate for the 170 doc
					licencePlateString = checkItem.getValue();
					continue;
				}

				if (itemUId.endsWith("dc_mileageInKm")) { // mileage for the 170 doc
					mileageString = checkItem.getValue();
					continue;
				}

				if (itemUId.endsWith("dc_fs_beschreibungBeschaedigung")) { // damage description for the 170 doc
					dmgDescrString = checkItem.getValue();
					continue;
				}

				if (itemUId.endsWith("dc_photos")) { // photos for the 170 doc
					photosString = checkItem.getValue();
					continue;
				}

				// Every other accepted item adds one escaped token ending in ';'. A documents
				// dropdown at index 1 and a checked warning vest box give "#V2
				// FZG_DOKUMENTE:OK;WARNWESTE;", provided that escaping leaves these tokens
				// unchanged.
				docCsvString += parseCsvDataItem4DepCheck(checkItem, shortUId);

			}

			// DocsList is the envelope in which the tour start callback in createTour looks for
			// the Doc, DmgDoc and extEventTime entries.
			FvDataList docData = new FvDataList("DocsList");

			FvDataList docItem = new FvDataList("Doc");
			docData.insertItem(docItem);

			if (mileageString != null) {
				docItem.insertItem(new FvDataString("165", mileageString));
			}

			// Fields 170, 171 and 172 carry the document type, the vehicle name and the CSV. The
			// trailer variant adds field 174 for the trailer name.
			docItem.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
			docItem.insertItem(new FvDataString("171", licencePlateString));
			docItem.insertItem(new FvDataString("172", docCsvString));

			// get ref ids for metadata 170 msgs, construct metadata 170 msgs
			if (!StringUtils.isEmpty(photosString)) {
				// Sends all files stored under dc_truck, the reference id that
				// createTourStartChecklist sets on the truck photo item.
				IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime
						.getComponent("FiSeMgr");
				List<String> refIds = null;
				if (fileSendMgr != null) {
					refIds = fileSendMgr.sendFiles("dc_truck");
				}

				if (refIds != null) {
					String refIdsNew = "";
					// Only the first three returned ids go into field 175: ids a, b, c and d give
					// "a;b;c", matching the three photos the item allows. The attachment list
					// below still receives every returned id.
					for (int m = 0; m < 3; m++) { // at most 3 image slots
						if (refIds.size() > m) {
							refIdsNew += (m == 0 ? "" : ";") + refIds.get(m); // build CSV string of refIds
						}
					}

					if (!StringUtils.isEmpty(refIdsNew)) {
						docItem.insertItem(new FvDataString("175", refIdsNew));
					}

					if (refIds.size() > 0) {
						List<Attachment> attArray = AttachmentMetaMsgHelper
								.buildAttachmentsFromRefIds(null, refIds,
										"DC Truck",
										Attachment.attachmentType.photo,
										Attachment.attachmentFileType.jpg);
						if (attArray != null) {
							// Seconds since the epoch. The same value goes into the metadata
							// message and is stored as extEventTime, so the ack carries the
							// matching event time.
							String timestamp = Long
									.toString(new Date().getTime() / 1000);

							AttachmentMetaMsgHelper.buildAndSendMetadata(id,
									tourStopId, taskId, driverId, null,
									timestamp, attArray);
							docData.insertItem(new FvDataString(
									"extEventTime", timestamp));
						}
					}
				}
			}

			if (!StringUtils.isEmpty(dmgDescrString)) {
				// ref id that links the damage doc to the 170 msg
				// containing the departure check
				String refId = getReferenceForMultiPartMacros();

				docItem.insertItem(new FvDataString("177", refId));

				// DmgDoc is a sibling of Doc in the DocsList. The createTour callback copies its
				// items into a new Doc and sends it as a second ack.
				FvDataList damageDocItem = new FvDataList("DmgDoc");
				docData.insertItem(damageDocItem);

				if (mileageString != null) {
					damageDocItem
							.insertItem(new FvDataString("165", mileageString));
				}

				damageDocItem.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK_DMG));
				damageDocItem.insertItem(new FvDataString("171",
						licencePlateString));
				damageDocItem.insertItem(new FvDataString("172", dmgDescrString));
				damageDocItem.insertItem(new FvDataString("177", refId));
			}

			return docData;
		}
	};

	/**
	 * Formats the trailer part of the departure check. It yields a document only when the
	 * dc_trailer dropdown has its second option, index 1, selected; in every other case it returns
	 * null.
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {

		// Accepts the truck name and mileage, which the trailer document repeats, and every id
		// that starts with dc_tr. That covers dc_trailer and all dc_tr_ items.
		private boolean includeItemInAckDoc(String uniqueId) {
			if (uniqueId != null
					&& (uniqueId.equals("dc_vehicleName")
							|| uniqueId.equals("dc_mileageInKm") || uniqueId
								.startsWith("dc_tr")))
				return true;
			else
				return false;
		}

		@Override
		public FvDataList createAckDocument(int taskType,
				ArrayList<ChecklistItem> checklist,	ArrayList<ChecklistItem> valueChecklist,
				ArrayList<ChecklistItem> actionObjects,
				String id,	String tourStopId, String taskId, String driverId) {

			if (checklist == null) {
				return null;
			}

			if (checklist.isEmpty()) {
				return null;
			}

			String itemUId = ""; // uniqueId for next item
			String shortUId = "";
			String docCsvString = "#V2 ";
			String licencePlateString = "";
			String trailerString = "";
			String dmgDescrString = "";
			String photosString = "";
			String mileageString = "";
			boolean bTrailerAttached = false;

			for (ChecklistItem checkItem : checklist) {
				itemUId = checkItem.getUniqueId();
				shortUId = itemUId.substring(itemUId.lastIndexOf("/") + 1);

				if (!includeItemInAckDoc(shortUId))
					continue;

				// A trailer choice other than index 1 ends formatting at once with null, and
				// dc_trailer is consumed here without reaching the CSV. If the checklist has no
				// dc_trailer item, bTrailerAttached stays false and null is returned after the
				// loop.
				if (shortUId.equals("dc_trailer")) { // no doc unless a trailer is attached
					if (ChecklistItemHelper
							.getSelectedItemIdxFromDropdown(checkItem) == 1) {
						bTrailerAttached = true;
					} else {
						bTrailerAttached = false;
					}
					if (bTrailerAttached == false) {
						return null;
					} else {
						continue;
					}
				}

				if (itemUId.endsWith("dc_mileageInKm")) { // mileage for the 170 doc
					mileageString = checkItem.getValue();
					continue;
				}

				if (shortUId.equals("dc_vehicleName")) { // licence plate for the 170 doc
					licencePlateString = checkItem.getValue();
					continue;
				}

				if (shortUId.equals("dc_tr_trailerName")) { // trailer for the 170 doc
					trailerString = checkItem.getValue();
					continue;
				}

				if (itemUId.endsWith("dc_tr_fs_beschreibungBeschaedigung")) { // damage description for the 170 doc
					dmgDescrString = checkItem.getValue();
					continue;
				}

				if (itemUId.endsWith("dc_tr_photos")) { // photos for the 170 doc
					photosString = checkItem.getValue();
					continue;
				}

				docCsvString += parseCsvDataItem4DepCheck(checkItem, shortUId);

			}

			// Same structure as the truck document. Field 174 holds the trailer name, and the
			// trailer photos are read from dc_trailer.
			if (bTrailerAttached) {
				FvDataList docData = new FvDataList("DocsList");

				FvDataList docItem = new FvDataList("Doc");
				docData.insertItem(docItem);

				if (mileageString != null) {
					docItem.insertItem(new FvDataString("165", mileageString));
				}

				docItem.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
				docItem.insertItem(new FvDataString("171", licencePlateString));
				docItem.insertItem(new FvDataString("172", docCsvString));
				docItem.insertItem(new FvDataString("174", trailerString));

				// get ref ids for metadata 170 msgs, construct metadata 170 msgs
				if (!StringUtils.isEmpty(photosString)) {
					IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime
							.getComponent("FiSeMgr");
					List<String> refIds = null;
					if (fileSendMgr != null) {
						// Here dc_trailer is the reference id of the trailer photo item, not the
						// dropdown item of the same name.
						refIds = fileSendMgr.sendFiles("dc_trailer");
					}

					if (refIds != null) {
						String refIdsNew = "";
						for (int m = 0; m < 3; m++) { // at most 3 image slots
							if (refIds.size() > m) {
								refIdsNew += (m == 0 ? "" : ";") + refIds.get(m); // build CSV string of refIds
							}
						}
						if (!StringUtils.isEmpty(refIdsNew)) {
							docItem.insertItem(new FvDataString("175", refIdsNew));
						}

						if (refIds.size() > 0) {
							List<Attachment> attArray = AttachmentMetaMsgHelper
									.buildAttachmentsFromRefIds(null, refIds,
											"DC Trailer",
											Attachment.attachmentType.photo,
											Attachment.attachmentFileType.jpg);
							if (attArray != null) {
								String timestamp = Long.toString(new Date()
										.getTime() / 1000);

								AttachmentMetaMsgHelper.buildAndSendMetadata(
										id, tourStopId, taskId, driverId, null,
										timestamp, attArray);
								docData.insertItem(new FvDataString(
										"extEventTime", timestamp));
							}
						}
					}
				}

				if (!StringUtils.isEmpty(dmgDescrString)) {
					// ref id that links the damage doc to the 170 msg
					// containing the departure check
					String refId = getReferenceForMultiPartMacros();

					docItem.insertItem(new FvDataString("177", refId));

					FvDataList damageDocItem = new FvDataList("DmgDoc");
					docData.insertItem(damageDocItem);

					if (mileageString != null) {
						damageDocItem.insertItem(new FvDataString("165",
								mileageString));
					}

					damageDocItem.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER_DMG));
					damageDocItem.insertItem(new FvDataString("171",
							licencePlateString));
					damageDocItem.insertItem(new FvDataString("172",
							dmgDescrString));

					damageDocItem.insertItem(new FvDataString("174", trailerString));
					damageDocItem.insertItem(new FvDataString("177", refId));
				}


				return docData;

			} else {


				return null;
			}
		}
	};

	/**
	 * Formats the goods damage report when its task completes. Each checklist item adds one
	 * LABEL:value; token to a CSV that starts with '#V2 '; pictures and signatures are uploaded
	 * and listed as attachments; field 177 carries the report reference.
	 */
	AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int taskType,
				ArrayList<ChecklistItem> checklist,	ArrayList<ChecklistItem> valueChecklist,
				ArrayList<ChecklistItem> actionObjects,
				String id,	String tourStopId, String taskId, String driverId) {

			// ref id for the 170 msg, taken from the first picture or signature
			String refId = "";

			String docString = "#V2 ";
			IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime
					.getComponent("FiSeMgr");
			List<Attachment> attArray = null;
			List<String> refIds = null;
			int nImages = 0;

			// CSV tokens appear in checklist order.
			for (ChecklistItem item : checklist) {
				switch (item.getValueType()) {
				case PICTURE:
					// The first picture or signature decides field 177. extractReference strips
					// the _pho or _sig suffix, so both items of one report give the same value.
					if (TextUtils.isEmpty(refId)) {
						refId = extractReference(item.getRefId());

					}

					if (fileSendMgr != null) {
						// sendFiles uploads the files stored under the item's reference and
						// returns their ids. A picture item contributes its image count, e.g.
						// "FOTO:2;".
						refIds = fileSendMgr.sendFiles(item.getRefId());

						nImages = refIds.size();
						// The label is looked up by the path after the first '/' of the unique id.
						// When no constant exists for that path, the item's display name is used.
						String subKey = GOODS_DMG_CSV_CONSTANTS
								.get(getCsvKeySubstring(item.getUniqueId()));
						if (subKey == null) {
							subKey = item.getName();
						}

						docString += cleanAndShortenTitle(subKey) + ":" + nImages + ";";

						if (refIds.size() > 0) {
							// attArray accumulates across items: each call receives the list built
							// so far, so all pictures and the signature end up in one metadata
							// message.
							attArray = AttachmentMetaMsgHelper
									.buildAttachmentsFromRefIds(attArray,
											refIds,
											subKey,
											Attachment.attachmentType.photo,
											Attachment.attachmentFileType.jpg);
						}
					}
					break;
				case SIGNATURE:
					if (TextUtils.isEmpty(refId)) {
						refId = extractReference(item.getRefId());

					}

					if (fileSendMgr != null) {
						refIds = fileSendMgr.sendFiles(item.getRefId());
						// A signature contributes its first reference id instead of a count, or
						// nothing after the colon when no file was returned.
						String signRefid = refIds.isEmpty() ? "" : refIds.get(0);
						String subKey = GOODS_DMG_CSV_CONSTANTS
								.get(getCsvKeySubstring(item.getUniqueId()));
						if (subKey == null) {
							subKey = item.getName();
						}

						docString += cleanAndShortenTitle(subKey) + ":" + signRefid + ";";

						if (refIds.size() > 0) {
							attArray = AttachmentMetaMsgHelper
									.buildAttachmentsFromRefIds(
											attArray,
											refIds,
											subKey,
											Attachment.attachmentType.signature,
											Attachment.attachmentFileType.png);
						}
					}
					break;
				default: {
					// Other item types write their raw value, with null treated as an empty value.
					String valueStr = item.getValue() != null ? item.getValue()
							: "";

					// Dropdowns are reduced to the text of the selected option, which is then
					// compared with the localized causes so that the CSV does not depend on the
					// language. For example, the text of cause_of_loss_6 becomes reason2 and then
					// BELADEN.
					if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
						valueStr = new DropdownChecklistItemHelper(item.getValue())
								.getSelectedItemValue(mContext);

						if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
							valueStr = "reason1";
						} else if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
							valueStr = "reason2";
						} else if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
							valueStr = "reason3";
						} else if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
							valueStr = "reason4";
						} else if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
							valueStr = "reason5";
						} else if (valueStr.equals(mContext
								.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
							valueStr = "reason6";
						}
					}
					// Values that have a constant (true, false and reason1 to reason6) are
					// translated. Any other value, such as free text or a date, is written as
					// entered.
					if (GOODS_DMG_CSV_CONSTANTS.get(valueStr) != null)
						docString += GOODS_DMG_CSV_CONSTANTS
												.get(getCsvKeySubstring(item.getUniqueId()))
												+ ":"
												+ GOODS_DMG_CSV_CONSTANTS
												.get(valueStr) + ";";
					else
						docString += GOODS_DMG_CSV_CONSTANTS
												.get(getCsvKeySubstring(item.getUniqueId()))
												+ ":"
												+ valueStr + ";";
					break;
				}

				}

			}

			// The metadata is sent before the document is returned, and its timestamp is stored as
			// extEventTime for the ack.
			FvDataList docsList = new FvDataList("DocsList");

			FvDataList theDoc = new FvDataList("Doc");
			docsList.insertItem(theDoc);

			if (attArray != null) {
				String timestamp = Long.toString(new Date().getTime() / 1000);

				AttachmentMetaMsgHelper.buildAndSendMetadata(id, tourStopId,
						taskId, driverId, null, timestamp, attArray);
				docsList.insertItem(new FvDataString("extEventTime", timestamp));
			}

			theDoc.insertItem(new FvDataString("170", String.valueOf(25)));
			theDoc.insertItem(new FvDataString("172", docString));
			theDoc.insertItem(new FvDataString("177", refId));

			return docsList;
		}
	};

	/**
	 * Formats the transport task's load carrier counts as one flat CSV in field 170. Unlike the
	 * other formatters, it implements the four-argument createAckDocument and returns a bare Doc
	 * rather than a DocsList.
	 */
	AckDocumentFormatter mAckDocumentFormatterLeclercLHM = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int taskType,
				ArrayList<ChecklistItem> checklist,	ArrayList<ChecklistItem> valueChecklist,
				ArrayList<ChecklistItem> actionObjects) {

			if (checklist == null) {
				return null;
			}

			if (checklist.isEmpty()) {
				return null;
			}

			FvDataList docItem = new FvDataList("Doc");

			String docCsvString = "";

			for (ChecklistItem item : checklist) {

				// Only LHM_UP_DWN items count; createTransportChecklist creates them. An item
				// whose two values are both empty is left out entirely.
				if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
					continue;
				}

				if (StringUtils.isEmpty(item.getValue())
						&& StringUtils.isEmpty(item.getValue2()))
					continue;

				// Each item adds id,value,value2, with empty values written as 0, and items are
				// joined by commas. lhm_EUR with 5 and nothing, followed by lhm_ROLL with nothing
				// and 2, gives "EUR,5,0,ROLL,0,2".
				docCsvString += (StringUtils.isEmpty(docCsvString) ? "" : ",")
						+ getLeclercLhmAckIdFromUniqueId(item.getUniqueId())
						+ ",";

				docCsvString += (StringUtils.isEmpty(item.getValue()) ? "0"
						: item.getValue())

						+ ",";
				docCsvString += (StringUtils.isEmpty(item.getValue2()) ? "0"
						: item.getValue2()) ;

			}

			docItem.insertItem(new FvDataString("170", String.valueOf(docCsvString)));
			return docItem;

		}
	};

	/**
	 * Formats a stop's problem report from the checklist that createProblemChecklist builds. It
	 * returns null when the value checklist is null or empty.
	 */
	private final AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {

	    @Override
	    public FvDataList createAckDocument(int taskType, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> valueChecklist, ArrayList<ChecklistItem> actionObjects,
	    									String id, String tourStopId, String taskId, String driverId) {

	        if (valueChecklist != null && !valueChecklist.isEmpty()) {
	            FvDataList docItem = new FvDataList("Doc");
	            String csvPhotoIds = "";
	            String strValue = "";
	            String strComment = "";
	            String res2 = "";

	            List<Attachment> attList = null;

	            for (ChecklistItem vcItem : valueChecklist) {
	                if (vcItem.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
	                    // The dropdown value lists all options separated by commas, and the
	                    // selected option ends in '*'. If several options carry a star, the last
	                    // one wins.
	                    String[] valueArray = vcItem.getValue().split(",");
	                    for (String item : valueArray) {
	                    	if(item.endsWith("*"))
	                    		strValue = item.substring(0, item.length()-1);
	                    }
						

                        // The selected text is compared with the localized strings that
                        // createProblemChecklist offered and mapped to a code for field 172; the
                        // shipment refused text, for example, gives "672". A text that matches
                        // none leaves the code empty.
                        if (!StringUtils.isEmpty(strValue)) {
							if ( strValue.equals(mContext.getString( R.string.lc_cutomer_not_found ) ) ) {
								res2 = "671";
							} else if ( strValue.equals(mContext.getString( R.string.lc_shipment_refused ) ) ) {
								res2 = "672";
							} else if ( strValue.equals(mContext.getString( R.string.lc_shipment_defective ) ) ) {
								res2 = "655";
							} else if ( strValue.equals(mContext.getString( R.string.lc_misc ) ) ) {
								res2 = "699";
							}
						}
	                }

	                if (vcItem.getValueType() == ChecklistItem.ValueType.STRING) {
	                    strComment = vcItem.getValue();
	                }

	                // Picture items upload the files stored under their reference, prob_ plus the
	                // DocTp 164 value, and keep at most three ids for field 174.
	                if (vcItem.getValueType() == ChecklistItem.ValueType.PICTURE) {
	                    IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
	                    if (fileSendMgr != null) {
	                        csvPhotoIds = "";
	                        List<String> refIds = fileSendMgr.sendFiles(vcItem.getRefId());
	                        int i = 0;
	                        for (i = 0; i < 3; i++) { // at most three photo ids
	                            if (refIds.size() > i) {
	                                csvPhotoIds += (i == 0 ? "" : ";")
	                                                + refIds.get(i); // build CSV string of refIds
	                            }
	                        }

	                        if (refIds.isEmpty()) {
	                            csvPhotoIds = "";
	                        }
	                        if (refIds.size() > 0) {
	                            attList = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(
															attList, refIds, "Foto",
	                                                        Attachment.attachmentType.photo,
	                                                        Attachment.attachmentFileType.jpg);
	                        }

	                    }
	                }
	            }
	            // Field 170 receives the selected reason text, 171 the free comment, 172 the
	            // reason code and 174 the photo ids.
	            docItem.insertItem(new FvDataString("170", strValue));
				docItem.insertItem(new FvDataString("171", strComment));
	            docItem.insertItem(new FvDataString("172", res2));
	            docItem.insertItem(new FvDataString("174", csvPhotoIds));
				FvDataList docsList = new FvDataList("DocsList");
				docsList.insertItem(docItem);

				// As in the other formatters, the attachment metadata goes out first and its
				// timestamp is passed on as extEventTime.
				if (attList != null) {
					String timestamp = Long.toString(new Date().getTime() / 1000);
					AttachmentMetaMsgHelper.buildAndSendMetadata(id, tourStopId,taskId, driverId, null, timestamp, attList);
					docsList.insertItem(new FvDataString("extEventTime",timestamp));
				}

	            return docsList;
	        }

	        return null;
	    }

	};

    // region CSV constants (capturing)



    static{
        // Keys are the paths after the first '/' of goods damage item ids, as getCsvKeySubstring
        // returns them. They must match the ids that createTaskContextGoodsDamageReport gives its
        // items.
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_signature", "UNTERSCHRIFT");
        // Value translations: the checkbox states, and the reasonN words that the goods damage
        // formatter substitutes for the localized cause texts.
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");

        // Keys are the short departure check ids from createTourStartChecklist.
        // parseCsvDataItem4DepCheck looks them up and falls back to the item's name when no key
        // matches.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_tachopruefbericht", "TCO_PRUEFBERICHT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_grueneVersicherungskarte", "GRUENE_KARTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_leerfahrtenbewilligung", "LEERFAHRTBEW");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_adrAusruestung", "ADR_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_warnweste", "WARNWESTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_unterlegekeil", "KEIL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_pannendreieck", "DREIECK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_verbandskasten", "VERBAND");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_tachographErsatzrollen", "TCO_ROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_winterausruestung", "WINTERAUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_querstangen", "QUERSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_adblueTank", "ADBLUETANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_bremsanlage", "BREMSEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_fzSauberkeit", "FZG_SAUBERKEIT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_laderaum", "LADERAUM_FISCH");
        // dc_trailer only supplies the label; parseCsvDataItem4DepCheck writes VORHANDEN or
        // NICHT_VORHANDEN after it instead of OK or NOK.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "AUFLIEGER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_transportlizenz", "TRANSPORTLIZENZ");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_unterlegekeil", "KEIL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_querstangen", "QUERSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_bremsanlage", "BREMSEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reinigung", "REINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_rn_fzSauberkeit", "FZG_SAUBERKEIT");
    }

    // endregion CSV constants (capturing)

    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback(){
        // Handles driver actions on a stop and returns the tour id parsed from the stop context,
        // so tourID must be numeric text.
        public int onStatusChange(StopContext context, TourStop.Action action, TransactionManager manager, IAppEventSender sender){
            FvDataList vProblemDoc;
            String vEventTime = null;
            String vRN_StatusType;
            String vJobId = String.valueOf(context.jobID);
            // START sends ack "1" through sendAllMissingAcks, with the app state STARTED.
            if(action == TourStop.Action.START) {
                String vAppState = TourStop.State.STARTED.name();
                sendAllMissingAcks(vJobId, "1", null, vAppState);
            } else if(action == TourStop.Action.PAUSE) {
                // Pause and resume only change the job's app state through a SetAppState_REQ
                // event; no ack is sent.
                Messaging.trigger(
                        ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", vJobId).insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            } else if(action == TourStop.Action.RESUME) {
                Messaging.trigger(
                        ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", vJobId).insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            } else if(action == TourStop.Action.COMPLETE) {
            } else if(action == TourStop.Action.REPORT_PROBLEM) {
                // COMPLETE does nothing here, because completion is reported by the stop info
                // callback through completeTourStop. For a problem report, the formatter receives
                // the problem checklist as its value checklist, the tour id text and stop item
                // number as ids ("n/a" when unknown), and "16" in the driver id slot.
                ArrayList<ChecklistItem> vOCL = context.getProblemChecklist();
                TourContext vTC = OT2iDemoTourRenderer.this.mState.tourContexts.get(context.tourID);
                String vTourIdText = vTC != null ? vTC.tourIdText : "n/a";
                String vStopItemNo = context.getStop() != null ? context.getStop().getItemNo() : "n/a";
                String vAckName = "16";
                FvDataList vCustomDocAckDoc = OT2iDemoTourRenderer.this.mAckDocProblemFormatter.createAckDocument(0, null, vOCL, null, vTourIdText, vStopItemNo, null, vAckName);
                if(vCustomDocAckDoc != null) {
                    FvDataString vEventTimeStr = vCustomDocAckDoc.findItem("extEventTime", FvDataString.class);
                    vProblemDoc = vCustomDocAckDoc.findItem("Doc", FvDataList.class);
                    vRN_StatusType = "ERRORS";
                    if(vEventTimeStr != null) {
                        vEventTime = vEventTimeStr.getValue();
                    }
                    // Only the Doc part is sent, as ack 16 with the state ERRORS. When the
                    // formatter returns null, no ack goes out.
                    OT2iDemoTourRenderer.this.sendAllMissingAcks(vJobId, "16", vProblemDoc, vRN_StatusType, vEventTime);
                }
            }

            return Integer.parseInt(context.tourID);
        }
    };

    /**
     * Returns the part after the first '/', e.g. 4711/goods_damage/gr_picture gives
     * goods_damage/gr_picture. A null path, a path without '/', or a path whose first '/' is its
     * last character gives an empty string.
     */
    private String getCsvKeySubstring(String path){
        int i = path != null ? path.indexOf('/') + 1 : 0;
        return path != null && i > 0 && i < path.length() ? path.substring(i) : "";
    }

    /**
     * Wraps one shipment doc in a JobContainer with a catalog entry and a job item. The shipment
     * number comes from doc field 165 and the scan code from 174, both empty when absent.
     * DocContext copies OrderId, ApplId and GATSCtx from the job list, and the whole doc is copied
     * into the item's Doc list.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList jobList, long orderId, String refItemNo, FvDataList doc, String uniqueId){
        String vClassId = "3";
        String sendungNr = doc.getValueAsString("165", "");
        String scanCode = doc.getValueAsString("174", "");
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("SendungNr1", sendungNr)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1))
                )
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("ClassID", vClassId)
                                .insertString("OrderID", String.valueOf(orderId))
                                .insertString("ItemNo", sendungNr)
                                .insertString("RefItemNo", refItemNo)
                                .insertString("Scancode", scanCode)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(jobList.getItem("OrderId"))
                                        .insertItem(jobList.getItem("ApplId"))
                                        .insertItem(jobList.getItem("GATSCtx"))
                                )
                                .insertList(new FvDataList("Doc").insertAll(doc))
                        )
                )
                .toFvList();
    }

    /**
     * Maps a tour id to the view that holds its data: the pseudo tour "-1" uses JobModel and every
     * other id uses TourModel_Lc. createTour compares the view name with getTourViewName("-1") to
     * recognize the loose jobs.
     */
    @Override
    public String getTourViewName(String tourId) {
        switch(tourId) {
            case "-1":
                return "JobModel";
            default:
                return "TourModel_Lc";
        }
    }

	/**
	 * Builds one ListItem per job list entry that has an ItemNo; other entries are skipped
	 * silently. A null tourList, or one without the model path, gives an empty list.
	 */
	@Override
	public ArrayList<ListItem> createTourList(FvDataList tourList)
	{
		// create the tour list
		ArrayList<ListItem> list = new ArrayList<ListItem>();

		FvDataList jobList = null;
		if (tourList != null)
		{
			jobList = tourList.findItem("ViewBindings/JobList/Model",
					FvDataList.class);
		}

		// create list from flat format
		if (jobList != null)
		{
			Iterator<IFvData> iterator = jobList.iterator();
			while (iterator.hasNext())
			{
				IFvData item = iterator.next();
				if (item instanceof FvDataList)
				{
					final FvDataList flat = (FvDataList) item;
					FvDataString descData = flat.getItem("ItemNo",
							FvDataString.class);
					if (descData != null)
					{
						ListItem tour = new ListItem();
						// The entry's feature serves as its unique id, and AppState and StateID
						// default to empty strings.
						tour.setUniqueId(item.getFeature());
						tour.setDescription(descData.mValue);
						tour.setAppState(flat.getValueAsString("AppState", ""));
						tour.setState(flat.getValueAsString("StateID", ""));
						tour.setTokens(createTokenMap(flat));
						tour.setLayoutRes("item_listitem_leclerc");
						list.add(tour);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Looks for the first acknowledged history entry (ackState "1") whose DocAck has type 18, the
	 * truck departure check, and compares its vehicle number with the planned one. Planned AB1 and
	 * reported XY9 give "XY9" followed by the changed-asset text; equal numbers, no such entry or
	 * a null history return the planned number.
	 */
	private String getActualTourVehicle(FvDataList ackHistory, String jobDocVehicleNo, Context context) {
		if (ackHistory != null) {
			Iterator<IFvData> it = ackHistory.iterator();
			while(it.hasNext()) {
				IFvData li = it.next();
				if (li instanceof FvDataList) {
					FvDataList item = (FvDataList) li;
					String ackState = item.getValueAsString("ackState", "n/a");
					if (ackState.equals("1")) {
						FvDataList docList = item.getItem("DocAck", FvDataList.class);
						if (docList != null) {
							String ackType = docList.getValueAsString("170", "");
							String vehicleNo = docList.getValueAsString("171", "");
							if ("18".equals(ackType))
								if (!vehicleNo.equals(jobDocVehicleNo)) {
									String s = context.getResources().getString(R.string.lc_changed_asset);
									return vehicleNo + " " + s;
								} else
									return jobDocVehicleNo;
						}
					}
				}
			}
			return jobDocVehicleNo;
		} else
			return jobDocVehicleNo;
	}

	/**
	 * Works like getActualTourVehicle for document type 19, with one addition: when acknowledged
	 * entries exist, none of them is a trailer check, and a trailer was planned, the result is the
	 * no-trailer text followed by the changed-asset text.
	 */
	private String getActualTourTrailer(FvDataList ackHistory, String jobDocTrailerNo, Context context) {
		boolean noTrailerSet = false;
		if (ackHistory != null) {
			Iterator<IFvData> it = ackHistory.iterator();
			while(it.hasNext()) {
				IFvData li = it.next();
				if (li instanceof FvDataList) {
					FvDataList item = (FvDataList) li;
					String ackState = item.getValueAsString("ackState", "n/a");
					if (ackState.equals("1")) {
						FvDataList docList = item.getItem("DocAck", FvDataList.class);
						if (docList != null) {
							String ackType = docList.getValueAsString("170", "");
							String trailerNo = docList.getValueAsString("174", "");
							if ("19".equals(ackType))
								if (!trailerNo.equals(jobDocTrailerNo)) {
									String s = context.getResources().getString(R.string.lc_changed_asset);
									return trailerNo + " " + s;
								} else
									return jobDocTrailerNo;
						}
						// Reached for every acknowledged entry that has no DocAck or has another
						// document type, because the first type 19 entry returns before this
						// point.
						noTrailerSet = true;
					}
				}
			}
		}
		// Planned trailer TR1 with only a truck check acknowledged gives the no-trailer text. An
		// empty planned trailer is returned unchanged.
		if (noTrailerSet == true && !StringUtils.isEmpty(jobDocTrailerNo)) {
			String s = context.getResources().getString(R.string.lc_no_trailer);
			String s2 = context.getResources().getString(R.string.lc_changed_asset);
			return s + " " + s2;
		} else
			return jobDocTrailerNo;
	}

	/**
	 * Builds a Tour from one tour spec: either the artificial tour "-1" that gathers loose jobs,
	 * or a real tour from TourModel_Lc; any other view gives a tour without stops. Returns null
	 * for an empty tour model, or when an unexpected exception reaches the outer catch.
	 */
	@Override
	public Tour createTour(FvDataList tourSpec, ArrayList<ListItem> allTours)
	{
		try
		{
			Date planStart = null;

			Tour tour = new Tour();

			String viewName = tourSpec.getValueAsString("ViewName", "");
			// EmptyModel "true" marks a tour for which no data is available; only the TourModel_Lc
			// branch checks it.
			boolean isEmptyModel = tourSpec.getValueAsString("EmptyModel", "false").equals("true");

			// tour list model
			FvDataList jobList = tourSpec.findItem("ViewBindings/JobList/Model", FvDataList.class);

			// history model
			FvDataList jobHistoryList;
			// Absent history lists are replaced by empty lists, so the stop builders and the asset
			// lookups can call getItem without null checks.
			try {
				jobHistoryList = tourSpec.findItemOrThrow("ViewBindings/History/AckHistory",
						FvDataList.class);
			} catch (Exception e) {
				jobHistoryList = new FvDataList("Empty");
			}
			FvDataList tourHistoryList;
			try {
				tourHistoryList = tourSpec.findItemOrThrow("ViewBindings/TourHist/TourAckHist",
						FvDataList.class);
			} catch (Exception e) {
				tourHistoryList = new FvDataList("Empty");
			}

			// Stays OPEN unless the tour model supplies tourAppState. The value must be a
			// TourAppState name, because valueOf below throws for anything else and the outer
			// catch then returns null.
			String appState = TourRenderer.TourAppState.OPEN.name();
			final boolean isJobsAsToursView = viewName.equals(getTourViewName("-1"));

			boolean isDummyTour = false;
			int ackState = 0;
			String info1 = null;
			String info2 = null;
			// The jobs-as-tours view has no tour model: the job list itself holds the stops, and
			// neither a start task nor an end task is created.
			if (isJobsAsToursView)
			{
				// the loosely taken jobs...
				// => artificial tour
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
				isDummyTour = true;
			}
			else if (viewName.equals("TourModel_Lc"))
			{
				// Tour
				if (isEmptyModel)
				{
					Trace.w("OT2iDemoTourRenderer", "requested unavailable tour");
					return null;
				}
				// The model list holds the tour as its first item and the stops are that item's
				// SubItems. jobList is reset first, so a missing model leaves the tour without
				// stops.
				FvDataList tourModelList = jobList;
				// the stops are taken from the sub items of the tour model only
				jobList = null;
				try
				{
					FvDataList tourModel = (FvDataList) tourModelList.getItemAt(0);
					if (tourModel != null)
					{
						tour.setUniqueId(tourModel.getFeature());
						tour.setName(createTourName(tourModel, "DocTour", "tourItemNo"));
						tour.setTourItemNo(tourModel.getValueAsString("tourItemNo", ""));
						appState = tourModel.getValueAsString("tourAppState", appState);
						jobList = tourModel.getItem("SubItems", FvDataList.class);
						try
						{
							// A non-numeric tourStateID is logged and leaves ackState at 0.
							ackState = Integer.parseInt(tourModel.getValueAsString("tourStateID", "0"));
						}
						catch (Exception e)
						{
							Trace.e("OT2iDemoTourRenderer", "Could not get tour state", e);
						}

						try
						{
							planStart = DateTimeUtils.parseMachineReadableDateTime(tourModel.getValueAsString("tourStartDateTime", ""));
						}
						catch (Exception e)
						{
							Trace.e("OT2iDemoTourRenderer", "Could not get tour start date", e);
						}

						// DocTour 27_1 and 27_2 feed the vehicle and trailer labels; 27_3 to 27_5
						// are used only in the full info text.
						String vehicleNo = tourModel.findValueAsString("DocTour/27_1", "");
						String trailerNo = tourModel.findValueAsString("DocTour/27_2", "");
						String info3 = tourModel.findValueAsString("DocTour/27_3", "");
						String info4 = tourModel.findValueAsString("DocTour/27_4", "");
						String info5 = tourModel.findValueAsString("DocTour/27_5", "");

						String infoText = "";
						// The full info text is built only when one of 27_3 to 27_5 is set, and it
						// joins the non-empty values with newlines. Vehicle AB1, no trailer and
						// info3 X give "AB1\nX".
						if (info3.length() + info4.length() + info5.length() > 0)
						{
							String sep = "";
							if(vehicleNo.length()>0)
							{
								infoText += vehicleNo;
								sep = "\n";
							}
							if(trailerNo.length()>0)
							{
								infoText += sep + trailerNo;
								sep = "\n";
							}
							if(info3.length()>0)
							{
								infoText += sep + info3;
								sep = "\n";
							}
							if(info4.length()>0)
							{
								infoText += sep + info4;
								sep = "\n";
							}
							if(info5.length()>0)
							{
								infoText += sep + info5;
							}
						}

						tour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
						// The displayed vehicle and trailer reflect the acknowledged departure
						// checks, while info1 and info2 keep the planned values that seed the
						// departure check checklist.
						tour.setInfoText1(getActualTourVehicle(tourHistoryList, vehicleNo, mContext));
						info1 = vehicleNo;
						tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
						tour.setInfoText2(getActualTourTrailer(tourHistoryList, trailerNo, mContext));
						info2 = trailerNo;
						tour.setInfoTextFull(infoText);
					}
				}
				catch (Exception e)
				{
					Trace.e("OT2iDemoTourRenderer", "Unexpected Exception", e);
				}
			}
			else
			{
				jobList = null;
			}

			ArrayList<TourStop> stops = new ArrayList<TourStop>();
			ArrayList<Task> tasks = new ArrayList<Task>();
			Task tourEndTask = null;

			int sortOrder = 1;
			// sortOrder starts at 1 and grows only for stops that were actually created, so
			// skipped jobs leave no gaps.
			if (jobList != null)
			{
				// create all stops for tour
				Iterator<IFvData> it = jobList.iterator();
				while (it.hasNext())
				{
					IFvData li = it.next();
					if (li instanceof FvDataList)
					{
						FvDataList flatJobItem = (FvDataList) li;

						// get jobtyp from stop definition
						final String jobtypIdStr = flatJobItem.getValueAsString("tpJobtypID", "");
						final FvDataList flatJobHistoryItem = jobHistoryList.getItem(
								flatJobItem.getFeature(), FvDataList.class);
						try
						{
							// tpJobtypID must be numeric. A parse failure, or any exception from
							// the stop builder, is logged and only that stop is skipped.
							final int jobtypId = Integer.parseInt(jobtypIdStr);
							final TourStop tourStop = createTourStopForJobtyp(jobtypId, sortOrder,
									flatJobItem, flatJobHistoryItem, tour.getUniqueId(),
									tour.getTourItemNo());
							if (tourStop != null)
							{
								tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypId);
								tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypId);
								++sortOrder;
								stops.add(tourStop);
							}
							else
							{
								Trace.w("OT2iDemoTourRenderer", "Unknown jobtyp: " + jobtypIdStr + " in stop:" + li);
							}
						}
						catch (Exception e)
						{
							Trace.e("OT2iDemoTourRenderer", "Unable to create stop for: " + li.toString(), e);
						}

					}
				}
			}

			if (isDummyTour)
			{
				// dummy tour: step directly to started state...
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);
			}
			else
			{
				// Registers the tour under its numeric id; the stop callbacks and completeTourStop
				// read tourIdText from this context. tour.getUniqueId() must be numeric here,
				// otherwise Long.parseLong throws and createTour returns null.
				TourContext tourContext = new TourContext(Long.parseLong(tour.getUniqueId()), 1, 15, 16,
						tour.getName(), 2);
				mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);
				TourRenderer.TourAppState tourState = TourRenderer.TourAppState.valueOf(appState);
				tour.setStatus(getUiStatus(tourState));
				tour.setAckState(ackState);
				tour.setAckStateText(getAckStateTextFromAppState(tourState));
				tour.setStartPlanned(planStart);
				tour.setEndPlanned(planStart);

				// An OPEN tour gets only the departure check as its start task, every state other
				// than OPEN and REJECTED gets the end task, and a REJECTED tour gets neither.
				if (tourState == TourRenderer.TourAppState.OPEN)
				{
					// create DESPATCH TASK:
					TaskContext tc = new TaskContext(mState, "TourStart",
							Long.parseLong(tour.getUniqueId()),
							new TaskStatusChangeCallback()
							{

								@Override
								public int onStatusChange(TaskContext tourTaskContext, int state)
								{
									// Only state 3 sends the departure check documents; every
									// other state just returns the job id.
									if (state == 3)
									{
										// the tour start task is finishing: send the acks for truck and trailer
										String vehicleNo = null;
										String trailerId = null;
										if (mAckDocumentFormatterTourStart_Truck != null)
										{
											// The checklist is passed unfiltered, because each
											// formatter selects its own items by id prefix; "1"
											// goes into the driver id slot.
											FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Truck
													.createAckDocument(state,
															tourTaskContext.getChecklist(), null,
															null, tour.getTourItemNo(), null, null, "1");
											if (truckAckDoc != null)
											{
												FvDataString extEventTime = truckAckDoc
														.findItem("extEventTime", FvDataString.class);

												FvDataList thisDoc = truckAckDoc.findItem("Doc",
														FvDataList.class);
												if (thisDoc != null)
												{
													vehicleNo = thisDoc.getValueAsString("171", "");
													// The Doc is sent with the task's completed ack and
													// the app state STARTED, and the vehicle name from
													// field 171 is kept for coupling.
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDoc,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
												// The damage items are copied one by one into a new
												// list named Doc and sent as a second ack with the
												// same event time.
												FvDataList thisDamageDoc = truckAckDoc.findItem("DmgDoc",
														FvDataList.class);
												if (thisDamageDoc != null
														&& thisDamageDoc.getNumItems() > 0)
												{
													FvDataList thisDocWithDamage = new FvDataList("Doc");
													for (int i = 0; i < thisDamageDoc.getNumItems(); i++)
														thisDocWithDamage.insertItem(thisDamageDoc
																.getItemAt(i));
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDocWithDamage,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
											}
										}
										// Same sequence for the trailer. Without a trailer the
										// formatter returns null, which leaves trailerId null.
										if (mAckDocumentFormatterTourStart_Trailer != null)
										{
											FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Trailer
													.createAckDocument(state,
															tourTaskContext.getChecklist(), null,
															null, tour.getTourItemNo(), null, null, "1");
											if (truckAckDoc != null)
											{
												FvDataString extEventTime = truckAckDoc
														.findItem("extEventTime", FvDataString.class);

												FvDataList thisDoc = truckAckDoc.findItem("Doc",
														FvDataList.class);
												if (thisDoc != null)
												{
													trailerId = thisDoc.getValueAsString("174", "");
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDoc,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
												FvDataList thisDamageDoc = truckAckDoc.findItem("DmgDoc",
														FvDataList.class);
												if (thisDamageDoc != null
														&& thisDamageDoc.getNumItems() > 0)
												{
													FvDataList thisDocWithDamage = new FvDataList("Doc");
													for (int i = 0; i < thisDamageDoc.getNumItems(); i++)
														thisDocWithDamage.insertItem(thisDamageDoc
																.getItemAt(i));
													sendAllMissingAcks(
															String.valueOf(tourTaskContext.jobID),
															String.valueOf(tourTaskContext.ackCompleted),
															thisDocWithDamage,
															TourRenderer.TourAppState.STARTED.name(),
															extEventTime != null ? extEventTime.getValue()
																	: null);
												}
											}
										}

										// Coupling runs when either asset is known, and an empty
										// side is decoupled: truck AB1 without a trailer couples
										// AB1 and decouples the trailer.
										if (!StringUtils.isEmpty(vehicleNo) || !StringUtils.isEmpty(trailerId))
										{
											ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime
													.getComponent("CouplingCtrl");
											if (couplingCtrl != null)
												couplingCtrl.couple(vehicleNo, null,
													!StringUtils.isEmpty(vehicleNo) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE,
													trailerId, null,
													!StringUtils.isEmpty(trailerId) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE);
										}

									}
									return (int) tourTaskContext.jobID;
								}
							}, 0, 1, 0, 0, null);
					tc.isTourTask = true;

					// An earlier context with the same task id supplies the current checklist, so
					// the driver's entries survive a rebuild of the tour. createTourStartChecklist
					// then builds the list again from those entries and the planned vehicle and
					// trailer.
					TaskContext ac = mState.taskContexts.get(tc.getTaskId());
					ArrayList<ChecklistItem> checklist = ac != null ? ac.getChecklist() : null;
					checklist = createTourStartChecklist(info1, info2, checklist);
					tc.setCheckList(checklist);
					tc.setProblemCheckList(null);

					// Registering the context replaces any previous one, so later checklist
					// actions reach this task.
					mState.taskContexts.put(tc.getTaskId(), tc);

					// The departure check is compulsory, suppresses problem reporting and is shown
					// as an accent task.
					Task task = tc.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
					task.setUniqueId(tc.getTaskId());
					task.setCompulsory(true);
					task.setSuppressProblems(true);
					task.setAccentTask(true);
					tour.setTourStartTask(task);
					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				}
				else if (tourState != TourRenderer.TourAppState.OPEN
						&& tourState != TourRenderer.TourAppState.REJECTED)
				{
					// create FINISH TASK:
					TaskContext tc = new TaskContext(mState, "TourEnd",
							Long.parseLong(tour.getUniqueId()),
							new TaskStatusChangeCallback()
							{

								@Override
								public int onStatusChange(TaskContext tourTaskContext, int state)
								{
									// Uses the default formatter. If its result contains a Doc,
									// that Doc is sent; otherwise the whole result is sent.
									FvDataList ackDoc = tourTaskContext.createAckDocument(state);
									FvDataList doc = ackDoc != null ? (ackDoc.findItem("Doc",
											FvDataList.class) != null ? ackDoc.findItem("Doc",
											FvDataList.class) : ackDoc) : null;
									FvDataString extEventTime = ackDoc != null ? ackDoc
											.findItem("extEventTime", FvDataString.class) : null;
									// State 3 sends the completed ack with COMPLETED, state 99 the
									// error ack with COMPLETED_WITH_ERRORS; other states send
									// nothing.
									switch (state)
									{
										case 3:
											// send all missing acks
											sendAllMissingAcks(String
													.valueOf(tourTaskContext.jobID), String
													.valueOf(tourTaskContext.ackCompleted), doc,
													TourRenderer.TourAppState.COMPLETED.name(),
													extEventTime != null ? extEventTime.getValue()
															: null);
											break;
										case 99:
											// send all missing acks
											sendAllMissingAcks(String
													.valueOf(tourTaskContext.jobID), String
													.valueOf(tourTaskContext.ackErrors), doc,
													TourRenderer.TourAppState.COMPLETED_WITH_ERRORS
															.name(),
													extEventTime != null ? extEventTime.getValue()
															: null);
											break;
									}
									return (int) tourTaskContext.jobID;
								}
							}, 0, 15, 0, 16,
							mAckDocumentFormatter);
					tc.isTourTask = true;
					mState.taskContexts.put(tc.getTaskId(), tc);

					// The end task is built field by field rather than through createTask. Its
					// state mirrors the tour state: 3 for COMPLETED and 99 for
					// COMPLETED_WITH_ERRORS, both with problems suppressed, and 1 otherwise.
					tourEndTask = new Task();
					tourEndTask.setUniqueId(tc.getTaskId());
					tourEndTask.setCompulsory(false);
					tourEndTask.setMode(Task.Mode.CONFIRM_COMPLETE);
					tourEndTask.setName(mContext.getString(R.string.tours_endtour));
					tourEndTask.setNote("");
					// Pre-increment places the end task after every stop, since sortOrder already
					// points past the last stop.
					tourEndTask.setSortOrder(++sortOrder);
					tourEndTask.setType(9);
					tasks.add(tourEndTask);

					if (tourState == TourRenderer.TourAppState.COMPLETED)
					{
						tourEndTask.setState(3);
						tourEndTask.setSuppressProblems(true);
					}
					else if (tourState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS)
					{
						tourEndTask.setState(99);
						tourEndTask.setSuppressProblems(true);
					}
					else
					{
						tourEndTask.setState(1);
					}
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);

			if (tourEndTask != null)
				disableTourTask(tourEndTask, tour, false, false);

			// no shipments for the moment...
			tour.setShipments(new ArrayList<>());

			// The earliest start is set 1,000,000 ms, about 16 minutes 40 seconds, before the
			// current time.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

			disableTourStart(tour, allTours);

			return tour;
		}
		catch (Exception e)
		{
			Trace.e("OT2iDemoTourRenderer", "Unexpected Exception", e);
		}
		return null;
	}


    /**
     * Builds the three-item problem checklist used by every stop built here: a reason dropdown
     * whose first option is the starred default, a free text note, and a picture item for up to
     * three photos. The photo reference is prob_ plus DocTp field 164; when that field cannot be
     * read, the error is logged and the reference keeps only the prefix.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList refObjList) {
        String refId = "";
        try {
            FvDataList oDocTp = (FvDataList) refObjList.getItemOrThrow("DocTp");
            refId = oDocTp.getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("OT2iDemoTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }
        ArrayList<ChecklistItem> problemChecklist = new ArrayList<ChecklistItem>();
        String reasonList = this.mContext.getString(R.string.lc_cutomer_not_found) + "*," +  //Asterisk indicates default option
                this.mContext.getString(R.string.lc_shipment_refused) + "," +
                this.mContext.getString(R.string.lc_shipment_defective) + "," +
                this.mContext.getString(R.string.lc_misc);
        // The ids 0, 1 and photo_prob are not used by mAckDocProblemFormatter, which tells the
        // items apart by value type.
        ChecklistItem checklistItem = ChecklistItem.createDummy("0", 0, this.mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasonList, false);
        problemChecklist.add(checklistItem);

        checklistItem = ChecklistItem.createDummy("1", 1, this.mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false);
        problemChecklist.add(checklistItem);

        checklistItem = ChecklistItem.createDummy("photo_prob", 2, this.mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        checklistItem.setRefId("prob_" + refId);
        checklistItem.setMaxEntries(3);
        problemChecklist.add(checklistItem);

        return problemChecklist;
    }
    /**
     * Stores the rebuilt list both in the registered TaskContext and in the Task, so the next
     * driver action and the UI see the same items. Null arguments make it do nothing.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items==null || task==null) return;
        String taskId = task.getUniqueId();
        TaskContext tCtx = this.mState.taskContexts.get(taskId);
        if (tCtx!=null) {
            tCtx.setCheckList(items);
        }
        task.setChecklist(items);
    }
    /**
     * True only for the departure check task and for items whose change adds or removes rows: the
     * section dropdowns, the trailer dropdown, and the bodywork damage box that reveals the
     * description field. Ids are matched by suffix, so the truck and trailer variants both count.
     */
    private static boolean requiresDepCheckUpdate(Task task, String id) {
        return (task != null && task.getUniqueId().endsWith("/TourStart") &&
            (id.endsWith("_fahrzeugDokumente") ||
             id.endsWith("_fahrzeugausruestung") ||
             id.endsWith("_ladungssicherungsmittel") ||
             id.endsWith("_fahrzeugSichtpruefung") ||
             id.endsWith("_reinigung") ||
             id.endsWith("dc_trailer") ||
             id.endsWith("_fs_beschaedigungKarosserie")));
    }
    /**
     * Builds the departure check from scratch and carries earlier values over by short id. Each
     * section dropdown (documents, equipment, load securing, visual check, and for the trailer
     * also cleaning) reveals its detail checkboxes only while its third option, index 2, is
     * selected. Without currentItems every dropdown starts at index 0, and the trailer choice
     * starts at 1 when a planned trailer exists and at 2 otherwise.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String defaultTruck, String defaultTrailer,
                                                              ArrayList<ChecklistItem> currentItems) {
        int currFd, currFa, currLm, currFs, currTFd, currTFa, currTLm, currTFs, currTRn;
        boolean tExists = !StringUtils.isEmpty(defaultTrailer);
        int currTrailerChoice = (tExists) ? 1 : 2;
        currFd = currFa = currLm = currFs = currTFd = currTFa = currTLm = currTFs = currTRn = 0;
        String currTruckNumber = defaultTruck;
        String currTrailerNumber = defaultTrailer;
        if (currentItems != null) {
            ChecklistItem cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_vehicleName");
            // An entered truck number wins over the planned one, and an empty entry falls back to
            // defaultTruck. On rebuilds from handleChecklistItemWithResult, defaultTruck is null.
            currTruckNumber = (cItem != null && !StringUtils.isEmpty(cItem.getValue())) ? cItem.getValue() : defaultTruck;
            int idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_trailer"));
            // A trailer selection of 0 or less keeps the default choice, so the dropdown can never
            // return to its unselected first option.
            currTrailerChoice = (idx > 0) ? idx : currTrailerChoice;
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_trailerName");
            // An entered trailer number is kept only while a trailer is chosen; otherwise the
            // planned trailer is used.
            currTrailerNumber = (currTrailerChoice == 1 && cItem != null && !StringUtils.isEmpty(cItem.getValue())) ? cItem.getValue() : defaultTrailer;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugDokumente"));
            // Indexes 1 and 2 are taken over; 0 or a negative result keeps the starting value 0.
            currFd = (idx >= 1) ? idx : currFd;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugausruestung"));
            currFa = (idx >= 1) ? idx : currFa;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_ladungssicherungsmittel"));
            currLm = (idx >= 1) ? idx : currLm;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_fahrzeugSichtpruefung"));
            currFs = (idx >= 1) ? idx : currFs;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugDokumente"));
            currTFd = (idx >= 1) ? idx : currTFd;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugausruestung"));
            currTFa = (idx >= 1) ? idx : currTFa;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_ladungssicherungsmittel"));
            currTLm = (idx >= 1) ? idx : currTLm;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fahrzeugSichtpruefung"));
            currTFs = (idx >= 1) ? idx : currTFs;
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_reinigung"));
            currTRn = (idx >= 1) ? idx : currTRn;
        }
        // rowIdx numbers the rows in the order they are added, so revealed detail rows shift the
        // position of every row that follows.
        int rowIdx = 0;
        ArrayList<ChecklistItem> tourStartChecklist = new ArrayList<ChecklistItem>();
        //Fahrzeug
        ChecklistItem checklistItem = ChecklistItem.createInstance("dc_vehicleName",
                rowIdx++, this.mContext.getString(R.string.vehicleNumber), ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                (StringUtils.isEmpty(currTruckNumber)) ? null : currTruckNumber, true, null);
        // Reference prefix of the vehicle number item; the trailer number item uses trailer:
        // instead.
        checklistItem.setRefId("truck:");
        tourStartChecklist.add(checklistItem);
        ChecklistItem cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_mileageInKm");
        tourStartChecklist.add(ChecklistItem.createInstance("dc_mileageInKm",
                rowIdx++, this.mContext.getString(R.string.mileageInKm), ChecklistItem.ValueType.INTEGER,
                (cItem != null) ? cItem.getValue() : null, false, null));
        // Three copies of the same options that differ only in which one carries the '*' selection
        // marker, so dropDownChoices[i] presents option i as selected.
        String[] dropDownChoices0 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dropDownChoices1 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dropDownChoices2 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"};
        // indexed by the currently selected option, which gets the asterisk
        String[][] dropDownChoices = {dropDownChoices0, dropDownChoices1, dropDownChoices2};
        // Title and description are joined with <br>, so the label is rendered as HTML.
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugDokumente",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fd_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFd]), true, null);
        tourStartChecklist.add(checklistItem);
        // Index 2 reveals the detail checkboxes, and each one restores its earlier value by id.
        if (currFd == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_fahrzeugausweis");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_tachopruefbericht");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_grueneVersicherungskarte");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_leerfahrtenbewilligung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fd_europaeischesUnfallprotokoll");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fd5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugausruestung",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fa_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFa]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currFa == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_adrAusruestung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_warnweste");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_warnweste",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_gueltigeFeuerloescher");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_unterlegekeil");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_pannendreieck");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_pannendreieck",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_verbandskasten");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_verbandskasten",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa6), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_tachographErsatzrollen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa7), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fa_winterausruestung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fa_winterausruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fa8), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_ladungssicherungsmittel",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_lm_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currLm]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currLm == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_spannset");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_spannset",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_hochstangen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_hochstangen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_lm_querstangen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_lm_querstangen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_lm3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        checklistItem = ChecklistItem.createInstance("dc_fahrzeugSichtpruefung",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_fs_desc),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currFs]), true, null);
        tourStartChecklist.add(checklistItem);
        if (currFs == 2) {
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_niveaukontrolle");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs1), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_dieseltank");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_dieseltank",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs2), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_adblueTank");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_adblueTank",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs3), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_reifen");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_reifen",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs4), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beleuchtung");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beleuchtung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs5), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_bremsanlage");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_bremsanlage",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs6), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_t\u00fcrverschl\u00fcsse");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_t\u00fcrverschl\u00fcsse",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs7), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beschaedigungKarosserie");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs8), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            // The description field appears only while the bodywork damage box is checked. Its
            // value is what the truck formatter sends as a separate damage document.
            if (cItem != null && "true".equals(cItem.getValue())) {
                ChecklistItem cItemInfo = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_beschreibungBeschaedigung");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage), ChecklistItem.ValueType.STRING,
                        (cItemInfo != null) ? cItemInfo.getValue() : null, true, null));
            }
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_fzSauberkeit");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs9), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
            cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_fs_laderaum");
            tourStartChecklist.add(ChecklistItem.createInstance("dc_fs_laderaum",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_fs10), ChecklistItem.ValueType.BOOLEAN,
                    (cItem != null) ? cItem.getValue() : null, false, null));
        }
        // The truck photo item is always present. Its files are stored under dc_truck, which the
        // truck formatter sends.
        cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_photos");
        ChecklistItem cItemPhoto = ChecklistItem.createInstance("dc_photos",
                rowIdx++, this.mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE,
                (cItem != null) ? cItem.getValue() : null, false, null);
        cItemPhoto.setRefId("dc_truck");
        cItemPhoto.setMaxEntries(3);
        tourStartChecklist.add(cItemPhoto);

        // In the trailer dropdown, index 1 (available) writes VORHANDEN and index 2 (not
        // available) writes NICHT_VORHANDEN. The three arrays mark the current choice with '*'.
        String[] trailerChoices = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        String[] trailerDropDownChoices = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        String[] trailerDropDownChoices2 = {this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"};
        String[] trailerDropDownChoicesArray[] = {trailerChoices, trailerDropDownChoices, trailerDropDownChoices2};
        String dropDownTrailerItem = TextUtils.join(",", trailerDropDownChoicesArray[currTrailerChoice]);
        checklistItem = ChecklistItem.createInstance("dc_trailer",
                rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN, dropDownTrailerItem, true, null);
        tourStartChecklist.add(checklistItem);

        // Trailer rows appear only for index 1, matching the trailer formatter, which produces no
        // document otherwise.
        if (currTrailerChoice == 1) {
            checklistItem = ChecklistItem.createInstance("dc_tr_trailerName",
                    rowIdx++, this.mContext.getString(R.string.trailerNumber), ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                    (StringUtils.isEmpty(currTrailerNumber)) ? null : currTrailerNumber, true, null);
            checklistItem.setRefId("trailer:");
            tourStartChecklist.add(checklistItem);
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugDokumente",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFd]), true, null);
            tourStartChecklist.add(checklistItem);

            if (currTFd == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_fahrzeugausweis");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_transportlizenz");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fd_europaeischesUnfallprotokoll");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fd3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugausruestung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFa]), true, null);
            tourStartChecklist.add(checklistItem);

            if (currTFa == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fa_gueltigeFeuerloescher");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fa_unterlegekeil");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fa2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTLm]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTLm == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_spannset");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_spannset",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_hochstangen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_lm_querstangen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_lm3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTFs]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTFs == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_niveaukontrolle");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_dieseltank");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs2), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_reifen");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_reifen",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs3), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beleuchtung");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs4), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_bremsanlage");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs5), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_t\u00fcrverschl\u00fcsse");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_t\u00fcrverschl\u00fcsse",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs6), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beschaedigungKarosserie");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs7), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
                if (cItem != null && "true".equals(cItem.getValue())) {
                    ChecklistItem cItemInfo = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_fs_beschreibungBeschaedigung");
                    tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung",
                            rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage), ChecklistItem.ValueType.STRING,
                            (cItemInfo != null) ? cItemInfo.getValue() : null, true, null));
                }
            }
            checklistItem = ChecklistItem.createInstance("dc_tr_reinigung",
                    rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + this.mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dropDownChoices[currTRn]), true, null);
            tourStartChecklist.add(checklistItem);
            if (currTRn == 2) {
                cItem = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_rn_fzSauberkeit");
                tourStartChecklist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit",
                        rowIdx++, this.mContext.getString(R.string.drvtask_lc_dc_tr_rn1), ChecklistItem.ValueType.BOOLEAN,
                        (cItem != null) ? cItem.getValue() : null, false, null));
            }
            cItemPhoto = ChecklistItemHelper.getItemFromList(currentItems, "dc_tr_photos");
            cItemPhoto = ChecklistItem.createInstance("dc_tr_photos",
                    rowIdx++, this.mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE,
                    (cItemPhoto != null) ? cItemPhoto.getValue() : null, false, null);
            cItemPhoto.setRefId("dc_trailer");
            cItemPhoto.setMaxEntries(3);
            tourStartChecklist.add(cItemPhoto);
        }
        else {
            // no trailer: drop the files stored for the trailer photos
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            if (fileSendMgr != null) fileSendMgr.deleteFiles("dc_trailer");
        }
        return tourStartChecklist;
    }


    /**
     * A new reference id from StringUtils that links a departure check document to its damage
     * document.
     */
    private static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    /* Converts a departure check item into an escaped CSV token terminated by ';' */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String key) {
        // An unchecked box contributes nothing at all, while a checked box contributes its label,
        // e.g. dc_fa_warnweste gives "WARNWESTE;". A dropdown writes LABEL:OK for index 1 and
        // LABEL:NOK for index 2, or VORHANDEN and NICHT_VORHANDEN for dc_trailer; index 0 writes
        // the raw option list after the colon. Other item types, and dropdowns without a
        // selection, add only the escaped empty value and ';'.
        String csvValue = "";
        if (item != null) {
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if (!"true".equals(item.getValue())) {
                    return "";
                }
                String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                csvValue = constant != null ? "" + constant : "" + item.getName();
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
                if (selectedIdx >= 0) {
                    String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                    String prefix;
                    if (constant != null) {
                        prefix = constant + ":";
                    } else {
                        prefix = item.getName() + ":";
                    }
                    if ("dc_trailer".equals(key)) {
                        if (selectedIdx == 1) {
                            csvValue = prefix + "VORHANDEN";
                        } else if (selectedIdx == 2) {
                            csvValue = prefix + "NICHT_VORHANDEN";
                        } else {
                            csvValue = prefix + item.getValue();
                        }
                    } else {
                        if (selectedIdx == 1) {
                            csvValue = prefix + "OK";
                        } else if (selectedIdx == 2) {
                            csvValue = prefix + "NOK";
                        } else {
                            csvValue = prefix + item.getValue();
                        }
                    }
                }
            }
            return StringUtils.escapeCsvString(csvValue) + ";";
        }
        // A null item adds nothing.
        return "";
    }

    /**
     * Job types 30 to 35 are built here and every other type is passed to the superclass.
     * createTour logs a warning when the result is null.
     */
    @Override
    protected TourStop createTourStopForJobtyp(int jobTyp, int sortOrder,
                                               FvDataList cf_tp, FvDataList cf_tpAcks, String tourUniqueId, String tourItemNo) throws FvDataException {
        switch (jobTyp) {
            case 30:
                return createTourStopForJobtyp30(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            case 31:
                return createTourStopForJobtyp31(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            case 32:
                return createTourStopForJobtyp32(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            case 33:
                return createTourStopForJobtyp33(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            case 34:
                return createTourStopForJobtyp34(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            case 35:
                return createTourStopForJobtyp35(sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
            default:
                return super.createTourStopForJobtyp(jobTyp, sortOrder, cf_tp, cf_tpAcks, tourUniqueId, tourItemNo);
        }
    }

    /**
     * Builds a collect stop with arrival, start loading, transport, goods damage and stop info
     * tasks, each registered in mState.taskContexts, plus a StopContext under the job id.
     * Shipments come from SubItems with the loading type, and the stop info task stays disabled
     * while any shipment still has status 0.
     */
    private TourStop createTourStopForJobtyp30(int sortOrder, FvDataList cf_tp, FvDataList cf_tpAcks, String tourUniqueId, String tourItemNo) throws FvDataException {

        String docRef = cf_tp.getFeature();
        String jobStateId = cf_tp.getItemOrThrow("tpStateID").getValue();
        String appState = cf_tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // The acks already sent for this job decide the initial state of each task; with ack 15
        // present, for example, the stop info task is created as done.
        Set<Integer> alreadyAckedSids = getAcksThatAreAlreadySent(cf_tpAcks);
        String itemNo = cf_tp.findValueAsString("tpItemNo", "n/a");
        // With scan-first loading enabled, the first stop keeps the states its shipments arrived
        // with, so unscanned ones stay open. In every other case, shipments without a state start
        // as 530, countOpenShipmentsForScan finds none open, and the stop info task is enabled.
        Integer initialState = isScanFirstLoadingEnabled() && sortOrder == 1 ?
                null : 530;
        /*"530" - loaded.  "535" - Teilverl.  "540" - Nicht verl.*/


        List<Consignment> consignments = createConsignments(cf_tp, Shipment.SHIPMENT_TYPE_LOADING, initialState);
        int numOpenConsignments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        // Tasks are chained through predecessor ids: start loading follows arrival, and transport
        // and stop info follow start loading.
        Task tArrival = createTaskArrived(docRef, alreadyAckedSids);
        tasks.add(tArrival);

        Task tUload = createTaskStartLoading(docRef, alreadyAckedSids, tArrival.getUniqueId(), initialState);
        tasks.add(tUload);

        Task tTransportTask = createTaskTransport(docRef, alreadyAckedSids, null, false, 0, tUload.getUniqueId());
        tasks.add(tTransportTask);

        Task tReportDamage = createTaskGoodsDamageReport(docRef, cf_tp, alreadyAckedSids, itemNo, tourItemNo);
        tasks.add(tReportDamage);

        Task tinfo = createTaskStopInfo(cf_tp, docRef, alreadyAckedSids, tUload.getUniqueId(), null);
        if (numOpenConsignments > 0)
        {
            tinfo.setTaskDisabled(true);
            tinfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        }
        else
        {
            tinfo.setTaskDisabled(false);
            tinfo.setTaskDisabledStrRes(0);
        }
        tasks.add(tinfo);

        // Address and contact values come from DocTp and show n/a when absent.
        String stopName = cf_tp.findValueAsString("DocTp/171", "n/a");
        String stopStreet = cf_tp.findValueAsString("DocTp/172", "n/a");
        String stopPostcode = cf_tp.findValueAsString("DocTp/175", "n/a");
        String stopCity = cf_tp.findValueAsString("DocTp/177", "n/a");
        String stopCountry = cf_tp.findValueAsString("DocTp/174", "n/a");
        String contactPhone = cf_tp.findValueAsString("DocTp/27_35", "n/a");
        String contactName = cf_tp.findValueAsString("DocTp/27_34", "n/a");
        String startDateTime = cf_tp.findValueAsString("DocTp/178", "n/a");
        String endDateTime = cf_tp.findValueAsString("DocTp/27_49", "n/a");
        String priority = cf_tp.findValueAsString("DocTp/27_32", "0");
        String prioritySecondField = cf_tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String priorityNote = "";

        // Codes 1, 2, 3 and 11 append the HTML-encoded time from field 27_33 to their label, and
        // 5, 6 and 12 use fixed texts. Any other code shows no priority icon and an empty note.
        // Collect stops use the a variants of the texts for 5, 6 and 12.
        if (priority.equals("1")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("2")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("3")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (priority.equals("11")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            priorityIcon = 0;
        }

        // Stops with temperature ranges show the snowflake icon and the range lines as the second
        // priority note, and the note HTML then holds only the heading. Stops without ranges get
        // the no-specification text in the note and no second note.
        String notificationText2 = getTempRangeText(consignments);
        int priorityIcon2 = StringUtils.isEmpty(notificationText2) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String jobDescription = cf_tp.findValueAsString("DocTp/182","");
        // Every dynamic value is HTML-encoded before it is placed into the markup.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>" +
                mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
                mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(startDateTime) + "<br>" +
                mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(endDateTime) + "<br>";

        if (!StringUtils.isEmpty(jobDescription))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                    TextUtils.htmlEncode(jobDescription).replace("\n","<br>");
        }

        if (!StringUtils.isEmpty(notificationText2))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        }
        else
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            notificationText2 = null;
        }

        // Coordinates come from DocTp 188 and 187; element 0 becomes the latitude and element 1
        // the longitude.
        Double[] coords = parseLatLonFromTokens(cf_tp, "DocTp/188", "DocTp/187");

        String infoLink = cf_tp.findValueAsString("DocTp/27_56", "");

        /* Register stop-context and assign initial and possible shipment states */

        StopContext stopctx = new StopContext(mState,
                Long.parseLong(docRef),
                tourUniqueId,
                30, mCustomStopStatusChangeCallback, itemNo);


        // The StopContext is registered before the TourStop exists; setStop at the end links the
        // two. mCustomStopStatusChangeCallback handles the stop's driver actions.
        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(cf_tp);

        stopctx.setProblemCheckList(problemChecklist);
        mState.stopContexts.put(docRef, stopctx);
        TourStop stop = new TourStop();


        stop.setUniqueId(docRef);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setStopSubType(null);
        stop.setItemNo(itemNo);
        stop.setName(stopName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostcode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coords[0]);
        stop.setLng(coords[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(jobDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopctx.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(priorityIcon);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIcon2ResId(priorityIcon2);
        stop.setPriorityNote2(notificationText2);
        stop.setShipments(null);
        stop.setInfoLink(infoLink);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        // Consignments count as ready once ack 10 has been sent, as long as the stop info task is
        // not yet done.
        stop.setAreConsignmentsReady(areConsignmentsReady(alreadyAckedSids, tinfo.getState()));

        // Loading state codes the driver can assign to a shipment, starting with the open state 0.
        ShipmentStates states = new ShipmentStates();
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(states);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop.setOpenConsignmentsAfterTask(tUload.getUniqueId());

        stopctx.setStop(stop);

        return stop;
    }

    /**
     * Builds a delivery stop like type 30, with unloading tasks and shipments that default to 600.
     * The stop info task also receives the consignments together with 600 and 640 so that it can
     * show how many shipments are in state 600, and field 27_38 decides its deposit and hard copy
     * items.
     */
    private TourStop createTourStopForJobtyp31(int sortOrder, FvDataList cf_tp, FvDataList cf_tpAcks, String tourUniqueId, String tourItemNo) throws FvDataException {
        String docRef = cf_tp.getFeature();
        String jobStateId = cf_tp.getItemOrThrow("tpStateID").getValue();
        String appState = cf_tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> alreadyAckedSids = getAcksThatAreAlreadySent(cf_tpAcks);
        String itemNo = cf_tp.findValueAsString("tpItemNo", "n/a");
        // Always 600, so no shipment of this stop stays open and the stop info task starts
        // enabled.
        Integer initialState = 600;

        /*
        "600" - unloaded
        "640" - partialy unloaded
        "650" - did not unload
   */
        List<Consignment> consignments = createConsignments(cf_tp, Shipment.SHIPMENT_TYPE_UNLOADING, initialState);
        int numOpenConsignments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        Task tArrival = createTaskArrived(docRef, alreadyAckedSids);
        tasks.add(tArrival);

        Task tUload = createTaskStartUnloading(docRef, alreadyAckedSids, tArrival.getUniqueId());
        tasks.add(tUload);


        Task tTransportTask = createTaskTransport(docRef, alreadyAckedSids, null, false, 0, tUload.getUniqueId());
        tasks.add(tTransportTask);

        Task tReportDamage = createTaskGoodsDamageReport(docRef, cf_tp, alreadyAckedSids, itemNo, tourItemNo);
        tasks.add(tReportDamage);

        // Passed on as logFile: any value other than "4" adds the deposit checkbox, and "1" adds
        // the signed hard copy box. Defaults to "0".
        String notificationText = cf_tp.findValueAsString("DocTp/27_38", "0");
        Task tinfo = createTaskStopInfo(cf_tp, docRef, alreadyAckedSids, tUload.getUniqueId(), notificationText, consignments, 600, 640);
        if (numOpenConsignments > 0)
        {
            tinfo.setTaskDisabled(true);
            tinfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        }
        else
        {
            tinfo.setTaskDisabled(false);
            tinfo.setTaskDisabledStrRes(0);
        }

        tasks.add(tinfo);


        // Delivery stops read their address from DocTp 165 to 170 and their contact from 27_36 and
        // 27_37, unlike collect stops.
        String stopName = cf_tp.findValueAsString("DocTp/165", "n/a");
        String stopStreet = cf_tp.findValueAsString("DocTp/166", "n/a");
        String stopPostcode = cf_tp.findValueAsString("DocTp/169", "n/a");
        String stopCity = cf_tp.findValueAsString("DocTp/170", "n/a");
        String stopCountry = cf_tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = cf_tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = cf_tp.findValueAsString("DocTp/27_36", "n/a");
        String startDateTime = cf_tp.findValueAsString("DocTp/190", "n/a");
        String endDateTime = cf_tp.findValueAsString("DocTp/27_50", "n/a");
        String priority = cf_tp.findValueAsString("DocTp/27_32", "0");
        String prioritySecondField = cf_tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String priorityNote = "";

        // Delivery stops use the z variants of the texts for codes 5, 6 and 12.
        if (priority.equals("1")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("2")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("3")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (priority.equals("11")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityIcon = 0;
        }

        String notificationText2 = getTempRangeText(consignments);
        int priorityIcon2 = StringUtils.isEmpty(notificationText2) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;


        String jobDescription = cf_tp.findValueAsString("DocTp/182","");
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" +
                mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
                mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(startDateTime) + "<br>" +
                mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(endDateTime) + "<br>";

        if (!StringUtils.isEmpty(jobDescription))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                    TextUtils.htmlEncode(jobDescription).replace("\n","<br>");
        }

        if (!StringUtils.isEmpty(notificationText2))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        }
        else
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            notificationText2 = null;
        }

        // Delivery coordinates come from DocTp 185 and 183.
        Double[] coords = parseLatLonFromTokens(cf_tp, "DocTp/185", "DocTp/183");

        String infoLink = cf_tp.findValueAsString("DocTp/27_56", "");


        /* Register stop-context and assign initial and possible shipment states */
        StopContext stopctx = new StopContext(mState,
                Long.parseLong(docRef),
                tourUniqueId,
                31, mCustomStopStatusChangeCallback, itemNo);

        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(cf_tp);

        stopctx.setProblemCheckList(problemChecklist);
        mState.stopContexts.put(docRef, stopctx);
        TourStop stop = new TourStop();

        stop.setUniqueId(docRef);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setStopSubType(null);
        stop.setItemNo(itemNo);
        stop.setName(stopName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostcode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coords[0]);
        stop.setLng(coords[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(jobDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopctx.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(priorityIcon);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIcon2ResId(priorityIcon2);
        stop.setPriorityNote2(notificationText2);
        stop.setShipments(null);
        stopctx.setStop(stop);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(alreadyAckedSids, tinfo.getState()));
        stop.setInfoLink(infoLink);

        ShipmentStates states = new ShipmentStates();
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop.setPossibleShipmentStates(states);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop.setOpenConsignmentsAfterTask(tUload.getUniqueId());
        return stop;
    }

    /**
     * Counts the shipments still in status 0 across all consignments; a null list, or a
     * consignment without shipments, counts as none.
     */
    private int countOpenShipmentsForScan(List<Consignment> consignments)
    {
        int numOpenShipments = 0;
        if (consignments != null)
        {
            for (Consignment cs : consignments)
            {
                if (cs.getShipments() != null)
                {
                    for (Shipment shipment : cs.getShipments())
                    {
                        if (shipment.getStatus() == 0)
                        {
                            numOpenShipments++;
                        }
                    }
                }

            }
        }

        return numOpenShipments;
    }


    /**
     * Builds a collect stop for additional shipments: the same tasks as type 30, but shipments
     * keep the states they arrived with, and added shipments get the loading type.
     */
    @SuppressWarnings("unused")
    private TourStop createTourStopForJobtyp32(int sortOrder, FvDataList jobData, FvDataList acknowledgeDataList, String tourId, String tourItemNo) throws FvDataException {
        String jobId = jobData.getFeature();
        String jobStateIdStr = jobData.getItemOrThrow("tpStateID").getValue();
        String appJobState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acknowledgeDataList);
        String jobItemNo = jobData.findValueAsString("tpItemNo", "n/a");
        // No initial state is given, so shipments without a state stay open and keep the stop info
        // task disabled until they are scanned.
        List<Consignment> consignments = createConsignments(jobData, Shipment.SHIPMENT_TYPE_LOADING, null);
        int cntOpenShipments = countOpenShipmentsForScan(consignments);
        ArrayList<Task> tasks = new ArrayList<>();
        // Arrived
        Task taskArrived = createTaskArrived(jobId, acksThatAreAlreadySent);
        tasks.add(taskArrived);
        // Loading
        Task taskStartLoading = createTaskStartLoading(jobId, acksThatAreAlreadySent, taskArrived.getUniqueId(), null);
        tasks.add(taskStartLoading);
        // Transport
        tasks.add(createTaskTransport(jobId, acksThatAreAlreadySent, null, false, 0, taskStartLoading.getUniqueId()));
        // Report Goods Damage
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobId, jobData, acksThatAreAlreadySent, jobItemNo, tourItemNo);
        tasks.add(taskGoodsDamageReport);
        // Current Shipments / Stop Information, disabled while shipments are still open for scanning
        Task taskStopInfo = createTaskStopInfo(jobData, jobId, acksThatAreAlreadySent, taskStartLoading.getUniqueId(), null);
        if (cntOpenShipments > 0) {
            taskStopInfo.setTaskDisabled(true);
            taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskStopInfo.setTaskDisabled(false);
            taskStopInfo.setTaskDisabledStrRes(0);
        }
        tasks.add(taskStopInfo);
        // Information of stop
        String docTp = "DocTp";
        String addrName = jobData.findValueAsString(docTp + "/171","n/a");
        String addrStreet = jobData.findValueAsString(docTp + "/172","n/a");
        String addrPostcode = jobData.findValueAsString(docTp + "/175","n/a");
        String addrCity = jobData.findValueAsString(docTp + "/177","n/a");
        String addrCountry = jobData.findValueAsString(docTp + "/174","n/a");
        String addrPhone = jobData.findValueAsString(docTp + "/27_35","n/a");
        String addrContact = jobData.findValueAsString(docTp + "/27_34","n/a");
        String addrSchedStart = jobData.findValueAsString(docTp + "/178","n/a");
        String addrSchedEnd = jobData.findValueAsString(docTp + "/27_49","n/a");
        String addrPrioId = jobData.findValueAsString(docTp + "/27_32","0");
        String addrPrioGivenTime = jobData.findValueAsString(docTp + "/27_33","");
        String prioTxtHtml = "";
        int prioIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        if (addrPrioId.equals("1")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("2")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("3")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("5")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (addrPrioId.equals("6")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (addrPrioId.equals("11")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("12")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            prioTxtHtml = "";
            prioIcon = 0;
        }
        String tempRange = getTempRangeText(consignments);
        int prioIcon2 = StringUtils.isEmpty(tempRange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;
        String consignmentsTxtHtml = jobData.findValueAsString(docTp + "/182","");

        String jobInfoTxtHtml =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect_addship) + "</font></big><br><br>"
                        + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(addrContact) + "<br>"
                        + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(addrPhone) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(addrSchedStart) + "<br>"
                        + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(addrSchedEnd) + "<br>";
        if (!StringUtils.isEmpty(consignmentsTxtHtml)) {
            // The text must be HTML-encoded before newlines become <br>, or the inserted tags
            // would be escaped as well; "a<b\nc" becomes "a&lt;b<br>c".
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(consignmentsTxtHtml).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(tempRange)) {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRange = null;
        }
        Double[] jobPos = parseLatLonFromTokens(jobData, docTp + "/188", docTp + "/187");
        String infoLink = jobData.findValueAsString(docTp + "/27_56", "");

        // Registered under the job id, which replaces any earlier context for the same job.
        StopContext context = new StopContext(mState, Long.parseLong(jobId), tourId, 32, mCustomStopStatusChangeCallback, jobItemNo);
        context.setProblemCheckList(createProblemChecklist(jobData));
        mState.stopContexts.put(jobId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        stop.setStopType(mContext.getString(R.string.job_collect_addship));
        stop.setStopSubType(null);
        stop.setItemNo(jobItemNo);
        stop.setName(addrName);
        stop.setStreet(addrStreet);
        stop.setPostcode(addrPostcode);
        stop.setCity(addrCity);
        stop.setCountry(addrCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(jobPos[0]);
        stop.setLng(jobPos[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(consignmentsTxtHtml);
        stop.setNoteHtml(jobInfoTxtHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appJobState, TourStop.State.OPEN));
        stop.setStateText(this.jobStateToText(jobStateIdStr));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioIcon);
        stop.setPriorityNote(prioTxtHtml);
        stop.setPriorityIcon2ResId(prioIcon2);
        stop.setPriorityNote2(tempRange);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setInfoLink(infoLink);

        ShipmentStates possibleStates = new ShipmentStates();
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
        context.setStop(stop);
        return (stop);
    }

    /**
     * Builds a type 34 stop: loading tasks and states as in type 32, the collect stop type with
     * the scan subtype, and a note headed with the deliver and scan labels.
     */
    @SuppressWarnings("unused")
    private TourStop createTourStopForJobtyp34(int sortOrder, FvDataList jobData, FvDataList acknowledgeDataList, String tourId, String tourItemNo) throws FvDataException {
        String jobId = jobData.getFeature();
        String jobStateIdStr = jobData.getItemOrThrow("tpStateID").getValue();
        String appJobState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acknowledgeDataList);
        String jobItemNo = jobData.findValueAsString("tpItemNo", "n/a");
        List<Consignment> consignments = createConsignments(jobData, Shipment.SHIPMENT_TYPE_LOADING, null);
        int cntOpenShipments = countOpenShipmentsForScan(consignments);
        ArrayList<Task> tasks = new ArrayList<>();
        // Arrived
        Task taskArrived = createTaskArrived(jobId, acksThatAreAlreadySent);
        tasks.add(taskArrived);
        // Loading
        Task taskStartLoading = createTaskStartLoading(jobId, acksThatAreAlreadySent, taskArrived.getUniqueId(), null);
        tasks.add(taskStartLoading);
        // Transport
        tasks.add(createTaskTransport(jobId, acksThatAreAlreadySent, null, false, 0, taskStartLoading.getUniqueId()));
        // Report Goods Damage
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobId, jobData, acksThatAreAlreadySent, jobItemNo, tourItemNo);
        tasks.add(taskGoodsDamageReport);
        // Current Shipments / Stop Information, disabled while shipments are still open for scanning
        Task taskStopInfo = createTaskStopInfo(jobData, jobId, acksThatAreAlreadySent, taskStartLoading.getUniqueId(), null);
        if (cntOpenShipments > 0) {
            taskStopInfo.setTaskDisabled(true);
            taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskStopInfo.setTaskDisabled(false);
            taskStopInfo.setTaskDisabledStrRes(0);
        }
        tasks.add(taskStopInfo);
        // Information of stop
        String docTp = "DocTp";
        String addrName = jobData.findValueAsString(docTp + "/171","n/a");
        String addrStreet = jobData.findValueAsString(docTp + "/172","n/a");
        String addrPostcode = jobData.findValueAsString(docTp + "/175","n/a");
        String addrCity = jobData.findValueAsString(docTp + "/177","n/a");
        String addrCountry = jobData.findValueAsString(docTp + "/174","n/a");
        String addrPhone = jobData.findValueAsString(docTp + "/27_35","n/a");
        String addrContact = jobData.findValueAsString(docTp + "/27_34","n/a");
        String addrSchedStart = jobData.findValueAsString(docTp + "/178","n/a");
        String addrSchedEnd = jobData.findValueAsString(docTp + "/27_49","n/a");
        String addrPrioId = jobData.findValueAsString(docTp + "/27_32","0");
        String addrPrioGivenTime = jobData.findValueAsString(docTp + "/27_33","");
        String prioTxtHtml = "";
        int prioIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        if (addrPrioId.equals("1")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("2")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("3")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("5")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (addrPrioId.equals("6")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (addrPrioId.equals("11")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("12")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            prioTxtHtml = "";
            prioIcon = 0;
        }
        String tempRange = getTempRangeText(consignments);
        int prioIcon2 = StringUtils.isEmpty(tempRange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;
        String consignmentsTxtHtml = jobData.findValueAsString(docTp + "/182","");

        String jobInfoTxtHtml =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + " " + mContext.getString(R.string.lc_job_with_scan) + "</font></big><br><br>"
                        + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(addrContact) + "<br>"
                        + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(addrPhone) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(addrSchedStart) + "<br>"
                        + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(addrSchedEnd) + "<br>";
        if (!StringUtils.isEmpty(consignmentsTxtHtml)) {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(consignmentsTxtHtml).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(tempRange)) {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRange = null;
        }
        Double[] jobPos = parseLatLonFromTokens(jobData, docTp + "/188", docTp + "/187");
        String infoLink = jobData.findValueAsString(docTp + "/27_56", "");

        StopContext context = new StopContext(mState, Long.parseLong(jobId), tourId, 34, mCustomStopStatusChangeCallback, jobItemNo);
        context.setProblemCheckList(createProblemChecklist(jobData));
        mState.stopContexts.put(jobId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        // The stop type text is job_collect, which completeTourStop treats as a collect stop, so
        // shipments still open are reported there as 530.
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        stop.setItemNo(jobItemNo);
        stop.setName(addrName);
        stop.setStreet(addrStreet);
        stop.setPostcode(addrPostcode);
        stop.setCity(addrCity);
        stop.setCountry(addrCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(jobPos[0]);
        stop.setLng(jobPos[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(consignmentsTxtHtml);
        stop.setNoteHtml(jobInfoTxtHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appJobState, TourStop.State.OPEN));
        stop.setStateText(this.jobStateToText(jobStateIdStr));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioIcon);
        stop.setPriorityNote(prioTxtHtml);
        stop.setPriorityIcon2ResId(prioIcon2);
        stop.setPriorityNote2(tempRange);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
        stop.setInfoLink(infoLink);

        ShipmentStates possibleStates = new ShipmentStates();
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
        context.setStop(stop);
        return (stop);
    }


    /**
     * Builds a delivery stop with scanning: unloading tasks and states as in type 31, but
     * shipments without a state stay open until they are scanned.
     */
    private TourStop createTourStopForJobtyp33(int sort, FvDataList stop, FvDataList ackDocument,
                                               String tourUniqueId, String tourItemNo) throws FvDataException {
        String stopUniqueId = stop.getFeature();
        String tpStateID = stop.getItemOrThrow("tpStateID").getValue();
        String tpAppState = stop.getValueAsString("tpAppState",  TourStop.State.OPEN.name());
        Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(ackDocument);
        String jobNo = stop.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(stop, Shipment.SHIPMENT_TYPE_UNLOADING, null);
        int openShipmentsCount = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        Task arrivedTask = createTaskArrived(stopUniqueId, acksAlreadySent);
        tasks.add(arrivedTask);

        Task startUnloadingTask = createTaskStartUnloading(stopUniqueId, acksAlreadySent, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);

        Task transportTask = createTaskTransport(stopUniqueId, acksAlreadySent, null,
                false, 0, startUnloadingTask.getUniqueId());
        tasks.add(transportTask);

        Task createTaskGoodsDamageReport = createTaskGoodsDamageReport(stopUniqueId, stop, acksAlreadySent, jobNo, tourItemNo);
        tasks.add(createTaskGoodsDamageReport);

        // Field 27_38 again decides which deposit and hard copy items the stop info checklist
        // offers.
        String shipmentListShipViaClient = stop.findValueAsString("DocTp/27_38", "0");
        Task stopInfoTask = createTaskStopInfo(stop, stopUniqueId, acksAlreadySent,
                startUnloadingTask.getUniqueId(), shipmentListShipViaClient, consignments, 600, 640);

        if (openShipmentsCount > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        tasks.add(stopInfoTask);

        String name = stop.findValueAsString("DocTp/165", "n/a");
        String street = stop.findValueAsString("DocTp/166", "n/a");
        String zipCode = stop.findValueAsString("DocTp/169", "n/a");
        String city = stop.findValueAsString("DocTp/170", "n/a");
        String country = stop.findValueAsString("DocTp/168", "n/a");
        String contactPhoneNo = stop.findValueAsString("DocTp/27_37", "n/a");
        String contactName = stop.findValueAsString("DocTp/27_36", "n/a");
        String tp90 = stop.findValueAsString("DocTp/190", "n/a");
        String tpPlanEnd = stop.findValueAsString("DocTp/27_50", "n/a");
        String tp97 = stop.findValueAsString("DocTp/27_32", "0");
        String tp98 = stop.findValueAsString("DocTp/27_33", "");

        String priorityNote;
        int priorityIconRes = eu.ralvara.app.R.drawable.ic_priority_time;

        if (tp97.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (tp97.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (tp97.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityNote = "";
            priorityIconRes = 0;
        }

        String tempRangeStr = getTempRangeText(consignments);
        int priority2IconResId = StringUtils.isEmpty(tempRangeStr) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String shortDescription = stop.findValueAsString("DocTp/182", "");

        String description =
                "<big><font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.job_deliver) + " " + mContext.getString(R.string.lc_job_with_scan) +
                        "</font></big><br><br>" +
                        mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                        mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhoneNo) + "<br><br>" +
                        mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tp90) + "<br>" +
                        mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpPlanEnd) + "<br>";

        if (!StringUtils.isEmpty(shortDescription)) {
            // The text is HTML-encoded before newlines become <br>, so the inserted tags are not
            // escaped. Doing the replace first would show a literal "&lt;br&gt;".
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) +
                    "</font></big> <br> <br>" + TextUtils.htmlEncode(shortDescription).replace("\n", "<br>");
        }
        if(!StringUtils.isEmpty(tempRangeStr)) {
            description += "<br><big><font color=\""+mTitleColor+"\">"+
                    mContext.getString(R.string.frigo_temperaturbereich)+
                    "</font></big>";
        } else {
            description += "<br><big><font color=\""+mTitleColor+"\">"+
                    mContext.getString(R.string.frigo_temperaturbereich)+
                    "</font></big> <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRangeStr=null;

        }

        Double[] latLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String infoLink = stop.findValueAsString("DocTp/27_56", "");

        // Type 33 stops carry the job_deliver stop type, so completeTourStop reports their
        // unscanned shipments as 600.
        StopContext stopContext = new StopContext(
                mState,
                Long.parseLong(stopUniqueId),
                tourUniqueId,
                33,
                mCustomStopStatusChangeCallback,
                jobNo
        );
        stopContext.setProblemCheckList(createProblemChecklist(stop));
        mState.stopContexts.put(stopUniqueId, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(stopUniqueId);
        tourStop.setStopType(mContext.getString(R.string.job_deliver));
        tourStop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        tourStop.setItemNo(jobNo);
        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(zipCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(shortDescription);
        tourStop.setNoteHtml(description);
        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sort);
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());
        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIconRes);
        tourStop.setPriorityNote(priorityNote);
        tourStop.setPriorityIcon2ResId(priority2IconResId);
        tourStop.setPriorityNote2(tempRangeStr);
        tourStop.setShipments(null);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        tourStop.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, stopInfoTask.getState()));
        tourStop.setInfoLink(infoLink);

        ShipmentStates shipmentStates = new ShipmentStates();
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));

        tourStop.setPossibleShipmentStates(shipmentStates);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        tourStop.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        stopContext.setStop(tourStop);

        return tourStop;
    }

    /**
     * Builds a delivery stop that accepts additional shipments: like type 33, but the job number
     * loses its prefix for display and for the StopContext, and added shipments get the unloading
     * type.
     */
    private TourStop createTourStopForJobtyp35(int sort, FvDataList stop, FvDataList ackDocument, String tourUniqueId, String tourItemNo) throws FvDataException {

        String stopUniqueId = stop.getFeature();
        String tpStateID = stop.getItemOrThrow("tpStateID").getValue();
        String tpAppState = stop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(ackDocument);
        String jobNo = stop.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(stop, Shipment.SHIPMENT_TYPE_UNLOADING, null);
        int openShipmentsCount = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        Task arrivedTask = createTaskArrived(stopUniqueId, acksAlreadySent);
        tasks.add(arrivedTask);

        Task startUnloadingTask = createTaskStartUnloading(stopUniqueId, acksAlreadySent, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);

        Task transportTask = createTaskTransport(stopUniqueId, acksAlreadySent, null,
                false, 0, startUnloadingTask.getUniqueId());
        tasks.add(transportTask);

        Task createTaskGoodsDamageReport = createTaskGoodsDamageReport(stopUniqueId, stop, acksAlreadySent, jobNo, tourItemNo);
        tasks.add(createTaskGoodsDamageReport);

        String shipmentListShipViaClient = stop.findValueAsString("DocTp/27_38", "0");
        Task stopInfoTask = createTaskStopInfo(stop, stopUniqueId,
                acksAlreadySent, startUnloadingTask.getUniqueId(), shipmentListShipViaClient,
                consignments, 600, 640);
        if (openShipmentsCount > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        tasks.add(stopInfoTask);

        // The shortened number serves as both the stop's item number and the StopContext's, so
        // problem reports and completion metadata carry it too.
        String jobNoWithoutPrefix = RendererUtils.cutPrefixFromJobNumber(jobNo);
        String name = stop.findValueAsString("DocTp/165", "n/a");
        String street = stop.findValueAsString("DocTp/166", "n/a");
        String zipCode = stop.findValueAsString("DocTp/169", "n/a");
        String city = stop.findValueAsString("DocTp/170", "n/a");
        String country = stop.findValueAsString("DocTp/168", "n/a");
        String contactPhoneNo = stop.findValueAsString("DocTp/27_37", "n/a");
        String contactName = stop.findValueAsString("DocTp/27_36", "n/a");
        String tp90 = stop.findValueAsString("DocTp/190", "n/a");
        String tpPlanEnd = stop.findValueAsString("DocTp/27_50", "n/a");
        String tp97 = stop.findValueAsString("DocTp/27_32", "0");
        String tp98 = stop.findValueAsString("DocTp/27_33", "");

        String priorityNote;
        int priorityIconRes = eu.ralvara.app.R.drawable.ic_priority_time;

        if (tp97.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (tp97.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (tp97.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityNote = "";
            priorityIconRes = 0;
        }

        String tempRangeStr = getTempRangeText(consignments);
        int priority2IconResId = StringUtils.isEmpty(tempRangeStr) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String shortDescription = stop.findValueAsString("DocTp/182", "");

        String description =
                "<big><font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.lc_delivery_addship) +
                        "</font></big><br><br>" +
                        mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) +
                        "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhoneNo) + "<br><br>" +
                        mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tp90) + "<br>" +
                        mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpPlanEnd) + "<br>";

        if (!StringUtils.isEmpty(shortDescription)) {
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) +
                    "</font></big> <br> <br>" + TextUtils.htmlEncode(shortDescription).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(tempRangeStr)) {
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.frigo_temperaturbereich) +
                    "</font></big>";
        } else {
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.frigo_temperaturbereich) +
                    "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRangeStr = null;
        }

        Double[] latLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String infoLink = stop.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(
                mState,
                Long.parseLong(stopUniqueId),
                tourUniqueId,
                35,
                mCustomStopStatusChangeCallback,
                jobNoWithoutPrefix
        );
        stopContext.setProblemCheckList(createProblemChecklist(stop));
        mState.stopContexts.put(stopUniqueId, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(stopUniqueId);
        tourStop.setStopType(mContext.getString(R.string.lc_delivery_addship));
        tourStop.setStopSubType(null);
        tourStop.setItemNo(jobNoWithoutPrefix);
        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(zipCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(shortDescription);
        tourStop.setNoteHtml(description);
        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sort);
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());
        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIconRes);
        tourStop.setPriorityNote(priorityNote);
        tourStop.setPriorityIcon2ResId(priority2IconResId);
        tourStop.setPriorityNote2(tempRangeStr);
        tourStop.setShipments(null);
        stopContext.setStop(tourStop);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        tourStop.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, stopInfoTask.getState()));
        tourStop.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);
        tourStop.setInfoLink(infoLink);

        ShipmentStates shipmentStates = new ShipmentStates();
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));

        tourStop.setPossibleShipmentStates(shipmentStates);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        tourStop.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        return tourStop;
    }

    /**
     * Creates the start loading task. Its ack document records only the default shipment state in
     * field 170, e.g. "defaultShipmentState=530", or "-" when shipments keep the states they
     * arrived with.
     */
    Task createTaskStartLoading(
            String stopUniqueId,
            Set<Integer> acksAlreadySent,
            String predecessor,
            final Integer defaultShipmentState) {
        TaskContext taskContext = new TaskContext(
                mState,
                "start_loading",
                Long.parseLong(stopUniqueId),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                new AckDocumentFormatter() {
                    @Override
                    public FvDataList createAckDocument(
                            int ack,
                            ArrayList<ChecklistItem> checkListA,
                            ArrayList<ChecklistItem> checkListB,
                            ArrayList<ChecklistItem> checkListC) {
                        FvDataList doc = new FvDataList("Doc");
                        doc.insertItem(new FvDataString("170", "defaultShipmentState=" +
                                (defaultShipmentState != null ? defaultShipmentState.toString() : "-")));
                        return doc;
                    }
                }
        );

        // The TaskContext, built with 10 for its ack numbers, derives the task state from the acks
        // already sent.
        int state = taskContext.getTaskState(acksAlreadySent);

        Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                state,
                mContext.getString(R.string.loading_start),
                "",
                ""
        );

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        // A null predecessor leaves the task unchained.
        if (predecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessor);
            task.setPredecessors(predecessors);
        }

        // Registered under its task id, where checklist actions and status callbacks find it.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Same as createTaskStartLoading, but with the default formatter and the unloading label.
     */
    Task createTaskStartUnloading(String stopUniqueId, Set<Integer> acksAlreadySent, String predecessor) {
        TaskContext taskContext = new TaskContext(
                mState,
                "start_unloading",
                Long.parseLong(stopUniqueId),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                mAckDocumentFormatter
        );
        int state = taskContext.getTaskState(acksAlreadySent);

        Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                state,
                mContext.getString(R.string.unloading_start),
                "",
                ""
        );
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (predecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessor);
            task.setPredecessors(predecessors);
        }

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Returns false when the stop info task is in state 3. Otherwise returns true only if ack 10,
     * the number the start loading and unloading contexts are built with, is in the sent set; a
     * null set also gives false.
     */
    protected boolean areConsignmentsReady(Set<Integer> acksAlreadySent, int tasStopStateInfoState) {
        if (tasStopStateInfoState == 3) return false;
        return acksAlreadySent != null && acksAlreadySent.contains(10);
    }

    /**
     * Returns the goods damage report task. The context stored under jobId/goods_damage is reused
     * so entered values survive a rebuild, and a reused context only has its names and dropdown
     * options localized again.
     */
    private Task createTaskGoodsDamageReport(String stopUniqueId, FvDataList stop, Set<Integer> acksAlreadySent, String jobNo, String tourItemNo) {
        Task task = null;
        TaskContext taskContext = null;
        if (mState.taskContexts.containsKey(stopUniqueId + "/goods_damage")) {
            taskContext = mState.taskContexts.get(stopUniqueId + "/goods_damage");
            ArrayList<ChecklistItem> tmpCheckList = taskContext != null ? taskContext.getChecklist() : null;
            updateCheckListStringsGoodDamageReport(tmpCheckList);
        } else {
            taskContext = createTaskContextGoodsDamageReport(stopUniqueId, stop, jobNo, tourItemNo);
            mState.taskContexts.put(stopUniqueId + "/goods_damage", taskContext);
        }
        int taskState;
        // Ack 12 is the number this context is built with and the ack name its completion passes
        // on. Once it has been sent, the checklist is emptied and the task is shown as done.
        if (acksAlreadySent.contains(12)) {
            if (taskContext != null)
                // remove checklist for task state done
                taskContext.setCheckList(new ArrayList<ChecklistItem>());
            taskState = 3;
        } else {
            taskState = 1;
        }
        // Task description: the driver label, then the name from the personalization preferences
        // with the driver id in parentheses.
        String completeReportText =(mContext!=null ?mContext.getResources().getString(R.string.refuel_driver_name)+": ":"")+getPreferenceDriverName()+" ("+getPreferenceDriverId()+")";
        if (taskContext != null) {
            task = taskContext.createTask(
                    128,
                    Task.Mode.CONFIRM_COMPLETE,
                    taskState,
                    mContext.getString(R.string.drvtask_lc_gr_goods_damage_report),
                    completeReportText,
                    ""
            );
        }

        if (task != null) {
            task.setSuppressProblems(true);
            task.setCompulsory(false);
        }
        return task;
    }


    /**
     * Creates the goods damage context and its nine checklist items. The status callback sends the
     * started, completed, error and suspended acks for states 2, 3, 99 and 4. Completion uses
     * mAckDocumentFormatterGoodsDmgReport, with the tour item number and the job number as ids and
     * "12" in the driver id slot.
     */
    private TaskContext createTaskContextGoodsDamageReport(@NonNull String jobId, @NonNull FvDataList logistpoint, String jobNo, String tourItemNo) {
        TaskContext taskContext = new TaskContext(mState, "goods_damage", Long.parseLong(jobId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext tc, int newState) {
                FvDataList ackDocument = null;
                String eventTs = null;

                switch (newState) {
                    case 2:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackStarted), tc.createAckDocument(newState), null);
                        break;

                    case 3:
                        if (mAckDocumentFormatterGoodsDmgReport != null) {
                            ackDocument = mAckDocumentFormatterGoodsDmgReport.createAckDocument(newState, tc.getChecklist(), null, null, tourItemNo, jobNo, null, "12");
                            if (ackDocument != null) {
                                FvDataString x1 = ackDocument.findItem("extEventTime", FvDataString.class);
                                eventTs = x1 != null ? x1.getValue() : null;
                                sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), ackDocument.findItem("Doc", FvDataList.class), null, eventTs);
                            }
                        }
                        break;

                    case 99:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackErrors), tc.createAckDocument(newState), null);
                        break;

                    case 4:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackSuspended), tc.createAckDocument(newState), null);
                        break;
                }
                // Tour tasks return their job id; others return the stop's tour id, or -1 when no
                // StopContext exists.
                if (tc.isTourTask) {
                    return (int) tc.jobID;
                }
                StopContext stopContext = mState.stopContexts.get(String.valueOf(tc.jobID));
                return stopContext != null ? Integer.parseInt(stopContext.tourID) : -1;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // One reference for both picture and signature, with the suffixes _pho and _sig, so the
        // formatter can recover it from either item.
        String refId = StringUtils.createReferenceId();

        ArrayList<ChecklistItem> items = new ArrayList<>();
        items.add(ChecklistItem.createDummy("gr_dateTime",
            0,
            mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
            ChecklistItem.ValueType.DATE_TIME_PICKER,
            null,
            true));
        // The shipment number is prefilled from tpItemNo.
        items.add(ChecklistItem.createDummy("gr_shipmentNumber", 1, mContext.getString(R.string.shipment_number), ChecklistItem.ValueType.STRING, logistpoint.findValueAsString("tpItemNo", ""), false));
        // The first option is the starred default; the formatter maps the other six texts to
        // reason1 through reason6.
        String causeOfLossOptions[] = {
            mContext.getString(R.string.drvtask_lc_dropdwn_0)+"*",
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };
        items.add(ChecklistItem.createDummy("goods_damage_report", 2, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", causeOfLossOptions), true));
        items.add(ChecklistItem.createDummy("further_additions", 3, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, true));
        items.add(ChecklistItem.createDummy("amount_and_content", 4, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        items.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 5, mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note), ChecklistItem.ValueType.BOOLEAN, null, false));
        items.add(ChecklistItem.createDummy("location_damaged_good", 6, mContext.getString(R.string.drvtask_lc_dr_location_damaged_good), ChecklistItem.ValueType.STRING, null, true));

        ChecklistItem pictureItem = ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        pictureItem.setRefId(refId + "_pho");
        items.add(pictureItem);

        ChecklistItem signatureItem = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        signatureItem.setRefId(refId + "_sig");
        items.add(signatureItem);

        taskContext.setCheckList(items);
        return taskContext;
    }

    /** Refreshes the localized names and the dropdown options of the goods damage report items. */
    private void updateCheckListStringsGoodDamageReport(ArrayList<ChecklistItem> checkListItems) {
        // The short id is the part after the last '/', or the whole id when its '/' is the first
        // or last character; 1/goods_damage/gr_picture, for example, gives gr_picture.
        if (checkListItems != null && checkListItems.size() > 0) {
            for (ChecklistItem ci : checkListItems) {
                String fvUDVUniqueID = "";
                if (ci.getUniqueId() != null) {
                    int idx = ci.getUniqueId().lastIndexOf("/");
                    if ((idx > 0) && (idx + 1 < ci.getUniqueId().length())) {
                        fvUDVUniqueID = ci.getUniqueId().substring(idx+1);
                    }
                    else {
                        fvUDVUniqueID = ci.getUniqueId();
                    }
                }
                switch (fvUDVUniqueID) {
                    case "gr_shipmentNumber":
                        ci.setName(mContext.getString(R.string.shipment_number));
                        break;

                    case "further_additions":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks));
                        break;

                    case "gr_picture":
                        ci.setName(mContext.getString(R.string.depcheck_damage_pic));
                        break;

                    case "amount_and_content":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_amound_content));
                        break;

                    case "damage_reported_on_delivery_note":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note));
                        break;

                    case "gr_dateTime":
                        ci.setName(mContext.getString(R.string.date_and_time));
                        break;

                    case "gr_signature":
                        ci.setName(mContext.getString(R.string.signature));
                        break;

                    case "location_damaged_good":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_location_damaged_good));
                        break;

                    case "goods_damage_report":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss));
                        // Update der Wertelist
                        String optionList = ci.getValue();
                        // The selected index is kept while the texts are rebuilt: "x,y*,z" selects
                        // 1, so option 1 of the new list gets the star. A list without a star
                        // selects option 0.
                        int actSelection = 0;
                        if (optionList != null ) {
                            String[] optionsArray = optionList.split(",");
                            for (int i = 0; i < optionsArray.length; i++) {
                                if (optionsArray[i].endsWith("*")) {
                                    actSelection = i;
                                    break;
                                }
                            }
                        }
                        String causeOfLossOptions[] = {
                            mContext.getString(R.string.drvtask_lc_dropdwn_0),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
                        };
                        // Guards against a stored selection beyond the seven current options.
                        if (actSelection < causeOfLossOptions.length) {
                            causeOfLossOptions[actSelection] = causeOfLossOptions[actSelection]+"*";
                        }
                        optionList = TextUtils.join(",", causeOfLossOptions);
                        ci.setValue(optionList);
                        break;
                }
            }
        }
    }

    /**
     * Cuts at the first underscore, e.g. abc_pho gives abc. An id without an underscore, or with
     * its first underscore at position 0, is returned unchanged. trpId must not be null.
     */
    private static String extractReference(String trpId) {
        int us = trpId.indexOf('_');
        return us > 0 ? trpId.substring(0, us) : trpId;
    }

    /**
     * Entfernt unerwünschte Zeichen und verkürzt die übergebe {@code title} deutlich.
     * Der übergebenn String kann auch HTML Elemente enthalten.
     */
    private static String cleanAndShortenTitle(String title) {
        // HTML is rendered to plain text first. Colons are removed, because they separate label
        // and value in the CSV, and newlines become spaces. Anything over 30 characters is cut to
        // 27 plus "...", so a 40-character title becomes 30 characters.
        title = Html.fromHtml(title).toString();
        title = title.replace(":", "");
        title = title.replace("\n", " ");
        if (title.length() > 30) {
            title = title.substring(0, 27) + "...";
        }
        return title;
    }

    /**
     * Driver id from the default shared preferences, or an empty string when unset.
     */
    private String getPreferenceDriverId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("personalization_id", "");
    }

    /**
     * Driver name from the default shared preferences, or an empty string when unset.
     */
    private String getPreferenceDriverName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("personalization_name", "");
    }

    /**
     * Maps a job state code to display text, and unknown codes show the new-state text.
     * jobStateCode must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    @Override
    protected String jobStateToText(String jobStateCode) {
        String res;

        switch (jobStateCode) {
            case "1":
                res = mContext.getString(R.string.arrived); // ankommen/arrived
                break;

            case "6":
                res = mContext.getString(R.string.job_arrived);
                break;

            case "9":
                res = mContext.getString(R.string.waiting_start);
                break;

            case "11":
                res = mContext.getString(R.string.waiting_end);
                break;

            case "10":
                res = mContext.getString(R.string.loading_start);
                break;

            case "5":
                res = mContext.getString(R.string.loading_end);
                break;

            case "7":
                res = mContext.getString(R.string.loading_equipment);
                break;

            case "13":
                res = mContext.getString(R.string.unloading_end);
                break;

            case "14":
                res = mContext.getString(R.string.departure);
                break;

            case "15":
                res = mContext.getString(R.string.done); // erledigt/done
                break;

            case "16":
                res = mContext.getString(R.string.tourstops_label_state_aborted); // abgebrochen/aborted
                break;

            case "12":
                 res = mContext.getString(R.string.lc_label_goods_damage_report);
                 break;

            default:
                res = mContext.getString(R.string.tourstops_label_state_new);  // neu/new
        }
        return res;
    }

    /**
     * For job types 30 to 33 in state 15, ack 6 is added through addIfNotAlreadySent with
     * missingAcks. Every other type or state yields an empty list.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int taskType, Integer taskState, Set<Integer> missingAcks) {
        ArrayList<Integer> acksToSend = new ArrayList<>();

        switch (taskType) {
            case 30:
            case 31:
            case 32:
            case 33:
                if (taskState.intValue() == 15) {
                    addIfNotAlreadySent(acksToSend, 6, missingAcks);
                }
                break;
        }
        return acksToSend;
    }

    /**
     * Creates the load carrier task with the load carrier formatter defined above. Its name is
     * "transport_" plus tpUnitType, which is "transport_0" for every caller here, and it is
     * compulsory only when isUnloading is true, which no caller here passes.
     */
    private Task createTaskTransport(@NonNull String jobId, @NonNull Set<Integer> doneStates, @NonNull FvDataList logistpoint, boolean isUnloading, int tpUnitType, String taskDependedOn) {
        TaskContext tc = new TaskContext(mState, "transport_" + Integer.toString(tpUnitType), Long.parseLong(jobId), mTaskStatusChangeCallback, 0, 7, 0, 0, mAckDocumentFormatterLeclercLHM);
        int taskState = tc.getTaskState(doneStates);

        tc.setCheckList(createTransportChecklist());
        Task task = tc.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(isUnloading);

        if (taskDependedOn != null) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskDependedOn);
            task.setPredecessors(preds);
        }

        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }


    /**
     * Three counters, each starting empty; the ids lhm_EUR, lhm_ROLL and lhm_EWP yield the ack ids
     * EUR, ROLL and EWP.
     */
    private ArrayList<ChecklistItem> createTransportChecklist() {
        ArrayList<ChecklistItem> items = new ArrayList<>();
        items.add(ChecklistItem.createInstance("lhm_EUR", 0, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_ROLL", 1, mContext.getString(R.string.lc_rollcontainer), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_EWP", 2, mContext.getString(R.string.lc_one_way_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        return items;
    }

    /**
     * Returns the text after the last underscore, e.g. lhm_EUR gives EUR. An id without an
     * underscore is returned whole, and null gives ERROR.
     */
    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId) {
        String res = "ERROR";
        try {
            if (uniqueId != null) {
                int sep = uniqueId.lastIndexOf("_");
                String ackId = uniqueId.substring(sep + 1);
                res = ackId;
            }
        } catch (Exception ex) {
            res = "ERROR";
        }
        return res;
    }

    /**
     * Stop info task without a shipment summary, used by the collect stops.
     */
    private Task createTaskStopInfo(@NonNull FvDataList logistpoint, @NonNull String jobId, @NonNull Set<Integer> doneStates, String taskDependedOn_1, String logFile) {
        return createTaskStopInfo(logistpoint, jobId, doneStates, taskDependedOn_1, logFile, null, 0, 0);
    }

    /**
     * Creates the stop info task, whose completion through mDepInfoStatusChangeCallback closes the
     * stop. Once ack 15 has been sent the task is done with an empty checklist. Otherwise its
     * checklist is rebuilt from any registered jobId/dep_info context, and when consignments are
     * given, a summary counts the shipments in deliveryStatus.
     */
    private Task createTaskStopInfo(@NonNull FvDataList logistpoint, @NonNull String jobId, @NonNull Set<Integer> doneStates, String taskDependedOn_1, String logFile, List<Consignment> consignments, int deliveryStatus, int tpItemAvailCode) {
        TaskContext tc = new TaskContext(mState, "dep_info", Long.parseLong(jobId), mDepInfoStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = tc.getTaskId();
        ArrayList<ChecklistItem> items;
        String taskInfo = null;

        int taskState;
        if (doneStates.contains(15)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            taskState = 3;
        } else {
            taskState = 1;
        }
        // Only open tasks read DocTp 164 and build checklist items. If the field cannot be read,
        // the error is logged and the reference stays null.
        if (taskState == 1 && !doneStates.contains(15)) {
            String refId = null;
            try {
                FvDataList docData = (FvDataList) logistpoint.getItemOrThrow("DocTp");
                refId = docData.getItemOrThrow("164").getValue();
            } catch (Exception ex) {
                Trace.e("OT2iDemoTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ex);
            }

            // Only the first consignment is examined; createConsignments builds at most one. Three
            // shipments with two in state 600 show "2 of 3" in orange, and three of three show
            // green.
            if (consignments != null && consignments.size() > 0) {
                List<Shipment> shipmentsList = consignments.get(0).getShipments();
                int sentShipmentCount = 0;
                for (Shipment shipment : shipmentsList) {
                    if (shipment.getStatus() == deliveryStatus) {
                        sentShipmentCount++;
                    }
                }
                if (sentShipmentCount < shipmentsList.size()) {
                    taskInfo = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_orange) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size())) + "</font>";
                } else if (sentShipmentCount == shipmentsList.size()) {
                    taskInfo = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_green) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size())) + "</font>";
                } else {
                    taskInfo = mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size()));
                }
            }

            // The previous context must be read before this one is registered under the same id,
            // or its entered values would be lost.
            TaskContext logistDepInfoTask = mState.taskContexts.get(jobId + "/dep_info");
            items = createStopInfoCheckList(
            		logistDepInfoTask != null ? logistDepInfoTask.getChecklist() : null,
            		refId, logFile);
            tc.setCheckList(items);
        }
        Task task = tc.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.lc_stopinfo), "", taskInfo);
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskDependedOn_1 != null) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskDependedOn_1);
            task.setPredecessors(preds);
        }

        // The done button finishes the stop, asks for confirmation first, and is shown in the
        // accent color.
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskId, tc);
        return task;
    }

    // True if a change of the given checklist item affects the stop info summary
    private static boolean requiresStopInfoUpdate(Task task, String itemId) {
        // These three items change which items createStopInfoCheckList emits. The deposit checkbox
        // swaps the deposit and signature items, the oversized checkbox adds a text field, and the
        // signature toggles the deposit hint. Here itemId is the changed item's id.
        return task != null && task.getUniqueId().endsWith("/dep_info") && (itemId.endsWith("cb_oversized") || itemId.endsWith("cb_depo") || itemId.endsWith("signature"));
    }

    /**
     * Builds the stop info checklist and reuses existing items by short id, so their values
     * survive; the deposit choice decides between a deposit branch and a signature branch. logFile
     * is the DocTp 27_38 value on creation and null on rebuilds, so rebuilt lists contain cb_depo
     * and signedhc only if they already existed. New items are numbered from 0 by idx, while
     * reused items keep their own row numbers.
     */
    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> logistCheckList, String refId, String logFile) {
        // Dummy-Check-Liste
        int idx = 0;
        mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate == null ? "" : mDebugMsgActionsAndCreate) + " crSI:" + refId;
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        ArrayList<ChecklistItem> items = new ArrayList<>();
        ChecklistItem item;

        // Reused items have their names refreshed, so a change of language shows up.
        ChecklistItem customerItem = ChecklistItemHelper.getItemFromList(logistCheckList, "customer");
        if (customerItem != null) {
            customerItem.setName(mContext.getString(R.string.label_customer));
            items.add(customerItem);
        } else {
            customerItem = ChecklistItem.createDummy("customer", idx++, mContext.getString(R.string.label_customer), ChecklistItem.ValueType.STRING, "", true);
            items.add(customerItem);
        }

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
        // A signed stop puts a hint resource on the deposit checkbox.
        boolean signed = item != null && !StringUtils.isEmpty(item.getValue());

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_depo");
        boolean deposited = false;
        if (item != null) {
            item.setName(mContext.getString(R.string.lc_stop_deposit));
            items.add(item);
            deposited = "true".equals(item.getValue());
            item.setiResIdDisabled(signed ? R.string.lc_stop_deposit_hint : 0);
        } else {
            // New lists get the deposit checkbox unless logFile is null or "4".
            if (logFile != null && !logFile.equals("4")) {
                items.add(ChecklistItem.createDummy("cb_depo", idx++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false, signed ? R.string.lc_stop_deposit_hint : 0));
            }
        }
        String photoRefId = "depo_"+refId+"_stopinfo";
        String sigRefId = "sign_"+refId+"_stopinfo";

        // Deposit makes the customer field optional, discards any signature files already
        // captured, and asks for deposit permission, a note and up to three photos.
        if (deposited) {
            if (customerItem != null) {
                customerItem.setCompulsory(false);
            }
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
            if (item != null && !StringUtils.isEmpty(item.getValue())) {
                if (fileSendMgr != null) {
                    fileSendMgr.deleteFiles(sigRefId);
                }
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_depoCheck");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_allowed));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("cb_depoCheck", idx++, mContext.getString(R.string.lc_stop_deposit_allowed), ChecklistItem.ValueType.BOOLEAN, "false", true));
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "note_depo");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_note));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("note_depo", idx++, mContext.getString(R.string.lc_stop_deposit_note), ChecklistItem.ValueType.STRING, "", true));
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "photo_depo");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_photo));
                items.add(item);
            } else {
                ChecklistItem cli = ChecklistItem.createDummy("photo_depo", idx++, mContext.getString(R.string.lc_stop_deposit_photo), ChecklistItem.ValueType.PICTURE, "", true);
                cli.setRefId(photoRefId);
                cli.setMaxEntries(3);
                items.add(cli);
            }
        } else {
            // Without deposit, any deposit photos are discarded and a signature is required
            // instead.
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "photo_depo");
            if (item != null && !StringUtils.isEmpty(item.getValue())) {
                if (fileSendMgr != null) {
		            fileSendMgr.deleteFiles(photoRefId);
                }
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
            if (item != null) {
                item.setName(mContext.getString(R.string.signature));
                items.add(item);
            } else {
                ChecklistItem cli = ChecklistItem.createDummy("signature", idx++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, "", true);
                cli.setRefId(sigRefId);
                items.add(cli);
            }
        }
        item = ChecklistItemHelper.getItemFromList(logistCheckList, "signedhc");
        if (item != null) {
            item.setName(mContext.getString(R.string.leclerc_sign_hardcopy));
            items.add(item);
        } else if (logFile != null && logFile.equals("1")) {
            items.add(ChecklistItem.createDummy("signedhc", idx++, mContext.getString(R.string.leclerc_sign_hardcopy), ChecklistItem.ValueType.BOOLEAN, "false", true));
        }

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_oversized");
        boolean oversized = false;
        if (item != null) {
            item.setName(mContext.getString(R.string.leclerc_oversized_cb_label));
            items.add(item);
            oversized = "true".equals(item.getValue());
        } else {
            items.add(ChecklistItem.createDummy("cb_oversized", idx++, mContext.getString(R.string.leclerc_oversized_cb_label), ChecklistItem.ValueType.BOOLEAN, "false", false));
        }
        // A checked oversized box adds a compulsory multi-line text field.
        if (oversized) {
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "txt_oversized");
            if (item != null) {
                item.setName(mContext.getString(R.string.leclerc_oversized_text_label));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("txt_oversized", idx++, mContext.getString(R.string.leclerc_oversized_text_label), ChecklistItem.ValueType.STRING_ML, "", true));
            }
        }
        return items;
    }


	/**
	 * Passes the action to the superclass, then rebuilds the stop info or departure check
	 * checklist when the changed item alters its layout and returns UPDATE_UI_REQUIRED. Otherwise
	 * it returns NONE with whatever task the superclass returned, which can be null.
	 */
	@Override
	public synchronized TaskResult handleChecklistItemWithResult(DriverAction da) {
		Task tmpTask = super.handleChecklistItem(da);

		if (tmpTask != null) {
			ArrayList<ChecklistItem> cl = tmpTask.getChecklist();
			ArrayList<ChecklistItem> cl2 = null;

			if ( tmpTask.getUniqueId().endsWith("/dep_info") ) {

				if (requiresStopInfoUpdate(tmpTask, da.getId())) {
					// Task ids have the form stopId/dep_info, so the part before the first '/' is
					// the StopContext key; 1234/dep_info gives 1234.
					String stopId = tmpTask.getUniqueId().substring(0, tmpTask.getUniqueId().indexOf("/"));
					StopContext sCtx = mState.stopContexts.get(stopId);
					// Rebuilt with the stop's stopIdText as the file reference and a null logFile.
					cl2 = createStopInfoCheckList(cl,(sCtx != null ? sCtx.stopIdText : null), null);
					mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate != null ? mDebugMsgActionsAndCreate : "") +
							"drA:" + da.getId() + " i1: " + da.getValue1();
					String txt = "";
					for(ChecklistItem tmp : cl2)
						txt += tmp.getName() + ":" + tmp.getValue() + ";";
					mDebugMsgChecklist = txt;
				} else {
					mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate != null ? mDebugMsgActionsAndCreate : "") +
							"drA:" + da.getId() + " i1: " + da.getValue1();
				}
			} else if (tmpTask.getUniqueId().endsWith("/TourStart") && requiresDepCheckUpdate(tmpTask,da.getId())) {
				// Null defaults make the rebuild take the truck and trailer numbers only from the
				// current items.
				cl2 = createTourStartChecklist(null, null, cl);
			}

			if (cl2 != null) {
				updateChecklistItems4Task(cl2, tmpTask);
				return new TaskResult(tmpTask, TaskResult.ResultState.UPDATE_UI_REQUIRED);
			}
		}

		return new TaskResult(tmpTask,TaskResult.ResultState.NONE);
	}


	/**
	 * Reports a completed stop: the results of all shipments as ack 13 chunks, then ack 15
	 * carrying the customer, the chunk count, an error code, file references, the oversized text
	 * and the deposit flag. A failure, or an empty checklist, produces a log message that is sent
	 * through Messaging together with the debug traces, which are cleared afterwards.
	 */
	private synchronized void completeTourStop(String stopId, ArrayList<ChecklistItem> cl) {
		StopContext sCtx = mState.stopContexts.get(stopId);

		// A null or empty checklist is logged by itself, and ack 15 is then sent only if the
		// formatter still yields items.
		String logMessage = 
			cl != null && cl.size() != 0 ? null : 
			"COMPLETE jobID:" + stopId + " nullerror + msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;		

		ArrayList<ChecklistItem> itemVector = new ArrayList<ChecklistItem>();
		String ackDocTimestamp = null;
		if ( cl != null && cl.size() > 0 ) {
			// Items are read but not removed, since removeItem is false. Each later read has its
			// own try block, so one failing lookup does not stop completion.
			boolean doDeposit = "true".equals(getValueAndRemoveItemFromChecklist(cl, "cb_depo", false));	
			try {
				getValueAndRemoveItemFromChecklist(cl, "cb_depoCheck", false);
			} catch (Exception ex_tmp) {	
			}
			String depoNote = null;
			try {	
				depoNote = getValueAndRemoveItemFromChecklist(cl, "note_depo", false);
			} catch (Exception ex_tmp) {	
			}
			String refIds = null;
			try {
				refIds = getRefIdAndRemoveItemFromChecklist(cl, "photo_depo", false);
			} catch (Exception ex_tmp) {			
			}

			String sigRefId = null;
			try {
				sigRefId = getRefIdAndRemoveItemFromChecklist(cl, "signature", false);
			} catch (Exception ex_tmp) {
			}
			try {
				getValueAndRemoveItemFromChecklist(cl, "signedhc", false);
			} catch (Exception ex_tmp) {
			}
			try {
				getValueAndRemoveItemFromChecklist(cl, "cb_oversized", false);		
			} catch (Exception ex_tmp) {
			}

			String ack13str = "";
			int ack13idx = 0;
			try {

				if ( sCtx != null && sCtx.getStop() != null ) {			
					String taskType = sCtx.getStop().getStopType();
					// Collect stops are recognized by their stop type text. A shipment still in
					// status 0 is reported as 530 for a collect stop and as 600 otherwise.
					boolean isCollect = (mContext.getString(R.string.job_collect).equals(taskType) || mContext.getString(R.string.job_pre_collect).equals(taskType) || mContext.getString(R.string.job_pharma_collect).equals(taskType) );
					List<Consignment> conList =sCtx.getStop().getConsignments();				
					if ( conList != null && conList.size() > 0 ) {

						boolean isFirst = true;
						for (Consignment con : conList) {

							List<Shipment> shipList = con.getShipments();
							if ( shipList != null && shipList.size() > 0 ) {

								for (Shipment shipment : shipList) {

									int shipStatus = (shipment.getStatus() == 0 ? (isCollect ? 530 : 600) :  shipment.getStatus());

									// additionally scanned shipments with status 540 are not reported
									if ( !StringUtils.isEmpty(shipment.getSendungNr1()) && "addship".equals(shipment.getProductName())
											&& shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) && shipment.getStatus() == 540 )
										continue;

									// The reported number is BC_ plus the barcode for an
									// additionally scanned shipment. Otherwise it is the part
									// after the first '.', e.g. 01.4711 gives 4711, or the number
									// as it is; a missing number gives ErrorNoId.
									String shipNr = 
											!StringUtils.isEmpty(shipment.getSendungNr1()) ? 
											( "addship".equals(shipment.getProductName()) && shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) ?
													"BC_" + shipment.getProductBarcode() :
														(shipment.getSendungNr1().indexOf(".") > 0 ? shipment.getSendungNr1().substring(shipment.getSendungNr1().indexOf(".") + 1) : shipment.getSendungNr1())
											) : "ErrorNoId";

									if ( shipNr.length() > MAXLEN_SHIPMENT_ID)
										shipNr = shipNr.substring(0, MAXLEN_SHIPMENT_ID);

									// Entries are joined with '#', e.g. "4711;530#4712;540".
									String tmpStr = ack13str + (isFirst ? "" : "#") + shipNr + ";" +  Integer.toString(shipStatus);
									ack13str = tmpStr;

									// When the text reaches 800 characters, the chunk is sent with
									// its index in field 171 and a new chunk begins.
									if (ack13str.length() < MAXLEN_SHIPMENT_RESULTS)  
										isFirst = false;
									else {

										// do send Ack 13
										FvDataList doc = new FvDataList("Doc").insertItem(new FvDataString("170", ack13str));
										sendAllMissingAcks(stopId, "13", doc.insertItem(new FvDataString("171", Integer.toString(ack13idx))), TourStop.State.STARTED.name());

										ack13idx++;
										ack13str = "";
										isFirst = true;
									}

								}
							}
						}

					}
				}
			} catch (Exception ex_tmp) {
				logMessage = "COMPLETE jobID:" + stopId + " Exception ack13s: " + ex_tmp.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
			}

			// The last partial chunk is sent after the loop, so ack13idx ends up as the number of
			// chunks sent, which num_ack13 reports.
			if ( ack13str.length() > 0 ) {

				// do send Ack 13
				FvDataList doc = new FvDataList("Doc").insertItem(new FvDataString("170", ack13str));
				sendAllMissingAcks(stopId, "13", doc.insertItem(new FvDataString("171", Integer.toString(ack13idx))), TourStop.State.STARTED.name());

				ack13idx++;
			}

			String customerOrderId = getValueAndRemoveItemFromChecklist(cl, "customer", false);

			// The first three entries sit at fixed positions 0 to 2, and refids_send is inserted
			// at position 3, holding either the uploaded ids or an empty value after an exception.
			// The error code 600 is labelled ec_success.
			itemVector.add(0, ChecklistItem.createDummy("customer", 0, "customer", ChecklistItem.ValueType.STRING, customerOrderId, false));
			itemVector.add(1, ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING, Integer.toString(ack13idx), false));			
			itemVector.add(2, ChecklistItem.createDummy("errorcode", 0, "ec_success", ChecklistItem.ValueType.STRING, "600", false));

			List<Attachment> attachments = null;
			ChecklistItem photoRefIds = null;
			try {
				photoRefIds = ChecklistItem.createDummy(  "refids_send",  2, "refids", ChecklistItem.ValueType.STRING, null, false);
				IFileSendMgr fileSend = (IFileSendMgr)com.torlerel.rt.core.Runtime.getComponent( "FiSeMgr");
				if (fileSend != null) {
					// With deposit, the deposit photos are uploaded; otherwise the signature is.
					// The reference is the one read from the chosen item.
					List<String> uploadedIds = fileSend.sendFiles(doDeposit ? refIds : sigRefId);
					if (uploadedIds != null) {
						if (doDeposit) {
							
							// Add 3 photo Ids
							String sCombined = "";
							// Up to three photo ids are joined with ';', and every uploaded id
							// becomes an attachment labelled DEPONIERT.
							for (int t=0;t < 3;t++) {
								if (uploadedIds.size() > t)
									sCombined =  sCombined + (t == 0 ? "" : ";") + uploadedIds.get(t);
							}
							photoRefIds.setValue( uploadedIds.isEmpty() ? "" : sCombined);
							attachments = (uploadedIds.size() > 0 ? AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, uploadedIds, "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg) : null);
						}
						else if (uploadedIds.size() > 0) {
							// A signature contributes only its first id, and its attachments are
							// labelled SIGNED.
							photoRefIds.setValue( uploadedIds.get(0));
							attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, uploadedIds, "SIGNED",  Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
						}
					}
				}
				itemVector.add(3, photoRefIds);
			
			}catch(Exception ex_tmp) {
				itemVector.add(3,  ChecklistItem.createDummy(  "refids_send",  2, "refids", ChecklistItem.ValueType.STRING, "", false));
				logMessage = "COMPLETE jobID:" + stopId + " Exception pics: " + ex_tmp.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
			}

			try {
				boolean isAdded = false;
				for (ChecklistItem dt: cl) {
					if (dt.getUniqueId().endsWith("txt_oversized")) {
						// Newlines in the oversized text become ';'. Without a text item, an empty
						// value is sent.
						itemVector.add( ChecklistItem.createDummy("oversized_send", 0, "oversized", ChecklistItem.ValueType.STRING, dt.getValue().replace("\n", ";"), false));
						isAdded = true;
						break;
					}	
				}
				if (isAdded == false) {
					itemVector.add( ChecklistItem.createDummy("oversized_send", 0, "oversized", ChecklistItem.ValueType.STRING, "", false));
				}
			} catch (Exception ex_tmp) {
				itemVector.add( ChecklistItem.createDummy("oversized_send", 0, "oversized", ChecklistItem.ValueType.STRING, "", false));
				logMessage = "COMPLETE jobID:" + stopId + " Exception oversized: " + ex_tmp.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
			}
			// DEPONIERT followed by ';' and the deposit note, or SIGNED.
			itemVector.add( ChecklistItem.createDummy("depo_flag_send", 0, "depo_flag", ChecklistItem.ValueType.STRING, doDeposit ? "DEPONIERT;" + depoNote : "SIGNED", false));

			if (attachments != null) {
				try {
					ackDocTimestamp= Long.toString( new Date().getTime() / 1000);
					TourContext tCtx = (sCtx != null ? mState.tourContexts.get(sCtx.tourID) : null);
					// Metadata goes out before the ack, keyed by the tour id text and the stop
					// item number with "15" in the driver id slot. Its timestamp becomes the ack's
					// event time.
					AttachmentMetaMsgHelper.buildAndSendMetadata(tCtx != null ? tCtx.tourIdText : "n/a", (sCtx != null && sCtx.getStop() != null) ? sCtx.getStop().getItemNo() : "n/a", null, "15", null, ackDocTimestamp, attachments);
				} catch (Exception ex_tmp) {
					logMessage = "COMPLETE jobID:" + stopId + " Exception m130_pic_metadata: " + ex_tmp.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
				}
			}

		}

		// The default formatter turns itemVector into the ack document, and a contained Doc is
		// preferred over the envelope.
		FvDataList ackDocList2 = mAckDocumentFormatter.createAckDocument(0, itemVector, null, null);
		if ( ackDocList2 != null && ackDocList2.findItem("Doc", FvDataList.class) != null )
			ackDocList2 = ackDocList2.findItem("Doc", FvDataList.class);
		if ( ackDocList2 != null && ackDocList2.getNumItems() != 0 ) {
			// Ack 15 is sent only when the document has items; otherwise the reason is logged.
			sendAllMissingAcks(stopId, "15", ackDocList2, TourStop.State.COMPLETED.name(), ackDocTimestamp);
		}
		else {
			logMessage = (logMessage != null ? logMessage : 
				"COMPLETE jobID:" + stopId + " ackDoc:" + (ackDocList2 != null ? ackDocList2.getNumItems() : "null") + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate );
		}
		
		if (logMessage != null) {
			String itemNo = (sCtx != null && sCtx.getStop() != null) ? sCtx.getStop().getItemNo() : "n/a";
			// The log goes out as a SendLogMsg request whose content is a JSON string holding the
			// message and the stop item number.
			Messaging.trigger(ETFMessage.subscribedMessage(0,
					new AppEvent("Messages", "SendLogMsg", "REQ",
					new FvDataList.Builder("List").insertString("Ctx", "LogMsg")
					.insertList(new FvDataList.Builder("Message").insertString("Sender", "you")
					.insertString("Recipient", "1")
					.insertString("Content", ExtMessageHelper.buildLogMsgJsonString(logMessage, itemNo))).toFvList())));
		}

		// The traces are reset, so the next stop starts a fresh log.
		mDebugMsgActionsAndCreate = null;
		mDebugMsgChecklist = null;		
	}

	
	/**
	 * Returns the value of the first item whose id ends with idString, or null. With removeItem
	 * set, the item is removed by index and the method returns at once, so the loop never
	 * continues over the changed list.
	 */
	private String getValueAndRemoveItemFromChecklist(ArrayList<ChecklistItem> cl,String idString,boolean removeItem) {
		if ( cl !=null && cl.size() > 0 && !StringUtils.isEmpty(idString) ) {
			int idx = 0;
			for (ChecklistItem dt : cl) {

				if ( dt.getUniqueId().endsWith(idString) ) {
					if ( removeItem == true )
						cl.remove(idx);
					return dt.getValue();
				}

				idx++;
			}
		}
		return null;
	}

	/**
	 * Same lookup as above, but returns the item's reference id, the key under which FiSeMgr
	 * stores the item's files.
	 */
	private String getRefIdAndRemoveItemFromChecklist(ArrayList<ChecklistItem> cl,String idString,boolean removeItem) {
		if ( cl !=null && cl.size() > 0 && !StringUtils.isEmpty(idString) ) {
			int idx = 0;
			for (ChecklistItem dt : cl) {

				if ( dt.getUniqueId().endsWith(idString) ) {
					if ( removeItem == true )
						cl.remove(idx);
					return dt.getRefId();
				}

				idx++;
			}
		}
		return null;	
	}

	/**
	 * Wraps the stop's shipments in a single consignment. An exception, such as a non-numeric
	 * state or quantity, is logged and yields an empty list, and the stop then has no shipments.
	 */
	private List<Consignment> createConsignments(FvDataList items,int toType, Integer initStatus) {

		List<Consignment> cons = new ArrayList<Consignment>();
		try {
			Consignment cm1 = new Consignment(null,null);
			cm1.setShipments(createShipmentListForStop(items, toType, initStatus));
			cons.add(cm1);		
		}
		catch(Exception ex) {
			Trace.e("OT2iDemoTourRenderer", "createConsignments", ex);
			cons.clear();		
		}
		return cons;
	}
	
	/**
	 * Parses each list entry of SubItems into a Shipment; a stop without SubItems has none.
	 */
	private List<Shipment> createShipmentListForStop(FvDataList items,int toType, Integer initStatus) {

		List<Shipment> shipmentList = new ArrayList<Shipment>();
		FvDataList subItems =  items.getItem("SubItems",FvDataList.class);
		if ( subItems != null ) {	
			for (IFvData dt: subItems) {
				
				if ( dt instanceof FvDataList ) {
					FvDataList listEl = (FvDataList)dt;
					Shipment sm = parseLeclercShipment( listEl, false, toType, initStatus);
					if (sm != null)						
						shipmentList.add(sm);			
				}
			}
		}
		
		return shipmentList;
	}

	/**
	 * Sends the status change, then queries the shipment by id and parses the answer in
	 * single-message format. If the query or the parse fails, the error is logged and null is
	 * returned.
	 */
	@Override
	public Shipment onChangeShipmentData(TransactionManager tm, int shipMode, String shipId, String status, String repText, FvDataList itemsFailed, FvDataList itemsData ) {	

		QueryUtilities.queryChangeShipmentReq(tm, shipMode, shipId, status);
		
		Future<FvDataList>  future = QueryUtilities.startQueryShipmentById(tm, shipMode, shipId);
		try {
			FvDataList resShipChange = QueryUtilities.extractShipmentById(future);
			if ( resShipChange != null  ) {
				FvDataList content = (FvDataList) resShipChange.getItem(shipId);
				return parseLeclercShipment(content, true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		}catch(Exception ex) {
			Trace.e("OT2iDemoTourRenderer", "onChangeShipmentData: shipment query failed for " + shipId, ex);
		}
			
		return null;
	}	
	
	/**
	 * Reads a shipment in either format: single messages use StateID, Scancode and Doc/ fields,
	 * list entries use shipmentStateID, shipmentScancode and DocShip/ fields. A state of 0 is
	 * replaced by the given status, so 0 with 530 becomes 530. A non-numeric state, field 172 or
	 * quantity throws NumberFormatException.
	 */
	private Shipment parseLeclercShipment(FvDataList fvShipment,boolean isSingleMessage, int toType, Integer status ) {

		if (fvShipment != null) {
			Shipment sm = new Shipment();

			String uid = fvShipment.getFeature();
			int stateId = Integer.parseInt(fvShipment.findValueAsString(isSingleMessage ? "StateID" : "shipmentStateID","0"));
			if ( status != null && stateId == 0 )
				stateId = status;

			String prefix = (isSingleMessage ? "Doc/" : "DocShip/");
			String shipmentRef01 = fvShipment.findValueAsString(prefix + "162","");
			String shipmentRef02 = fvShipment.findValueAsString(prefix + "177","");
			String productName = fvShipment.findValueAsString(prefix +  "188","");
			String quantity =  fvShipment.findValueAsString(prefix + "170","0");
			String palletCount = fvShipment.findValueAsString(prefix + "186","0");
			String palletType =  fvShipment.findValueAsString(prefix +"175","");
			String tempRange = fvShipment.findValueAsString(prefix + "179","");
			String productInfo = fvShipment.findValueAsString(prefix +"166","");
			String note = fvShipment.findValueAsString(prefix +"171","");
			String extInfo = fvShipment.findValueAsString(prefix + "27_5","");
			String shipmentBarcode = fvShipment.findValueAsString((isSingleMessage ? "Scancode" : "shipmentScancode"),"");
			String name1 = fvShipment.findValueAsString(prefix + "27_3",""); 
			String name2 = fvShipment.findValueAsString(prefix + "27_4","");
			String country = fvShipment.findValueAsString(prefix + "27_8","");
			String zip =  fvShipment.findValueAsString(prefix + "27_9",""); 
			String town = fvShipment.findValueAsString(prefix + "27_6","");
			String shipmentNr2 =  fvShipment.findValueAsString(prefix + "165","");
			int  positionsNr = Integer.parseInt(fvShipment.findValueAsString(prefix +"172","0"));

			sm.setUniqueId(uid);
			sm.setType(toType);
			sm.setStatus(stateId);
			sm.setProductBarcode(shipmentBarcode);
			sm.setNumberPallets(palletCount);
			sm.setPalletType(palletType);
			sm.setName1(name1);
			sm.setName2(name2);
			sm.setCountry(country);
			sm.setZIP(zip);
			sm.setTown(town);
			sm.setProductName(productName);
			sm.setShipmentRef01(shipmentRef01);
			sm.setShipmentRef02(shipmentRef02);
			sm.setQuantity(Double.parseDouble(quantity));
			sm.setSendungNr1(shipmentNr2);
			sm.setPositionsNr(positionsNr);
			// The whole temperature text is kept in TempMin and TempMax is cleared;
			// getTempRangeText reads only TempMin.
			sm.setTempMin(tempRange);
			sm.setTempMax(null);
			sm.setCustomerShipmentType(eu.ralvara.common.model.Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
			sm.setNote(note);
			sm.setExtInfo(extInfo);
			sm.setExtInfo2(productInfo);

			return sm;
		}

		return null;
	}

	/**
	 * Collects the distinct non-empty temperature texts of all shipments, each followed by <br>,
	 * so two shipments with 2-8 give "2-8<br>". HashSet order is unspecified, and without any
	 * ranges the result is null.
	 */
	private String getTempRangeText(List<Consignment> tarCon) {

		Set<String> tempSet =  new HashSet<String>();
		if ( tarCon != null ) {
			for (Consignment cons : tarCon) {
				if ( cons.getShipments() == null )
					continue;
				for (Shipment  sm: cons.getShipments()) {
					if ( !StringUtils.isEmpty(sm.getTempMin()))
						tempSet.add(sm.getTempMin());
				}
			}	
		}

		if ( !tempSet.isEmpty() ) {
			String res = "";
			for (String t :  tempSet)
				res = res + t + "<br>";
			return res;
		}

		return null;
	}


	/**
	 * The scan_first_loading setting, off by default; it is consulted only for the first stop of
	 * type 30.
	 */
	private boolean isScanFirstLoadingEnabled(){
		SharedPreferences shardPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return shardPrefs.getBoolean("scan_first_loading", false);
	}
	
	/**
	 * jobId must be a decimal long or parseLong throws. The new context is registered in
	 * mState.taskContexts under its task id.
	 */
	Task createTaskArrived(String jobId, Set<Integer>acksAlreadySent) {

		// Built with ack number 6, the same ack that getMissingAcksToSend adds when a stop of type
		// 30 to 33 reaches state 15.
		TaskContext ctx = new TaskContext(mState, "arrived"
				, Long.parseLong(jobId), mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
		int taskState = ctx.getTaskState(acksAlreadySent);
		Task taskInfo = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE
				,  taskState, mContext.getString(R.string.job_arrived),"","");
		taskInfo.setSuppressProblems(true);
		taskInfo.setCompulsory(true);
		mState.taskContexts.put(ctx.getTaskId(), ctx);

		return taskInfo;
	}

}
