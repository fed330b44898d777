package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;

import java.util.Objects;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import eu.ralvara.common.model.TourStop;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import android.content.Context;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import java.util.HashSet;
import java.util.Set;
import android.text.TextUtils;
import eu.ralvara.app.helper.ChecklistItemHelper;
import java.text.SimpleDateFormat;
import com.torlerel.rt.core.fvdata.FvDataException;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import android.text.Html;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TaskResult;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import java.util.concurrent.Future;

class BodeTourRenderer extends CargoFleetTourRenderer {
  /**
   * Values written under key 170 of the documents built by the trailer formatter, the truck
   * formatter and the separate damage document of the truck formatter. getActualTourTrailer
   * compares key 170 of stored acks against the string "19", which equals
   * ID_DEPARTURE_CHECK_TRAILER.
   */
  private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
  private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
  private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
    /**
     * Maps the last path segment of a departure-check item id to the label written in front of its
     * value in the CSV line. It is filled once in the static block and read by
     * parseCsvDataItem4DepCheck, which uses the item's display name for any id that is not listed.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
  private static final String default_tourtype = "1002";
    /**
     * Serves two lookups with one table. Item id suffixes map to CSV labels (goods_damage_reason
     * gives URSACHE), and the internal keys reason1 to reasonhm2 map to the CSV values written for
     * dropdown answers. The goods-damage formatter writes with these labels and the goods-damage
     * parser searches for the same labels, so a label change has to suit both.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;
    /**
     * Reverse of the reason values in GOODS_DMG_CSV_CONSTANTS, from CSV value to string resource
     * id. getStringFromDropdownItemConst uses it to show a stored report's reason in the current
     * language, and a value missing here is shown as stored.
     */
    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;

  private static final String TAG = "BodeTourRenderer";

  /**
   * Builds the trailer half of the departure-check acknowledgement from the TourStart checklist.
   * Header values and file-bearing items are set aside, every other accepted item is appended to a
   * CSV line, and files from up to three upload groups are sent, with at most three reference ids
   * from each group joined into key 175. createTour calls it with the same checklist that it also
   * passes to the truck formatter.
   */
  AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
    // Accepts the two shared header items and every item whose suffix starts with dc_tr. A null
    // name is rejected, so the method never throws.
    private boolean includeItemInAckDoc(String simpleName) {
      return (simpleName != null &&
              (simpleName.equals("dc_vehicleName") ||
               simpleName.equals("dc_mileageInKm") ||
               simpleName.startsWith("dc_tr")));
    }

