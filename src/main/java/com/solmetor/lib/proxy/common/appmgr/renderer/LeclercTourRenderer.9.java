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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

class LeclercTourRenderer extends CargoFleetTourRenderer
{

  @Override
  public synchronized TaskResult handleChecklistItemWithResult(DriverAction driverAction) {
    // A null task is passed on unchanged with state NONE.
    Task task = super.handleChecklistItem(driverAction);
    ArrayList<ChecklistItem> checklistItems_2Upload = null;

    if (task != null) {
      ArrayList<ChecklistItem> existingChecklist = task.getChecklist();
      if (task.getUniqueId().endsWith("/dep_info")) {
        if (requiresStopInfoUpdate(task, driverAction.getId())) {
          // The endsWith check guarantees a "/", so indexOf never returns -1 here. The job id is
          // the part before the first "/".
          String jobId = task.getUniqueId().substring(0, task.getUniqueId().indexOf("/"));
          StopContext stopContext = mState.stopContexts.get(jobId);
          String customer = ((stopContext != null) ? stopContext.stopIdText : null);
          checklistItems_2Upload = createStopInfoCheckList(existingChecklist, customer, null);
          String msg = "drA:" + driverAction.getId() + " i1: " + driverAction.getValue1();
          // Appends without a separator to the text gathered since the last stop completion.
          mDebugMsgActionsAndCreate = (((mDebugMsgActionsAndCreate != null) ? mDebugMsgActionsAndCreate : "") + msg);
          msg = "";
          for (ChecklistItem ci : checklistItems_2Upload) {
            msg += ci.getName() + ":" + ci.getValue() + ";";
          }
          mDebugMsgChecklist = msg;
        } else {
          String msg = "drA:" + driverAction.getId() + " i1: " + driverAction.getValue1();
          mDebugMsgActionsAndCreate = (((mDebugMsgActionsAndCreate != null) ? mDebugMsgActionsAndCreate : "") + msg);
        }
      } else if (task.getUniqueId().endsWith("/TourStart")) {
        if (requiresDepCheckUpdate(task, driverAction.getId())) {
          checklistItems_2Upload = createTourStartChecklist(null, null, existingChecklist);
        }
      }

      // Die vorher erstellte Checkliste zuweisen
      if (checklistItems_2Upload != null) {
        // UPDATE_UI_REQUIRED is returned only when a new checklist was built for dep_info or
        // TourStart tasks.
        updateChecklistItems4Task(checklistItems_2Upload, task);
        return new TaskResult(task, TaskResult.ResultState.UPDATE_UI_REQUIRED);
      }

    }
    return new TaskResult(task, TaskResult.ResultState.NONE);
  }


