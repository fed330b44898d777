package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

	/**
	 * Debug text built up by handleChecklistItemWithResult and attached to log messages from
	 * completeTourStop.
	 */
	private static String mDebugMsgActionsAndCreate = null;
	private static String mDebugMsgChecklist = null;

	@Override
	public synchronized TaskResult handleChecklistItemWithResult(DriverAction da) {
		// The base class handles the item first. A null task still yields a NONE result holding
		// null.
		Task tmpTask = super.handleChecklistItem(da);

		if (tmpTask != null) {
			ArrayList<ChecklistItem> cl = tmpTask.getChecklist();
			ArrayList<ChecklistItem> cl2 = null;

			if ( tmpTask.getUniqueId().endsWith("/dep_info") ) {

				if (requiresStopInfoUpdate(tmpTask, da.getId())) {
					// The stop id is the uniqueId up to the first "/", e.g. "S12/dep_info" gives
					// "S12".
					String stopId = tmpTask.getUniqueId().substring(0, tmpTask.getUniqueId().indexOf("/"));
					StopContext sCtx = mState.stopContexts.get(stopId);
					cl2 = createStopInfoCheckList(cl,(sCtx != null ? sCtx.stopIdText : null), null);
					// Appends with no separator and keeps growing until completeTourStop clears
					// it.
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
				cl2 = createTourStartChecklist(null, null, cl);
			}

			// A non-null cl2 means the checklist was rebuilt, so the UI has to refresh.
			if (cl2 != null) {
				updateChecklistItems4Task(cl2, tmpTask);
				return new TaskResult(tmpTask, TaskResult.ResultState.UPDATE_UI_REQUIRED);
			}
		}

		return new TaskResult(tmpTask,TaskResult.ResultState.NONE);
	}


	private synchronized void completeTourStop(String stopId, ArrayList<ChecklistItem> cl) {
		StopContext sCtx = mState.stopContexts.get(stopId);

		// A null or empty checklist starts with a message, so a log is always sent for it. Later
		// exceptions overwrite logMessage, so only the last one is reported.
		String logMessage = 
			cl != null && cl.size() != 0 ? null : 
			"COMPLETE jobID:" + stopId + " nullerror + msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;		

		ArrayList<ChecklistItem> itemVector = new ArrayList<ChecklistItem>();
		String ackDocTimestamp = null;
		if ( cl != null && cl.size() > 0 ) {
			// Lookups pass removeItem false, so the items stay in cl and the oversized search
			// below can still find its item.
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
					boolean isCollect = (mContext.getString(R.string.job_collect).equals(taskType) || mContext.getString(R.string.job_pre_collect).equals(taskType) || mContext.getString(R.string.job_pharma_collect).equals(taskType) );
					List<Consignment> conList =sCtx.getStop().getConsignments();				
					if ( conList != null && conList.size() > 0 ) {

						boolean isFirst = true;
						for (Consignment con : conList) {

							List<Shipment> shipList = con.getShipments();
							if ( shipList != null && shipList.size() > 0 ) {

								for (Shipment shipment : shipList) {

									// A status of 0 is replaced by 530 for the three collect stop
									// types and by 600 for all other types.
									int shipStatus = (shipment.getStatus() == 0 ? (isCollect ? 530 : 600) :  shipment.getStatus());

									// additionally scanned shipments with status 540 are not reported
									if ( !StringUtils.isEmpty(shipment.getSendungNr1()) && "addship".equals(shipment.getProductName())
											&& shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) && shipment.getStatus() == 540 )
										continue;

									// Additionally scanned shipments report "BC_" plus their
									// barcode. Others drop everything up to the first "." only
									// when the dot is past index 0, so "A.123" gives "123" but
									// ".123" stays as is. An empty number gives "ErrorNoId".
									String shipNr = 
											!StringUtils.isEmpty(shipment.getSendungNr1()) ? 
											( "addship".equals(shipment.getProductName()) && shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) ?
													"BC_" + shipment.getProductBarcode() :
														(shipment.getSendungNr1().indexOf(".") > 0 ? shipment.getSendungNr1().substring(shipment.getSendungNr1().indexOf(".") + 1) : shipment.getSendungNr1())
											) : "ErrorNoId";

									if ( shipNr.length() > 64)
										shipNr = shipNr.substring(0, 64);

									// Entries are joined by "#", each as number;status. Example:
									// "123;600#BC_77;530".
									String tmpStr = ack13str + (isFirst ? "" : "#") + shipNr + ";" +  Integer.toString(shipStatus);
									ack13str = tmpStr;

									// Once the text reaches 800 characters it is sent as one ack
									// 13 and a new chunk starts. The check runs after appending,
									// so a chunk can exceed 800 by up to one entry. "171" carries
									// the zero-based chunk index.
									if (ack13str.length() < 800)  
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

			// Sends the last partial chunk, including one left by an exception in the loop.
			// ack13idx then equals the number of ack 13 documents sent and is reported as
			// num_ack13.
			if ( ack13str.length() > 0 ) {

				// do send Ack 13
				FvDataList doc = new FvDataList("Doc").insertItem(new FvDataString("170", ack13str));
				sendAllMissingAcks(stopId, "13", doc.insertItem(new FvDataString("171", Integer.toString(ack13idx))), TourStop.State.STARTED.name());

				ack13idx++;
			}

			String customerOrderId = getValueAndRemoveItemFromChecklist(cl, "customer", false);

			// Items sit at fixed positions 0 to 3. Exactly one refids item ends up at index 3,
			// either from the try block or from its catch.
			itemVector.add(0, ChecklistItem.createDummy("customer", 0, "customer", ChecklistItem.ValueType.STRING, customerOrderId, false));
			itemVector.add(1, ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING, Integer.toString(ack13idx), false));			
			itemVector.add(2, ChecklistItem.createDummy("errorcode", 0, "ec_success", ChecklistItem.ValueType.STRING, "600", false));

			List<Attachment> attachments = null;
			ChecklistItem photoRefIds = null;
			try {
				photoRefIds = ChecklistItem.createDummy(  "refids_send",  2, "refids", ChecklistItem.ValueType.STRING, null, false);
				IFileSendMgr fileSend = (IFileSendMgr)com.torlerel.rt.core.Runtime.getComponent( "FiSeMgr");
				if (fileSend != null) {
					// A deposit uploads the deposit photos. Otherwise only the signature reference
					// is uploaded.
					List<String> uploadedIds = fileSend.sendFiles(doDeposit ? refIds : sigRefId);
					if (uploadedIds != null) {
						if (doDeposit) {
							
							// Add 3 photo Ids
							String sCombined = "";
							// At most the first three ids are joined with ";", e.g. [a,b,c,d]
							// gives "a;b;c". The attachments below still use every uploaded id.
							for (int t=0;t < 3;t++) {
								if (uploadedIds.size() > t)
									sCombined =  sCombined + (t == 0 ? "" : ";") + uploadedIds.get(t);
							}
							photoRefIds.setValue( uploadedIds.isEmpty() ? "" : sCombined);
							attachments = (uploadedIds.size() > 0 ? AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, uploadedIds, "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg) : null);
						}
						else if (uploadedIds.size() > 0) {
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
					// Matches by suffix. Newlines in the oversized text become ";". The oversized
					// item is always added, empty when missing or on error.
					if (dt.getUniqueId().endsWith("txt_oversized")) {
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
			itemVector.add( ChecklistItem.createDummy("depo_flag_send", 0, "depo_flag", ChecklistItem.ValueType.STRING, doDeposit ? "DEPONIERT;" + depoNote : "SIGNED", false));

			if (attachments != null) {
				try {
					// Seconds since the epoch. The same value goes to the metadata and to ack 15
					// so both carry one timestamp. It stays null when there are no attachments.
					ackDocTimestamp= Long.toString( new Date().getTime() / 1000);
					TourContext tCtx = (sCtx != null ? mState.tourContexts.get(sCtx.tourID) : null);
					AttachmentMetaMsgHelper.buildAndSendMetadata(tCtx != null ? tCtx.tourIdText : "n/a", (sCtx != null && sCtx.getStop() != null) ? sCtx.getStop().getItemNo() : "n/a", null, "15", null, ackDocTimestamp, attachments);
				} catch (Exception ex_tmp) {
					logMessage = "COMPLETE jobID:" + stopId + " Exception m130_pic_metadata: " + ex_tmp.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
				}
			}

		}

		// The formatter's result may wrap the items in a "Doc" list; only that inner list is sent.
		FvDataList ackDocList2 = mAckDocumentFormatter.createAckDocument(0, itemVector, null, null);
		if ( ackDocList2 != null && ackDocList2.findItem("Doc", FvDataList.class) != null )
			ackDocList2 = ackDocList2.findItem("Doc", FvDataList.class);
		// A null or empty document sends no ack 15 and keeps any earlier log message instead of
		// replacing it.
		if ( ackDocList2 != null && ackDocList2.getNumItems() != 0 ) {
			sendAllMissingAcks(stopId, "15", ackDocList2, TourStop.State.COMPLETED.name(), ackDocTimestamp);
		}
		else {
			logMessage = (logMessage != null ? logMessage : 
				"COMPLETE jobID:" + stopId + " ackDoc:" + (ackDocList2 != null ? ackDocList2.getNumItems() : "null") + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate );
		}
		
		if (logMessage != null) {
			String itemNo = (sCtx != null && sCtx.getStop() != null) ? sCtx.getStop().getItemNo() : "n/a";
			Messaging.trigger(ETFMessage.subscribedMessage(0,
					new AppEvent("Messages", "SendLogMsg", "REQ",
					new FvDataList.Builder("List").insertString("Ctx", "LogMsg")
					.insertList(new FvDataList.Builder("Message").insertString("Sender", "you")
					.insertString("Recipient", "1")
					.insertString("Content", ExtMessageHelper.buildLogMsgJsonString(logMessage, itemNo))).toFvList())));
		}

		// These fields are static, so they are shared by every instance. Clearing them here starts
		// the debug trail anew for the next stop.
		mDebugMsgActionsAndCreate = null;
		mDebugMsgChecklist = null;		
	}

	
	/**
	 * Returns the value of the first item whose uniqueId ends with idString. Returns null for a
	 * null or empty list or an empty id. Removing during the loop is followed at once by return,
	 * so iteration never continues over the changed list.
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
	 * Same suffix lookup as above, but returns the item's ref id.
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
	 * Always a single consignment. Any exception yields an empty list rather than partial
	 * shipments.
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
	 * Only list children of "SubItems" become shipments. A missing "SubItems" gives an empty list.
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

	@Override
	public Shipment onChangeShipmentData(TransactionManager tm, int shipMode, String shipId, String status, String repText, FvDataList itemsFailed, FvDataList itemsData ) {	

		// The change request is issued first, then the shipment is queried again to return its
		// current data. Any failure returns null.
		QueryUtilities.queryChangeShipmentReq(tm, shipMode, shipId, status);
		
		Future<FvDataList>  future = QueryUtilities.startQueryShipmentById(tm, shipMode, shipId);
		try {
			FvDataList resShipChange = QueryUtilities.extractShipmentById(future);
			if ( resShipChange != null  ) {
				FvDataList content = (FvDataList) resShipChange.getItem(shipId);
				return parseLeclercShipment(content, true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		}catch(Exception ex) {
		}
			
		return null;
	}	
	
	/**
	 * Single messages use "Doc/" and "StateID", list entries use "DocShip/" and "shipmentStateID".
	 * A state of 0 falls back to the given status. Non-numeric count or quantity fields throw
	 * NumberFormatException to the caller.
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
			// Field 165 becomes SendungNr1, which completeTourStop uses for the reported shipment
			// number.
			sm.setSendungNr1(shipmentNr2);
			sm.setPositionsNr(positionsNr);
			// The whole temperature text is kept in TempMin; TempMax is always null.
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
	 * Each distinct TempMin is followed by "<br>". HashSet order is not defined. Returns null when
	 * no shipment has one.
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
	 * Off unless the preference is set.
	 */
	private boolean isScanFirstLoadingEnabled(){
		SharedPreferences shardPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return shardPrefs.getBoolean("scan_first_loading", false);
	}
	
	/**
	 * arrivalTime must be a decimal long or parseLong throws. The new context is registered in
	 * mState.taskContexts under its task id.
	 */
	Task createTaskArrived(String arrivalTime, Set<Integer>tStateSet) {

		TaskContext ctx = new TaskContext(mState, "arrived"
				, Long.parseLong(arrivalTime), mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
		int type = ctx.getTaskState(tStateSet);
		Task taskInfo = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE
				,  type, mContext.getString(R.string.job_arrived),"","");
		taskInfo.setSuppressProblems(true);
		taskInfo.setCompulsory(true);
		mState.taskContexts.put(ctx.getTaskId(), ctx);

		return taskInfo;
	}

}