    @Override
    public FvDataList createAckDocument(int nProblemId, ArrayList<ChecklistItem> aFirstItems,
                                        ArrayList<ChecklistItem> aProblemItems,
                                        ArrayList<ChecklistItem> aSecondItems,
                                        String sendId, String tourId,
                                        String driverId, String vehId) {

      // Fixed prefix of the CSV line. Each accepted item appends one field that ends in ';', for
      // example a label and value joined by ':' for text items, or only the label for a ticked
      // boolean.
      String csvLine = "#BODE ";
      String truckName = "";
      String trailerName = "";
      String seal_photos = "";
      String loadCapPhotos = "";
      String signatureRef = "";

      FvDataList docsList = null;
      if (aFirstItems != null && !aFirstItems.isEmpty()) {
        for (ChecklistItem item : aFirstItems) {
          // Last path segment of the unique id. An id without '/' gives lastIndexOf -1, so the
          // substring starts at 0 and the whole id is used. For example "a/b/dc_tr_hu" gives
          // "dc_tr_hu".
          String suffix = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
          if (includeItemInAckDoc(suffix)) {
            // Read-only text items hold no driver answer, so they are kept out of both the header
            // fields and the CSV line.
            if (item.getValueType() == ChecklistItem.ValueType.TEXT_VIEW) {
              continue;
            }
            // Names go to header keys, and the seal-photo, missing-material photo and signature
            // items only record whether files were taken. None of them reach the CSV line;
            // everything else goes through parseCsvDataItem4DepCheck.
            if (suffix.equals("dc_vehicleName")) {
              truckName = item.getValue();
            } else if (suffix.equals("dc_tr_trailerName")) {
              trailerName = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_tr_nr_plombe_pic")) {
              seal_photos = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_tr_missing_ladungssicherungsmaterial_pic")) {
              loadCapPhotos = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_tr_signature")) {
              signatureRef = item.getValue();
            } else {
              csvLine += parseCsvDataItem4DepCheck(item, suffix);
            }
          }
        }

        // The result is a DocsList holding one list named Doc. The TourStart callback in
        // createTour finds Doc and extEventTime by name and reads key 174 back as the trailer to
        // couple.
        docsList = new FvDataList("DocsList");
        FvDataList docsList1 = new FvDataList("Doc");
        docsList.insertItem(docsList1);

        // Key 170 tags the document with the trailer check id, 171 holds the vehicle name, 172 the
        // CSV line and 174 the trailer name. All four keys are written even when the values are
        // empty strings.
        docsList1.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
        docsList1.insertItem(new FvDataString("171", truckName));
        docsList1.insertItem(new FvDataString("172", csvLine));
        docsList1.insertItem(new FvDataString("174", trailerName));

        String list_ref_ids = null;
        // Seconds since the epoch, shared by all three metadata messages and the extEventTime
        // entry so they carry one value. For example 1700000000123 ms becomes "1700000000".
        long now = new Date().getTime();
        String timestamp = Long.toString(now / 1000);
        // Files are sent only when the seal picture item held a value. An empty or missing item
        // skips both the upload and the metadata for this group.
        if (!StringUtils.isEmpty(seal_photos)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          // The upload group name "dc_plombe" is the RefId that createTourStartChecklist sets on
          // the seal picture item, so the two must stay the same.
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_plombe");
          }
          // ref_ids stays null when the component is missing, and then this group adds neither
          // references nor metadata.
          if (ref_ids != null) {
            // at most 3 references
            list_ref_ids = "";
            // Only the first three ids are joined, with ';' between them. For example [a, b, c, d]
            // gives "a;b;c", while the metadata call below still receives all four ids.
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              list_ref_ids += (j == 0 ? "" : ";") + ref_ids.get(j);
            }
            // Metadata is sent only for a non-empty id list. An empty list still sets list_ref_ids
            // to "", which the isEmpty test further down treats like no references.
            if (ref_ids.size() > 0) {
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "Foto Plombe", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
              }
            }
          }
        }

        // Missing load-securing material pictures use upload group dc_missing, matching the RefId
        // that createTourStartChecklist sets on that picture item.
        if (!StringUtils.isEmpty(loadCapPhotos)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_missing");
          }
          // list_ref_ids may already hold seal references. It is only created here if the seal
          // group did not run, so both groups end up in one string.
          if (ref_ids != null) {
            // at most 3 references
            if (list_ref_ids == null)
              list_ref_ids = "";
            // The separator depends on whether the string is already non-empty, so groups join
            // cleanly. For example seal ids "a" and material ids "b", "c" give "a;b;c".
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              list_ref_ids += (list_ref_ids.isEmpty() ? "" : ";") + ref_ids.get(j);
            }
            if (ref_ids.size() > 0) {
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "Fehlendes Ladungssicherungsmaterial", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
              }
            }
          }
        }

        // The signature uses upload group dc_signature, matching the RefId of the signature item
        // that closes the TourStart checklist.
        if (!StringUtils.isEmpty(signatureRef)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_signature");
          }
          if (ref_ids != null) {
            // at most 3 references
            if (list_ref_ids == null)
              list_ref_ids = "";
            // Same joining rule as the other groups, so with all three groups present key 175 can
            // hold up to nine ids.
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              list_ref_ids += (list_ref_ids.isEmpty() ? "" : ";") + ref_ids.get(j);
            }
            if (ref_ids.size() > 0) {
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "Unterschrift", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
              }
            }
          }
        }

        // Key 175 and extEventTime are added only when at least one reference id was collected.
        // Without them the receiver gets no photo data for this document.
        if (!StringUtils.isEmpty(list_ref_ids)) {
          docsList1.insertItem(new FvDataString("175", list_ref_ids)); // fotos
          // meta data for the photo are sent packed in a separate message!
          docsList.insertItem(new FvDataString("extEventTime", timestamp));
        }
      }

      // Null when aFirstItems is null or empty. The TourStart callback tests for null before
      // sending anything.
      return docsList;
    }
  };

  /**
   * Rebuilds a read-only goods-damage checklist from a stored acknowledgement Doc. Key 171 becomes
   * the date, and the CSV in key 172 is searched label by label, using the same labels the
   * formatter writes, to fill nine display items. addHistoryTaskGoodsDamage uses it to show
   * earlier reports of a stop.
   */
  private final AckDocumentParser mGoodsDamageReportDocumentParser = (docsList, items) -> {
    try {
      // A null doc is routed into the silent catch below. Because all values are read before the
      // first add, a missing doc or a missing 171 or 172 leaves items empty rather than
      // half-filled.
      if (docsList == null) {
        throw new NullPointerException();
      }

      String dateTimeValue = docsList.getItemOrThrow("171").getValue();
      String docCsvValue = docsList.getItemOrThrow("172").getValue();
      // getCsvKeySubstring returns these plain ids unchanged, so the lookup yields the label, for
      // example amount_and_content gives ANZAHL_INHALT. splitStrToken172 then returns the text
      // after ':' of the token holding that label.
      String amount_and_content = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("amount_and_content")));
      String goods_damage_pos_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_position")));
      String goods_damage_reason_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_reason")));
      // Reason and time answers are stored as CSV values such as ENTLADEN and are turned back into
      // localized text here. Values with no entry in the reverse map, including the "---" no-match
      // marker, are shown as stored.
      String goods_damage_id_value = getStringFromDropdownItemConst(goods_damage_reason_value);
      String goods_damage_time_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_time")));
      String goods_damage_time_id_value = getStringFromDropdownItemConst(goods_damage_time_value);
      String further_additions_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("further_additions")));
      String damage_reported_on_delivery_note_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("damage_reported_on_delivery_note")));
      // The formatter writes "yes" only for a ticked box. Any other stored value, including "---"
      // when the label is missing, is shown as the localized no.
      String damage_noted = Objects.equals(damage_reported_on_delivery_note_value, "yes") ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);

      // Positions 0 to 8 follow the order of createGoodsDamageReportChecklist. The last two items
      // only show fixed texts because files are not part of the stored CSV.
      items.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.cli_date_and_time), ChecklistItem.ValueType.STRING, dateTimeValue, false));
      // amount
      items.add(ChecklistItem.createDummy("amount_and_content", 1, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, amount_and_content, false));
      items.add(ChecklistItem.createDummy("goods_damage_position", 2, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.STRING, goods_damage_pos_value, false));
      items.add(ChecklistItem.createDummy("goods_damage_reason", 3, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.STRING, goods_damage_id_value, false));
      items.add(ChecklistItem.createDummy("goods_damage_time", 4, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.STRING, goods_damage_time_id_value, false));
      items.add(ChecklistItem.createDummy("further_additions", 5, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, further_additions_value, false));
      items.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.STRING, damage_noted, false));
      items.add(ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_photos_sent), false));
      items.add(ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_signature_sent), false));
    } catch (Exception ex) {
    }
  };

    /**
     * Job type of the tour last parsed by createTour, taken from tourJobtypID, and null until
     * then. It is renderer-wide state, so it holds the most recent tour's value when
     * createTourStartChecklist reads it to decide on the cooling item for types 1012 to 1015.
     */
    private Integer tourType = null;
  /**
   * Builds the problem-report document from the stop's problem checklist, which
   * createProblemChecklist creates with a reason dropdown, a text and a picture item.
   * mCustomStopStatusChangeCallback calls it for REPORT_PROBLEM and sends the Doc found inside.
   */
  private final AckDocumentFormatter
      mAckDocProblemFormatter = new AckDocumentFormatter() {
    @Override
    public FvDataList createAckDocument(int nProblemId, ArrayList<ChecklistItem> aFirstItems,
                                        ArrayList<ChecklistItem> aProblemItems,
                                        ArrayList<ChecklistItem> aSecondItems,
                                        String sendId, String tourId,
                                        String driverId, String vehId) {
      FvDataList docsList = null;
      // A null or empty problem checklist returns null, and the caller then sends no problem ack.
      if (aProblemItems != null && !aProblemItems.isEmpty()) {
        FvDataList fvDocsList = new FvDataList("Doc");
        List<Attachment> attachments = null;
        String strStop1 = "";
        String strStop2 = "";
        String strStop170 = "";
        String strStop172 = "";
        for (ChecklistItem item : aProblemItems) {

          // Dropdown values are a comma list in which the selected option carries a trailing '*'.
          // For example "A,B*,C" gives strStop1 "B"; if several options are marked, the last one
          // wins.
          if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
            // could be Customer not found/...
            String[] splitted = item.getValue().split(",");
            for (String s : splitted) {
              if (s.endsWith("*")) {
                // the selected value is marked with an asterisk
                strStop1 = s.substring(0, s.length() - 1);
              }
            }
            // The localized reason text is mapped to a fixed code for key 172. The comparison uses
            // the same string resources as createProblemChecklist, so a text matching none of the
            // four leaves 172 empty.
            if (!StringUtils.isEmpty(strStop1)) {
              if (strStop1.equals(mContext.getString(R.string.lc_cutomer_not_found))) {
                strStop172 = "NICHT_ANGETROFFEN";
              } else if (strStop1.equals(mContext.getString(R.string.lc_shipment_refused))) {
                strStop172 = "SENDUNG_VERWEIGERT";
              } else if (strStop1.equals(mContext.getString(R.string.lc_shipment_defective))) {
                strStop172 = "SENDUNG_DEFEKT";
              } else if (strStop1.equals(mContext.getString(R.string.lc_misc))) {
                strStop172 = "SONSTIGES";
              }
            }
          } else if (item.getValueType() == ChecklistItem.ValueType.STRING) {
            // could be random text
            strStop2 = item.getValue();
          } else if (item.getValueType() == ChecklistItem.ValueType.PICTURE) {
            // Up to three reference ids of the picture item go to key 174, while attachments are
            // collected across items so that one metadata message covers every picture.
            IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
            if (fileSendMgr != null) {
              // send attachments
              List<String> ref_ids = fileSendMgr.sendFiles(item.getRefId());
              // at most 3 references
              strStop170 = "";
              // For example ids [x, y] give "x;y".
              for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
                strStop170 += (j == 0 ? "" : ";") + ref_ids.get(j);
              }
              if (ref_ids.size() == 0) {
                strStop170 = "";
              }
              if (ref_ids.size() > 0) {
                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, ref_ids, "Foto", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              }
            }
          }
        }
        // The selected text goes to 170, the free text to 171, the mapped code to 172 and the
        // picture references to 174. All four are always written, with empty strings when unset.
        fvDocsList.insertItem(new FvDataString("170", strStop1));
        fvDocsList.insertItem(new FvDataString("171", strStop2));
        fvDocsList.insertItem(new FvDataString("172", strStop172));
        fvDocsList.insertItem(new FvDataString("174", strStop170));

        docsList = new FvDataList("DocsList");
        docsList.insertItem(fvDocsList);

        // Metadata and extEventTime are added only when at least one picture was sent, so the
        // receiver can match the photos to this document by time.
        if (attachments != null) {
          long now = new Date().getTime();
          String timestamp = Long.toString(now / 1000);
          // send metadata together with the ACK doc!
          AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
          docsList.insertItem(new FvDataString("extEventTime", timestamp));
        }
      }
      // Null only for an empty problem checklist; otherwise a DocsList with a Doc inside.
      return docsList;
    }
  };

  /**
   * Builds the truck half of the departure check from items whose suffix starts with dc_ but not
   * dc_tr_. Mileage, the damage description and photos are taken out of the CSV line. A non-empty
   * description adds a second list, DmgDoc, to the DocsList, and the Doc and DmgDoc share one
   * newly created reference under key 177.
   */
  AckDocumentFormatter
      mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
    private boolean includeItemInAckDoc(String simpleName) {
      // Excluding dc_tr_ splits one checklist between the two formatters. dc_vehicleName passes
      // both filters, so both documents carry the vehicle name.
      return (simpleName != null && simpleName.startsWith("dc_") && !simpleName.startsWith("dc_tr_"));
    }

    @Override
    public FvDataList createAckDocument(int nProblemId, ArrayList<ChecklistItem> aFirstItems,
                                        ArrayList<ChecklistItem> aProblemItems,
                                        ArrayList<ChecklistItem> aSecondItems,
                                        String sendId, String tourId,
                                        String driverId, String vehId) {

      // Fixed prefix of this formatter's CSV line, distinct from the trailer formatter's prefix.
      String csvLine = "#V2 ";
      String truckName = "";
      String description = "";
      String mileage = "";
      String photos = "";

      FvDataList docsList = null;
      // A null or empty checklist returns null and the TourStart callback sends no truck document.
      if (aFirstItems != null && !aFirstItems.isEmpty()) {
        for (ChecklistItem item : aFirstItems) {
          String suffix = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
          if (includeItemInAckDoc(suffix)) {
            // Items are matched with endsWith on the full id, which for these names agrees with
            // the suffix used by the filter.
            if (item.getUniqueId().endsWith("dc_vehicleName")) {
              truckName = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_mileageInKm")) {
              mileage = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_fs_beschreibungBeschaedigung")) {
              description = item.getValue();
            } else if (item.getUniqueId().endsWith("dc_photos")) {
              photos = item.getValue();
            } else {
              csvLine += parseCsvDataItem4DepCheck(item, suffix);
            }
          }
        }

        // The Doc is inserted before its items are added, so every later insert lands in the
        // document already attached to the DocsList.
        docsList = new FvDataList("DocsList");
        FvDataList fvDocsList = new FvDataList("Doc");
        docsList.insertItem(fvDocsList);

        // mileage starts as "" and is only replaced by item values, so key 165 is written in most
        // cases, and is skipped only when the mileage item's value itself was null.
        if (mileage != null) {
          fvDocsList.insertItem(new FvDataString("165", mileage));
        }
        fvDocsList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
        fvDocsList.insertItem(new FvDataString("171", truckName));
        fvDocsList.insertItem(new FvDataString("172", csvLine));

        if (!StringUtils.isEmpty(photos)) {
          // Photos use upload group dc_truck, and at most three reference ids reach key 175.
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_truck");
          }
          if (ref_ids != null) {
            // at most 3 references
            String strStop175 = "";
            // For example ids [a, b, c, d] give "a;b;c".
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              strStop175 += (j == 0 ? "" : ";") + ref_ids.get(j);
            }
            // An empty reference string is not written, so key 175 appears only when at least one
            // id came back.
            if (!StringUtils.isEmpty(strStop175)) {
              fvDocsList.insertItem(new FvDataString("175", strStop175)); // fotos
            }
            // The extEventTime is created only together with the metadata message so both carry
            // the same seconds value.
            if (ref_ids.size() > 0) {
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "DC Truck", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                long now = new Date().getTime();
                String timestamp = Long.toString(now / 1000);
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);

                docsList.insertItem(new FvDataString("extEventTime", timestamp));
              }
            }
          }
        }

        // The damage description is sent as its own document rather than inside the CSV line,
        // linked to the main Doc by the shared value under key 177.
        if (!StringUtils.isEmpty(description)) {
          final String multiPartMacrosExternRef = getReferenceForMultiPartMacros();
          fvDocsList.insertItem(new FvDataString("177", multiPartMacrosExternRef));

          // DmgDoc is a sibling of Doc inside the DocsList. The TourStart callback copies its
          // items into a new list named Doc and sends it as a second acknowledgement.
          FvDataList fvDmgDocsList = new FvDataList("DmgDoc");
          docsList.insertItem(fvDmgDocsList);

          if (mileage != null) {
            fvDmgDocsList.insertItem(new FvDataString("165", mileage));
          }
          fvDmgDocsList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK_DMG));
          fvDmgDocsList.insertItem(new FvDataString("171", truckName));
          fvDmgDocsList.insertItem(new FvDataString("172", description));
          fvDmgDocsList.insertItem(new FvDataString("177", multiPartMacrosExternRef));
        }
      }
      return docsList;
    }
  };

    /**
     * Turns a goods-damage checklist into one Doc. Each item adds a "LABEL:value;" field to the
     * CSV in key 172, pictures and signatures are sent and recorded, the date-time answer goes to
     * 171, and the picture and signature upload groups go to 174 and 175. The four trailing string
     * parameters are only passed on to buildAndSendMetadata; createTaskGoodsDamageReport supplies
     * the tour item number, the stop item number, null and "12".
     */
    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        public FvDataList createAckDocument(final int ackFlexField1Value, final ArrayList<ChecklistItem> ackChecklist, final ArrayList<ChecklistItem> mRevFeedChecklist, final ArrayList<ChecklistItem> mResultChecklist, final String taskID, final String itemNo, final String mHisProjNo , final String mHisEvtType) {
            // Looked up once for all items. When it is missing, picture and signature items add
            // nothing to the CSV and no metadata is sent.
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            List<String> refIds;

            // Fixed prefix of the damage CSV. Fields are found later by label with
            // splitStrToken172, so their order does not matter to the parser.
            String damageReport = "#HM ";
            String timeStamp = "";
            String pictureRefIds = "";
            String signatureRefId = "";

            List<Attachment> attachments = null;

            // The checklist is expected to be the one from createGoodsDamageReportChecklist, whose
            // item ids all have entries in GOODS_DMG_CSV_CONSTANTS.
            for (ChecklistItem item : ackChecklist) {
                String itemValue = "";

                switch(item.getValueType()) {
                    // Booleans are written as yes or no so that the parser can test for "yes". A
                    // null value stays empty and any other string passes through unchanged. For
                    // example a ticked damage_reported_on_delivery_note gives
                    // "LIEFERSCHEIN_VERM:yes;".
                    case BOOLEAN:
                        if (item.getValue() != null) {
                            itemValue = item.getValue();
                        }
                        switch (itemValue) {
                            case "true":
                                itemValue = "yes";
                                break;
                            case "false":
                                itemValue = "no";
                                break;
                        }
                        damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                        break;
                    // The CSV gets the number of pictures, not their ids, for example "FOTO:2;".
                    // The label falls back to the item name when no constant exists, and either
                    // way it is cleaned of markup and colons and cut to 30 characters, because the
                    // parser splits each token at its first ':'.
                    case PICTURE:
                        if (fileSendMgr != null) {
                            refIds = fileSendMgr.sendFiles(item.getRefId());
                            int numPictures = refIds.size();
                            String name = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId()));
                            if (name == null) {
                                name = item.getName();
                            }
                            damageReport += cleanAndShortenTitle(name) + ":" + numPictures + ";";

                            if (refIds.size() > 0) {
                                // Key 174 receives the item's RefId, the upload group, rather than
                                // the returned ids. If several picture items sent files, the last
                                // one's group is kept.
                                pictureRefIds = item.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        break;
                    // A signature is written as its first returned reference id, or as an empty
                    // value when nothing was sent. Its attachment is typed as a png signature
                    // rather than a jpg photo.
                    case SIGNATURE:
                        if (fileSendMgr != null) {
                            refIds = fileSendMgr.sendFiles(item.getRefId());
                            String refId = refIds.size() > 0 ? refIds.get(0) : "";
                            String name = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId()));
                            if (name == null) {
                                name = item.getName();
                            }
                            damageReport += cleanAndShortenTitle(name) + ":" + refId + ";";

                            if (refIds.size() > 0) {
                                // Key 175 receives the signature item's RefId, and the signature
                                // joins the same attachment list as the pictures, so one metadata
                                // message covers them all.
                                signatureRefId = item.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        break;
                    // The fall-through reaches the default branch, but that branch writes only
                    // dropdown and string items. The date therefore appears in key 171 and not in
                    // the CSV.
                    case DATE_TIME_PICKER:
                        timeStamp = item.getValue() != null ? item.getValue() : "";
                        // falls through
                    default:
                        // A null value becomes "" so that the string concatenations below never
                        // print "null".
                        if (item.getValue() != null) {
                            itemValue = item.getValue();
                        }
                        // The selected localized option is mapped to an internal key, and the key
                        // to its CSV value. Options with no mapping, such as the position choices,
                        // are written as the displayed text. For example choosing the
                        // cause_of_loss_4 text in goods_damage_time gives key reason1 and
                        // "ZEITFENSTER:ENTLADEN;".
                        if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                            DropdownChecklistItemHelper chkl_Item_Helper = new DropdownChecklistItemHelper(item.getValue());
                            itemValue = chkl_Item_Helper.getSelectedItemValue(mContext);

                            if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
                                itemValue = "reason1";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
                                itemValue = "reason2";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
                                itemValue = "reason3";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
                                itemValue = "reason4";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
                                itemValue = "reason5";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
                                itemValue = "reason6";
                            } else if (itemValue.equals(mContext.getString(R.string.tourstop_damaged_good_packaging_damaged))) {
                                itemValue = "reasonhm1";
                            } else if (itemValue.equals(mContext.getString(R.string.problem_product_goods_damaged))) {
                                itemValue = "reasonhm2";
                            }

                            // The check uses the mapped key. For an unmapped option,
                            // GOODS_DMG_CSV_CONSTANTS.get returns null unless the displayed text
                            // happens to equal a key such as true or false.
                            if (GOODS_DMG_CSV_CONSTANTS.get(itemValue) != null) {
                                damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(itemValue) + ";";
                            } else {
                                damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                            }
                        }
                        // Free-text items are appended as typed, so amount_and_content and
                        // further_additions are stored under their labels for the parser to read.
                        if (item.getValueType() == ChecklistItem.ValueType.STRING) {
                            damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                        }
                        break;
                }
            }

            final FvDataList ackDocs = new FvDataList("DocsList");
            final FvDataList ackDoc = new FvDataList("Doc");

            ackDocs.insertItem(ackDoc);

            // extEventTime is created only when files were sent, and it appears both in the
            // metadata message and next to the Doc.
            String extEventTimeStr = null;
            if(attachments != null) {
                Long extEventTime = new Date().getTime() / 1000;
                extEventTimeStr = Long.toString(extEventTime);
                AttachmentMetaMsgHelper.buildAndSendMetadata(taskID, itemNo, mHisProjNo, mHisEvtType, null, extEventTimeStr, attachments);
                ackDocs.insertItem(new FvDataString("extEventTime", extEventTimeStr));
            }

            // Key 170 is set to 25 for every goods-damage document, and 171 gets the date-time
            // answer, or "" when none was found.
            ackDoc.insertItem(new FvDataString("170", String.valueOf(25)));
            ackDoc.insertItem(new FvDataString("171", timeStamp));
            ackDoc.insertItem(new FvDataString("172", damageReport));
            // Both keys are always written, holding "" when no picture or signature was sent.
            ackDoc.insertItem(new FvDataString("174", pictureRefIds));
            ackDoc.insertItem(new FvDataString("175", signatureRefId));

            return ackDocs;
        }
    };

    /**
     * Builds the LHM document for the transport task. All counter items of type LHM_UP_DWN are
     * folded into key 170, and the remaining items, after any pictures or signatures are sent,
     * fill keys 171, 172, 174, 175, 177 and 179 in checklist order.
     */
    AckDocumentFormatter mAckDocumentFormatterLHM = new AckDocumentFormatter() {
        public FvDataList createAckDocument(final int ackFlexField1Value, final ArrayList<ChecklistItem> ackChecklist, final ArrayList<ChecklistItem> mRevFeedChecklist, final ArrayList<ChecklistItem> mResultChecklist, final String taskID, final String itemNo, final String extId, final String event) {
            // An empty checklist yields no document, and the caller must handle null.
            if (ackChecklist == null || ackChecklist.isEmpty()) {
                return null;
            }

            FvDataList ackDocsList = null;
            FvDataList ackDoc = new FvDataList("Doc");
            ackDocsList = new FvDataList("DocsList");

            List<String> refIds;

            // Index into base_ids for the next non-counter item; 0 is reserved for the counter
            // list.
            int count = 1;

            String[] base_ids = new String[]{"170", "171", "172", "174", "175", "177", "179"};

            String ackNumbers = "";
            // First pass: only counter items. Items with both fields empty are skipped so that
            // untouched counters send nothing.
            for (ChecklistItem item : ackChecklist) {
                // Each counter contributes "id,value,value2", with a missing half written as 0 and
                // groups joined by ','. For example lhm_EUR with 3 and nothing, and lhm_chep with
                // nothing and 2, give "EUR,3,0,chep,0,2".
                if (item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                    if (StringUtils.isEmpty(item.getValue()) && StringUtils.isEmpty(item.getValue2())) {
                        continue;
                    }
                    ackNumbers += StringUtils.isEmpty(ackNumbers) ? "" : ",";
                    ackNumbers += getBodeLhmAckIdFromUniqueId(item.getUniqueId());
                    ackNumbers += ",";
                    ackNumbers += StringUtils.isEmpty(item.getValue()) ? "0" : item.getValue();
                    ackNumbers += ",";
                    ackNumbers += StringUtils.isEmpty(item.getValue2()) ? "0" : item.getValue2();
                }
            } // end of for(ChecklistItem item : ackChecklist)

            // Key 170 is always written, holding "" when no counter was used.
            ackDoc.insertItem(new FvDataString(base_ids[0], ackNumbers));

            List<Attachment> attachments = null;

            for (ChecklistItem item : ackChecklist) {
                String itemValue = item.getValue();

                // Picture and signature items are replaced by up to three of their returned
                // reference ids. When the component is missing, the raw item value stays in place.
                if (item.getValueType() == ChecklistItem.ValueType.PICTURE || item.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendMgr != null) {
                        refIds = fileSendMgr.sendFiles(item.getRefId());
                        itemValue = "";
                        // at most three reference IDs per item
                        int i = 0;
                        // For example ids [p, q] give "p;q".
                        while (i < 3 &&
                                refIds.size() > i) {
                            itemValue += (i == 0 ? "" : ";") + refIds.get(i);
                            i += 1;
                        }
                        if (refIds.isEmpty()) {
                            itemValue = "";
                        }
                        if (refIds.size() > 0) {
                            String name = getDefaultAttmNameForValueType(item.getValueType());
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, getAttmTypeForValueType(item.getValueType()), Attachment.attachmentFileType.jpg);
                        }
                    }
                } else {
                    // The defect checkbox is written as the word defekt when ticked and as ""
                    // otherwise. The lhm_EUR_needed item is skipped completely and uses no key
                    // slot.
                    if (item.getUniqueId().endsWith("cb_lhm_defekt")) {
                        if("true".equals(itemValue)) {
                            itemValue = "defekt";
                        } else {
                            itemValue = "";
                        }
                    } else if (item.getUniqueId().endsWith("lhm_EUR_needed")) {
                        //ignore current  EUR_needed field and go to next one ...
                        continue;
                    }
                }

                // Non-counter items take keys 171 onward in checklist order, and items beyond the
                // sixth are dropped. With createLHMCheckList's order the comment goes to 171, the
                // defect flag to 172, the broken count to 174 and the broken-item photos to 175.
                if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
                    if(count <= base_ids.length -1 ) {
                        if (itemValue == null) {
                            itemValue = "";
                        }
                        ackDoc.insertItem(new FvDataString(base_ids[count++], itemValue));
                    } // end of if (count <= base_ids.length - 1) ...
                } // end of if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN)
            } // end of for(ChecklistItem item : ackChecklist)

            // Metadata is sent only when files were sent. Its extEventTime is inserted before the
            // Doc and is found by name by the callers.
            if(attachments != null) {
                Long extEventTime = new Date().getTime() / 1000;
                String extEventTimeStr = Long.toString(extEventTime);
                AttachmentMetaMsgHelper.buildAndSendMetadata(taskID, itemNo, null, event, null, extEventTimeStr, attachments);
                ackDocsList.insertItem(new FvDataString("extEventTime", extEventTimeStr));
                Trace.d("m130_pic_metadata", "buildAndSendMetadata with extTime:" + extEventTimeStr);
            }

            ackDocsList.insertItem(ackDoc);

            return ackDocsList;
        }
    };

    /**
     * Shared by the stop-end tasks built in createTaskStopInfo. On status 3 it sends the stop
     * completion built from the task's checklist, cancels an active route and clears the stop id
     * text. It returns the tour id: the jobID for tour tasks, the parsed tourID of the stop
     * context for stop tasks, or -42 when no stop context exists.
     */
    private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
        public synchronized int onStatusChange(TaskContext tCtx, int newStatus) {
            // -42 is the fallback result when no tour id can be found.
            int result = -42;

            ArrayList<ChecklistItem> checklist = tCtx.getTask().getChecklist();
            String jobId = String.valueOf(tCtx.jobID);

            if (newStatus == 3) {
                // Task finished: complete the stop with the task's checklist items
                completeTourStop(jobId, checklist);

                // The route is cancelled only after completeTourStop has sent the ack, and a
                // missing navigation component is simply skipped.
                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null) {
                    naviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // Tour tasks carry the tour id as their job id, while stop tasks carry the stop id and
            // need the StopContext registered by the stop builders.
            if (tCtx.isTourTask) {
                // For a tour task the tour ID is the job ID
                result = (int) tCtx.jobID;
            } else {
                // For a stop task return the tour ID of the stop context
                StopContext stopCtx = mState.stopContexts.get(jobId);
                // A non-numeric tourID would throw here. The stop builders store the tour's unique
                // id, which createTour parses as a long.
                if (stopCtx != null) {
                    result = Integer.parseInt(stopCtx.tourID);
                } else {
                    Trace.e("BodeTourRenderer", "onStatusChange called for stop task without a StopContext");
                    result = -42;
                }

            }
            return result;
        }
    };

    /**
     * Maps stop actions to acks and app states. START sends ack "1" with state STARTED, PAUSE and
     * RESUME only post SetAppState_REQ for the job, COMPLETE does nothing here, and REPORT_PROBLEM
     * formats the problem checklist and sends ack "16" with state ERRORS. It returns the stop's
     * tour id as an int.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopCtx, TourStop.Action stopAction, TransactionManager taMgr, IAppEventSender appEventSender) {

            String jobId = String.valueOf(stopCtx.jobID);

            // sendAllMissingAcks is given no document for a start, only the ack code and the new
            // state.
            if (stopAction == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (stopAction == TourStop.Action.PAUSE) {
                // Pausing changes the app state without sending an acknowledgement. RESUME below
                // sets it back to STARTED the same way.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name())
                                        .toFvList())));
            } else if (stopAction == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name())
                                        .toFvList())));
            } else if (stopAction == TourStop.Action.COMPLETE) {

            } else if (stopAction == TourStop.Action.REPORT_PROBLEM) {

                // Tour text and item number fall back to "n/a" when the tour context or the stop
                // is missing. They reach the photo metadata message through the formatter's
                // reference parameters.
                ArrayList<ChecklistItem> problemChecklist = stopCtx.getProblemChecklist();
                TourContext tourCtx = mState.tourContexts.get(stopCtx.tourID);
                String tourID = (tourCtx != null) ? tourCtx.tourIdText : "n/a";
                String itemNo = (stopCtx.getStop() != null) ? stopCtx.getStop().getItemNo() : "n/a";
                // The checklist is passed as the problem list, the slot that
                // mAckDocProblemFormatter reads.
                FvDataList ackDocs = mAckDocProblemFormatter.createAckDocument(0, null, problemChecklist, null, tourID, itemNo, null, "16");
                if (ackDocs != null) {
                    FvDataString extEventTimeFVStr = ackDocs.findItem("extEventTime", FvDataString.class);
                    String extEventTimeStr = extEventTimeFVStr != null ? extEventTimeFVStr.getValue() : null;
                    // Only the inner Doc is sent, together with the extEventTime of the photo
                    // metadata when pictures were attached.
                    sendAllMissingAcks(jobId, "16", ackDocs.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), extEventTimeStr);
                }

            }
            // Assumes tourID is numeric, as set by the stop builders from the tour's unique id.
            return Integer.parseInt(stopCtx.tourID);
        }
    };


    /**
     * Fills the three lookup tables once when the class loads. The two goods-damage maps are final
     * and assigned only here.
     */
    static
    {
        // Keys are the last path segment of a checklist item id, and values are the labels placed
        // before ':' in the CSV line.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer",     "AUFLIEGER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_trailerName", "AUFLIEGER_NAME");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_containernummer", "CONTAINERNUMMER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date_uebernahme", "UEBERNAHME_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date_uebergabe", "UEBERGABE_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_standort", "STANDORT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_hu", "HU_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_sp", "SP_DATUM");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_aufbau", "AUFBAU_PRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_innenreinigung", "INNENREINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_raumluft", "RAUMLUFTANLAGENREINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reifenhersteller", "REIFENHERSTELLER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_profiltiefe", "PROFILTIEFE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fehlercodes", "FEHLERCODES_KUEHLMASCHINE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_dieselstand", "DIESELSTAND_KUEHLMASCHINE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmaterial", "LADUNGSSICHERUNGSMATERIAL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_damage", "SCHAEDEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_plombe", "PLOMBE_VORHANDEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_nr_plombe", "PLOMBENNUMMER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_confirm_cooling", "BESTAETIGUNG KUEHLTEMPERATUR");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_domdeckeldichtung", "DOMDECKELDICHTUNGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_dichtungen", "DICHTUNGEN HECKAUSLAUF");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_anschlusskupplungen", "DICHTUNGEN ANSCHLUSSKUPPLUNGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_zuebehoer_dichtungen", "DICHTUNGEN GEHAEUSE ZUBEHOER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_schlauch_dichtungen", "DICHTUNGEN LUFTVERSORGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_foederschlauch", "FOERDERSCHLAUCH");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_comment", "COMMENT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_date", "DATUM");

        // Keys are item id suffixes plus the true, false and reasonN keys. Every CSV value
        // produced from a reasonN key needs an entry in the reverse map below, or a stored report
        // shows it unchanged.
        GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
        GOODS_DMG_CSV_CONSTANTS.put("gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_position", "VERBLEIB_WARE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_reason", "URSACHE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_time", "ZEITFENSTER");
        GOODS_DMG_CSV_CONSTANTS.put("further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("gr_signature", "UNTERSCHRIFT");
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");
        //german strings
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");
        //hm version
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm1", "VERPACKUNG_BESCHAEDIGT");
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm2", "WARE_BESCHAEDIGT");

        // Values here are string resource ids, resolved with mContext when a stored report is
        // displayed.
        GOODS_DMG_CSV_REASONS_REVERSE = new HashMap<>();
        GOODS_DMG_CSV_REASONS_REVERSE.put("ENTLADEN",                   R.string.drvtask_lc_dr_cause_of_loss_4);
        GOODS_DMG_CSV_REASONS_REVERSE.put("BELADEN",                    R.string.drvtask_lc_dr_cause_of_loss_6);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WAEHREND_FAHRT",             R.string.drvtask_lc_dr_cause_of_loss_10);
        GOODS_DMG_CSV_REASONS_REVERSE.put("TEMPERATUR",                 R.string.drvtask_lc_dr_cause_of_loss_11);
        GOODS_DMG_CSV_REASONS_REVERSE.put("FEUCHT_NASS",                R.string.drvtask_lc_dr_cause_of_loss_12);
        GOODS_DMG_CSV_REASONS_REVERSE.put("ANDERE",                     R.string.drvtask_lc_dr_cause_of_loss_9);
        GOODS_DMG_CSV_REASONS_REVERSE.put("VERPACKUNG_BESCHAEDIGT",     R.string.tourstop_damaged_good_packaging_damaged);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WARE_BESCHAEDIGT",           R.string.problem_product_goods_damaged);
    }

    /**
     * Returns the text after the last '/', or the input unchanged when it has no '/' or ends with
     * one. For example "12/goods_damage_time" gives "goods_damage_time", "plain" stays "plain",
     * "abc/" stays "abc/" and null stays null.
     */
    private String getCsvKeySubstring(String str)
    {
        if(str != null) {
            // lastIndexOf gives -1 for no '/', so the start index becomes 0 and the first test
            // fails.
            int colonIndex = str.lastIndexOf('/') + 1;
            if (colonIndex > 0 && colonIndex < str.length())
                return str.substring(colonIndex);
        }
        return str;
    }

    /**
     * Only "-1", the id createTour gives the all-jobs tour, maps to JobModel; every other tour
     * number maps to TourModel_Hm. createTour compares the incoming ViewName with these results to
     * choose how to parse.
     */
    @Override
    public String getTourViewName(String tourNo)
    {
        switch (tourNo)
        {
        case "-1":          return "JobModel";
        default:            return "TourModel_Hm";
        }
    }

    /**
     * Wraps one document into a JobContainer made of a Catalog entry and a JobItem that share
     * jobUuid. Keys 165 and 174 of docData give the item number and the scan code, both "" when
     * absent, and OrderId, ApplId and GATSCtx are copied from ctx into DocContext.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList ctx, long orderNo, String refItemNo, FvDataList docData, String jobUuid)
    {
        // The same value fills SendungNr1 in the catalog and ItemNo in the job item.
        String sendung_nr = docData.getValueAsString("165", "");
        String scanCode = docData.getValueAsString("174", "");

        // The whole of docData is copied into the job item's Doc list.
        return new FvDataList.Builder("JobContainer")
                .insertList(
                        new FvDataList.Builder("Catalog")
                                .insertList(
                                        new FvDataList.Builder("CatalogItem")
                                                .insertString("UniqueID", jobUuid)
                                                .insertString("SendungNr1", sendung_nr)
                                                .insertString("Type", "Job_Partial")
                                                .insertLong("Version", 1L)
                                )
                )

                .insertList(
                        new FvDataList.Builder("Items")
                                .insertList(
                                        new FvDataList.Builder("JobItem")
                                                .insertString("UniqueID", jobUuid)
                                                .insertString("ClassID", "3")
                                                .insertString("OrderID", String.valueOf(orderNo))
                                                .insertString("ItemNo", sendung_nr)
                                                .insertString("RefItemNo", refItemNo)
                                                .insertString("Scancode", scanCode)
                                                .insertString("RefClassID", "2")
                                                .insertString("AckUri", "fleetdev://")
                                                .insertList(
                                                        new FvDataList("DocContext")
                                                                .insertItem(ctx.getItem("OrderId"))
                                                                .insertItem(ctx.getItem("ApplId"))
                                                                .insertItem(ctx.getItem("GATSCtx"))
                                                )
                                                .insertList(
                                                        new FvDataList("Doc").insertAll(docData)
                                                )
                                )
                ).toFvList();
    }


	/**
	 * Builds a Tour from a view-model list. ViewName JobModel gives the all-jobs tour,
	 * TourModel_Hm reads the first job as tour header and its SubItems as stops, and any other
	 * name gives a tour without stops. A real tour registers a TourContext and, depending on its
	 * app state, gets a departure-check task, no task, or interruption and tour-end tasks. Any
	 * exception is logged and null is returned.
	 */
	@Override
	public Tour createTour(FvDataList item, ArrayList<ListItem> tourItems) {
		try {
			Tour tour = new Tour();
			// ViewName decides which branch below runs.
			final String viewName = item.getValueAsString("ViewName", "");
			// Only the exact string "true" counts; a missing entry counts as false.
			final boolean isEmptyModel = item.getValueAsString("EmptyModel", "false").equals("true");
			FvDataList ackHistDocList;
			FvDataList tourAckHistDocList;
			FvDataList subItemsList = null;
			FvDataList jobList;
			int tourState = 0;
			Date tourStart = null;
			boolean allJobsTour = false;
			int jobtyp = 1002;
			String checklistSelection = null;
			String checklistStringPreTripDispatchTruck = null;
			String checklistStringPreTripDispatchTrailer = null;

			// May be null. The TourModel_Hm branch then fails inside its own try and leaves the
			// tour without stops.
			jobList = item.findItem("ViewBindings/JobList/Model", FvDataList.class);

			// Missing history lists are replaced by empty lists, so the lookups below need no null
			// checks.
			try {
				ackHistDocList = item.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
			} catch (Exception e) {
				ackHistDocList = new FvDataList("Empty");
			}

			try {
				tourAckHistDocList = item.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
			} catch (Exception e) {
				tourAckHistDocList = new FvDataList("Empty");
			}

			String tourAppState = TourRenderer.TourAppState.OPEN.name();

			String infoText = "";
			// getTourViewName("-1") returns JobModel, so this branch handles the all-jobs list
			// with unique id "-1".
			if (viewName.equals(getTourViewName("-1"))) {
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
				allJobsTour = true;
			} else if (viewName.equals("TourModel_Hm")) {
				// An empty model means the tour is not available, and returning null here skips
				// stop building and context registration.
				if (isEmptyModel) {
					Trace.w("BodeTourRenderer", "requested unavailable tour");
					return null;
				}

				try {
					FvDataList job;
					// The first job is the tour header; its SubItems become the stop list after
					// this block.
					job = (FvDataList) jobList.getItemAt(0);
					if (job != null) {
						// A missing or empty tourJobtypID falls back to 1002 before parsing.
						String sJobtyp = job.getValueAsString("tourJobtypID", "1002");
						if (sJobtyp.isEmpty()) {
							sJobtyp = "1002";
						}
						jobtyp = Integer.parseInt(sJobtyp);
						// Stored in the field before createTourStartChecklist runs later in this
						// method, which reads it for the cooling item.
						tourType = jobtyp;
						tour.setUniqueId(job.getFeature());
						tour.setName(createTourName(job, "DocTour", "tourItemNo"));
						tour.setTourItemNo(job.getValueAsString("tourItemNo", ""));

						// Must be a TourAppState name. valueOf further down throws otherwise, and
						// the outer catch then returns null.
						tourAppState = job.getValueAsString("tourAppState", tourAppState);
						subItemsList = job.getItem("SubItems", FvDataList.class);

						// A bad state value is logged and treated as 0 instead of dropping the
						// tour.
						try {
							tourState = Integer.parseInt(job.getValueAsString("tourStateID", "0"));
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Could not get tour state", e);
							tourState = 0;
						}

						// A start date that cannot be parsed is logged and leaves tourStart null,
						// which is then set as both the planned start and the planned end.
						try {
							String sTourDate = job.getValueAsString("tourStartDateTime", "");
							tourStart = DateTimeUtils.parseMachineReadableDateTime(sTourDate);
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Could not get tour start date", e);
						}

						try {
							// Key 169 decides whether the departure check is offered, since only
							// "1" adds the TourStart task. Keys 27_7 and 27_8 are passed to
							// createTourStartChecklist in the slots for the HU and SP fallback
							// dates.
							checklistSelection = job.findValueAsString("DocTour/169", "");
							checklistStringPreTripDispatchTruck = job.findValueAsString("DocTour/27_7", "");
							checklistStringPreTripDispatchTrailer = job.findValueAsString("DocTour/27_8", "");
							
							String headerPreTripTruck = job.findValueAsString("DocTour/27_1", "");
							String headerPreTripTrailer = job.findValueAsString("DocTour/27_2", "");
							String iluCode = job.findValueAsString("DocTour/27_3", "");
							String locationCode = job.findValueAsString("DocTour/27_4", "");
							String sealNumberHeader = job.findValueAsString("DocTour/27_5", "");
							String sealNumberTrailer = job.findValueAsString("DocTour/27_5", "");
							
							// Builds up to three lines (licence plate, ILU code with location,
							// seal number), each only when one of its parts is set. separator adds
							// a newline only in front of a line that follows one already written.
							// For example only an ILU code "X1" gives "<ILU label>: X1 ".
							if (headerPreTripTruck.length() + headerPreTripTrailer.length() + iluCode.length() + locationCode.length() + sealNumberHeader.length() + sealNumberTrailer.length() > 0) {
								// line break only between sections that are actually present
								String separator = "";
								if (headerPreTripTruck.length() > 0 || headerPreTripTrailer.length() > 0) {
									infoText = mContext.getString(R.string.gw_pro_diag_licence_plate) + ": ";
									infoText += (headerPreTripTruck.length()>0 ? headerPreTripTruck+" " : "");
									infoText += (headerPreTripTrailer.length() > 0 ? headerPreTripTrailer : "");
									separator = "\n";
								}
								if (iluCode.length() > 0 || locationCode.length() > 0) {
									infoText += separator + mContext.getString(R.string.slapp_ilu_code) + ": " + (iluCode.length() > 0 ? iluCode +" " : "") + (locationCode.length() > 0 ? locationCode : "");
									separator = "\n";
								}
								if (sealNumberHeader.length() > 0 || sealNumberTrailer.length() > 0) {
									infoText += separator + mContext.getString(R.string.sl_bode_seal_number) + ": " + (sealNumberHeader.length() > 0 ? sealNumberHeader+" " : "") + (sealNumberTrailer.length() > 0 ? sealNumberTrailer : "");
								}
							}
							tour.setInfoTextFull(infoText);
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Unexpected Exception", e);
						}
					}
				} catch (Exception e) {
					Trace.e("BodeTourRenderer", "Unexpected Exception", e);
				}
				// From here on jobList holds the stops; null leaves the tour without stops.
				jobList = subItemsList;
			} else {
				jobList = null;
			}

			ArrayList<Task> tasks = new ArrayList<Task>();
			ArrayList<TourStop> stops = new ArrayList<TourStop>();
			// stopNumber grows only for stops actually created, so sort orders have no gaps when a
			// stop is skipped.
			int stopNumber = 1;
			if (jobList != null) {
				for (IFvData ifvData : jobList) {
					if (ifvData instanceof FvDataList) {
						FvDataList jobHdr = (FvDataList) ifvData;
						String sJobtp = jobHdr.getValueAsString("tpJobtypID", "");
						// The stop's history is matched by its feature name, and null is passed on
						// when there is none.
						FvDataList ackHistDocItem = ackHistDocList.getItem(jobHdr.getFeature(), FvDataList.class);
						try {
							// A non-numeric tpJobtypID throws here, and only this stop is logged
							// and skipped.
							final int jobtp = Integer.parseInt(sJobtp);
							TourStop stop = createTourStopForJobtyp(jobtyp, jobtp, stopNumber, jobHdr, ackHistDocItem, tour.getUniqueId(), tour.getTourItemNo());
							if (stop == null) {
								Trace.w("BodeTourRenderer", "Unknown jobtyp: " + sJobtp + " in stop:" + jobHdr);
							} else {
								// Button texts come from the job type, so stops built by the
								// parent class get them too.
								stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtp);
								stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtp);
								stopNumber += 1;
								stops.add(stop);
							}
						} catch (Exception e) {
							Trace.e("BodeTourRenderer", "Unable to create stop for: " + jobHdr, e);
						}
					}
				}
			}

			// The all-jobs tour gets fixed status values and registers no TourContext or tasks.
			if (allJobsTour) {
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);
			} else {
				// Registered under the tour id so that stop callbacks can resolve the tour text
				// through stopContext.tourID.
				TourContext tourContext = new TourContext(Long.parseLong(tour.getUniqueId()), 1, 15, 16, tour.getName(), 2, jobtyp);
				mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

				// Throws for an unknown app-state name, which the outer catch turns into a null
				// tour.
				TourRenderer.TourAppState state = TourRenderer.TourAppState.valueOf(tourAppState);
				tour.setStatus(getUiStatus(state));
				tour.setAckState(tourState);
				tour.setAckStateText(getAckStateTextFromAppState(state));
				tour.setStartPlanned(tourStart);
				tour.setEndPlanned(tourStart);

				// An OPEN tour whose header has key 169 set to "1" gets the departure check as its
				// start task.
				if ((state == TourRenderer.TourAppState.OPEN) && ("1".equals(checklistSelection))) {
					// On status 3 the same checklist goes through both departure-check formatters.
					// Each Doc, and a truck DmgDoc if present, is sent as context.ackCompleted
					// with state STARTED, and the trailer name from key 174 of the trailer Doc is
					// then coupled.
					TaskContext taskContext = new TaskContext(mState, "TourStart", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
						@Override
						public int onStatusChange(TaskContext context, int newStatus) {
							// Documents are built only on completion; other status changes just
							// return the tour id.
							if (newStatus == 3) {
								if (mAckDocumentFormatterTourStart_Truck != null) {
									FvDataList truckAckDoc = mAckDocumentFormatterTourStart_Truck.createAckDocument(newStatus,
											context.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
									if (truckAckDoc != null) {
										FvDataString evtTime = truckAckDoc.findItem("extEventTime", FvDataString.class);
										FvDataList docList = truckAckDoc.findItem("Doc", FvDataList.class);
										if (docList != null) {
											sendAllMissingAcks(String.valueOf(context.jobID),
													String.valueOf(context.ackCompleted),
													docList,
													TourRenderer.TourAppState.STARTED.name(),
													evtTime!=null ? evtTime.getValue() : null);
										}
										// The DmgDoc items are copied into a fresh list named Doc
										// so that it is sent in the same shape as the main
										// document.
										FvDataList dmgDocList = truckAckDoc.findItem("DmgDoc", FvDataList.class);
										if (dmgDocList != null && dmgDocList.getNumItems() > 0) {
											FvDataList dmgDoc = new FvDataList("Doc");
											for (int i = 0; i < dmgDocList.getNumItems(); i++) {
												dmgDoc.insertItem(dmgDocList.getItemAt(i));
											}
											sendAllMissingAcks(String.valueOf(context.jobID),
													String.valueOf(context.ackCompleted),
													dmgDoc,
													TourRenderer.TourAppState.STARTED.name(),
													evtTime!=null ? evtTime.getValue() : null);
										}
									}
								}

								// Stays null when the trailer formatter returns null, so no
								// coupling is requested.
								String trailerId = null;
								FvDataList trailerAckDoc = null;
								if (mAckDocumentFormatterTourStart_Trailer != null) {
									trailerAckDoc = mAckDocumentFormatterTourStart_Trailer.createAckDocument(newStatus,
											context.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
								}
								// Handled like the truck result. The trailer formatter never adds
								// a DmgDoc, so its check below finds nothing.
								if (trailerAckDoc != null) {
									FvDataString evtTime = trailerAckDoc.findItem("extEventTime", FvDataString.class);
									FvDataList docList = trailerAckDoc.findItem("Doc", FvDataList.class);
									if (docList != null) {
										// Key 174 of the trailer Doc holds the trailer name typed
										// or kept in dc_tr_trailerName.
										trailerId = docList.getValueAsString("174", "");
										sendAllMissingAcks(String.valueOf(context.jobID),
												String.valueOf(context.ackCompleted),
												docList,
												TourRenderer.TourAppState.STARTED.name(),
												evtTime!=null ? evtTime.getValue() : null);
									}
									FvDataList dmgDocList = trailerAckDoc.findItem("DmgDoc", FvDataList.class);
									if (dmgDocList != null && dmgDocList.getNumItems() > 0) {
										FvDataList dmgDoc = new FvDataList("Doc");
										for (int i = 0; i < dmgDocList.getNumItems(); i++) {
											dmgDoc.insertItem(dmgDocList.getItemAt(i));
										}
										sendAllMissingAcks(String.valueOf(context.jobID),
												String.valueOf(context.ackCompleted),
												dmgDoc,
												TourRenderer.TourAppState.STARTED.name(),
												evtTime!=null ? evtTime.getValue() : null);
									}
								}

								// couple the trailer reported in the departure check
								if (!StringUtils.isEmpty(trailerId)) {
									ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
									if (couplingCtrl != null) {
										// Only the trailer argument is filled. The first action is
										// NONE, and the last is COUPLE here because trailerId is
										// known to be non-empty.
										couplingCtrl.couple(null, null, CouplingRequest.CouplingAction.NONE,
												trailerId, null,
												!StringUtils.isEmpty(trailerId)
												? CouplingRequest.CouplingAction.COUPLE
												: CouplingRequest.CouplingAction.DECOUPLE);
									}
								}
							}
							// Tour tasks return their own job id, which is the tour id.
							return (int) context.jobID;
						}
					}, 0, 1, 0, 0, null);
					// Marked as a tour task so that callbacks treat jobID as the tour id.
					taskContext.isTourTask = true;
					// A previous context with the same task id supplies its checklist, so answers
					// survive a rebuild of the tour. The new context then replaces it in the map.
					TaskContext lastContext = mState.taskContexts.get(taskContext.getTaskId());
					ArrayList<ChecklistItem> checklistItems = null;
					if (lastContext != null) {
						checklistItems = lastContext.getChecklist();
					}
					// Called with no trailer name, the previous items, tank items shown, and the
					// header's 27_7 and 27_8 values as the HU and SP fallbacks.
					taskContext.setCheckList(createTourStartChecklist(null, checklistItems, true, checklistStringPreTripDispatchTruck, checklistStringPreTripDispatchTrailer));
					taskContext.setProblemCheckList(null);
					mState.taskContexts.put(taskContext.getTaskId(), taskContext);

					// The departure check is compulsory, hides problem reporting and is shown as
					// an accent task.
					Task task = taskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
					task.setUniqueId(taskContext.getTaskId());
					task.setCompulsory(true);
					task.setSuppressProblems(true);
					task.setAccentTask(true);
					tour.setTourStartTask(task);

					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				} else if (state == TourRenderer.TourAppState.OPEN) {
					tour.setTourStartTask(null);

					tour.setTourRejectButtonStringRes(0);
					tour.setTourDeleteButtonStringRes(0);
				} else if ((state != TourRenderer.TourAppState.OPEN) && (state != TourRenderer.TourAppState.REJECTED)) {
					ArrayList<Task> newTasks = createAddTourTasks(state, tour, tourAckHistDocList);
					for (Task t : newTasks) {
						tasks.add(t);
					}

					// The tour-end callback sends status 3 as ackCompleted with state COMPLETED
					// and status 99 as ackErrors with COMPLETED_WITH_ERRORS. Other statuses send
					// nothing.
					TaskContext taskContext = new TaskContext(mState, "TourEnd", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
						@Override
						public int onStatusChange(TaskContext context, int newStatus) {
							// The default formatter may return either a DocsList wrapper or a Doc.
							// The Doc inside is preferred, and extEventTime is read from the
							// wrapper.
							FvDataList fvDataList = context.createAckDocument(newStatus);
							FvDataList docList = null;
							if (fvDataList!=null) {
								docList = (fvDataList.findItem("Doc", FvDataList.class)!=null ? fvDataList.findItem("Doc", FvDataList.class) : fvDataList);
							}
							FvDataString evtTime = null;
							if (fvDataList!=null) {
								evtTime = fvDataList.findItem("extEventTime", FvDataString.class);
							}
							// Any status other than 3 and 99 only returns the tour id.
							switch (newStatus) {
								case 3: {
									sendAllMissingAcks(String.valueOf(context.jobID),
											String.valueOf(context.ackCompleted),
											docList,
											TourRenderer.TourAppState.COMPLETED.name(),
											evtTime!=null ? evtTime.getValue() : null);
								}
								break;

								case 99: {
									sendAllMissingAcks(String.valueOf(context.jobID),
											String.valueOf(context.ackErrors),
											docList,
											TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(),
											evtTime!=null ? evtTime.getValue() : null);
								}
								break;
							}

							return (int) context.jobID;
						}
					}, 0, 15, 0, 16, mAckDocumentFormatter);
					taskContext.isTourTask = true;
					mState.taskContexts.put(taskContext.getTaskId(), taskContext);
					
					getAcksThatAreAlreadySentFromTourAckHist(tourAckHistDocList);
					// With 3 stops stopNumber is 4 at this point, and the end task gets 5.
					stopNumber++;
					tasks.add(createTourEndTasksForTourType(taskContext, state, stopNumber));
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);
			
				// Ongoing-task checks run only when the tour has tasks of its own.
				if (tasks.size() > 0) {
					checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
				}

			// Tours built here carry no shipments at tour level; shipments hang on the stop
			// consignments.
			tour.setShipments(new ArrayList<>());
			// The earliest start is set 1,000,000 ms, about 16.7 minutes, before now.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

			// Runs last so it sees the finished tour together with the list items passed in.
			disableTourStart(tour, tourItems);

			return tour;
		} catch (Exception e) {
			Trace.e("BodeTourRenderer", "Unexpected Exception", e);
		}

		return null;
	}


    // builds the checklist items of the interruption task, numbered from 1
    private ArrayList<ChecklistItem> createTourInterruptionChecklist() {
        // A fresh list on each call. The start callback uses this to reset the start items after
        // status 2.
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        int position = 0;
        for (ChecklistItemWrapper wrapper : createInterruptionChecklist()) {
            position++;
            checklist.add(wrapper.createCLI(position));
        }
        return checklist;
    }

    /**
     * creates a task "interruption"
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState state, final Tour tour, FvDataList ackList) {
        // Builds the single interruption task. Its start checklist asks for a reason, comment,
        // extra text and photo. Status 2 sends ackStarted with the formatted document and then
        // resets the start checklist, and status 3 sends ackCompleted with state STARTED.
        ArrayList<Task> newTasks = new ArrayList<>();

        // Inline callback so it can read the tour's item number for the document.
        TaskStatusChangeCallback callback = new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int newStatus) {
                // Status 2 formats the checklist, the problem list and the start list together.
                if (newStatus == 2) {
                    final FvDataList document = mAckDocumentFormatter.createAckDocument(newStatus,
                            context.getChecklist(), context.getProblemChecklist(), context.getStartChecklist(), tour.getTourItemNo(), null, null, String.valueOf(context.ackStarted));
                    String eventTime = null;
                    FvDataString extEvTime = null;
                    // A DocsList result has its Doc and extEventTime unpacked; any other result is
                    // sent as it is, with no event time.
                    if (document != null && "DocsList".equals(document.getFeature())) {
                        extEvTime = document.findItem("extEventTime", FvDataString.class);
                        FvDataList docFvdt = document.findItem("Doc", FvDataList.class);
                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), docFvdt, null, extEvTime != null ? extEvTime.getValue() : eventTime);
                    } else {
                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), document, null, eventTime);
                    }
                    // The start checklist is replaced with blank items after the start has been
                    // sent.
                    context.setStartChecklist(createTourInterruptionChecklist(), false);
                } else if (newStatus == 3) {
                    // Completion uses the context's own formatter, configured below as
                    // mAckDocumentFormatter.
                    final FvDataList document = context.createAckDocument(newStatus);
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), document, TourRenderer.TourAppState.STARTED.name());
                }
                return (int) context.jobID;
            }
        };
        // Codes 13 and 14 are also the pair given to getTaskStateStartCompleteRepeat below to
        // derive the task state from sent acks.
        final TaskContext context = new TaskContext(mState, "interruption", Long.parseLong(tour.getUniqueId()), callback, 13, 14, 0, 0, mAckDocumentFormatter);
        context.isTourTask = true;
        context.setStartChecklist(createTourInterruptionChecklist(), true);
        context.setCheckList(null);
        context.setProblemCheckList(null);
        mState.taskContexts.put(context.getTaskId(), context);

        // Reads the tour history passed in from createTour.
        ArrayList<AckDataStandard> ackStatus = getTourAcksAlreadySent(ackList);
        // A state of 1 selects the start caption; any other state selects the end caption.
        int taskState = getTaskStateStartCompleteRepeat(ackStatus, 13, 14);
        String description = mContext.getString(taskState == 1 ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end);
        Task task = context.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, description,"", "");
        task.setUniqueId(context.getTaskId());
        task.setCompulsory(false);
        task.setSuppressProblems(Boolean.TRUE);
        task.setAccentTask(false);
        // The task is disabled, with a not-active reason, unless the tour is STARTED.
        task.setTaskDisabled(state != TourRenderer.TourAppState.STARTED);
        task.setTaskDisabledStrRes(state == TourRenderer.TourAppState.STARTED ? 0 : R.string.tourstate_not_active);
        newTasks.add(task);
        return newTasks;
    }

    @Override
    protected ArrayList<ChecklistItemWrapper> createInterruptionChecklist() {
        // Four wrappers in order: reason dropdown, comment, additional text and picture.
        // createTourInterruptionChecklist numbers them 1 to 4.
        ArrayList<ChecklistItemWrapper> wrappers = new ArrayList<>();
        // The reason dropdown offers these five resources.
        int[] resId = {R.string.drvtask_ccg_stdmsg_type_0, R.string.pistor_verification, R.string.drvtask_ccg_stdmsg_type_1, R.string.drvtask_ccg_stdmsg_type_3, R.string.drvtask_ccg_stdmsg_type_11};
        ChecklistItemWrapper wrapper = new ChecklistItemWrapper(0, "reason", R.string.reason, 0, ChecklistItem.ValueType.DROPDOWN, null, true, resId, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "interruption_comment", R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "add_text_interruption", R.string.add_text_1, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "picture_interruption", R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, "pho");
        wrappers.add(wrapper);
        return wrappers;
    }

    /**
     * Disables the tour task with a reason unless the tour is STARTED and every stop is either
     * final or DELETED. When those conditions hold it clears both the flag and the reason.
     */
    public void disableTourTaskTourNotActiveOrStopsNotDone(Task tourTask, ArrayList<TourStop> stops, TourRenderer.TourAppState state) {
        if (state != TourRenderer.TourAppState.STARTED) {
            tourTask.setTaskDisabled(true);
            tourTask.setTaskDisabledStrRes(R.string.tourstate_not_active);
        } else {
            // the tour cannot be completed while stops are open that are neither in a final state nor deleted
            boolean incompleteStopsExists = false;
            // Stops on the first open stop, since one is enough to block completion.
            for (TourStop s : stops) {
                if (!s.isInFinalState() && s.getState() != TourStop.State.DELETED) {
                    incompleteStopsExists = true;
                    break;
                }
            }
            if (incompleteStopsExists) {
                tourTask.setTaskDisabled(true);
                tourTask.setTaskDisabledStrRes(R.string.ccg_completestops_note);
            } else {
                tourTask.setTaskDisabled(false);
                tourTask.setTaskDisabledStrRes(0);
            }
        }
    }

    /**
     * A null set counts as not containing the ack.
     */
    private boolean containsAck(Set<Integer> ackStatus, int stopStateStatus) {
        return ackStatus != null && ackStatus.contains(stopStateStatus);
    }

    /**
     * Collects the numeric ackState of every history entry. Entries that are not lists or hold a
     * non-number are logged and skipped, a missing ackState counts as 0, and duplicates collapse
     * in the set. A null list gives an empty set.
     */
    Set<Integer> getAcksThatAreAlreadySentFromTourAckHist(FvDataList ackList) {
        Set<Integer> result = new HashSet<>();
        if (ackList != null) {
            for (IFvData item : ackList) {
                // The cast sits inside the try, so a non-list entry is logged rather than ending
                // the loop.
                try {
                    FvDataList ackEntry = (FvDataList) item;
                    String ackState = ackEntry.getValueAsString("ackState", "0");
                    int code = Integer.parseInt(ackState);
                    result.add(code);
                } catch (Exception e) {
                    Trace.e("BodeTourRenderer", "unexpected exception", e);
                }
            }
        }
        return result;
    }

    /**
     * One ListItem per job that has an ItemNo string; other jobs are skipped without logging. The
     * job's feature becomes the id and ItemNo the description.
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList jobList) {
        ArrayList<ListItem> list = new ArrayList<>();
        FvDataList jobModel = jobList != null? jobList.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;
        if (jobModel != null) {
            for (IFvData fvData : jobModel) {
                if (fvData instanceof FvDataList) {
                    FvDataList job = (FvDataList) fvData;
                    // Read as a typed item; a missing or differently typed ItemNo gives null and
                    // skips the job.
                    FvDataString itemNoItem = job.getItem("ItemNo", FvDataString.class);
                    if (itemNoItem != null) {
                        String itemNo = itemNoItem.mValue;
                        ListItem item = new ListItem();
                        item.setUniqueId(fvData.getFeature());
                        item.setDescription(itemNo);
                        item.setAppState(job.getValueAsString("AppState", ""));
                        item.setState(job.getValueAsString("StateID", ""));
                        item.setTokens(createTokenMap(job));
                        item.setLayoutRes("item_listitem_hm");
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Works out the trailer to show from the acknowledgement history. The first ackState 1 entry
     * whose DocAck has 170 = "19" decides the result: the planned trailer if 174 matches it, or
     * the acked name with the changed label. For example planned "T1" and acked "T2" give "T2
     * <changed label>".
     */
    private String getActualTourTrailer(FvDataList ackHist, String trailerNo, Context c) {
        String actualTrailerNo = trailerNo;
        boolean bRefTyp20NotFound = false;
        if (ackHist != null)
            for (IFvData item : ackHist) {
                if (item instanceof FvDataList) {
                    FvDataList fv = (FvDataList) item;
                    String ackState = fv.getValueAsString("ackState", "n/a");
                    // Entries of other ack states are ignored.
                    if (ackState.equals("1")) {
                        FvDataList doc = fv.getItem("DocAck", FvDataList.class);
                        if (doc != null) {
                            String refTp = doc.getValueAsString("170", "");
                            String refID = doc.getValueAsString("174", "");
                            // "19" equals ID_DEPARTURE_CHECK_TRAILER, the value the trailer
                            // formatter writes, whose key 174 holds the trailer name.
                            if ("19".equals(refTp)) {
                                if (!refID.equals(trailerNo)) {
                                    actualTrailerNo = refID + " " + c.getResources().getString(R.string.lc_changed_asset);
                                } else {
                                    actualTrailerNo = trailerNo;
                                }
                                return actualTrailerNo;
                            }
                        }
                        // Set for any ackState 1 entry that did not return above, including one
                        // without DocAck.
                        bRefTyp20NotFound = true;
                    }
                }
            }
        // If ackState 1 entries exist without a trailer check and a trailer was planned, the
        // result is the no-trailer text with the changed label; otherwise the planned value is
        // returned.
        if (bRefTyp20NotFound == true &&  !StringUtils.isEmpty(trailerNo)) {
            actualTrailerNo = c.getResources().getString(R.string.lc_no_trailer) + " " + c.getResources().getString(R.string.lc_changed_asset);
        }
        return actualTrailerNo;
    }

    /**
     * Three items: the reason dropdown with the first option preselected, a notes text and a
     * picture item limited to three. mAckDocProblemFormatter tells these apart by value type, so
     * the types must stay distinct.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList tourData){
        String driverInfoId="";
        // The picture group is "prob_" plus DocTp/164, for example "prob_4711"; if the value is
        // missing the group is just "prob_".
        try {
            FvDataList docTp = (FvDataList) tourData.getItemOrThrow("DocTp");
            driverInfoId = docTp.getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("BodeTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
            driverInfoId = "";
        }
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String[] reasons =new String[4];
        // The trailing '*' marks the preselected option, and mAckDocProblemFormatter compares the
        // chosen text against these same resources.
        reasons[0]=mContext.getString(R.string.lc_cutomer_not_found)+"*";
        reasons[1]=mContext.getString(R.string.lc_shipment_refused);
        reasons[2]=mContext.getString(R.string.lc_shipment_defective);
        reasons[3]=mContext.getString(R.string.lc_misc);
        String completeReasonString="";
        // Joins with commas and no trailing one. For example A, B, C and D give "A*,B,C,D".
        for(int i=0;i<reasons.length;i++)
        {
            completeReasonString+=reasons[i];
            if(i+1!=reasons.length)
            {
                completeReasonString+=",";
            }
        }
        checklist.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN_ADVANCED, completeReasonString, false));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes), ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem pictureChecklistItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo), ChecklistItem.ValueType.PICTURE, null, false);
        // The RefId is also the upload group passed to sendFiles when the problem is reported.
        pictureChecklistItem.setRefId("prob_"+driverInfoId);
        pictureChecklistItem.setMaxEntries(3);
        checklist.add(pictureChecklistItem);
        return checklist;
    }

    /**
     * Puts the new list both in the registered TaskContext, when one exists under the task id, and
     * on the Task, so the shown items and the ack building use the same list. Null inputs do
     * nothing.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items != null && task != null) {
            String taskID = task.getUniqueId();
            TaskContext context = mState.taskContexts.get(taskID);
            if (context != null) {
                context.setCheckList(items, false);
            }
            task.setChecklist(items);
        }
    }

    /**
     * True for TourStart tasks when the changed item shows or hides later items: the damage, seal
     * or load-securing answer. dc_tr_nr_plombe also ends in _plombe, so editing the seal number
     * triggers a rebuild as well.
     */
    private static boolean requiresDepCheckUpdate(Task task, String uniqueId) {
        return task != null
                && task.getUniqueId().endsWith("/TourStart")
                && (uniqueId.endsWith("_damage")
                    || uniqueId.endsWith("_plombe")
                    || uniqueId.endsWith("_ladungssicherungsmaterial"));
    }


    /**
     * Builds the trailer departure checklist, copying answers from pretrip when it is given, so
     * the list can be rebuilt after a dropdown changes without losing input. Dropdowns are rebuilt
     * from fixed option tables, with the remembered selection index choosing the row that marks
     * that option with '*'. Optional blocks depend on those indexes, on tourType and on
     * showTankItems, and positions are numbered consecutively.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String trailerName, ArrayList<ChecklistItem> pretrip,
                                                                             boolean showTankItems, String huDate, String spDate) {
        ArrayList<ChecklistItem> cl = new ArrayList<>();

        IFileSendMgr fiseMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

        String trailer = trailerName;
        String containerNr = null;
        String receiptDate = null;
        String hu = null;
        String sp = null;
        String aufbauDate = null;
        String innenreinigung = null;
        String raumluft = null;
        String tireBrand = null;
        String treadDepth = null;
        String errorCodes = null;
        int fuelIdx = 0;
        int ladungsSicherung = 0;
        int schadenIdx = 0;
        String damageFrontWall = null;
        String protection = null;
        String socket = null;
        String coupling = null;
        String fuelTank = null;
        String sidePanel = null;
        String tires = null;
        String mudGuard = null;
        String spare = null;
        String storage = null;
        String tensioner = null;
        String sideTarp = null;
        String rope = null;
        String wheelChocks = null;
        String rearPanel = null;
        String doors = null;
        String doorlock = null;
        String doorStop = null;
        String rearLights = null;
        String positionLights = null;
        String sideLights = null;
        String sideUnderrun = null;
        String underrunPROTECTION = null;
        String lampBracket = null;
        int sealIdx = 0;
        String sealNr = null;
        String coolingTemp = null;
        int domeSealIdx = 0;
        int rearSealIdx = 0;
        int connectionCouplingIdx = 0;
        int housingAccessoriesIdx = 0;
        int airSupplyIdx = 0;
        int feedingHoseIdx = 0;
        String comment = null;
        int locationIdx = 0;

        // Without pretrip, every value keeps its default and every dropdown starts on its
        // placeholder row.
        if (pretrip != null) {
            // An empty stored trailer name falls back to the trailerName argument.
            ChecklistItem trailerNameItem = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_trailerName");
            if (trailerNameItem != null) {
                trailer = trailerNameItem.getValue();
                if (StringUtils.isEmpty(trailer)) {
                    trailer = trailerName;
                }
            }

            containerNr = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_containernummer").getValue();
            if (StringUtils.isEmpty(containerNr)) {
                containerNr = null;
            }

            receiptDate = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_date_uebernahme").getValue();
            if (StringUtils.isEmpty(receiptDate)) {
                receiptDate = null;
            }

            // An index below 1, meaning nothing chosen or not found, is stored as 0, which selects
            // the table row with the placeholder marked. The same rule is used for every dropdown
            // below.
            locationIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_standort"));
            if (locationIdx < 1) {
                locationIdx = 0;
            }

            ChecklistItem item;
            // With no stored answer, the HU and SP dates fall back to the huDate and spDate
            // arguments. On a rebuild these arguments are null.
            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_hu");
            hu = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(hu)) {
                hu = huDate;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_sp");
            sp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sp)) {
                sp = spDate;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_aufbau");
            if (item != null) {
                aufbauDate = item.getValue();
                if (StringUtils.isEmpty(aufbauDate)) {
                    aufbauDate = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_innenreinigung");
            if (item != null) {
                innenreinigung = item.getValue();
                if (StringUtils.isEmpty(innenreinigung)) {
                    innenreinigung = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_raumluft");
            if (item != null) {
                raumluft = item.getValue();
                if (StringUtils.isEmpty(raumluft)) {
                    raumluft = null;
                }
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_reifenhersteller");
            tireBrand = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tireBrand)) {
                tireBrand = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_profiltiefe");
            treadDepth = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(treadDepth)) {
                treadDepth = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_fehlercodes");
            errorCodes = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(errorCodes)) {
                errorCodes = null;
            }

            fuelIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_dieselstand"));
            if (fuelIdx < 1) {
                fuelIdx = 0;
            }

            ladungsSicherung = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_ladungssicherungsmaterial"));
            if (ladungsSicherung < 1) {
                ladungsSicherung = 0;
            }

            // schadenIdx 1 is the Yes row of yesNoVals, which later adds the damage booleans.
            schadenIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage"));
            if (schadenIdx < 1) {
                schadenIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_stirnwand");
            damageFrontWall = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(damageFrontWall)) {
                damageFrontWall = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_schutz");
            protection = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(protection)) {
                protection = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_steckdosen");
            socket = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(socket)) {
                socket = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_kupplung");
            coupling = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(coupling)) {
                coupling = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_Kraftstofftank");
            fuelTank = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(fuelTank)) {
                fuelTank = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_plane");
            sidePanel = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sidePanel)) {
                sidePanel = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_reifen");
            tires = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tires)) {
                tires = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_kotfluegel");
            mudGuard = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(mudGuard)) {
                mudGuard = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_stuetzwinden");
            spare = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(spare)) {
                spare = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_seitenunterfahrschutz");
            sideUnderrun = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sideUnderrun)) {
                sideUnderrun = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_staukiste");
            storage = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(storage)) {
                storage = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_planenspanner");
            tensioner = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(tensioner)) {
                tensioner = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_planenspanner_seite");
            sideTarp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sideTarp)) {
                sideTarp = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_zollseil");
            rope = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rope)) {
                rope = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_unterlegkeile");
            wheelChocks = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(wheelChocks)) {
                wheelChocks = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_rueckwand");
            rearPanel = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rearPanel)) {
                rearPanel = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tueren");
            doors = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doors)) {
                doors = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tuerverschluesse");
            doorlock = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doorlock)) {
                doorlock = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_tuerfeststeller");
            doorStop = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(doorStop)) {
                doorStop = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_heckleuchten");
            rearLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(rearLights)) {
                rearLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_positionsleuchten");
            positionLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(positionLights)) {
                positionLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_seitenmarkierungsleuchten");
            sideLights = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sideLights)) {
                sideLights = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_unterfahrschutz");
            underrunPROTECTION = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(underrunPROTECTION)) {
                underrunPROTECTION = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_damage_leuchtentraeger");
            lampBracket = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(lampBracket)) {
                lampBracket = null;
            }

            sealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_plombe"));
            if (sealIdx < 1) {
                sealIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe");
            sealNr = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(sealNr)) {
                sealNr = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_confirm_cooling");
            coolingTemp = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(coolingTemp)) {
                coolingTemp = null;
            }

            domeSealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_domdeckeldichtung"));
            if (domeSealIdx < 1) {
                domeSealIdx = 0;
            }

            rearSealIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_dichtungen"));
            if (rearSealIdx < 1) {
                rearSealIdx = 0;
            }

            connectionCouplingIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_anschlusskupplungen"));
            if (connectionCouplingIdx < 1) {
                connectionCouplingIdx = 0;
            }

            housingAccessoriesIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_zuebehoer_dichtungen"));
            if (housingAccessoriesIdx < 1) {
                housingAccessoriesIdx = 0;
            }

            airSupplyIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_schlauch_dichtungen"));
            if (airSupplyIdx < 1) {
                airSupplyIdx = 0;
            }

            feedingHoseIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_foederschlauch"));
            if (feedingHoseIdx < 1) {
                feedingHoseIdx = 0;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_comment");
            comment = item != null ? item.getValue() : null;
            if (StringUtils.isEmpty(comment)) {
                comment = null;
            }

            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_date");
            StringUtils.isEmpty(item != null ? item.getValue() : null);
        }

        // Row n marks option n with '*', so dropdownVals[2] marks the third option. The stored
        // index selects the row, so a rebuild keeps the driver's choice.
        String[][] dropdownVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"},
        };

        // Positions 0 to 13 are fixed; the positions after the load-securing item depend on the
        // optional blocks.
        cl.add(ChecklistItem.createInstance("dc_tr_trailerName", 0, mContext.getString(R.string.sl_bode_trailer_registration_number), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(trailer) ? null : trailer, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_containernummer", 1, mContext.getString(R.string.sl_bode_container_number), ChecklistItem.ValueType.STRING_ADVANCED, StringUtils.isEmpty(containerNr) ? null : containerNr, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_date_uebernahme", 2, mContext.getString(R.string.sl_bode_date_transfer), ChecklistItem.ValueType.DATE_TIME_PICKER, StringUtils.isEmpty(receiptDate) ? null : receiptDate, true, null));

        // Nine rows for nine location options, and row n marks option n. parseCsvDataItem4DepCheck
        // turns the selected index back into a fixed location name.
        String[][] standortVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai*", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai*", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL*", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg*", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte*", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen*", "Kombiterminal Rosersberg", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg*", "Terminal Malm\u00f6"},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), "Seelandkai", "Skandinavienkai", "CTL", "Kombibahnhof Hamburg", "Kombiterminal Lehrte", "Kombiterminal M\u00fcnchen", "Kombiterminal Rosersberg", "Terminal Malm\u00f6*"},
        };
        // locationIdx picks the row, for example 3 marks the fourth option.
        cl.add(ChecklistItem.createInstance("dc_tr_standort", 3, mContext.getString(R.string.sl_bode_location), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", standortVals[locationIdx]), true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_hu", 4, mContext.getString(R.string.bode_hu_date), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(hu) ? null : hu, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_sp", 5, mContext.getString(R.string.bode_sp_date), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(sp) ? null : sp, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_aufbau", 6, mContext.getString(R.string.sl_bode_examination_validity), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(aufbauDate) ? null : aufbauDate, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_innenreinigung", 7, mContext.getString(R.string.sl_bode_next_clean), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(innenreinigung) ? null : innenreinigung, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_raumluft", 8, mContext.getString(R.string.sl_bode_cleaning_ventilation), ChecklistItem.ValueType.DATE_PICKER_FUTURE, StringUtils.isEmpty(raumluft) ? null : raumluft, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_reifenhersteller", 9, mContext.getString(R.string.sl_bode_tyre_manufacturer), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(tireBrand) ? null : tireBrand, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_profiltiefe", 10, mContext.getString(R.string.sl_bode_tread_depth), ChecklistItem.ValueType.INTEGER, StringUtils.isEmpty(treadDepth) ? null : treadDepth, true, null));
        cl.add(ChecklistItem.createInstance("dc_tr_fehlercodes", 11, mContext.getString(R.string.sl_bode_errorcodes), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(errorCodes) ? null : errorCodes, false, null));

        // Six fuel-level rows following the same marking rule.
        String[][] dieselVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.fuel_full), "75%", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full) + "*", "75%", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%*", "50%", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%*", "25%", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%", "25%*", mContext.getString(R.string.fuel_empty)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.fuel_full), "75%", "50%", "25%", mContext.getString(R.string.fuel_empty) + "*"},
        };

        // Row 1 marks Yes and row 2 marks No, which the damage and seal blocks test for.
        String[][] yesNoVals = {
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.Yes), mContext.getString(R.string.No)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.Yes) + "*", mContext.getString(R.string.No)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.Yes), mContext.getString(R.string.No) + "*"},
        };

        cl.add(ChecklistItem.createInstance("dc_tr_dieselstand", 12, mContext.getString(R.string.sl_bode_diesel_level), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", dieselVals[fuelIdx]), true, null));

        // The label is HTML: a bold title followed by one line per listed item.
        String ladungStr = "<b>" + mContext.getString(R.string.sl_bode_load_securing_equipment) + "</b><br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_1) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_2) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_3) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_4) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_5) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_6) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_7) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_8) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_9) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_10) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_11) + "<br>";
        ladungStr += mContext.getString(R.string.sl_bode_load_securing_equipment_12) + "<br>";

        // The selection here decides whether the missing-material photo item below is shown.
        cl.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmaterial", 13, ladungStr, ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[ladungsSicherung]), true, null));

        // positions of the following items depend on which optional items are shown
        int pos = 14;
        // Index 2 is the third option of dropdownVals. Only then is the photo item added, with
        // group dc_missing, which the trailer formatter sends.
        if (ladungsSicherung == 2) {
            ChecklistItem missingItem = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_missing_ladungssicherungsmaterial_pic");
            ChecklistItem item = ChecklistItem.createInstance("dc_tr_missing_ladungssicherungsmaterial_pic", pos++, null, ChecklistItem.ValueType.PICTURE, missingItem != null ? missingItem.getValue() : null, true, null);
            item.setRefId("dc_missing");
            item.setMaxEntries(3);
            cl.add(item);
        }

        cl.add(ChecklistItem.createInstance("dc_tr_damage", pos++, mContext.getString(R.string.sl_bode_damages), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yesNoVals[schadenIdx]), true, null));

        // The 24 damage booleans appear only when damage is answered Yes, and each keeps its
        // stored value.
        if (schadenIdx == 1) {
            cl.add(ChecklistItem.createInstance("dc_tr_damage_stirnwand", pos++, mContext.getString(R.string.sl_bode_damage_front_wall), ChecklistItem.ValueType.BOOLEAN, damageFrontWall, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_schutz", pos++, mContext.getString(R.string.sl_bode_damage_cover), ChecklistItem.ValueType.BOOLEAN, protection, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_steckdosen", pos++, mContext.getString(R.string.sl_bode_damage_sockets), ChecklistItem.ValueType.BOOLEAN, socket, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_kupplung", pos++, mContext.getString(R.string.sl_bode_damage_coupling_heads), ChecklistItem.ValueType.BOOLEAN, coupling, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_Kraftstofftank", pos++, mContext.getString(R.string.sl_bode_damage_fuel_tank), ChecklistItem.ValueType.BOOLEAN, fuelTank, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_plane", pos++, mContext.getString(R.string.sl_bode_damage_side_panel), ChecklistItem.ValueType.BOOLEAN, sidePanel, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_reifen", pos++, mContext.getString(R.string.sl_bode_damage_tyres), ChecklistItem.ValueType.BOOLEAN, tires, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_kotfluegel", pos++, mContext.getString(R.string.sl_bode_damage_mudguard), ChecklistItem.ValueType.BOOLEAN, mudGuard, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_stuetzwinden", pos++, mContext.getString(R.string.sl_bode_damage_support_jacks), ChecklistItem.ValueType.BOOLEAN, spare, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_seitenunterfahrschutz", pos++, mContext.getString(R.string.sl_bode_damage_side_underrun_protection), ChecklistItem.ValueType.BOOLEAN, sideUnderrun, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_staukiste", pos++, mContext.getString(R.string.sl_bode_damage_storage_box), ChecklistItem.ValueType.BOOLEAN, storage, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_planenspanner", pos++, mContext.getString(R.string.sl_bode_damage_tensioner), ChecklistItem.ValueType.BOOLEAN, tensioner, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_planenspanner_seite", pos++, mContext.getString(R.string.sl_bode_damage_side_tarpauline_tension), ChecklistItem.ValueType.BOOLEAN, sideTarp, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_zollseil", pos++, mContext.getString(R.string.sl_bode_damage_rope), ChecklistItem.ValueType.BOOLEAN, rope, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_unterlegkeile", pos++, mContext.getString(R.string.sl_bode_damage_wheel_chocks), ChecklistItem.ValueType.BOOLEAN, wheelChocks, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_rueckwand", pos++, mContext.getString(R.string.sl_bode_damage_back_panel), ChecklistItem.ValueType.BOOLEAN, rearPanel, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tueren", pos++, mContext.getString(R.string.sl_bode_damage_doors), ChecklistItem.ValueType.BOOLEAN, doors, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tuerverschluesse", pos++, mContext.getString(R.string.sl_bode_damage_door_lock), ChecklistItem.ValueType.BOOLEAN, doorlock, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_tuerfeststeller", pos++, mContext.getString(R.string.sl_bode_damage_door_stop), ChecklistItem.ValueType.BOOLEAN, doorStop, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_heckleuchten", pos++, mContext.getString(R.string.sl_bode_damage_rear_lights), ChecklistItem.ValueType.BOOLEAN, rearLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_positionsleuchten", pos++, mContext.getString(R.string.sl_bode_damage_position_lights), ChecklistItem.ValueType.BOOLEAN, positionLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_seitenmarkierungsleuchten", pos++, mContext.getString(R.string.sl_bode_damage_side_marker), ChecklistItem.ValueType.BOOLEAN, sideLights, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_unterfahrschutz", pos++, mContext.getString(R.string.sl_bode_damage_underrun_protection), ChecklistItem.ValueType.BOOLEAN, underrunPROTECTION, false, null));
            cl.add(ChecklistItem.createInstance("dc_tr_damage_leuchtentraeger", pos++, mContext.getString(R.string.sl_bode_damage_lamp_bracket), ChecklistItem.ValueType.BOOLEAN, lampBracket, false, null));
        }

        // Seal number and seal photo follow only when this is answered Yes.
        cl.add(ChecklistItem.createInstance("dc_tr_plombe", pos++, mContext.getString(R.string.sl_bode_seal), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", yesNoVals[sealIdx]), true, null));

        // The photo uses group dc_plombe and up to three entries, matching the trailer formatter's
        // upload.
        if (sealIdx == 1) {
            ChecklistItem item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe");
            cl.add(ChecklistItem.createInstance("dc_tr_nr_plombe", pos++, mContext.getString(R.string.sl_bode_seal_number), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(sealNr) ? null : sealNr, true, null));
            item = ChecklistItemHelper.getItemFromList(pretrip, "dc_tr_nr_plombe_pic");
            item = ChecklistItem.createInstance("dc_tr_nr_plombe_pic", pos++, mContext.getString(R.string.sl_bode_seal_picture), ChecklistItem.ValueType.PICTURE, item != null ? item.getValue() : null, true, null);
            item.setRefId("dc_plombe");
            item.setMaxEntries(3);
            cl.add(item);
        }

        // The cooling confirmation is added only for tour types 1012 to 1015, read from the field
        // set in createTour.
        if (tourType != null && (tourType == 1012 || tourType == 1013 || tourType == 1014 || tourType == 1015)) {
            cl.add(ChecklistItem.createInstance("dc_tr_confirm_cooling", pos++, mContext.getString(R.string.sl_bode_confirmation_cooling_temp), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(coolingTemp) ? null : coolingTemp, true, null));
        }

        // Six tank seal dropdowns, each restoring its own stored index.
        if (showTankItems) {
            cl.add(ChecklistItem.createInstance("dc_tr_domdeckeldichtung", pos++, mContext.getString(R.string.sl_bode_dome_cover), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[domeSealIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_dichtungen", pos++, mContext.getString(R.string.sl_bode_seal_rear), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[rearSealIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_anschlusskupplungen", pos++, mContext.getString(R.string.sl_bode_seals_connection_coupling), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[connectionCouplingIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_zuebehoer_dichtungen", pos++, mContext.getString(R.string.sl_bode_seals_housing_accessories), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[housingAccessoriesIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_schlauch_dichtungen", pos++, mContext.getString(R.string.sl_bode_seals_air_supply), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[airSupplyIdx]), true, null));
            cl.add(ChecklistItem.createInstance("dc_tr_foederschlauch", pos++, mContext.getString(R.string.sl_bode_feeding_hose), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownVals[feedingHoseIdx]), true, null));
        }

        // The comment is optional; the surrounding items are created as required.
        cl.add(ChecklistItem.createInstance("dc_tr_comment", pos++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, StringUtils.isEmpty(comment) ? null : comment, false, null));

        // The date defaults to today in day.month.year form with two-digit day and month. It is
        // rebuilt on every call, so a rebuild resets any date the driver chose.
        Date curDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String dateStr = sdf.format(curDate);
        cl.add(ChecklistItem.createInstance("dc_tr_date", pos++, mContext.getString(R.string.date), ChecklistItem.ValueType.DATE_PICKER, dateStr, true, null));
        // The signature takes the last position without incrementing it. Its group dc_signature
        // matches the trailer formatter's upload.
        ChecklistItem sigItem = ChecklistItem.createInstance("dc_tr_signature", pos, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true, null);
        sigItem.setRefId("dc_signature");
        cl.add(sigItem);

        return cl;
    }


    /**
     * A new reference on every call. The truck formatter calls it once and writes the same value
     * into both documents.
     */
    private static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    /**
     * Formats one departure-check item as one CSV field ending in ';'. Ticked booleans give only
     * their label and unticked ones give nothing at all; text and date items give "LABEL:value";
     * dropdowns give "LABEL:" plus a code for the selected index. Labels come from
     * DEPARTURE_CHECK_CSV_CONSTANTS or the item's name, and the result is passed through
     * escapeCsvString.
     */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String itemId) {
        String retVal = "";
        if (item != null) {
            // Only the string "true" counts as ticked, and an unticked box returns "" with no
            // separator.
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if ("true".equals(item.getValue())) {
                    String constantValue = DEPARTURE_CHECK_CSV_CONSTANTS.get(itemId);
                    if (constantValue != null) {
                        retVal += constantValue;
                    } else {
                        retVal += item.getName();
                    }
                } else {
                    return "";
                }
            } else if (item.getValueType() == ChecklistItem.ValueType.TEXT_VIEW ||
                    item.getValueType() == ChecklistItem.ValueType.STRING ||
                    item.getValueType() == ChecklistItem.ValueType.STRING_ADVANCED ||
                    item.getValueType() == ChecklistItem.ValueType.DATE_TIME_PICKER ||
                    item.getValueType() == ChecklistItem.ValueType.DATE_PICKER ||
                    item.getValueType() == ChecklistItem.ValueType.DATE_PICKER_FUTURE) {
                // A null value is written as an empty value after the label.
                String prefix;
                String constantValue = DEPARTURE_CHECK_CSV_CONSTANTS.get(itemId);
                if (constantValue != null) {
                    prefix = constantValue + ":";
                } else {
                    prefix = item.getName() + ":";
                }
                retVal = prefix + (item.getValue() != null ? item.getValue() : "");
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN ||
                    item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                // A negative index leaves retVal empty. Types not listed above, such as INTEGER,
                // also leave it empty, so only the escaped empty text and ';' are added.
                int selectedItemIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
                if (selectedItemIdx >= 0) {
                    String prefix;
                    String constantValue = DEPARTURE_CHECK_CSV_CONSTANTS.get(itemId);
                    if (constantValue != null) {
                        prefix = constantValue + ":";
                    } else {
                        prefix = item.getName() + ":";
                    }
                    // Trailer presence is coded by index: 1 gives VORHANDEN and 2 gives
                    // NICHT_VORHANDEN.
                    if ("dc_trailer".equals(itemId)) {
                        // special handling
                        if (selectedItemIdx == 1) {
                            retVal = prefix + "VORHANDEN";
                        } else if (selectedItemIdx == 2) {
                            retVal = prefix + "NICHT_VORHANDEN";
                        } else {
                            retVal = prefix + item.getValue();
                        }
                    } else if ("dc_tr_damage".equals(itemId) || "dc_tr_plombe".equals(itemId)) {
                        if (selectedItemIdx == 1) {
                            retVal = prefix + "JA";
                        } else if (selectedItemIdx == 2) {
                            retVal = prefix + "NEIN";
                        } else {
                            retVal = prefix + item.getValue();
                        }
                    } else if ("dc_tr_standort".equals(itemId)) {
                        // special handling
                        if (selectedItemIdx == 0) {
                            // Location indexes 0 to 8 map to fixed location names, independent of
                            // the display language; any other index writes the raw dropdown value.
                            retVal = prefix + "Bitte wählen";
                        } else if (selectedItemIdx == 1) {
                            retVal = prefix + "Seelandkai";
                        } else if (selectedItemIdx == 2) {
                            retVal = prefix + "Skandinavienkai";
                        } else if (selectedItemIdx == 3) {
                            retVal = prefix + "CTL";
                        } else if (selectedItemIdx == 4) {
                            retVal = prefix + "Kombibahnhof Hamburg";
                        } else if (selectedItemIdx == 5) {
                            retVal = prefix + "Kombibahnhof Lehrte";
                        } else if (selectedItemIdx == 6) {
                            retVal = prefix + "Kombibahnhof München";
                        } else if (selectedItemIdx == 7) {
                            retVal = prefix + "Kombibahnhof Rosersberg";
                        } else if (selectedItemIdx == 8) {
                            retVal = prefix + "Terminal Malmö";
                        } else {
                            retVal = prefix + item.getValue();
                        }
                    } else {
                        // Every other dropdown uses index 1 for OK and 2 for NOK; other indexes
                        // write the raw value.
                        if (selectedItemIdx == 1) {
                            retVal = prefix + "OK";
                        } else if (selectedItemIdx == 2) {
                            retVal = prefix + "NOK";
                        } else {
                            retVal = prefix + item.getValue();
                        }
                    }
                }
            }

            // Escaping runs on the whole field before ';' is appended, so the separator itself is
            // never escaped.
            return StringUtils.escapeCsvString(retVal) + ";";
        } else {
            return "";
        }
    }

    /**
     * Job types 30, 31 and 36 are built here with tourJobtyp. All other types go to the parent
     * class, which does not receive tourJobtyp.
     */
    protected TourStop createTourStopForJobtyp(Integer tourJobtyp, int jobtyp, int stopIdx, FvDataList ackJob, FvDataList ackHistDoc,
                                               String tourId, String tourItemNo) throws FvDataException {
        // tourJobtyp reaches createTaskStopInfo only for these three types.
        switch (jobtyp) {
            case 30: return createTourStopForJobtyp30(tourJobtyp, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            case 31: return createTourStopForJobtyp31(tourJobtyp, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            case 36: return createTourStopForJobtyp36(tourJobtyp, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            default: return super.createTourStopForJobtyp(jobtyp, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
        }
    }

    /**
     * Builds a loading stop with the task chain arrived, start loading and transport, then any
     * stored goods-damage reports, a new goods-damage task and the stop-end task. Transport, goods
     * damage and stop end all list start loading as predecessor. The StopContext is stored under
     * the job name with mCustomStopStatusChangeCallback and the problem checklist.
     */
    private TourStop createTourStopForJobtyp30(Integer tourJobtyp, int stopIdx, FvDataList ackJob, FvDataList ackHistDoc, String tourId, String tourItemNo) throws FvDataException {
        String jobname = ackJob.getFeature();
        // A missing tpStateID throws FvDataException, and createTour then logs and skips this
        // stop.
        String jobstate = ackJob.getItemOrThrow("tpStateID").getValue();
        String appState = ackJob.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> ackedOperations = getAcksThatAreAlreadySent(ackHistDoc);
        String jobItemNo = ackJob.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = ackJob.findValueAsString("DocTp/27_71", null);

        // consignments to load
        int shipmentState = 530;
        // Shipments still at status 0 are given 530, the same value used for the loading
        // ShipmentState further down.
        List<Consignment> loadingConsignments = createConsignments(ackJob, Shipment.SHIPMENT_TYPE_LOADING, shipmentState);

        // create tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        // Arrived comes first and has no predecessor.
        Task taskArrived = createTaskArrived(jobname, ackedOperations);
        tasks.add(taskArrived);
        Task taskStartLoading = createTaskStartLoading(jobname, ackedOperations, taskArrived.getUniqueId(), loadingConsignments);
        tasks.add(taskStartLoading);
        // true here and for type 36, false for type 31; the flag reaches
        // createTaskContextTransport.
        Task taskLoadPlan = createTaskTransport(ackJob, jobname, ackedOperations, null, true, 0,
                taskStartLoading.getUniqueId(), jobItemNo, tourItemNo);
        tasks.add(taskLoadPlan);

        // In this stage just load goods damages from histdoc.
        int numberGoodsDamages = 0;
        // Any ackState 12 entry in the history triggers the scan. The count returned numbers the
        // new report, so two stored reports use goods_damage_0 and goods_damage_1 and the new one
        // goods_damage_2.
        if (findAckHistoryDoc(ackHistDoc, "12") != null) {
            numberGoodsDamages = addHistoryTaskGoodsDamage(tasks, ackHistDoc, jobname);
        }
        // The new report is always added, whether or not earlier ones exist.
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobname, ackJob, ackedOperations, ackHistDoc, jobItemNo, tourItemNo, numberGoodsDamages);
        ArrayList<String> goodsDamageReportDependency = new ArrayList<String>();
        goodsDamageReportDependency.add(taskStartLoading.getUniqueId());
        taskGoodsDamageReport.setPredecessors(goodsDamageReportDependency);
        tasks.add(taskGoodsDamageReport);

        // DocTp/165 is shown in the stop-end task's header after the stop type.
        String endPlanRef = ackJob.findValueAsString("DocTp/165", "n/a");
        // taskType loading_end selects the loading captions in createTaskStopInfo and
        // createStopInfoCheckList.
        Task taskStopInfo = createTaskStopInfo(tourJobtyp, ackJob, jobname, ackedOperations, taskStartLoading.getUniqueId(), null, ackHistDoc, endPlanRef, "loading_end");
        tasks.add(taskStopInfo);

        // Address fields default to "n/a" when the key is absent.
        String stopName = ackJob.findValueAsString("DocTp/171", "n/a");
        String stopStreet = ackJob.findValueAsString("DocTp/172", "n/a");
        String stopPostcode = ackJob.findValueAsString("DocTp/175", "n/a");
        String stopLocation = ackJob.findValueAsString("DocTp/177", "n/a");
        String stopCountry = ackJob.findValueAsString("DocTp/174", "n/a");
        String scheduleBegin = ackJob.findValueAsString("DocTp/178", "n/a");
        String scheduleEnd = ackJob.findValueAsString("DocTp/27_49", "n/a");
        
        String iluCode = ackJob.findValueAsString("DocTp/27_41", "");
        String licencePlate = ackJob.findValueAsString("DocTp/27_42", "");
        String tinNumber1 = ackJob.findValueAsString("DocTp/27_51", "");
        String tinNumber2 = ackJob.findValueAsString("DocTp/27_52", "");
        String iluSuffix = ackJob.findValueAsString("DocTp/27_53", "");

        
        String priorityCode = ackJob.findValueAsString("DocTp/27_32", "");
        String priorityComment = ackJob.findValueAsString("DocTp/27_33", "");
        int priorityIconResId = 0;
        String priorityNote = "";
        final int priorityIconResIdNotime = eu.ralvara.app.R.drawable.ic_priority_time;
        // Codes 0 to 6, 11 and 12 set the time icon and a note, and 0 to 4 and 11 also add the
        // HTML-escaped comment. Code 4 uses the same text as 11. Unknown codes leave no icon and
        // an empty note.
        if (priorityCode.equals("0")) {
            priorityNote = TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("4")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5a);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6a);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityComment);
            priorityIconResId = priorityIconResIdNotime;
        } else if (priorityCode.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12a);
            priorityIconResId = priorityIconResIdNotime;
        }

       
        // Build note
        String note = ackJob.findValueAsString("DocTp/182", "n/a");
        // Values go through htmlEncode because the note is rendered as HTML; only resource texts
        // and mTitleColor are inserted raw.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_loading) + "</font></big><br>";
        noteHtml += mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduleBegin) + "<br>";
        noteHtml += mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduleEnd) + "<br>";
        
        boolean hasTinNumber1 = !StringUtils.isEmpty(tinNumber1);
        boolean hasTinNumber2 = !StringUtils.isEmpty(tinNumber2);
        boolean hasTinNumbers = hasTinNumber1 || hasTinNumber2;
        
        boolean hasIluCode = !StringUtils.isEmpty(iluCode);
        boolean hasIluSuffix = !StringUtils.isEmpty(iluSuffix);
        boolean hasIluCodes = hasIluCode || hasIluSuffix;
        
        boolean hasLicencePlate = !StringUtils.isEmpty(licencePlate);
        
        
        // The description block appears when a note, an ILU code or a TIN exists. Since the note
        // defaults to "n/a" when absent, it normally appears. The ILU suffix and licence plate
        // alone do not open it, but are shown inside it when it does.
        if (!(StringUtils.isEmpty(note) && !hasIluCode && !hasTinNumbers)) {
        	 noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>";
        	 if (!StringUtils.isEmpty(note)){
             	 noteHtml += TextUtils.htmlEncode(note) + "<br>";
             }
             
             // hasLicencePlate already guarantees a value, so the inner check always takes the
             // encoded plate.
             if(hasLicencePlate) {
            	 noteHtml += mContext.getString(R.string.gw_pro_diag_licence_plate) + ": ";
            	 noteHtml += !StringUtils.isEmpty(licencePlate) ? TextUtils.htmlEncode(licencePlate) : "";
            	 noteHtml += "<br>";
             }
             
             if (hasIluCodes) {
            	 noteHtml += mContext.getString(R.string.slapp_ilu_code) + ": ";
            	 noteHtml += !StringUtils.isEmpty(iluCode) ? TextUtils.htmlEncode(iluCode) : "";
             	 if(!StringUtils.isEmpty(iluSuffix)) {
             		 noteHtml += " " + TextUtils.htmlEncode(iluSuffix);
             	 }
             	 noteHtml += "<br>";
             }
             
             // Both TINs are printed with a space between them even when one is empty.
             if (hasTinNumbers) {
             	noteHtml += mContext.getString(R.string.slapp_tin_number) +  ": " + TextUtils.htmlEncode(tinNumber1) + " " + TextUtils.htmlEncode(tinNumber2) + "<br>";
             }
        }
       


        // geo location
        Double[] latLon = parseLatLonFromTokens(ackJob, "DocTp/188", "DocTp/187");

        // create stop context
        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobname), tourId, 30, mCustomStopStatusChangeCallback, jobItemNo);
        // The problem checklist's picture group is derived from DocTp/164.
        final ArrayList<ChecklistItem> checklist = createProblemChecklist(ackJob);
        stopContext.setProblemCheckList(checklist);
        mState.stopContexts.put(jobname, stopContext);

        // Construct stop:
        final TourStop stop = new TourStop();
        stop.setUniqueId(jobname);
        stop.setStopType(mContext.getString(R.string.tourstop_loading));
        stop.setStopSubType(null);
        stop.setItemNo(jobItemNo);
        stop.setStopLabelName(stopLabelName);
        stop.setName(stopName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostcode);
        stop.setCity(stopLocation);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(stopIdx);
        // An unknown tpAppState falls back to OPEN.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobstate));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIconResId(priorityIconResId);
        stop.setShipments(null);
        stop.setConsignments(loadingConsignments);
        stop.setNumConsignments2Show(0);
        // Consignments count as ready once ack 10 was sent and the stop-end task is not yet in
        // state 3.
        stop.setAreConsignmentsReady(areConsignmentsReady(ackedOperations, taskStopInfo.getState()));
        ShipmentStates possibleShipmentStates = new ShipmentStates();
        ShipmentState loadingState = new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, shipmentState, 1, R.string.shipments_lc_state_verladen, 1);
        possibleShipmentStates.addState(loadingState);
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);

        // Consignments are opened after the start-loading task.
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());

        // and store stop
        stopContext.setStop(stop);

        return stop;
    }


    /**
     * Builds an unloading stop. It differs from type 30 in that shipments at status 0 become 600,
     * the stop-end task is disabled while countOpenShipmentsForScan finds shipments at status 0,
     * the address is read from other DocTp keys, and the stop name is DocTp/165.
     */
    private TourStop createTourStopForJobtyp31(Integer tourJobtyp, int sortOrderIdDeliver, FvDataList tp, FvDataList ackHistoryVector, String tourFeatureNo, String customerTourNumber) throws FvDataException {
        String uniqueStopId = tp.getFeature();

        // As for type 30, a missing tpStateID throws and the stop is skipped.
        String stopStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appStopState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> doneAcksSet = getAcksThatAreAlreadySent(ackHistoryVector);

        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = tp.findValueAsString("DocTp/27_71", null);

        Integer consignmentNo = 600;
        //Create the unloading [== consignment] list
        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, consignmentNo);

        //If any consignment is not closed disable the stopinfo task
        int openShipmentsForScan = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        // The chain is arrived, start unloading and transport, each with the previous task as
        // predecessor.
        Task taskArrived = createTaskArrived(uniqueStopId, doneAcksSet);
        tasks.add(taskArrived);

        Task startUnloadingTask = createTaskStartUnloading(uniqueStopId, doneAcksSet, taskArrived.getUniqueId(), consignments);
        tasks.add(startUnloadingTask);

        // false is passed where loading stops pass true.
        Task unloadedTask = createTaskTransport(tp, uniqueStopId, doneAcksSet, null, false, 0, startUnloadingTask.getUniqueId(), stopItemNo, customerTourNumber);
        tasks.add(unloadedTask);

        // As for type 30, the stored reports number the new goods-damage task.
        int gdCount = 0;
        if (findAckHistoryDoc(ackHistoryVector, "12") != null)
            gdCount = addHistoryTaskGoodsDamage(tasks, ackHistoryVector, uniqueStopId);

        //Add a Shortcut for goods damage
        Task taskGoodsDmgReport = createTaskGoodsDamageReport(uniqueStopId, tp, doneAcksSet, ackHistoryVector, stopItemNo, customerTourNumber, gdCount);
        ArrayList<String> predecessorListDmgRep = new ArrayList<>();
        predecessorListDmgRep.add(startUnloadingTask.getUniqueId());
        taskGoodsDmgReport.setPredecessors(predecessorListDmgRep);
        tasks.add(taskGoodsDmgReport);

        // Passed into the ekrfInstanceStr slot of createTaskStopInfo.
        String shouldConsignmentNo = tp.findValueAsString("DocTp/27_38", "0");
        String customerName1 = tp.findValueAsString("DocTp/165", "n/a");

        // Uses the overload that also receives the consignments and the two values 600 and 640.
        Task taskStopInfo = createTaskStopInfo(tourJobtyp, tp, uniqueStopId, doneAcksSet, startUnloadingTask.getUniqueId(), shouldConsignmentNo, consignments, consignmentNo, 640, ackHistoryVector, customerName1, "unloading_end");
        //Disable "Stop Info" if needed
        if (openShipmentsForScan > 0) {
            // Disabled with an open-shipment reason when countOpenShipmentsForScan found any
            // shipment at status 0; otherwise explicitly enabled.
            taskStopInfo.setTaskDisabled(true);
            taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        }else{
            taskStopInfo.setTaskDisabled(false);
            taskStopInfo.setTaskDisabledStrRes(0);
        }
        tasks.add(taskStopInfo);

        String street = tp.findValueAsString("DocTp/166", "n/a");
        String postal = tp.findValueAsString("DocTp/169", "n/a");
        String town = tp.findValueAsString("DocTp/170", "n/a");
        String country = tp.findValueAsString("DocTp/168", "n/a");

        String scheduledStart = tp.findValueAsString("DocTp/178", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_49", "n/a");

        String iluCode = tp.findValueAsString("DocTp/27_41", "");
        String licencePlate = tp.findValueAsString("DocTp/27_42", "");
        String driverTin1 = tp.findValueAsString("DocTp/27_51", "");
        String driverTin2 = tp.findValueAsString("DocTp/27_52", "");
        String iluCodeSuffix = tp.findValueAsString("DocTp/27_53", "");
        String priority = tp.findValueAsString("DocTp/27_32", "");
        String priorityNote = tp.findValueAsString("DocTp/27_33", "");

        String displayName = "";
        int iconDrawableId = eu.ralvara.app.R.drawable.ic_priority_time;

        // Same code table as type 30, but here an unknown code also clears the icon that was
        // preset.
        if (priority.equals("0")) {
            displayName = TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("1")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("2")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("3")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("4")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("5")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (priority.equals("6")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (priority.equals("11")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("12")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            iconDrawableId = 0;
        }

        //Note
        String note = tp.findValueAsString("DocTp/182", "n/a");
        // The unloading header adds two extra line breaks compared with the loading header.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_unloading) + "</font></big><br><br><br>" +
                "" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>" +
                "" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>";

        boolean tinExists = !(StringUtils.isEmpty(driverTin1) && StringUtils.isEmpty(driverTin2));
        boolean iluExists = !(StringUtils.isEmpty(iluCode) && StringUtils.isEmpty(iluCodeSuffix));
        boolean licencePlateEmpty = StringUtils.isEmpty(licencePlate);

        // The note defaults to "n/a" when absent, so the description block normally appears.
        if (!StringUtils.isEmpty(note) || !StringUtils.isEmpty(iluCode) || tinExists) {
            noteHtml += "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>";
            if (!StringUtils.isEmpty(note)) {
                noteHtml += TextUtils.htmlEncode(note) + "<br>";
            }
            if (!licencePlateEmpty) {
                noteHtml += mContext.getString(R.string.gw_pro_diag_licence_plate) + ": " + (!StringUtils.isEmpty(licencePlate) ? TextUtils.htmlEncode(licencePlate) : "") + "<br>";
            }
            if (iluExists) {
                noteHtml += mContext.getString(R.string.slapp_ilu_code) + ": " + (!StringUtils.isEmpty(iluCode) ? TextUtils.htmlEncode(iluCode) : "") + (!StringUtils.isEmpty(iluCodeSuffix) ? " " + TextUtils.htmlEncode(iluCodeSuffix) : "") + "<br>";
            }

            if (tinExists) {
                noteHtml += mContext.getString(R.string.slapp_tin_number) + ": " + TextUtils.htmlEncode(driverTin1) + " " + TextUtils.htmlEncode(driverTin2) + "<br>";
            }
        }
        //Lat Lon
        Double[] latlon = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        // Registered with type 31 and the shared stop callback.
        StopContext sc = new StopContext(mState, Long.parseLong(uniqueStopId), tourFeatureNo, 31, mCustomStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist(tp));

        mState.stopContexts.put(uniqueStopId, sc);

        //Always update the stop
        TourStop ts = new TourStop();
        ts.setUniqueId(uniqueStopId);
        ts.setStopType(mContext.getString(R.string.tourstop_unloading));
        ts.setStopSubType(null);
        ts.setItemNo(stopItemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(customerName1);
        ts.setStreet(street);
        ts.setPostcode(postal);
        ts.setCity(town);
        ts.setCountry(country);
        ts.setPhoneNumbers(new ArrayList<>());
        ts.setLat(latlon[0]);
        ts.setLng(latlon[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setNote(note);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(sortOrderIdDeliver);
        ts.setState(tourStopStateFromString(appStopState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stopStateId));
        ts.setProblemChecklist(sc.getProblemChecklist());
        ts.setPausable(true);
        ts.setPriorityIconResId(iconDrawableId);
        ts.setPriorityNote(displayName);

        ts.setShipments(null);
        // The stop is attached to the context before the consignments are set; callbacks only need
        // the item number.
        sc.setStop(ts);

        ts.setConsignments(consignments);
        ts.setNumConsignments2Show(0);
        // Ready after ack 10 unless the stop-end task is already in state 3.
        boolean areConsignmentsReady = areConsignmentsReady(doneAcksSet, taskStopInfo.getState());
        ts.setAreConsignmentsReady(areConsignmentsReady);

        //ShipmentStates
        ShipmentStates states = new ShipmentStates();
        ShipmentState unloadState = new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, consignmentNo, 1, R.string.shipments_lc_state_zugest, 1);
        states.addState(unloadState);
        ts.setPossibleShipmentStates(states);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);

        ts.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        return ts;
    }

    /**
     * Builds a trailer-transport stop in the same pattern as type 30: loading task chain, default
     * shipment status 530 and the loading ShipmentState, with the trailer-transport label in the
     * header.
     */
    private TourStop createTourStopForJobtyp36(Integer tourJobtyp, int sortOrderIdDeliver, FvDataList tp, FvDataList ackHistoryVector, String tourFeatureNo, String customerTourNumber) throws FvDataException {
        String uniqueStopId = tp.getFeature();

        String stopStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appStopState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> doneAcksSet = getAcksThatAreAlreadySent(ackHistoryVector);

        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = tp.findValueAsString("DocTp/27_71", null);

        // Shipments at status 0 become 530, the value used for the ShipmentState below.
        Integer consignmentNo = 530;
        //Create the loading [== consignment] list
        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_LOADING, consignmentNo);

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(uniqueStopId, doneAcksSet);
        tasks.add(taskArrived);

        Task startLoadingTask = createTaskStartLoading(uniqueStopId, doneAcksSet, taskArrived.getUniqueId(), consignments);
        tasks.add(startLoadingTask);

        Task unloadedTask = createTaskTransport(tp, uniqueStopId, doneAcksSet, null, true, 0, startLoadingTask.getUniqueId(), stopItemNo, customerTourNumber);
        tasks.add(unloadedTask);

        int gdCount = 0;
        if (findAckHistoryDoc(ackHistoryVector, "12") != null)
            gdCount = addHistoryTaskGoodsDamage(tasks, ackHistoryVector, uniqueStopId);

        //Add a Shortcut for goods damage
        Task taskGoodsDmgReport = createTaskGoodsDamageReport(uniqueStopId, tp, doneAcksSet, ackHistoryVector, stopItemNo, customerTourNumber, gdCount);
        ArrayList<String> predecessorListDmgRep = new ArrayList<>();
        predecessorListDmgRep.add(startLoadingTask.getUniqueId());
        taskGoodsDmgReport.setPredecessors(predecessorListDmgRep);
        tasks.add(taskGoodsDmgReport);

        //Stop info task
        String customerName1 = tp.findValueAsString("DocTp/165", "n/a");
        // taskType trailer_transport_end shows the trailer-transport header, but because it is not
        // loading_end, the caption and the goods-accepted label use the unloading texts.
        Task taskStopInfo = createTaskStopInfo(tourJobtyp, tp, uniqueStopId, doneAcksSet, startLoadingTask.getUniqueId(), null, ackHistoryVector, customerName1, "trailer_transport_end");
        tasks.add(taskStopInfo);

        String name = tp.findValueAsString("DocTp/171", "n/a");
        String street = tp.findValueAsString("DocTp/172", "n/a");
        String postal = tp.findValueAsString("DocTp/175", "n/a");
        String town = tp.findValueAsString("DocTp/177", "n/a");
        String country = tp.findValueAsString("DocTp/174", "n/a");

        String scheduledStart = tp.findValueAsString("DocTp/178", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_49", "n/a");

        String iluCode = tp.findValueAsString("DocTp/27_41", "");
        String licencePlate = tp.findValueAsString("DocTp/27_42", "");
        String driverTin1 = tp.findValueAsString("DocTp/27_51", "");
        String driverTin2 = tp.findValueAsString("DocTp/27_52", "");
        String iluCodeSuffix = tp.findValueAsString("DocTp/27_53", "");
        String priority = tp.findValueAsString("DocTp/27_32", "");
        String priorityNote = tp.findValueAsString("DocTp/27_33", "");

        String displayName = "";
        int iconDrawableId = eu.ralvara.app.R.drawable.ic_priority_time;

        if (priority.equals("0")) {
            displayName = TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("1")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("2")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("3")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("4")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("5")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (priority.equals("6")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (priority.equals("11")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(priorityNote);
        } else if (priority.equals("12")) {
            displayName = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            iconDrawableId = 0;
        }

        String note = tp.findValueAsString("DocTp/182", "n/a");
        // The header has a single line break, like the loading stop.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_trailer_transport) + "</font></big><br>" +
                "" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>" +
                "" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>";

        boolean tinExists = !(StringUtils.isEmpty(driverTin1) && StringUtils.isEmpty(driverTin2));
        boolean iluExists = !(StringUtils.isEmpty(iluCode) && StringUtils.isEmpty(iluCodeSuffix));
        boolean licencePlateEmpty = StringUtils.isEmpty(licencePlate);

        if (!StringUtils.isEmpty(note) || !StringUtils.isEmpty(iluCode) || tinExists) {
            noteHtml += "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>";
            if (!StringUtils.isEmpty(note)) {
                noteHtml += TextUtils.htmlEncode(note) + "<br>";
            }
            if (!licencePlateEmpty) {
                noteHtml += mContext.getString(R.string.gw_pro_diag_licence_plate) + ": " + (!StringUtils.isEmpty(licencePlate) ? TextUtils.htmlEncode(licencePlate) : "") + "<br>";
            }
            if (iluExists) {
                noteHtml += mContext.getString(R.string.slapp_ilu_code) + ": " + (!StringUtils.isEmpty(iluCode) ? TextUtils.htmlEncode(iluCode) : "") + (!StringUtils.isEmpty(iluCodeSuffix) ? " " + TextUtils.htmlEncode(iluCodeSuffix) : "") + "<br>";
            }

            if (tinExists) {
                noteHtml += mContext.getString(R.string.slapp_tin_number) + ": " + TextUtils.htmlEncode(driverTin1) + " " + TextUtils.htmlEncode(driverTin2) + "<br>";
            }
        }

        //Lat Lon
        Double[] latlon = parseLatLonFromTokens(tp, "DocTp/188", "DocTp/187");
        // Registered with type 30 and the shared stop callback.
        StopContext sc = new StopContext(mState, Long.parseLong(uniqueStopId), tourFeatureNo, 30, mCustomStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist(tp));
        mState.stopContexts.put(uniqueStopId, sc);

        //Always update the stop
        TourStop ts = new TourStop();
        ts.setUniqueId(uniqueStopId);
        ts.setStopType(mContext.getString(R.string.tourstop_trailer_transport));
        ts.setStopSubType(null);
        ts.setItemNo(stopItemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(name);
        ts.setStreet(street);
        ts.setPostcode(postal);
        ts.setCity(town);
        ts.setCountry(country);
        ts.setPhoneNumbers(new ArrayList<>());
        ts.setLat(latlon[0]);
        ts.setLng(latlon[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setNote(note);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(sortOrderIdDeliver);
        ts.setState(tourStopStateFromString(appStopState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stopStateId));
        ts.setProblemChecklist(sc.getProblemChecklist());
        ts.setPausable(true);
        ts.setPriorityNote(displayName);
        ts.setPriorityIconResId(iconDrawableId);

        ts.setShipments(null);

        ts.setConsignments(consignments);
        ts.setNumConsignments2Show(0);
        boolean areConsignmentsReady = areConsignmentsReady(doneAcksSet, taskStopInfo.getState());
        ts.setAreConsignmentsReady(areConsignmentsReady);

        //ShipmentStates
        ShipmentStates states = new ShipmentStates();
        // Shipments can only move to the loaded state, 530.
        ShipmentState loadState = new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, consignmentNo, 1, R.string.shipments_lc_state_verladen, 1);
        states.addState(loadState);
        ts.setPossibleShipmentStates(states);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);
        ts.setOpenConsignmentsAfterTask(startLoadingTask.getUniqueId());

        sc.setStop(ts);
        return ts;
    }

    /**
     * Adds one completed, read-only goods-damage task for each ackState 12 history entry whose
     * DocAck has key 170, and returns how many were added. Tasks are numbered from goods_damage_0
     * and registered in mState.
     */
    private int addHistoryTaskGoodsDamage(ArrayList<Task> tasks, FvDataList ackHistoryVector, String uniqueStopId) {
        if (ackHistoryVector == null) return 0;
        FvDataList historyList = ackHistoryVector.getItem("SubItems", FvDataList.class);
        if (historyList == null) return 0;
        int gdCount = 0;
        for (IFvData data : historyList) {
            if (!(data instanceof FvDataList)) continue;
            FvDataList ackState = (FvDataList) data;
            // Entries of other ack states are skipped.
            if (!ackState.getValueAsString("ackState", "n/a").equals("12")) continue;
            FvDataList record = ackState.getItem("DocAck", FvDataList.class);
            // Entries without key 170 are skipped, matching the check used in createTaskStopInfo.
            if (record.findItem("170") == null) continue;
            // Uses the shared status callback and the goods-damage formatter with code 12, like a
            // new report.
            TaskContext gtc = new TaskContext(mState, "goods_damage_" + gdCount, Long.parseLong(uniqueStopId), mTaskStatusChangeCallback, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            // The parser fills checkList, or leaves it empty if the stored doc lacks 171 or 172.
            mGoodsDamageReportDocumentParser.parseAckDocument(record, checkList);
            gtc.setCheckList(checkList, false);
            // State 3 shows the stored report as done.
            Task ttd = gtc.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
            ttd.setSuppressProblems(true);
            ttd.setCompulsory(false);
            mState.taskContexts.put(gtc.getTaskId(), gtc);
            tasks.add(ttd);
            gdCount++;
        }
        return gdCount;
    }

    /**
     * For example "ENTLADEN" gives the localized cause_of_loss_4 text. Unknown values, including
     * "---", are returned unchanged.
     */
    private String getStringFromDropdownItemConst(String checklistItemValue) {
        Integer tpId = GOODS_DMG_CSV_REASONS_REVERSE.get(checklistItemValue);
        return tpId != null ? mContext.getString(tpId) : checklistItemValue;
    }



    // Returns the text after ':' of the first ';'-separated token containing the key.
    private String splitStrToken172(String input, String delimeter){
        // For "ANZAHL_INHALT:2 boxes;URSACHE:WARE_BESCHAEDIGT" and key URSACHE, the first token
        // misses and sets "---", and the second matches and gives "WARE_BESCHAEDIGT". Null or
        // empty input gives "", and no match at all leaves "---".
        String framedDoorNum = "";
        String[] tokens;
        if((input != null)&&(!input.isEmpty())) {
            tokens = input.split(";");
            // Matching uses contains, so a key that is part of another label also matches that
            // label's token.
            for (String token : tokens) {
                if (token.contains(delimeter)) {
                    final String pattern = ":";
                    int indexOfLable = token.indexOf(pattern);
                    if ((indexOfLable != -1)&&(indexOfLable + 1 < token.length())) {
                        framedDoorNum = token.substring(indexOfLable+1);
                    }
                    break;
                }
                // Runs only for tokens that did not match. A matching token with nothing after ':'
                // therefore keeps whatever value was set before it.
                framedDoorNum = "---";
            }
        }
        return framedDoorNum;
    }

    // Counts the shipments that still have status 0.
    private int countOpenShipmentsForScan(List<Consignment> consignments) {
        // A null list or null shipment lists count as zero.
        int openShipments = 0;
        if (consignments != null) {
            for (Consignment c : consignments) {
                if (c.getShipments() != null) {
                    for (Shipment s : c.getShipments()) {
                        if (s.getStatus() == 0) {
                            openShipments++;
                        }
                    }
                }
            }
        }
        return openShipments;
    }

    /**
     * One line per shipment with a pallet count, written as "count type" with "-" for a missing
     * type, joined by <br> and headed by the planned label. For example counts "3" EUR and "2"
     * with no type give "<label>:<br>3 EUR<br>2 -". Returns null when no shipment has a count.
     */
    private String getLoadingDescriptionFromShipments(List<Consignment> shipments) {
        String loadingDescription = null;
        if(shipments != null){
            for(Consignment c : shipments) {
                if (c.getShipments() != null) {
                    for (Shipment s : c.getShipments()) {
                        String shipmentTxt = null;
                        String nr = s.getNumberPallets();
                        String pt = s.getPalletType();
                        // parseBodeShipment defaults the count to "0", so stop shipments usually
                        // have one.
                        if (StringUtils.isEmpty(nr) == false) {
                            if (StringUtils.isEmpty(pt)) {
                                pt = "-";
                            }
                            shipmentTxt = nr + " " + pt;
                        }
                        if (shipmentTxt != null) {
                            if (loadingDescription == null) {
                                loadingDescription = shipmentTxt;
                            } else {
                                loadingDescription += "<br>" + shipmentTxt;
                            }
                        }
                    }
                }
            }
        }
        // The header is added only when at least one line exists, so the task note stays null
        // otherwise.
        if(loadingDescription != null){
            loadingDescription =  mContext.getString(R.string.lhm_planned) + ":<br>" + loadingDescription;
        }
        return loadingDescription;
    }

    /**
     * Registers a start_loading context with the shared callback and creates a compulsory task
     * whose state comes from the acks already sent. The task note lists the planned pallets.
     */
    Task createTaskStartLoading(String jobID, Set<Integer> taskScope, String predecessorTaskID, List<Consignment> shipments) {
        TaskContext ctx = new TaskContext(mState, "start_loading", Long.parseLong(jobID), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        // getTaskState reads the sent acks, so a rebuilt tour shows the task as already done.
        int state = ctx.getTaskState(taskScope);
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                            mContext.getString(R.string.loading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        // May be null, in which case the task has no note.
        String shpToName = getLoadingDescriptionFromShipments(shipments);
        task.setNoteHTML(shpToName);

        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }

        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }



    /**
     * Same as createTaskStartLoading except for the start_unloading id and caption.
     */
    Task createTaskStartUnloading(String jobID, Set<Integer> taskScope, String predecessorTaskID, List<Consignment> shipments) {
        TaskContext ctx = new TaskContext(mState, "start_unloading", Long.parseLong(jobID), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctx.getTaskState(taskScope);
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.unloading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        String shpFromName = getLoadingDescriptionFromShipments(shipments);
        task.setNoteHTML(shpFromName);

        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }

        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    /**
     * True once ack 10 was sent, unless tourSortID, which callers pass the stop-end task state, is
     * 3. For example acks {6, 10} with state 1 give true, and a null set gives false.
     */
    protected boolean areConsignmentsReady(Set<Integer> tourTaskScope, int tourSortID) {
        return tourSortID != 3 && tourTaskScope != null && tourTaskScope.contains(10);
    }

    /**
     * Creates a new goods-damage task numbered by reportIndex, with a callback of its own. Status
     * 4, 99 and 2 send ackSuspended, ackErrors and ackStarted with the context's default document;
     * status 3 formats the checklist with mAckDocumentFormatterGoodsDmgReport and sends its Doc as
     * ackCompleted with state STARTED.
     */
    private Task createTaskGoodsDamageReport(String jobID, final FvDataList tourDoc, Set<Integer> tourTaskScope, FvDataList stopDoc, String stopItemNo, String tourItemNo, int reportIndex) {


        // does not use status changes of others, does not send other documents or statuses, so use simple option to only send changes to server for this taskcontext

        TaskContext ctx = new TaskContext(mState, "goods_damage_" + reportIndex, Long.parseLong(jobID), new TaskStatusChangeCallback() {
            @Override public int onStatusChange(TaskContext taskContext, int taskState) {
                // Only these four statuses send anything.
                switch (taskState) {
                    case 4:
                        FvDataList ackDocSuspended = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended),  ackDocSuspended, null);
                        break;
                    case 99:
                        FvDataList ackDocData = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), ackDocData, null);
                        break;
                    case 2:
                        FvDataList ackDocSelected = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), ackDocSelected, null);
                        break;
                    // Completion is sent with the goods-damage document, and the photo and
                    // signature metadata share its extEventTime.
                    case 3:
                        // completion is sent with the goods damage report document
                        if ( null != mAckDocumentFormatterGoodsDmgReport )
                        {
                            FvDataList catchAck = mAckDocumentFormatterGoodsDmgReport.createAckDocument(0, taskContext.getChecklist(),null,null,tourItemNo,stopItemNo,null,"12");
                            if ( null != catchAck )
                            {
                                FvDataString eventTime = catchAck.findItem("extEventTime", FvDataString.class);
                                FvDataList docList = catchAck.findItem("Doc", FvDataList.class);
                                if ( null != docList )
                                {
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),  docList, TourRenderer.TourAppState.STARTED.name(), eventTime != null ? eventTime.getValue() : null );
                                }
                            }
                        }
                        break;
                }
                // Returns the tour id like the other callbacks, or -1 when no stop context is
                // found.
                if (taskContext.isTourTask == true) {
                    return (int) taskContext.jobID;
                }else{
                    StopContext stopctx = mState.stopContexts.get(String.valueOf(taskContext.jobID));
                    if (stopctx != null) {
                        return Integer.parseInt(stopctx.tourID);
                    }
                }
                return -1;
            }

        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // Fresh items on every call, so a rebuilt tour offers an empty report.
        ArrayList<ChecklistItem> checklist = createGoodsDamageReportChecklist(stopItemNo);
        ctx.setCheckList(checklist, true);
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    /**
     * Builds a new goods-damage checklist of nine items whose ids match the keys of
     * GOODS_DMG_CSV_CONSTANTS, so both the formatter and the parser can find them.
     */
    private ArrayList<ChecklistItem> createGoodsDamageReportChecklist(String stopItemNo) {

        // The stop item number combined with a new reference gives every report its own upload
        // groups, for example "S1_<ref>_pho" and "S1_<ref>_sig".
        String idPrefix = stopItemNo + "_" + StringUtils.createReferenceId();

        ArrayList<ChecklistItem> cl = new ArrayList<>();

        int index = 0;
        // The date-time item is required, and the formatter writes it to key 171.
        cl.add( ChecklistItem.createDummy("gr_dateTime", index++, mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time), ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));

        // None of these options carries '*', so each dropdown starts without a marked selection.
        String[] goods_position_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_left_customer),
                mContext.getString(R.string.tourstop_damaged_good_left_on_loading_area)
        };

        // The second and third options map to reasonhm1 and reasonhm2 in the formatter, and the
        // others to their reasonN keys.
        String[] goods_reason_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_packaging_damaged),
                mContext.getString(R.string.problem_product_goods_damaged),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };


        // These options map to reason1, reason2, reason3 and reason6 in the formatter.
        String[] goods_time_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };

        cl.add( ChecklistItem.createDummy("amount_and_content", index++, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        cl.add( ChecklistItem.createDummy("goods_damage_position", index++, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_position_items), true));
        cl.add( ChecklistItem.createDummy("goods_damage_reason", index++, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_reason_items), true));
        cl.add( ChecklistItem.createDummy("goods_damage_time", index++, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_time_items), true));

        cl.add( ChecklistItem.createDummy("further_additions", index++, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, false));
        // The formatter writes this boolean as yes or no, and the parser reads it back as such.
        cl.add( ChecklistItem.createDummy("damage_reported_on_delivery_note", index++, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.BOOLEAN, null, false));

        // Pictures are counted in the CSV, and their group goes to key 174.
        ChecklistItem itemPho = ChecklistItem.createDummy("gr_picture", index++, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        itemPho.setRefId(idPrefix + "_pho");
        cl.add(itemPho);

        ChecklistItem itemSig = ChecklistItem.createDummy( "gr_signature", index++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        itemSig.setRefId(idPrefix + "_sig");
        cl.add(itemSig);

        return cl;
    }

    /**
     * Remove non visible characters from text. (e.g. typical html format chars etc.)
     * and shorten it to at most 30 characters.
     * @param text the text to clear
     * @return the cleared text.
     */
    private static String cleanAndShortenTitle(String text){

        // Markup is removed, colons are dropped and newlines turn into spaces, so the label cannot
        // break the "LABEL:value;" format.
        String ret = Html.fromHtml(text).toString().replace(":","").replace("\n"," ");
        final int maxSize = 30;
        // For example a 40-character label becomes its first 27 characters plus "...", 30 in all.
        if( ret.length() > maxSize){
            ret = ret.substring(0, maxSize-3) + "...";
        }

        return ret;
    }

    @Override
    protected String jobStateToText(String jobState) {
        String ret;
        switch (jobState) {
            case "9":
                ret = mContext.getString(R.string.waiting_start);
                break;
            case "10":
                ret = mContext.getString(R.string.loading_start);
                break;
            case "11":
                ret = mContext.getString(R.string.waiting_end);
                break;
            case "5":
                ret = mContext.getString(R.string.loading_end);
                break;
            case "13":
                ret = mContext.getString(R.string.unloading_end);
                break;
            case "6":
                ret = mContext.getString(R.string.job_arrived);
                break;
            case "1":
                ret = mContext.getString(R.string.arrived);
                break;
            case "7":
                ret = mContext.getString(R.string.loading_equipment);
                break;
            case "12":
                ret = mContext.getString(R.string.lc_label_goods_damage_report);
                break;
            case "16":
                ret = mContext.getString(R.string.tourstops_label_state_aborted);
                break;
            case "15":
                ret = mContext.getString(R.string.done);
                break;
            case "14":
                ret = mContext.getString(R.string.departure);
                break;
            default:
                ret = mContext.getString(R.string.tourstops_label_state_new);
                break;
        }
        return ret;
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int eventId, Integer newState, Set<Integer> presentAcks) {
        // For stop event types 30 to 33 and 36, a move to state 15 also asks for ack 6 if it has
        // not been sent. Other combinations return an empty list.
        ArrayList<Integer> missingAllAcks = new ArrayList<>();

        switch (eventId) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
                // newState is compared after unboxing.
                if (newState == 15) {
                    addIfNotAlreadySent(missingAllAcks, 6, presentAcks);
                }
                break;
        }

        return missingAllAcks;
    }

    /**
     * Wraps the context from createTaskContextTransport in a compulsory, problem-free task whose
     * state comes from the acks already sent, and registers the context under the task id.
     */
    private Task createTaskTransport(final FvDataList tourDoc, final String stopId, Set<Integer> tourTaskScope, final FvDataList stopDoc, boolean nextRDSDownloaded, int i, String predecessorTaskID, String stopItemNo, String tourItemNo) {
        TaskContext ctx = createTaskContextTransport(stopId, tourDoc, stopItemNo, tourItemNo, tourTaskScope, predecessorTaskID, nextRDSDownloaded);
        Task task;
        // Uses the same ack set as the context helper.
        int state = ctx.getTaskState(tourTaskScope);
        task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getResources().getString(R.string.loading_equipment),"", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }


    /**
     * Sets up the transport context with the LHM formatter. If ack 7 was already sent the
     * checklist is empty; otherwise the LHM checklist is rebuilt, reusing items of a context
     * already registered as stopId/transport so counts survive a tour rebuild.
     */
    private TaskContext createTaskContextTransport(String stopId, final FvDataList tourDoc, String stopItemNo, String tourItemNo, final Set<Integer> tourTaskScope, String predecessorTaskID, boolean nextRDSDownloaded){
        TaskContext ctx = createTaskContextWithPicturesForStops(stopId,
                "transport",
                stopItemNo,
                tourItemNo,
                null,
                0,
                7,
                0,
                0,
                mAckDocumentFormatterLHM,
                false,
                true);
        final int state = ctx.getTaskState(tourTaskScope);
        // Ack 7 means the transport was confirmed, so no items are needed.
        if(tourTaskScope.contains(7)) { //task transport
            ctx.setCheckList(new ArrayList<ChecklistItem>(), false);
            return ctx;
        }else{
            String stopSeqNum = null;
            try {
                // DocTp/164 becomes the suffix of the broken-item photo group; when missing it
                // stays null and the group ends in "null".
                FvDataList stopDocTP = (FvDataList)tourDoc.getItemOrThrow("DocTp");
                stopSeqNum = stopDocTP.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("BodeTourRenderer", "Problem reading RefId for photo/signature checklistitems ", e);
            }
            // The key format stopId/transport matches the task ids that
            // handleChecklistItemWithResult checks for.
            TaskContext lhmTaskContext = mState.taskContexts.get(stopId + "/" + "transport");
            ArrayList<ChecklistItem> lhmChecklist = null;
            if(lhmTaskContext != null){
                lhmChecklist = lhmTaskContext.getChecklist();
            }
            // The doc argument is passed, but only the old items and the id shape the result.
            ArrayList<ChecklistItem> checklist = createLHMCheckList(tourDoc, lhmChecklist, stopSeqNum);
            ctx.setCheckList(checklist, false);
        }

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(nextRDSDownloaded);
        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return ctx;
    }


    @Override
    public synchronized TaskResult handleChecklistItemWithResult(DriverAction drvAction) {
        Task updateTask = null;
        // The parent applies the driver's value first, so the rebuild below sees the new answer.
        Task parentTask = super.handleChecklistItem(drvAction);
        if(parentTask != null){
            ArrayList<ChecklistItem> existingChecklist = parentTask.getChecklist();
            ArrayList<ChecklistItem> updatedChecklist = null;
            // Task ids end in the task type after '/', which separates transport from TourStart
            // tasks.
            if (parentTask.getUniqueId().endsWith("/transport")) {
                if(requiresLHMUpdate(parentTask, drvAction.getId()) == true) {
                    // The stop id is the part before the first '/', for example "1234/transport"
                    // gives "1234".
                    String drvIdTxt = parentTask.getUniqueId().substring(0,parentTask.getUniqueId().indexOf("/"));
                    StopContext stopContext = mState.stopContexts.get(drvIdTxt);
                    Trace.d("BodeTourRenderer", "StInfo:: handleChecklistItemWithResult drAction:" + drvAction.getId() + " stopId:" + drvIdTxt + " checklist:" + existingChecklist.hashCode());
                    // A missing stop context gives null, which makes the photo group
                    // broken_lhm_null.
                    updatedChecklist = createLHMCheckList(null, existingChecklist, (stopContext != null) ? stopContext.stopIdText : null);
                }
            }else if(parentTask.getUniqueId().endsWith("/TourStart")){
                // Rebuilt with tank items shown and no fallback dates, so only stored answers fill
                // the dates.
                if(requiresDepCheckUpdate(parentTask, drvAction.getId()) == true){
                    updatedChecklist = createTourStartChecklist(null, existingChecklist, true, null, null);
                }
            }
            // The new list replaces the old one in both the context and the task.
            if(updatedChecklist != null){
                updateChecklistItems4Task(updatedChecklist, parentTask);
                updateTask = parentTask;
            }
        }
        if(updateTask != null){
            return new TaskResult(updateTask, TaskResult.ResultState.UPDATE_UI_REQUIRED);
        }else{
            return new TaskResult(parentTask, TaskResult.ResultState.NONE);
        }

    }

    /**
     * Text after the last '_', for example "9/lhm_duesseldorfer" gives "duesseldorfer". An id
     * without '_' is returned whole, and null gives "ERROR".
     */
    private static String getBodeLhmAckIdFromUniqueId(String lhmTaskUniqueId){
        String lhmAckID = "ERROR";
        try{
            if(lhmTaskUniqueId != null) {
                // lastIndexOf returns -1 without '_', so the substring starts at 0.
                lhmAckID = lhmTaskUniqueId.substring(lhmTaskUniqueId.lastIndexOf("_") + 1);
            }
        }catch(Exception ex){
        }
        return lhmAckID;
    }

    /**
     * Overload for stops without consignment data; the consignment list and the two numbers are
     * passed as null and 0.
     */
    private Task createTaskStopInfo(Integer tourJobtyp, FvDataList tourDoc, String jobID, Set<Integer> tourTaskScope, String predecessorTaskID, String ekrfInstanceStr, FvDataList stopDocAckList, String stopSeqNum, String taskType) {
        return createTaskStopInfo(tourJobtyp, tourDoc, jobID, tourTaskScope, predecessorTaskID, ekrfInstanceStr, null, 0, 0, stopDocAckList, stopSeqNum, taskType);
    }

    /**
     * If ack 15 was already sent, the task is returned done (state 3) with an empty checklist,
     * without registering the context. Otherwise it builds a table from ackState 7 history
     * entries, the stop-end checklist and an HTML header, and registers the context under the task
     * id. The caption is the loading-end text for loading_end and the unloading-end text for any
     * other type.
     */
    private Task createTaskStopInfo(Integer tourJobtyp, FvDataList tourDoc, String jobID, Set<Integer> tourTaskScope, String predecessorTaskID, String ekrfInstanceStr, List<Consignment> consignments, int i, int j, FvDataList stopDocAckList, String stopSeqNum, String taskType) {
        TaskContext ctx = new TaskContext(mState, taskType, Long.parseLong(jobID), mDepInfoStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = ctx.getTaskId();

        String caption = taskType.equals("loading_end") ? mContext.getString(R.string.loading_end) : mContext.getString(R.string.unloading_end);
        // already confirmed: task without checklist
        if(tourTaskScope.contains(15) == true){
            // The early return skips the history table, the header and the predecessor link.
            ctx.setCheckList(new ArrayList<ChecklistItem>());
            return ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, caption, "", "");
        }

        // Row 0 is the header row, so a table with a single row has no data.
        ArrayList<ArrayList<String>> itemDataList = new ArrayList<>();
        ArrayList<String> headerRow = new ArrayList<>();
        headerRow.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
        headerRow.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
        headerRow.add(mContext.getString(R.string.PISTOR_LST_LOAD));
        itemDataList.add(headerRow);

        // A missing history or SubItems list leaves only the header row.
        FvDataList SubListraw = null;
        if (stopDocAckList != null) {
            SubListraw = stopDocAckList.getItem("SubItems", FvDataList.class);
        }
        if(SubListraw != null){

            for (IFvData data : SubListraw) {
                if(data instanceof FvDataList){
                    FvDataList listItem = (FvDataList) data;
                    String ackState = listItem.getValueAsString("ackState", "n/a");
                    // Each ackState 7 entry's key 170 holds a comma list that is read three values
                    // at a time into table rows.
                    if (ackState.equals("7")) {
                        FvDataList DocAck = listItem.getItem("DocAck", FvDataList.class);
                        // A failed read is skipped silently, and rows added so far remain.
                        if (null != DocAck.findItem("170")) {
                            try {
                                String palette = DocAck.getItemOrThrow("170").getValue();
                                itemDataList = createItemsForPfandDataList(palette,itemDataList);
                            } catch (FvDataException e) {
                            }
                        }
                    }
                }
            }
        }

        String orderNumber = null;

        // DocTp/164 becomes the suffix of the stop-end picture and signature groups; when missing
        // it stays null.
        try {
            FvDataList stopDocTP = (FvDataList)tourDoc.getItemOrThrow("DocTp");
            orderNumber = stopDocTP.getItemOrThrow("164").getValue();

        } catch (Exception e) {
            Trace.e("BodeTourRenderer", "Problem reading auftrnr", e);
        }

        TaskContext lhmTaskContext = mState.taskContexts.get(jobID + "/" + "dep_info");
        ArrayList<ChecklistItem> lhmChecklist = null;
        if(lhmTaskContext != null){
            lhmChecklist = lhmTaskContext.getChecklist();
        }
        // The stop-end items are created fresh here.
        ArrayList<ChecklistItem> checklist = createStopInfoCheckList(lhmChecklist, orderNumber, ekrfInstanceStr, tourJobtyp, taskType);
        ctx.setCheckList(checklist, true);

        String shipDst;
        // Picks the stop-type text for the header; unknown types use the unloading text.
        switch (taskType) {
            case "loading_end":
                shipDst = mContext.getString(R.string.tourstop_loading);
                break;
            case "trailer_transport_end":
                shipDst = mContext.getString(R.string.tourstop_trailer_transport);
                break;
            case "unloading_end":
                shipDst = mContext.getString(R.string.tourstop_unloading);
                break;
            default:
                shipDst = mContext.getString(R.string.tourstop_unloading);
                break;
        }
        // For example a loading stop with stopSeqNum "C1" starts with "<loading label> C1" in the
        // title color.
        String pallet = "<big><font color=\"" + mTitleColor + "\">" + shipDst + "</font> " + ((stopSeqNum != null)?stopSeqNum:"") + "<br><br>";
        pallet += "<font color=\""+mTitleColor+"\">" + mContext.getString(R.string.loading_equipment) + "</font>";
        // Only the header row present means no table data, so " n/a" is appended.
        if(itemDataList.size() <= 1){
            pallet += " n/a";
        }

        pallet += "</big>";


        // Unlike the early return, this task starts in state 1 and carries the table as shipment
        // data.
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, caption, "", "");
        task.setNoteHTML(pallet);
        task.setShipmentData(itemDataList);
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        // The stop end can only begin after start loading or start unloading.
        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }
        // The done button asks for a confirmation and is shown in the accent color.
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskId, ctx);
        return task;
    }


	/**
	 * True only for transport tasks whose changed item is the defect box or the EUR-needed item; a
	 * null task gives false.
	 */
	private static boolean requiresLHMUpdate(Task task, String id) {
		return task != null && task.getUniqueId().endsWith("/transport") && (id.endsWith("cb_lhm_defekt") || id.endsWith("lhm_EUR_needed"));
	}

    /**
     * Builds the LHM checklist in a fixed order: six counter items, a comment and the defect box,
     * followed, when that box is "true", by a broken-count item and a picture item with up to
     * three entries and group broken_lhm_<stopUniqueId>. Existing items are reused with their
     * values and only renamed, so a rebuild keeps answers.
     */
    private synchronized ArrayList<ChecklistItem> createLHMCheckList(FvDataList doc, ArrayList<ChecklistItem> items, String stopUniqueId) {
        ChecklistItem task;
        ArrayList<ChecklistItem> ret = new ArrayList<>();
        // position given to the next placeholder item
        int index = 0;
        // getItemFromList is handed the old items, which can be null on a first build.
        ChecklistItem eurItem = ChecklistItemHelper.getItemFromList(items, "lhm_EUR");
        // Reused items keep their old position; only new placeholders take index.
        if (eurItem != null) {
            eurItem.setName(mContext.getString(R.string.lc_eu_pal));
            ret.add(eurItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_EUR", index, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem h1Item = ChecklistItemHelper.getItemFromList(items, "lhm_h1");
        if (h1Item != null) {
            h1Item.setName(mContext.getString(R.string.sl_hm_euro_h1));
            ret.add(h1Item);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_h1", index, mContext.getString(R.string.sl_hm_euro_h1), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem duesseldorferItem = ChecklistItemHelper.getItemFromList(items, "lhm_duesseldorfer");
        if (duesseldorferItem != null) {
            duesseldorferItem.setName(mContext.getString(R.string.sl_hm_duesseldorfer));
            ret.add(duesseldorferItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_duesseldorfer", index, mContext.getString(R.string.sl_hm_duesseldorfer), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem industrialItem = ChecklistItemHelper.getItemFromList(items, "lhm_industrial");
        if (industrialItem != null) {
            industrialItem.setName(mContext.getString(R.string.sl_hm_industrial_pallet));
            ret.add(industrialItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_industrial", index, mContext.getString(R.string.sl_hm_industrial_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem disposableItem = ChecklistItemHelper.getItemFromList(items, "lhm_disposable");
        if (disposableItem != null) {
            disposableItem.setName(mContext.getString(R.string.sl_hm_disposable_pallet));
            ret.add(disposableItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_disposable", index, mContext.getString(R.string.sl_hm_disposable_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem chepItem = ChecklistItemHelper.getItemFromList(items, "lhm_chep");
        if (chepItem != null) {
            chepItem.setName(mContext.getString(R.string.sl_hm_chep_pal));
            ret.add(chepItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_chep", index, mContext.getString(R.string.sl_hm_chep_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", true));
            index++;
        }

        ChecklistItem commentItem = ChecklistItemHelper.getItemFromList(items, "lhm_comment");
        if (commentItem != null) {
            commentItem.setName(mContext.getString(R.string.comment));
            ret.add(commentItem);
        } else {
            ret.add(ChecklistItem.createDummy("lhm_comment", index, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, "", false));
            index++;
        }

        // Unlike the counters, a new defect box is created with "false" as its value.
        ChecklistItem defektItem = ChecklistItemHelper.getItemFromList(items, "cb_lhm_defekt");
        boolean lhmDefekt = false;
        if (defektItem != null) {
            defektItem.setName(mContext.getString(R.string.tourstop_broken_lhm));
            ret.add(defektItem);
            // Only a reused box can be "true", so the first build never shows the broken items.
            lhmDefekt = "true".equals(defektItem.getValue());
        } else {
            ret.add(ChecklistItem.createDummy("cb_lhm_defekt", index, mContext.getString(R.string.tourstop_broken_lhm), ChecklistItem.ValueType.BOOLEAN, "false", false, 0));
            index++;
        }

        // Ticking the box triggers a rebuild through requiresLHMUpdate, which adds these two
        // items.
        if (lhmDefekt) {
            ChecklistItem brokenNumberItem = ChecklistItemHelper.getItemFromList(items, "lhm_broken_number");
            if (brokenNumberItem != null) {
                brokenNumberItem.setName(mContext.getString(R.string.tourstop_number_broken_lhm));
                ret.add(brokenNumberItem);
            } else {
                ret.add(ChecklistItem.createInstance("lhm_broken_number", index, mContext.getString(R.string.tourstop_number_broken_lhm), ChecklistItem.ValueType.STRING, null, true, null));
                index++;
            }

            // The picture item is always created new, so earlier photo values are not copied. For
            // example stopUniqueId "77" gives group broken_lhm_77.
            task = ChecklistItem.createInstance("lhm_broken_photos", index, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true, null);
            task.setRefId(String.format("broken_lhm_%s", new Object[]{stopUniqueId}));
            task.setMaxEntries(3);
            ret.add(task);
        }

        return ret;
    }

    /**
     * Builds five stop-end items: a delivery-receipt photo, a goods-accepted dropdown, a comment,
     * a delivery-note photo and a signature. Their groups are based on stopId, for example
     * "del_receipt_4711", "del_note_4711" and "stop_end_sig_4711".
     */
    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> items, String stopId, String extId, Integer tourJobtyp, String optionLabel) {
        ArrayList<ChecklistItem> items2 = new ArrayList<>();

        // The third option is a no-damage-report choice; no option is preselected with '*'.
        String[] strArr = new String[]{mContext.getString(R.string.spinner_please_select_option), mContext.getString(R.string.drvtask_cg_dropdown_jn_1), mContext.getString(R.string.tourstop_dropdown_no_damage_report)};

		// Up to three receipt photos.
		ChecklistItem task = ChecklistItem.createDummy("photo_delivery_receipt", 0, mContext.getString(R.string.tourstop_photo_delivery_receipt), ChecklistItem.ValueType.PICTURE, null, true);
		task.setRefId("del_receipt_"+stopId);
		task.setMaxEntries(3);
		items2.add(task);

        // The goods-accepted label uses the loading text only for loading_end.
        items2.add(ChecklistItem.createDummy("goods_accepted", 1, 	mContext.getString("loading_end".equals(optionLabel) ? R.string.tourstop_goods_accepted_loading : R.string.tourstop_goods_accepted_unloading), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", strArr), true));
		items2.add(ChecklistItem.createDummy("comment", 2, mContext.getString(R.string.devconfig_report_examiner_comment), ChecklistItem.ValueType.STRING, "", false));
		task = ChecklistItem.createDummy("photo_delivery_note", 3, mContext.getString(R.string.tourstop_photo_delivery_note), ChecklistItem.ValueType.PICTURE, null, true);
		task.setRefId("del_note_"+stopId);
		task.setMaxEntries(3);
		items2.add(task);

        // A single signature in its own group.
        task = ChecklistItem.createDummy("gr_signature", 4, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        task.setRefId(String.format("stop_end_sig_%s", new Object[]{stopId}));
        items2.add(task);

        return items2;
    }

    /**
     * Splits on commas, trimming surrounding spaces, and appends complete groups of three to the
     * given list, which is also returned. For example "EUR, 2, 1, H1, 0" adds one row with the
     * translated EUR name, 2 and 1, and drops the incomplete trailing group.
     */
    private ArrayList<ArrayList<String>> createItemsForPfandDataList(String pfandList, ArrayList<ArrayList<String>> arrayList) {
        if (!StringUtils.isEmpty(pfandList)) {
            // An empty or null list leaves the table unchanged.
            String[] s = pfandList.split("\\s*,\\s*");
            // entries come in groups of three values
            for (int i = 0; i + 3 <= s.length; i += 3) {
                // Only the first value of each group is translated; the other two are copied as
                // they are.
                ArrayList<String> strings = new ArrayList<>();
                strings.add(translatePfandItemName(s[i]));
                strings.add(s[i + 1]);
                strings.add(s[i + 2]);
                arrayList.add(strings);
            }
        }
		return arrayList;
    }

	/**
	 * Formats the stop-end checklist with the default formatter for status 3 and sends ack 15 with
	 * state COMPLETED. Tour and stop texts fall back to "n/a" when contexts are missing.
	 */
	private synchronized void completeTourStop(String stopId, ArrayList<ChecklistItem> items)
	{
		TourContext tourContext = null;
		StopContext stopContext = mState.stopContexts.get(stopId);
		if(stopContext != null) tourContext = mState.tourContexts.get(stopContext.tourID);

		String tourText = tourContext != null ? tourContext.tourIdText : "n/a";
		String stopText = ((stopContext != null && stopContext.getStop() != null) ? stopContext.getStop().getItemNo() : "n/a");

		// The tour text and the stop item number fill the reference parameters of the photo
		// metadata.
		FvDataList doc = mAckDocumentFormatter.createAckDocument(3, items, null, null, tourText, stopText, null, String.valueOf(15));

		FvDataString eventTimeString = null;
		// A DocsList result is unpacked into its Doc and extEventTime; any other result is sent as
		// it is.
		if(doc != null &&  "DocsList".equals(doc.getFeature())){
			eventTimeString = doc.findItem("extEventTime", FvDataString.class);
			doc = doc.findItem("Doc", FvDataList.class);
		}
		// Sent under the stop id, which is the job id of the stop.
		sendAllMissingAcks(stopId, String.valueOf(15), doc, TourStop.State.COMPLETED.name(), (eventTimeString != null) ? eventTimeString.getValue() : null);
	}

	/**
	 * Returns one consignment holding every shipment of the stop, or an empty list when parsing
	 * fails, for example on a non-numeric state or quantity.
	 */
	private List<Consignment> createConsignments(FvDataList data, int shipmentType, Integer shipmentState) {
		List<Consignment> consignments = new ArrayList<>();
		// Any failure clears the list, so no partial consignment is returned.
		try {
			Consignment consignment = new Consignment(null, null);
			List<Shipment> shipmentList = createShipmentListForStop(data, shipmentType, shipmentState);
			consignment.setShipments(shipmentList);
			consignments.add(consignment);
		} catch (Exception e) {
			Trace.e("BodeTourRenderer", "createConsignments", e);
			consignments.clear();
		}
		return consignments;
	}

	/**
	 * Parses each list entry under SubItems; a missing SubItems gives an empty list.
	 */
	private List<Shipment> createShipmentListForStop(FvDataList doc, int shipmentType, Integer shipmentState) {
		List<Shipment> shipmentList = new ArrayList<>();
		FvDataList subItems = doc.getItem("SubItems", FvDataList.class);
		if (subItems != null) {
			for (IFvData item : subItems) {
				if (item instanceof FvDataList) {
					// Stop sub-items use the short form with DocShip/ fields.
					Shipment shipment = parseBodeShipment((FvDataList) item, false, shipmentType, shipmentState);
					if (shipment != null) {
						shipmentList.add(shipment);
					}
				}
			}
		}
		return shipmentList;
	}

	/**
	 * Sends the change request, then queries the shipment by id and parses it in full form. Any
	 * failure in the query or parsing is logged and returns null.
	 */
	@Override
	public Shipment onChangeShipmentData(
			TransactionManager manager, int handle, final String shipmentUniqueId, final String shipmentID, String newScanCode, FvDataList additionalParams, FvDataList file) {

		// The change request is sent before the query, so the query result may already reflect it.
		QueryUtilities.queryChangeShipmentReq(manager, handle, shipmentUniqueId, shipmentID);
		// The query runs asynchronously, and extractShipmentById waits on the Future.
		Future<FvDataList> docRepoFuture = QueryUtilities.startQueryShipmentById(manager, handle, shipmentUniqueId);
		try {
			// A null result means the query found nothing, and null is returned.
			FvDataList shipmentList = QueryUtilities.extractShipmentById(docRepoFuture);
			if (shipmentList != null) {
				FvDataList shipmentData = (FvDataList) shipmentList.getItem(shipmentUniqueId);
				return parseBodeShipment(shipmentData, true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		} catch (Exception e) {
			// a failed query yields no shipment
			Trace.e(TAG, "onChangeShipmentData: shipment query failed for " + shipmentUniqueId, e);
		}
		return null;
	}

	/**
	 * Reads a shipment either in full form (Doc/, StateID, Scancode) or as a stop sub-item
	 * (DocShip/, shipmentStateID, shipmentScancode). A state of 0 is replaced by shipmentState
	 * when one is given. Non-numeric state, position or quantity values throw.
	 */
	private Shipment parseBodeShipment(FvDataList shipmentData, boolean isFullShipment, int shipmentType, Integer shipmentState) {
		if (null == shipmentData) return null;
		Shipment resultShipment = new Shipment();
		String uniqueId = shipmentData.getFeature();
		// A missing state defaults to "0", so for example a sub-item without shipmentStateID and
		// shipmentState 600 ends up with 600.
		int state = Integer.parseInt(shipmentData.findValueAsString(isFullShipment ? "StateID" : "shipmentStateID", "0"));
		// An explicit non-zero state is never overwritten.
		if(shipmentState != null && state == 0) state = shipmentState;

		// Every field key below is prefixed with this container path.
		String shipmentContainer = isFullShipment ? "Doc/" : "DocShip/";

		String shipmentRef1 = shipmentData.findValueAsString(shipmentContainer + "162", "");
		String shipmentRef2 = shipmentData.findValueAsString(shipmentContainer + "177", "");
		String productName = shipmentData.findValueAsString(shipmentContainer + "188", "");
		String quantity = shipmentData.findValueAsString(shipmentContainer + "170", "0");
		String deliveryNoteNumber = shipmentData.findValueAsString(shipmentContainer + "174", "0");
		String numberOfPallets = shipmentData.findValueAsString(shipmentContainer + "186", "0");

		String palletType = shipmentData.findValueAsString(shipmentContainer + "175", "");
		shipmentData.findValueAsString(shipmentContainer + "178", "");
		String tempLow = shipmentData.findValueAsString(shipmentContainer + "179", "");

		String extInfo2 = shipmentData.findValueAsString(shipmentContainer + "166", "");
		String note = shipmentData.findValueAsString(shipmentContainer + "171", "");

		String extInfo = shipmentData.findValueAsString(shipmentContainer + "27_5", "");

		String scancode = shipmentData.findValueAsString(isFullShipment ? "Scancode" : "shipmentScancode", "");
		String name = shipmentData.findValueAsString(shipmentContainer + "27_3", "");
		String name2 = shipmentData.findValueAsString(shipmentContainer + "27_4", "");
		String street = shipmentData.findValueAsString(shipmentContainer + "27_7", "");
		String country = shipmentData.findValueAsString(shipmentContainer + "27_8", "");
		String zip = shipmentData.findValueAsString(shipmentContainer + "27_9", "");
		String city = shipmentData.findValueAsString(shipmentContainer + "27_6", "");

		String sendungNr = shipmentData.findValueAsString(shipmentContainer + "165", "");
		// The position number defaults to 0.
		int positionsNr = Integer.parseInt(shipmentData.findValueAsString(shipmentContainer + "172", "0"));

		resultShipment.setUniqueId(uniqueId);
		resultShipment.setType(shipmentType);
		resultShipment.setStatus(state);
		resultShipment.setProductBarcode(scancode);
		resultShipment.setNumberPallets(numberOfPallets);
		resultShipment.setPalletType(palletType);
		resultShipment.setName1(name);
		resultShipment.setName2(name2);
		resultShipment.setStreetAndNumber(street);
		resultShipment.setCountry(country);
		resultShipment.setZIP(zip);
		resultShipment.setTown(city);
		resultShipment.setProductName(productName);
		resultShipment.setShipmentRef01(shipmentRef1);
		resultShipment.setShipmentRef02(shipmentRef2);
		// The quantity defaults to "0", and any other non-numeric text throws
		// NumberFormatException.
		resultShipment.setQuantity(Double.parseDouble(quantity));
		resultShipment.setDeliveryNoteNumber(deliveryNoteNumber);
		resultShipment.setSendungNr1(sendungNr);
		resultShipment.setPositionsNr(positionsNr);
		resultShipment.setTempMin(tempLow);
		resultShipment.setTempMax(null);
		resultShipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);
		resultShipment.setNote(note);
		resultShipment.setExtInfo(extInfo);
		resultShipment.setExtInfo2(extInfo2);

		return resultShipment;
	}

	/**
	 * Creates the compulsory arrived task, whose state comes from the acks already sent, and
	 * registers its context.
	 */
	private Task createTaskArrived(String taskUniqueId, Set<Integer> acksAlreadySent) {
		TaskContext tContext = createTaskContextArrived(taskUniqueId, acksAlreadySent);
		// The same ack set decides the checklist in createTaskContextArrived.
		int state = tContext.getTaskState(acksAlreadySent);
		Task arrivedtask = tContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
				mContext.getResources().getString(R.string.job_arrived), "", "");
		arrivedtask.setSuppressProblems(true);
		arrivedtask.setCompulsory(true);
		mState.taskContexts.put(tContext.getTaskId(), tContext);
		return arrivedtask;
	}

	/**
	 * Arrived context with the shared callback and codes 6, 6, 0 and 5.
	 */
	private TaskContext createTaskContextArrived(String taskUniqueId, Set<Integer> acksAlreadySent) {
		TaskContext task = new TaskContext(
				mState,
				"arrived",
				Long.parseLong(taskUniqueId),
				mTaskStatusChangeCallback,
				6,
				6,
				0,
				5, mAckDocumentFormatter);
		// Once ack 6 was sent, the checklist is empty; otherwise a single required date-time item
		// is asked.
		if (acksAlreadySent.contains(6)) {
			task.setCheckList(new ArrayList<ChecklistItem>());
		} else {
			ArrayList<ChecklistItem> list = new ArrayList<>();
			list.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time), ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));
			task.setCheckList(list, true);
		}
		return task;
	}

	/**
	 * Returns the DocAck of the last SubItems entry with the given ackState, or null. Callers in
	 * this class only test whether one exists.
	 */
	private FvDataList findAckHistoryDoc(FvDataList aDoc, String state) {

		if (aDoc == null)
			return null;

		FvDataList hist = aDoc.getItem("SubItems", FvDataList.class);
		if (hist == null)
			return null;

		FvDataList foundDoc = null;

		// Entries that are not lists are skipped.
		for (IFvData entry : hist) {
			if (!(entry instanceof FvDataList)) {
				continue;
			}
			FvDataList histEntry = (FvDataList) entry;
			String histState = histEntry.getValueAsString("ackState", "n/a");
			// Later matches overwrite earlier ones, so the last one is returned.
			if (histState.equals(state)) {
				foundDoc = histEntry.getItem("DocAck", FvDataList.class);
			}
		}

		return foundDoc;
	}

	/*------------------------------------------------------------------------------

	Label der Tour

	-------------------------------------------------------------------------------*/

	public String getTourTypeLabel(int tourType)
	{
		// Types 1010 to 1016 get specific labels and all others the generic tour label. tourType
		// here is the parameter, not the field.
		switch(tourType)
		{
			case 1010:
				return mContext.getString(R.string.sl_bode_general_cargo);

			case 1011:
				return mContext.getString(R.string.sl_bode_general_cargo_with_seal);

			case 1012:
				return mContext.getString(R.string.sl_bode_refrigerated);

			case 1013:
				return mContext.getString(R.string.sl_bode_refrigerated_with_seal);

			case 1014:
				return mContext.getString(R.string.sl_bode_ref_double);

			case 1015:
				return mContext.getString(R.string.sl_bode_ref_double_with_seal);

			case 1016:
				return mContext.getString(R.string.tourstop_trailer_transport);

			default:
				return mContext.getString(R.string.tour);
		}
	}

	@Override
	public String createTourName(FvDataList doc, String tourPrefix, String defaultTourId) {
		// A null doc goes straight to the parent's naming.
		if(doc != null) {
			// For example prefix "DocTour" reads DocTour/188 and a null prefix reads Doc/188. An
			// empty or missing value falls back to the parent class.
			String tourId = doc.findValueAsString((tourPrefix !=null ? tourPrefix : "Doc") + "/188", "");
			if(!TextUtils.isEmpty(tourId))
				return tourId;
		}

		return super.createTourName(doc, tourPrefix, defaultTourId);
	}

	/*------------------------------------------------------------------------------

    Laden-Entladen: Ladungssicherung

    -------------------------------------------------------------------------------*/
	protected ArrayList<ChecklistItemWrapper> createLoadSecuringChecklist() {
		// One required dropdown offering a please-select option, OK and NOK.
		ArrayList<ChecklistItemWrapper> list = new ArrayList<>();
		// Option order matches parseCsvDataItem4DepCheck, which writes index 1 as OK and 2 as NOK.
		int[] options = new int[]{R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};
		list.add(new ChecklistItemWrapper("dc_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, options, mContext));
		return list;
	}

}
