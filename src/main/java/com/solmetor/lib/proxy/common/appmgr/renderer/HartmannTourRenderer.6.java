package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DrvTaskPdfReportHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tour renderer that adds handling for job types 30 and 31 and builds the departure-check report
 * and supervisor message on top of the CargoFleet renderer.
 */
class HartmannTourRenderer extends CargoFleetTourRenderer {

    //------------------------------------------------------------------------------------------------------------------
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    /**
     * The same task type goes into both the PDF report and the JSON message, so the two always
     * describe the same kind of task.
     */
    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;

    //----- Other methods --------------------------------------------------------------------------------------------------


    private void checkAndSendM130ForMaintenanceEvent(ArrayList<ChecklistItem> checklists) {
        Log.d("HartmannTourRenderer", "checkAndSendM130ForMaintenanceEvent()");

        // Despite the "OK" names, each flag is true when isDropdownProblem finds a problem for
        // that item.
        boolean sattelkupplungOK = isDropdownProblem(checklists, "dc_sattelkupplung");
        boolean lichttestOK = isDropdownProblem(checklists, "dc_lichttest");
        boolean reifenZustandOK = isDropdownProblem(checklists, "dc_reifenzustand");
        boolean dichtigkeitOK = isDropdownProblem(checklists, "dc_dichtigkeit");
        boolean schadenOK = isDropdownProblem(checklists, "dc_schaden");

        boolean trallerReifenzustandOK = isDropdownProblem(checklists, "dc_tr_reifenzustand");
        boolean trallerSchadenOK = isDropdownProblem(checklists, "dc_tr_schaden");
        boolean vehicleProblemsExist = false;
        boolean trallerProblemsExist = false;

        // Any one of the five vehicle items with a problem marks the vehicle as faulty.
        if (sattelkupplungOK || lichttestOK || reifenZustandOK || dichtigkeitOK || schadenOK)
            vehicleProblemsExist = true;
        // The trailer is judged only on its own tyre and damage items.
        if (trallerReifenzustandOK || trallerSchadenOK)
            trallerProblemsExist = true;

        // A null result means no item matched. An empty string means the item exists but is blank.
        String vehicleName = this.getValueFromDepartureCheck(checklists, "dc_vehicleName");
        String trallerName = this.getValueFromDepartureCheck(checklists, "dc_tr_trailerName");

        List<Attachment> attachments = new ArrayList<>();
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        ArrayList<ChecklistItem> reportItems = new ArrayList<>();


        ArrayList<ExtMessageHelper.DrvTaskMaintenanceEvent> maintenanceEvents = new ArrayList<>();
        // Each faulty unit gets one ALARM event, named after the vehicle or the trailer.
        if (vehicleProblemsExist || trallerProblemsExist) {
            if (vehicleProblemsExist) {
                maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, vehicleName));
            }
            if (trallerProblemsExist) {
                maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, trallerName));
            }
        }

        // This header is extended inside the loop by one text line per checklist item.
        String title = mContext.getString(R.string.departurecheck) + " " +
                ((vehicleProblemsExist || trallerProblemsExist) ? mContext.getString(R.string.drvtask_doneproblems) : mContext.getString(R.string.drvtask_done)) + ":\n";

        DriverTask.DriverTaskResult drvTaskResult = DriverTask.DriverTaskResult.NOK;

        // Each item either adds a report line or, for pictures, only adds attachments. Null items
        // and items without a value type are skipped.
        for (ChecklistItem checklistItem : checklists) {
            if (checklistItem == null || checklistItem.getValueType() == null)
                continue;

            String uniqueId = checklistItem.getUniqueId();

            if (checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
                    || checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                String value = "";

                // the selected option is marked with a trailing '*'
                String[] parts = checklistItem.getValue().split(",");
                // If several options carry the marker, the last one wins. If none does, the value
                // stays empty.
                for (String part : parts) {
                    if (part.endsWith("*"))
                        value = part.substring(0, part.length() - 1);
                }
                title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + value + "\n";
                reportItems.add(checklistItem);
            } else if (checklistItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                // Only the trailer boolean is shown as a yes/no answer.
                if (uniqueId.equals("dc_trailer")) {
                    String value = (checklistItem.getBooleanValue() == Boolean.TRUE) ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);
                    title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + value + "\n";
                    reportItems.add(checklistItem);
                } else {
                    // Other booleans appear only by name. They are replaced with an empty STRING
                    // item so the PDF lists the label without a value.
                    title += Html.fromHtml(checklistItem.getName()) + "\n";
                    checklistItem = ChecklistItem.createInstance(checklistItem.getUniqueId(), checklistItem.getNumber(), checklistItem.getName(), ChecklistItem.ValueType.STRING, "", false, null);
                    reportItems.add(checklistItem);
                }
            } else if (checklistItem.getValueType() == ChecklistItem.ValueType.PICTURE) {
                // pictures are only collected as attachments, not listed in the report
                if (fileSendMgr != null) {
                    List<String> picPaths = fileSendMgr.getFileNames(checklistItem.getRefId());
                    String refId = mContext.getString(R.string.photo) + (StringUtils.isEmpty(checklistItem.getRefId()) ? "" : " (" + checklistItem.getRefId() + ")");
                    // The list is reassigned on each call, so photos from every picture item build
                    // up in one list.
                    attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, picPaths, refId, Attachment.attachmentType.photo,
                            Attachment.attachmentFileType.jpg);
                }
            } else {
                title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + (checklistItem.getValue() != null ? checklistItem.getValue() : "") + "\n";
                reportItems.add(checklistItem);
            }
        }

        // This must run after the loop, so that reportItems and the photo attachments are complete
        // before the PDF is built.
        String filename = DrvTaskPdfReportHelper.createPDFReport(mContext, reportItems, mDriverTaskType, "depcheck_", attachments, vehicleName, trallerName,
                getDriverNameOrId(mContext, true, true), null, null, null, null, drvTaskResult, 11);

        ArrayList<String> imgPaths = new ArrayList<>();
        imgPaths.add(filename);
        // The message attachments are built from the photo list plus the generated PDF path.
        List<Attachment> documentAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, imgPaths, mContext.getString(R.string.connect_pdf_report),
                Attachment.attachmentType.document, Attachment.attachmentFileType.pdf);
        String msgContent = ExtMessageHelper.buildJsonStringFromDrvTask(title, (ArrayList) documentAttachments, "departure_check", mDriverTaskType, drvTaskResult, maintenanceEvents, null, null);
        // The "depcheck_" RefIdFilter matches the file prefix given to createPDFReport above. Keep
        // both values the same.
        FvDataList.Builder msg2SupervisorBuilder = new FvDataList.Builder("List")
                .insertString("Ctx", "DepCheck")
                .insertList(new FvDataList.Builder("Message").insertString("Sender", "you").insertString("Recipient", "1")
                        .insertString("Content", msgContent).insertString("RefIdFilter", "depcheck_"));

        AppEvent appEvent = new AppEvent("Messages", "SendExt", "REQ", msg2SupervisorBuilder.toFvList());
        ETFMessage reportDrvTaskMsg = ETFMessage.subscribedMessage(0, appEvent);
        // The message is triggered here and not returned, so the caller gets no result from this
        // method.
        Messaging.trigger(reportDrvTaskMsg);
    }

    /**
     * The match is a case-insensitive substring test and the first match wins. A shorter id can
     * therefore match a longer unique id that contains it.
     */
    private String getValueFromDepartureCheck(ArrayList<ChecklistItem> checklists, String uniqueId) {
        if (checklists == null || checklists.size() == 0)
            return null;
        for (ChecklistItem item : checklists) {
            if (item == null || item.getUniqueId() == null)
                continue;
            if (item.getUniqueId().toLowerCase().contains(uniqueId.toLowerCase())) {
                String r = item.getValue();
                if (r == null || r.trim().isEmpty()) return "";
                else return r.trim();
            }
        }
        return null;
    }

    private boolean isDropdownProblem(ArrayList<ChecklistItem> checklists, String uniqueId) {
    	// The helper gives the selected index. Which index counts as a problem depends on the
    	// item, as the next lines show.
    	ChecklistItem item = ChecklistItemHelper.getItemFromList(checklists, uniqueId);
    	int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
        // damage items report a problem with the first option, all others with the second
        return "dc_schaden".equals(uniqueId) || "dc_tr_schaden".equals(uniqueId) ? (selectedIdx == 1) : (selectedIdx == 2);
    }

    /**
     * Builds one CSV field as "label:value", escaped and followed by ';'. The label comes from
     * DEPARTURE_CHECK_CSV_CONSTANTS when the map has an entry, and from the item name otherwise.
     */
    private static String parseCsvDataItem4DepCheck(ChecklistItem checklistItem, String uniqueName) {
        String r = "";
        if (checklistItem == null)
            return r;

        if (checklistItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {

            // Only the exact string "true" counts as checked. An unchecked boolean returns "" with
            // no ';', so it adds no field at all.
            if(!"true".equals(checklistItem.getValue()))
                return r;

            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            if(csvConstant != null) {
                r += csvConstant;
            }
            else {
                r += checklistItem.getName();
            }
        }
        else if(checklistItem.getValueType() == ChecklistItem.ValueType.TEXT_VIEW
                || checklistItem.getValueType() == ChecklistItem.ValueType.STRING
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_TIME_PICKER
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_PICKER
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_PICKER_FUTURE) {



            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            String colon = "";
            if(csvConstant != null) {
                colon = csvConstant + ":";
            }
            else {
                colon = checklistItem.getName() + ":";
            }

            r += colon + ((checklistItem.getValue() != null) ? checklistItem.getValue() : "");
        }
        else if(checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
        || checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {


            // On a negative index the method still emits an escaped empty field with its ';',
            // unlike an unchecked boolean.
            int selPos = ChecklistItemHelper.getSelectedItemIdxFromDropdown(checklistItem);
            if(selPos < 0)
                return StringUtils.escapeCsvString(r) + ";";

            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            String colon = "";
            if(csvConstant != null) {
                colon = csvConstant + ":";
            }
            else {
                colon = checklistItem.getName() + ":";
            }

            // Dropdown indexes map to fixed codes per item. An index with no code falls back to
            // the raw value string.
            if("dc_trailer".equals(uniqueName)) {
                if(selPos == 1) {
                    r += colon + "VORHANDEN";
                }
                else if(selPos == 2) {
                    r += colon + "NICHT_VORHANDEN";
                }
                else {
                    r += colon + checklistItem.getValue();
                }
            }
            else if("dc_tr_art".equals(uniqueName)) {
                if(selPos == 1) {
                    r += colon + "KUE";
                }
                else if(selPos == 2) {
                    r += colon + "TL";
                }
                else if(selPos == 3) {
                    r += colon + "TLM";
                }
                else if(selPos == 4) {
                    r += colon + "TLC";
                }
                else {
                    r += colon + checklistItem.getValue();
                }

            }
            else if("dc_tr_beladen".equals(uniqueName)
                    || "dc_schaden".equals(uniqueName)
                    || "dc_tr_schaden".equals(uniqueName)) {
                if(selPos == 1) {
                    r += colon + "JA";
                }
                else if(selPos == 2) {
                    r += colon + "NEIN";
                }
                else {
                    r += colon + checklistItem.getValue();
                }
            }
            else if("dc_tr_standort".equals(uniqueName)) {
                if(selPos == 1) {
                    r += colon + "INTIME";
                }
                else if(selPos == 2) {
                    r += colon + "SCHLINDWEIN";
                }
                else if(selPos == 3) {
                    r += colon + "LOGISTIK";
                }
                else if(selPos == 4) {
                    r += colon + "TANKHOF";
                }
                else if(selPos == 5) {
                    r += colon + "PHARMA OETIGHEIM";
                }
                else if(selPos == 6) {
                    r += colon + "SONSTIGES";
                }
                else {
                    r += colon + checklistItem.getValue();
                }
            }
            else {


                // Every dropdown not named above uses the OK/NOK scheme: index 1 gives OK, index 2
                // gives NOK.
                if(selPos == 1) {
                    r += colon + "OK";
                }
                else if(selPos == 2) {
                    r += colon + "NOK";
                }
                else {
                    r += colon + checklistItem.getValue();
                }
            }
        }

        return StringUtils.escapeCsvString(r) + ";";

    }

    protected TourStop createTourStopForJobtyp(Integer clientCustId, int jobType, int sortOrder, final FvDataList td, FvDataList ack, String tourId, String tourItemNo)
            throws FvDataException {
        // Job types 30 and 31 are built here. All other types go to the parent, which does not
        // receive clientCustId.
        switch (jobType) {
            case 31: {
                return createTourStopForJobtyp31(clientCustId, sortOrder, td, ack, tourId, tourItemNo);
            }
            case 30: {
                return createTourStopForJobtyp30(clientCustId, sortOrder, td, ack, tourId, tourItemNo);
            }
            default: {
                break;
            }
        }

        return super.createTourStopForJobtyp(jobType, sortOrder, td, ack, tourId, tourItemNo);
    }

    private TourStop createTourStopForJobtyp30(Integer clientCustId, int sortOrder, final FvDataList td, FvDataList ack, String tourId, String tourItemNo)
            throws FvDataException {
        String strTpID = td.getFeature();

        // getItemOrThrow raises FvDataException when tpStateID is missing, so the whole stop fails
        // to build.
        String tpStateID = td.getItemOrThrow("tpStateID").getValue();

		TourStop.State state = tourStopStateFromString(td.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);
		Set<Integer> ackSet = getAcksThatAreAlreadySent(ack);
        String stopItemNo = td.findValueAsString("tpItemNo", "n/a");
        String shipmentNumberExternal = td.findValueAsString("DocTp/27_71", null);

        // Consignments are created with state 530, the same state code the only selectable
        // shipment state uses below.
        List<Consignment> consignments = createConsignments(td, Shipment.SHIPMENT_TYPE_LOADING, Integer.valueOf(530));

        ArrayList<Task> tasks = new ArrayList<>();

        // Tasks form a chain through their predecessors: arrived, then start loading, then
        // transport.
        Task taskArrived = createTaskArrived(strTpID, ackSet);
        tasks.add(taskArrived);

        Task taskStartLoading = createTaskStartLoading(strTpID, ackSet, taskArrived.getUniqueId());
        tasks.add(taskStartLoading);

        // the transport task follows directly on the start of loading
        Task taskTransport = createTaskTransport(td, strTpID, ackSet, null, true, 0, taskStartLoading.getUniqueId(), stopItemNo, tourItemNo);
        tasks.add(taskTransport);

        int numOldGoodsDamageConfirms = 0;
        // Earlier goods-damage confirmations are restored only if the ack history holds document
        // "12". Their count is passed on so the new report task can take it into account.
        FvDataList ackForSendGoodsDamageReport = findAckHistoryDoc(ack, "12");
        if (ackForSendGoodsDamageReport != null) {
            numOldGoodsDamageConfirms = addHistoryTaskGoodsDamage(tasks, ack, strTpID);
        }

        Task taskGoodsDamageReport = createTaskGoodsDamageReport(strTpID, td, ackSet, ack, stopItemNo, tourItemNo, numOldGoodsDamageConfirms);
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(taskStartLoading.getUniqueId());
        taskGoodsDamageReport.setPredecessors(predecessors);
        tasks.add(taskGoodsDamageReport);

        String externalInfo = td.findValueAsString("DocTp/165", "n/a");
        // The stop info task also follows start loading. Its state is read later to decide whether
        // the consignments are ready.
        Task taskStopInfo = createTaskStopInfo(clientCustId, td, strTpID, ackSet, taskStartLoading.getUniqueId(), null, ack, externalInfo, "loading_end");
        tasks.add(taskStopInfo);

        String name = td.findValueAsString("DocTp/171", "n/a");
        String street = td.findValueAsString("DocTp/172", "n/a");
        String postCode = td.findValueAsString("DocTp/175", "n/a");
        String city = td.findValueAsString("DocTp/177", "n/a");
        String country = td.findValueAsString("DocTp/174", "n/a");

        String deliveryTimeSlot = td.findValueAsString("DocTp/27_33", "");
        String deliveryReference = td.findValueAsString("DocTp/27_51", "");
        // The "<br>" is always present, so the priority note is never empty, even when both values
        // are missing.
        String priorityNote = deliveryTimeSlot + "<br>" + (deliveryReference.isEmpty() ? "" : mContext.getString(R.string.sl_hm_time_slot_ref) + " " + deliveryReference);

        String loadingFurtheNotes = td.findValueAsString("DocTp/27_53", "");
        String deliveryNoteNumbers = TextUtils.join(", ", createDeliveryNoteNumberList(td));
        // Each part is added only when it is non-empty. The "<br>" is added only after the pallet
        // part.
        String note = (!loadingFurtheNotes.isEmpty() ? mContext.getString(R.string.sl_hm_pallet_exchange_number) + " " + loadingFurtheNotes + "<br>" : "")
                + (!deliveryNoteNumbers.isEmpty() ? mContext.getString(R.string.sl_hm_delivery_note_number) + " " + deliveryNoteNumbers : "");

        String loadingWebLink = td.findValueAsString("DocTp/27_55", "");

        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;

        // The loading heading is always present. The job description block is appended only when
        // there is a note.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_loading) + "</font></big><br>";
        if(!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + note;
        }

        // Index 0 is used as latitude and index 1 as longitude when the stop is filled in below.
        Double[] latLong = parseLatLonFromTokens(td, "DocTp/188", "DocTp/187");


        // Long.parseLong throws NumberFormatException if the feature id is not numeric.
        StopContext stopContext = new StopContext(mState, Long.parseLong(strTpID), tourId, 30, mCustomStopStatusChangeCallback, stopItemNo, ack);
        stopContext.setProblemCheckList(createProblemChecklist(td));
        // The context is registered under the stop id before the stop exists. setStop at the end
        // completes the link.
        mState.stopContexts.put(strTpID, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(strTpID);

        tourStop.setStopType(mContext.getString(R.string.tourstop_loading));
        tourStop.setStopSubType(null);

        tourStop.setItemNo(stopItemNo);
        tourStop.setStopLabelName(shipmentNumberExternal);

        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(postCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLong[0]);
        tourStop.setLng(latLong[1]);

        // This job type carries no planned or estimated times.
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);


        tourStop.setPriorityNote(priorityNote);
        tourStop.setNote(note);
        tourStop.setNoteHtml(noteHtml);

        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sortOrder);
        tourStop.setState(state);
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());

        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIcon);

        tourStop.setShipments(null);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        tourStop.setAreConsignmentsReady(areConsignmentsReady(ackSet, taskStopInfo.getState()));
        tourStop.setInfoLink(loadingWebLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_stopdocs));
        // only the "loaded" state can be selected for shipments
        ShipmentStates possShipState = new ShipmentStates();
        possShipState.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                530, 1, R.string.shipments_lc_state_verladen, 1));
        tourStop.setPossibleShipmentStates(possShipState);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);
        // Consignments open only after the start loading task.
        tourStop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());

        stopContext.setStop(tourStop);

        return tourStop;
    }
}
