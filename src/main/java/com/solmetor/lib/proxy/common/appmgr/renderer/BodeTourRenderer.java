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

import j$.util.Objects;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renderer that builds the ACK documents for the truck and trailer departure checks and for
 * problem reports, and turns a goods damage report document back into read-only checklist rows.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {
  /**
   * Document type ids, always written to field 170 of the matching document.
   */
  private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
  private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
  private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";

  private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
  private static final String default_tourtype = "1002";

  private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;
  private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;

  private static final String TAG = "BodeTourRenderer";

  AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
    // Keeps the vehicle name, the mileage and every "dc_tr" item. The mileage has no branch of its
    // own here, so it ends up in the CSV line.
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

      // Trailer checks use the "#BODE " prefix, truck checks "#V2 ".
      String csvLine = "#BODE ";
      String truckName = "";
      String trailerName = "";
      String seal_photos = "";
      String loadCapPhotos = "";
      String signatureRef = "";

      FvDataList docsList = null;
      if (aFirstItems != null && !aFirstItems.isEmpty()) {
        for (ChecklistItem item : aFirstItems) {
          // Without a "/" in the id, lastIndexOf gives -1, so the suffix is the whole id.
          String suffix = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
          if (includeItemInAckDoc(suffix)) {
            // Text views are display-only and never reach the CSV line.
            if (item.getValueType() == ChecklistItem.ValueType.TEXT_VIEW) {
              continue;
            }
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

        docsList = new FvDataList("DocsList");
        FvDataList docsList1 = new FvDataList("Doc");
        docsList.insertItem(docsList1);

        // Field layout: 170 doc type, 171 truck, 172 CSV line, 174 trailer, and 175 photo
        // references when any exist.
        docsList1.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
        docsList1.insertItem(new FvDataString("171", truckName));
        docsList1.insertItem(new FvDataString("172", csvLine));
        docsList1.insertItem(new FvDataString("174", trailerName));

        String list_ref_ids = null;
        long now = new Date().getTime();
        // Seconds since the epoch, e.g. 1700000000123 ms gives "1700000000". The same value goes
        // into every metadata message below and into extEventTime.
        String timestamp = Long.toString(now / 1000);
        if (!StringUtils.isEmpty(seal_photos)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_plombe");
          }
          if (ref_ids != null) {
            // at most 3 references
            list_ref_ids = "";
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              list_ref_ids += (j == 0 ? "" : ";") + ref_ids.get(j);
            }
            if (ref_ids.size() > 0) {
              // Metadata is built from every returned reference, not only the three placed in
              // field 175.
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "Foto Plombe", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
              }
            }
          }
        }

        if (!StringUtils.isEmpty(loadCapPhotos)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_missing");
          }
          // Each photo source adds at most three references to the shared list.
          if (ref_ids != null) {
            // at most 3 references
            if (list_ref_ids == null)
              list_ref_ids = "";
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              // The separator depends on the list being empty, not on j, so references from all
              // sources join into one list. Two seal refs "a;b" plus one signature ref "c" give
              // "a;b;c", up to nine in all.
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

        // extEventTime is added only when at least one reference was collected, so it always comes
        // with sent photo metadata.
        if (!StringUtils.isEmpty(list_ref_ids)) {
          docsList1.insertItem(new FvDataString("175", list_ref_ids)); // fotos
          // meta data for the photo are sent packed in a separate message!
          docsList.insertItem(new FvDataString("extEventTime", timestamp));
        }
      }

      // Null when there are no first items.
      return docsList;
    }
  };

  private final AckDocumentParser mGoodsDamageReportDocumentParser = (docsList, items) -> {
    try {
      if (docsList == null) {
        // Thrown only to leave through the catch below, so a null list adds no rows.
        throw new NullPointerException();
      }

      // A missing 171 or 172 throws and is swallowed below. Rows added before the failure stay in
      // items.
      String dateTimeValue = docsList.getItemOrThrow("171").getValue();
      String docCsvValue = docsList.getItemOrThrow("172").getValue();
      String amount_and_content = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("amount_and_content")));
      String goods_damage_pos_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_position")));
      String goods_damage_reason_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_reason")));
      String goods_damage_id_value = getStringFromDropdownItemConst(goods_damage_reason_value);
      String goods_damage_time_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_time")));
      String goods_damage_time_id_value = getStringFromDropdownItemConst(goods_damage_time_value);
      String further_additions_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("further_additions")));
      String damage_reported_on_delivery_note_value = splitStrToken172(docCsvValue, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("damage_reported_on_delivery_note")));
      // Anything other than "yes", including a missing token, shows as "no".
      String damage_noted = Objects.equals(damage_reported_on_delivery_note_value, "yes") ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);

      // The second argument sets the row order, 0 to 8.
      items.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.cli_date_and_time), ChecklistItem.ValueType.STRING, dateTimeValue, false));
      // amount
      items.add(ChecklistItem.createDummy("amount_and_content", 1, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, amount_and_content, false));
      items.add(ChecklistItem.createDummy("goods_damage_position", 2, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.STRING, goods_damage_pos_value, false));
      items.add(ChecklistItem.createDummy("goods_damage_reason", 3, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.STRING, goods_damage_id_value, false));
      items.add(ChecklistItem.createDummy("goods_damage_time", 4, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.STRING, goods_damage_time_id_value, false));
      items.add(ChecklistItem.createDummy("further_additions", 5, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, further_additions_value, false));
      items.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.STRING, damage_noted, false));
      // The photo and signature rows always show the "sent" text, whatever the document holds.
      items.add(ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_photos_sent), false));
      items.add(ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_signature_sent), false));
    } catch (Exception ex) {
    }
  };

  private Integer tourType = null;
  private final AckDocumentFormatter
      mAckDocProblemFormatter = new AckDocumentFormatter() {
    @Override
    public FvDataList createAckDocument(int nProblemId, ArrayList<ChecklistItem> aFirstItems,
                                        ArrayList<ChecklistItem> aProblemItems,
                                        ArrayList<ChecklistItem> aSecondItems,
                                        String sendId, String tourId,
                                        String driverId, String vehId) {
      FvDataList docsList = null;
      // Null when there are no problem items.
      if (aProblemItems != null && !aProblemItems.isEmpty()) {
        FvDataList fvDocsList = new FvDataList("Doc");
        List<Attachment> attachments = null;
        String strStop1 = "";
        String strStop2 = "";
        String strStop170 = "";
        String strStop172 = "";
        for (ChecklistItem item : aProblemItems) {

          // The value is a comma list in which the selected option ends with "*". For "A,B*,C"
          // strStop1 becomes "B". If several are marked, the last one wins. If none is marked,
          // strStop1 keeps its earlier value.
          if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
            // could be Customer not found/...
            String[] splitted = item.getValue().split(",");
            for (String s : splitted) {
              if (s.endsWith("*")) {
                // the selected value is marked with an asterisk
                strStop1 = s.substring(0, s.length() - 1);
              }
            }
            // Maps the localized label to a fixed code for field 172. An unknown label leaves the
            // code unchanged.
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
            IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
            if (fileSendMgr != null) {
              // send attachments
              List<String> ref_ids = fileSendMgr.sendFiles(item.getRefId());
              // at most 3 references
              strStop170 = "";
              for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
                strStop170 += (j == 0 ? "" : ";") + ref_ids.get(j);
              }
              if (ref_ids.size() == 0) {
                strStop170 = "";
              }
              if (ref_ids.size() > 0) {
                // Attachments are collected across all picture items, so the metadata covers every
                // picture, not just the one in field 174.
                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, ref_ids, "Foto", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              }
            }
          }
        }
        // Fields 170 to 174 are always written, even as empty strings.
        fvDocsList.insertItem(new FvDataString("170", strStop1));
        fvDocsList.insertItem(new FvDataString("171", strStop2));
        fvDocsList.insertItem(new FvDataString("172", strStop172));
        fvDocsList.insertItem(new FvDataString("174", strStop170));

        docsList = new FvDataList("DocsList");
        docsList.insertItem(fvDocsList);

        // Metadata and extEventTime are sent only when some picture returned references.
        if (attachments != null) {
          long now = new Date().getTime();
          String timestamp = Long.toString(now / 1000);
          // send metadata together with the ACK doc!
          AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);
          docsList.insertItem(new FvDataString("extEventTime", timestamp));
        }
      }
      return docsList;
    }
  };

  AckDocumentFormatter
      mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
    private boolean includeItemInAckDoc(String simpleName) {
      // Every "dc_" item except the trailer's "dc_tr_" ones. The vehicle name and mileage match
      // both this and the trailer filter.
      return (simpleName != null && simpleName.startsWith("dc_") && !simpleName.startsWith("dc_tr_"));
    }

    @Override
    public FvDataList createAckDocument(int nProblemId, ArrayList<ChecklistItem> aFirstItems,
                                        ArrayList<ChecklistItem> aProblemItems,
                                        ArrayList<ChecklistItem> aSecondItems,
                                        String sendId, String tourId,
                                        String driverId, String vehId) {

      String csvLine = "#V2 ";
      String truckName = "";
      String description = "";
      String mileage = "";
      String photos = "";

      FvDataList docsList = null;
      if (aFirstItems != null && !aFirstItems.isEmpty()) {
        for (ChecklistItem item : aFirstItems) {
          String suffix = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
          if (includeItemInAckDoc(suffix)) {
            // Matches on the full id, while the filter above works on the suffix.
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

        docsList = new FvDataList("DocsList");
        FvDataList fvDocsList = new FvDataList("Doc");
        docsList.insertItem(fvDocsList);

        // mileage starts as "", so 165 is written even with no mileage item, unless that item's
        // value was null.
        if (mileage != null) {
          fvDocsList.insertItem(new FvDataString("165", mileage));
        }
        fvDocsList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
        fvDocsList.insertItem(new FvDataString("171", truckName));
        fvDocsList.insertItem(new FvDataString("172", csvLine));

        if (!StringUtils.isEmpty(photos)) {
          IFileSendMgr fileSendMgr = (IFileSendMgr) Runtime.getComponent("FiSeMgr");
          List<String> ref_ids = null;
          if (fileSendMgr != null) {
            // send attachments
            ref_ids = fileSendMgr.sendFiles("dc_truck");
          }
          if (ref_ids != null) {
            // at most 3 references
            String strStop175 = "";
            for (int j = 0; j < 3 && ref_ids.size() > j; j++) {
              strStop175 += (j == 0 ? "" : ";") + ref_ids.get(j);
            }
            // Empty when sendFiles returned no references, and then field 175 is left out.
            if (!StringUtils.isEmpty(strStop175)) {
              fvDocsList.insertItem(new FvDataString("175", strStop175)); // fotos
            }
            if (ref_ids.size() > 0) {
              List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, ref_ids, "DC Truck", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
              if (attachments != null) {
                long now = new Date().getTime();
                String timestamp = Long.toString(now / 1000);
                // send metadata together with the ACK doc!
                AttachmentMetaMsgHelper.buildAndSendMetadata(sendId, tourId, driverId, vehId, null, timestamp, attachments);

                // extEventTime is added only after metadata has gone out.
                docsList.insertItem(new FvDataString("extEventTime", timestamp));
              }
            }
          }
        }

        // A damage description produces a second "DmgDoc" document with type 28. It carries the
        // description in 172 instead of the CSV line.
        if (!StringUtils.isEmpty(description)) {
          // Fetched once so both documents carry the same 177 value, which links the damage
          // document to the check.
          final String multiPartMacrosExternRef = getReferenceForMultiPartMacros();
          fvDocsList.insertItem(new FvDataString("177", multiPartMacrosExternRef));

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
      // Null when there are no first items.
      return docsList;
    }
  };
}
