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

/**
 * Tour renderer that adds a stop status callback and the ack-document formatters for truck and
 * trailer departure checks, goods damage reports, LHM_UP_DWN counts and problem reports.
 */
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

	private static final String TAG = "OT2iDemoTourRenderer";

	private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
	private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
	private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
	private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";
	private static final int MAXLEN_SHIPMENT_ID = 64;
	private static final int MAXLEN_SHIPMENT_RESULTS = 800;
	
	private static String mDebugMsgChecklist;
	private static String mDebugMsgActionsAndCreate;

	private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<String, String>();

	private final static Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;

	/**
	 * Returns the tour id for a task: the task's own jobID for tour tasks, otherwise the tourID of
	 * its StopContext. Synchronized on this callback object, so status changes passing through it
	 * run one at a time.
	 */
	private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
		public synchronized int onStatusChange(TaskContext context, int status) {
			ArrayList<ChecklistItem> checklist = context.getTask()
					.getChecklist();
			String jobId = String.valueOf(context.jobID);
			
			// Completion runs before the tour id is looked up, so a stop is still completed, its
			// route cancelled and its id text cleared even when the StopContext is missing below.
			if(status == 3)
			{
				completeTourStop(jobId, checklist);
				
				INaviMgr naviMgr = (INaviMgr) Runtime.getComponent("NaviMgr");
				if (naviMgr != null) {
					naviMgr.cancelRouteIfActive();
				}
				setStopIdText2DataMgr("");
			}

			if (context.isTourTask) {
				return (int) context.jobID;
			}

			StopContext stopContext = mState.stopContexts.get(jobId);
			if (stopContext != null) {
				// Integer.parseInt throws NumberFormatException if tourID is null or not a decimal
				// int.
				return Integer.parseInt(stopContext.tourID);
			} else {
				Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
				// -42 marks "no StopContext"; callers must not treat it as a real tour id.
				return -42;
			}
		}
	};

	/**
	 * Truck departure check. It takes items whose short id starts with "dc_" but not "dc_tr_", so
	 * trailer items are left to the trailer formatter.
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {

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
				itemUId = checkItem.getUniqueId();
				// The short id is the text after the last '/'. Without a '/', lastIndexOf gives -1
				// and the whole id is used, e.g. "task/7/dc_photos" gives "dc_photos". getUniqueId
				// must not return null.
				shortUId = itemUId.substring(itemUId.lastIndexOf("/") + 1);

				if (!includeItemInAckDoc(shortUId))
					continue;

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

				// Every included item not taken as a special field above is appended to the CSV
				// after the "#V2 " header.
				docCsvString += parseCsvDataItem4DepCheck(checkItem, shortUId);

			}

			FvDataList docData = new FvDataList("DocsList");

			FvDataList docItem = new FvDataList("Doc");
			docData.insertItem(docItem);

			// mileageString is null only when the item's value was null. An empty value still
			// writes key 165.
			if (mileageString != null) {
				docItem.insertItem(new FvDataString("165", mileageString));
			}

			docItem.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
			docItem.insertItem(new FvDataString("171", licencePlateString));
			docItem.insertItem(new FvDataString("172", docCsvString));

			// get ref ids for metadata 170 msgs, construct metadata 170 msgs
			if (!StringUtils.isEmpty(photosString)) {
				IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime
						.getComponent("FiSeMgr");
				List<String> refIds = null;
				if (fileSendMgr != null) {
					refIds = fileSendMgr.sendFiles("dc_truck");
				}

				if (refIds != null) {
					String refIdsNew = "";
					// Only the first three ref ids go into key 175, e.g. [a, b, c, d] gives
					// "a;b;c". All ref ids still become attachments below.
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
							// message and extEventTime so the two match.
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

			// A damage doc is added only for a non-empty description. The same refId is written
			// under key 177 in both Doc and DmgDoc to link them.
			if (!StringUtils.isEmpty(dmgDescrString)) {
				// ref id that links the damage doc to the 170 msg
				// containing the departure check
				String refId = getReferenceForMultiPartMacros();

				docItem.insertItem(new FvDataString("177", refId));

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
	 * Trailer departure check. It takes the vehicle name, the mileage and every short id starting
	 * with "dc_tr", which covers both "dc_tr_..." items and "dc_trailer".
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {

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

				// "dc_trailer" also passes the "dc_tr" prefix filter. Dropdown index 1 means a
				// trailer is attached. Any other index returns null at once and drops what was
				// gathered. With no dc_trailer item at all, bTrailerAttached stays false and the
				// method also returns null.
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
				// The trailer name goes under key 174 in both Doc and DmgDoc.
				docItem.insertItem(new FvDataString("174", trailerString));

				// get ref ids for metadata 170 msgs, construct metadata 170 msgs
				if (!StringUtils.isEmpty(photosString)) {
					IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime
							.getComponent("FiSeMgr");
					List<String> refIds = null;
					if (fileSendMgr != null) {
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
	 * Goods damage report. checklist must not be null. refId comes from the first PICTURE or
	 * SIGNATURE item. Pictures add "title:count;", signatures add "title:firstRefId;", and
	 * attArray is passed back in so attachments build up across items.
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

			for (ChecklistItem item : checklist) {
				switch (item.getValueType()) {
				case PICTURE:
					if (TextUtils.isEmpty(refId)) {
						refId = extractReference(item.getRefId());

					}

					if (fileSendMgr != null) {
						refIds = fileSendMgr.sendFiles(item.getRefId());

						nImages = refIds.size();
						String subKey = GOODS_DMG_CSV_CONSTANTS
								.get(getCsvKeySubstring(item.getUniqueId()));
						// Falls back to the item name when the unique id has no mapped CSV key.
						if (subKey == null) {
							subKey = item.getName();
						}

						docString += cleanAndShortenTitle(subKey) + ":" + nImages + ";";

						if (refIds.size() > 0) {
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
						String signRefid = refIds.get(0);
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
					String valueStr = item.getValue() != null ? item.getValue()
							: "";

					if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
						valueStr = new DropdownChecklistItemHelper(item.getValue())
								.getSelectedItemValue(mContext);

						// The selected label is compared with localized resource strings, so the
						// mapping to reason1..reason6 holds only while the labels come from the
						// same resources. Unmatched labels pass through unchanged.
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
					// A mapped value replaces the raw one. The key part is looked up separately,
					// and a missing key concatenates as the text "null".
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

			FvDataList docsList = new FvDataList("DocsList");

			FvDataList theDoc = new FvDataList("Doc");
			docsList.insertItem(theDoc);

			// Metadata and extEventTime are sent only when at least one attachment was built.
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
	 * Builds a CSV of "ackId,value,value2" triples for LHM_UP_DWN items that have at least one
	 * value. An empty side becomes "0", e.g. (A: 3, "") and (B: "", 2) give "A,3,0,B,0,2". The
	 * result is a bare "Doc" list with the CSV under key 170, not wrapped in DocsList.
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

				if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
					continue;
				}

				if (StringUtils.isEmpty(item.getValue())
						&& StringUtils.isEmpty(item.getValue2()))
					continue;

				// The comma between triples is added only once docCsvString already holds an
				// entry.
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
	 * Problem report. Returns null for a null or empty valueChecklist. The last STRING item
	 * becomes the comment.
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
	                    // The dropdown value is a comma list with the chosen entry marked by a
	                    // trailing "*", e.g. "a,b*,c" gives "b". If several are marked, the last
	                    // one wins.
	                    String[] valueArray = vcItem.getValue().split(",");
	                    for (String item : valueArray) {
	                    	if(item.endsWith("*"))
	                    		strValue = item.substring(0, item.length()-1);
	                    }
						

                        // Maps the chosen label to a result code. An unmatched label leaves res2
                        // empty.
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

	                if (vcItem.getValueType() == ChecklistItem.ValueType.PICTURE) {
	                    IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
	                    if (fileSendMgr != null) {
	                        // Reset for each PICTURE item, so key 174 carries at most three ids
	                        // from the last picture item only. attList still collects the
	                        // attachments of all picture items.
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
	            // Key 170 carries the selected label text itself and key 172 its code.
	            docItem.insertItem(new FvDataString("170", strValue));
				docItem.insertItem(new FvDataString("171", strComment));
	            docItem.insertItem(new FvDataString("172", res2));
	            docItem.insertItem(new FvDataString("174", csvPhotoIds));
				FvDataList docsList = new FvDataList("DocsList");
				docsList.insertItem(docItem);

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

}