  // Sends the ack13 status documents, the picture metadata and the ack15 for a completed stop;
  // problems are reported as a log message.
  private synchronized void completeTourStop(String jobId, ArrayList<ChecklistItem> checklistItems) {
    StopContext stopContext = mState.stopContexts.get(jobId);
    ArrayList<ChecklistItem> itemsToUpload = new ArrayList<ChecklistItem>();
    boolean isCollectType = false;

    // Each later failure overwrites errorMsg, so only the last error found is logged. An empty
    // checklist skips all uploads below and leaves itemsToUpload empty.
    String errorMsg = ((checklistItems == null || checklistItems.size() == 0) ?
        "COMPLETE jobID:" + jobId + " nullerror + msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate : null);

    List<Attachment> picAndSignatureAttachments=null;
    String picAndSignatureMetadataTimestamp = null;
    if ((checklistItems != null) && (checklistItems.size() > 0)) {
      // Unlike the lookups below, this one has no try/catch, so an exception here leaves
      // completeTourStop. All lookups pass remove=false, so checklistItems is never changed.
      boolean depoFlag = "true".equals(getValueAndRemoveItemFromChecklist(checklistItems, "cb_depo", false));
      try {
        getValueAndRemoveItemFromChecklist(checklistItems,"cb_depoCheck",false);
      }
      catch (Exception ex) {
        //Checkbox depoCheck is optional. So error may be ignored.
      }
      String depositNote = null;
      try {
        depositNote = getValueAndRemoveItemFromChecklist(checklistItems, "note_depo", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      String depositPicRefId = null;
      try {
        depositPicRefId = getRefIdAndRemoveItemFromChecklist(checklistItems, "photo_depo", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      String signaturePicRefId = null;
      try {
        signaturePicRefId = getRefIdAndRemoveItemFromChecklist(checklistItems, "signature", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      try {
        getValueAndRemoveItemFromChecklist(checklistItems, "signedhc", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      try {
        getValueAndRemoveItemFromChecklist(checklistItems, "cb_oversized", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }

      // Slice up the status info for the shipments of this stop into several ack13 documents, if
      // the text exceeds a certain length

      String statusInfo = "";
      boolean startNewInfo = true;
      int ack13Idx = 0;
      try {
        if ((stopContext != null) && (stopContext.getStop() != null)) {
          String stopType = stopContext.getStop().getStopType();
          isCollectType =  mContext.getString(R.string.job_collect).equals(stopType) ||
              mContext.getString(R.string.job_pre_collect).equals(stopType) ||
              mContext.getString(R.string.job_pharma_collect).equals(stopType);

          List<Consignment> consignments = stopContext.getStop().getConsignments();
          if (consignments != null && consignments.size() > 0) {
            for (Consignment consignment : consignments) {
              List<Shipment> shipments = consignment.getShipments();
              if (shipments != null && shipments.size() > 0) {
                for (Shipment shipment : shipments) {
                  int stateId = shipment.getStatus();
                  // State 0 means not set: collect stop types report 530, all others 600.
                  if (stateId == 0) {
                    stateId = isCollectType ? 530 : 600;
                  }

                  String productId;
                  if (!StringUtils.isEmpty(shipment.getSendungNr1())) {
                    // An add-ship is recognised by its name and by SendungNr1 ending in "_bc_"
                    // plus its barcode. It is reported as "BC_" plus the barcode, and in state 540
                    // it is skipped entirely, before anything is appended.
                    if ("addship".equals(shipment.getProductName()) &&
                        shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) ) {
                      if (shipment.getStatus() != 540) {
                        productId = "BC_" + shipment.getProductBarcode();
                      } else {
                        // Add-ships in state 540 are not reported
                        continue;
                      }
                    } else {
                      int idx = shipment.getSendungNr1().indexOf(".");
                      // Drops everything up to the first dot, e.g. "12.ABC" gives "ABC". A leading
                      // dot (idx 0) keeps the whole string.
                      if (idx > 0) {
                        productId = shipment.getSendungNr1().substring(idx + 1);
                      } else {
                        productId = shipment.getSendungNr1();
                      }
                    }
                  } else {
                    productId = "ErrorNoId";
                  }
                  // Product ids are cut to 64 characters before being added.
                  if (productId.length() > 64) {
                    productId = productId.substring(0, 64);
                  }
                  statusInfo += (startNewInfo ? "" : "#") + productId + ";" + Integer.toString(stateId);
                  startNewInfo = false;
                  // A slice is sent once it reaches 800 characters, so one ack13 can exceed 800 by
                  // up to one entry (at most 64 id characters plus separator and state). Each
                  // entry reads "productId;stateId", e.g. "ABC;600#DEF;530".
                  if (statusInfo.length() >= 800) {
                    sendAllMissingAcks(jobId, "13", new FvDataList("Doc")
                            .insertItem(new FvDataString("170", statusInfo))
                            .insertItem(new FvDataString("171", Integer.toString(ack13Idx))),
                        TourStop.State.STARTED.name());
                    ack13Idx++;
                    statusInfo = "";
                    startNewInfo = true;
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception ex) {
        // An exception ends the slicing loop, but the text already gathered is still sent below.
        errorMsg = "COMPLETE jobID:" + jobId + " Exception ack13s: " + ex.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }

      // Sends the last partial slice, including text gathered before an exception. Afterwards
      // ack13Idx equals the number of ack13 documents sent, which is reported as num_ack13.
      if (statusInfo.length() > 0) {
        sendAllMissingAcks(jobId, "13", new FvDataList("Doc")
            .insertItem(new FvDataString("170", statusInfo))
            .insertItem(new FvDataString("171",Integer.toString(ack13Idx))), TourStop.State.STARTED.name());
        ack13Idx++;
      }
      // End of ack13 handling

      // Customer, number of ack13 documents and error code come first in the ack15 items.
      String customer = getValueAndRemoveItemFromChecklist(checklistItems,"customer", false);
      // The summary items take fixed indices 0 to 2 and the refids item goes to index 3, so these
      // three must be added first; add(index) on a shorter list throws IndexOutOfBoundsException.
      final int POSITION_DUMMY_FV_ITEM = 0;
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM, ChecklistItem.createDummy(
          "customer", 0, "customer",
          ChecklistItem.ValueType.STRING, customer, false));
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM+1, ChecklistItem.createDummy(
          "num_ack13", 0, "num_ack13",
          ChecklistItem.ValueType.STRING, Integer.toString(ack13Idx), false));
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM+2, ChecklistItem.createDummy(
          "errorcode", 0, "ec_success",
          ChecklistItem.ValueType.STRING, "600", false));

      // Move 'RefIds' into a separate item
      try {
        ChecklistItem clItem = ChecklistItem.createDummy(
            "refids_send", 2, "refids",
            ChecklistItem.ValueType.STRING, null, false);
        IFileSendMgr fsm = (IFileSendMgr)com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        List<String> refids = null;
        if (fsm != null) {
          // The deposit photo is sent when the deposit box was ticked, otherwise the signature.
          // clItem keeps a null value when the manager is missing or returns null.
          refids = fsm.sendFiles(depoFlag ? depositPicRefId : signaturePicRefId);
          if (refids != null) {
            if (depoFlag) {
              String idsString = "";
              // At most the first three ids are joined, e.g. "a;b;c". Attachments are still built
              // from all returned ids.
              for (int i = 0; (i < 3) && (refids.size() > i); i++) {
                idsString += ((i == 0) ? "" : ";") + refids.get(i);
              }
              clItem.setValue(refids.isEmpty()?"":idsString);
              picAndSignatureAttachments = refids.size() > 0
                  ? AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, refids,
                      "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg)
                  : null;
            }
            else {
              if (refids.size() > 0) {
                // Only the first id goes into the item, but the attachments cover every returned
                // id.
                clItem.setValue(refids.get(0)); // Just use the first id
                picAndSignatureAttachments =  AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, refids, "SIGNED", Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
              }
            }
          }
        }
        itemsToUpload.add(POSITION_DUMMY_FV_ITEM+3, clItem);
      }
      catch (Exception ex) {
        // Keeps index 3 occupied with an empty value, so the positions of the following items stay
        // the same after a failure.
        itemsToUpload.add(POSITION_DUMMY_FV_ITEM+3, ChecklistItem.createDummy(
            "refids_send", 2, "refids",
            ChecklistItem.ValueType.STRING, "", false));
        errorMsg = "COMPLETE jobID:" + jobId + " Exception pics: " + ex.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }

      try {
        boolean done = false;
        for (ChecklistItem cItem : checklistItems) {
          // Only the first matching item is used, with line breaks turned into ";". When none
          // matches, or reading it fails, an empty oversized item is added instead, so it is
          // always present exactly once.
          if (cItem.getUniqueId().endsWith("txt_oversized")) {
            itemsToUpload.add(ChecklistItem.createDummy(
                "oversized_send", 0, "oversized",
                ChecklistItem.ValueType.STRING, cItem.getValue().replace("\n", ";"), false));
            done = true;
            break;
          }
        }
        if (!done) {
          itemsToUpload.add(ChecklistItem.createDummy(
              "oversized_send", 0, "oversized",
              ChecklistItem.ValueType.STRING, "", false));
        }
      }
      catch (Exception ex) {
        itemsToUpload.add(ChecklistItem.createDummy(
            "oversized_send", 0, "oversized",
            ChecklistItem.ValueType.STRING, "", false));
        errorMsg = "COMPLETE jobID:" + jobId + " Exception oversized: " + ex.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }
      itemsToUpload.add(ChecklistItem.createDummy(
          "depo_flag_send", 0, "depo_flag",
          ChecklistItem.ValueType.STRING, depoFlag ? ("DEPONIERT;" + depositNote) : "SIGNED" , false));

      // Reuse timestamp for deposit and signature record
      if (picAndSignatureAttachments != null) {
        try {
          // Seconds since the epoch, e.g. 5999 ms gives "5". The same value goes into the ack15
          // below and stays null when there are no attachments.
          picAndSignatureMetadataTimestamp = Long.toString(new Date().getTime() / 1000L);
          TourContext tourContext = (stopContext != null)? mState.tourContexts.get(stopContext.tourID):null;
          AttachmentMetaMsgHelper.buildAndSendMetadata(
              (tourContext != null)? tourContext.tourIdText:"n/a",
              ((stopContext != null) && (stopContext.getStop() != null))?stopContext.getStop().getItemNo():"n/a",
              null,"15",null,picAndSignatureMetadataTimestamp,picAndSignatureAttachments);
        } catch (Exception e) {
          errorMsg = "COMPLETE jobID:" + jobId + " Exception m130_pic_metadata: " + e.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
        }
      }
    }

    // Prepare the ack15 resulting from the completion.
    FvDataList ackDoc = mAckDocumentFormatter.createAckDocument(0, itemsToUpload, null, null);
    if (ackDoc != null) {
      // Uses the inner "Doc" list when the formatter wrapped one, otherwise the document as
      // returned.
      FvDataList extractedAckDoc = ackDoc.findItem("Doc", FvDataList.class);
      if (extractedAckDoc != null) {
        ackDoc = extractedAckDoc;
      }
    }
    // No ack15 is sent for a null or empty document. An earlier error message takes precedence
    // over this one.
    if ((ackDoc == null) || (ackDoc.getNumItems() == 0)) {
      if (errorMsg == null) {
        errorMsg = "COMPLETE jobID:" + jobId + " ackDoc:" + ((ackDoc != null) ? ackDoc.getNumItems() : "null") + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }
    } else {
      sendAllMissingAcks(jobId, "15", ackDoc, TourStop.State.COMPLETED.name(), picAndSignatureMetadataTimestamp);
    }
    if (errorMsg != null) {
      String itemNo = ((stopContext != null) && (stopContext.getStop() != null)) ?
          stopContext.getStop().getItemNo() : "n/a";
      Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Messages", "SendLogMsg", "REQ",
          new FvDataList.Builder("List")
              .insertString("Ctx",  "LogMsg")
              .insertList(new FvDataList.Builder("Message")
                  .insertString("Sender", "you")
                  .insertString("Recipient",  "1")
                  .insertString("Content", ExtMessageHelper.buildLogMsgJsonString(errorMsg, itemNo))
              ).toFvList()
      )));
    }
    // Both debug texts are cleared after every completion, whether or not it succeeded.
    mDebugMsgActionsAndCreate = null;
    mDebugMsgChecklist = null;
  }

  /**
   * Returns the value of the first item whose unique id ends with the suffix. Returns null for a
   * null or empty list, an empty suffix or no match.
   */
  private String getValueAndRemoveItemFromChecklist(ArrayList<ChecklistItem> checklistItems, String uniqueIdSuffix, boolean remove) {
    if (checklistItems != null && checklistItems.size() > 0 && !StringUtils.isEmpty(uniqueIdSuffix)) {
      int i = 0;
      for (ChecklistItem ci : checklistItems) {
        if (ci.getUniqueId().endsWith(uniqueIdSuffix)) {
          if (remove) {
            // Removing inside the for-each is followed at once by a return, so the iterator is
            // never advanced after the change and no ConcurrentModificationException occurs.
            checklistItems.remove(i);
          }
          return ci.getValue();
        }
        i++;
      }
    }
    return null;
  }

  /**
   * Same lookup as above, but returns the item's ref id.
   */
  private String getRefIdAndRemoveItemFromChecklist(ArrayList<ChecklistItem> checklistItems, String uniqueIdSuffix, boolean remove) {
    if (checklistItems != null && checklistItems.size() > 0 && !StringUtils.isEmpty(uniqueIdSuffix)) {
      int i = 0;
      for (ChecklistItem ci : checklistItems) {
        if (ci.getUniqueId().endsWith(uniqueIdSuffix)) {
          if (remove) {
            checklistItems.remove(i);
          }
          return ci.getRefId();
        }
        i++;
      }
    }
    return null;
  }

  /**
   * Always one consignment holding all shipments. Any exception, including an unparseable number
   * in a single shipment, yields an empty list instead of a partial one.
   */
  private List<Consignment> createConsignments(FvDataList doc, int type, Integer shipmentState) {
    List<Consignment> consignments = new ArrayList<Consignment>();
    try {
      Consignment c = new Consignment(null, null);
      c.setShipments(createShipmentListForStop(doc, type, shipmentState));
      consignments.add(c);
    }
    catch (Exception ex) {
      Trace.e("LeclercTourRenderer", "createConsignments", ex);
      consignments.clear();
    }
    return consignments;
  }

  private List<Shipment> createShipmentListForStop(FvDataList doc, int type, Integer shipmentState) {
    List<Shipment> shipments = new ArrayList<>();
    // Entries of SubItems that are not lists are skipped.
    FvDataList subItems = doc.getItem("SubItems", FvDataList.class);
    if (subItems != null) {
      for (IFvData subItem : subItems) {
        if (subItem instanceof FvDataList) {
          Shipment shipment = parseLeclercShipment((FvDataList) subItem, false, type, shipmentState);
          if (shipment != null) {
            shipments.add(shipment);
          }
        }
      }
    }
    return shipments;
  }

  @Override
  public Shipment onChangeShipmentData(TransactionManager queryMgr, int item,
                                       String old_state, String new_feature, String new_id,
                                       FvDataList shipmentUpdate1, FvDataList shipmentUpdate2) {
    QueryUtilities.queryChangeShipmentReq(queryMgr, item, old_state, new_feature);  // Startet den Update
    // Fetch the changed shipment
    Future<FvDataList> shipmentById = QueryUtilities.startQueryShipmentById(queryMgr, item, old_state);
    try {
      FvDataList resultList = QueryUtilities.extractShipmentById(shipmentById);
      if (resultList != null) {
        // The result entry is looked up under old_state and parsed in the Doc/StateID layout.
        // Every exception leads to a null return.
        return parseLeclercShipment((FvDataList) resultList.getItem(old_state), true, Shipment.SHIPMENT_TYPE_NONE, null);
      }
    }
    catch (Exception ex) {
    }
    return null;
  }

  private Shipment parseLeclercShipment(FvDataList shipmentInfo, boolean differentNodes, int type, Integer shipmentState) {
    Shipment shipment = null;
    if (shipmentInfo != null) {
      shipment = new Shipment();
      String uniqueId =shipmentInfo.getFeature();

      // Must manage different representations for state/shipment-state
      int state = Integer.parseInt(shipmentInfo.findValueAsString(differentNodes ? "StateID" : "shipmentStateID", "0"));
      // The given state replaces only a state of 0.
      if (shipmentState != null && state == 0) {
        state = shipmentState; // use the given parameter instead of 0 state
      }

      // Different subnodes depending on that we deal with a
      // shipment-format based on Doc(Fvdata) or SubItems (Fvdata)
      String subDoc = (differentNodes ? "Doc/" : "DocShip/");
      String refId1 = shipmentInfo.findValueAsString(subDoc + "162","");
      String refId2 = shipmentInfo.findValueAsString(subDoc + "177","");
      String description = shipmentInfo.findValueAsString(subDoc + "188","");
      String quantity = shipmentInfo.findValueAsString(subDoc + "170","0");
      String pallet_count = shipmentInfo.findValueAsString(subDoc + "186","0");
      String pallet_pos = shipmentInfo.findValueAsString(subDoc + "175","");
      String temp = shipmentInfo.findValueAsString(subDoc + "179","");
      String ch_no = shipmentInfo.findValueAsString(subDoc + "166","");
      String dep_info = shipmentInfo.findValueAsString(subDoc + "171","");  // note
      String troopcode = shipmentInfo.findValueAsString(subDoc + "27_5","");
      String barcode = shipmentInfo.findValueAsString(differentNodes ? "Scancode" : "shipmentScancode","");
      String company = shipmentInfo.findValueAsString(subDoc + "27_3","");
      String subCompany = shipmentInfo.findValueAsString(subDoc + "27_4","");
      String country = shipmentInfo.findValueAsString(subDoc + "27_8","");
      String zip = shipmentInfo.findValueAsString(subDoc + "27_9","");
      String city = shipmentInfo.findValueAsString(subDoc + "27_6","");
      String orderNr1 = shipmentInfo.findValueAsString(subDoc + "165","");
      int pos_no = Integer.parseInt(shipmentInfo.findValueAsString(subDoc + "172","0"));

      // Fill unique id and the needed internal fields of the shipment object

      shipment.setUniqueId(uniqueId);
      shipment.setType(type);
      shipment.setStatus(state);
      shipment.setProductBarcode(barcode);
      shipment.setNumberPallets(pallet_count);
      shipment.setPalletType(pallet_pos);
      shipment.setName1(company);
      shipment.setName2(subCompany);
      shipment.setCountry(country);
      shipment.setZIP(zip);
      shipment.setTown(city);
      shipment.setProductName(description);
      shipment.setShipmentRef01(refId1);
      shipment.setShipmentRef02(refId2);
      // An absent quantity defaults to "0". Non-numeric text throws NumberFormatException.
      shipment.setQuantity(Double.parseDouble(quantity));
      shipment.setSendungNr1(orderNr1);
      shipment.setPositionsNr(pos_no);
      // The single temperature value goes into TempMin only, which is what getTempRangeText reads.
      shipment.setTempMin(temp);
      shipment.setTempMax(null);
      shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

      // Also fill the custom infos of the shipment
      shipment.setNote(dep_info);
      shipment.setExtInfo(troopcode);
      shipment.setExtInfo2(ch_no);
    }
    return shipment;
  }

  @SuppressWarnings("StringConcatenationMissingWhitespace")
  private String getTempRangeText(List<Consignment> consignmentList) {
    String tempInfo = null;
    Set<String> distinctTemps = new HashSet<>();
    if ((consignmentList != null)) {
      for (Consignment cons : consignmentList) {
        if ((cons.getShipments() != null)) {
          for (Shipment ship : cons.getShipments()) {
            if (!StringUtils.isEmpty(ship.getTempMin())) {
              distinctTemps.add(ship.getTempMin());
            }
          }
        }
      }
    }
    if (!distinctTemps.isEmpty()) {
      tempInfo = "";
      Iterator<String> iterator = distinctTemps.iterator();
      while (iterator.hasNext()) {
        tempInfo += (iterator.next() + "<br>");
      }
    }
    return tempInfo;
  }

  private boolean isScanFirstLoadingEnabled() {
    SharedPreferences preferenceStore = PreferenceManager.getDefaultSharedPreferences(mContext);
    // The setting is off when it was never stored.
    return preferenceStore.getBoolean("scan_first_loading", false);
  }

  Task createTaskArrived(String jobIdText, Set<Integer> completedLoadingShipments) {
    String seq = "arrived";
    // Long.parseLong throws on a non-numeric job id.
    long jobId = Long.parseLong(jobIdText);
    TaskContext taskContext = new TaskContext(mState, seq, jobId,
        mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
    int taskState = taskContext.getTaskState(completedLoadingShipments);

    Task arrivedTask = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.job_arrived), "", "");
    // No problems are reported for "arrived".
    arrivedTask.setSuppressProblems(true);
    arrivedTask.setCompulsory(true);
    String taskId = taskContext.getTaskId();
    // The context is registered under its task id, replacing any earlier context with the same id.
    mState.taskContexts.put(taskId, taskContext);

    return arrivedTask;
  }

  /**
   * Static, so these texts are shared by all renderer instances. They accumulate across checklist
   * actions until completeTourStop clears them.
   */
  private static String mDebugMsgActionsAndCreate;
  private static String mDebugMsgChecklist;
}
