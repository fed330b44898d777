package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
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

class BodeTourRenderer extends CargoFleetTourRenderer{

    /**
     * Lookup of fixed CSV labels by checklist item id; when an id has no entry, the item's own
     * name is used as the label.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    private static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    /**
     * Turns one departure-check item into a single CSV field ending in ";". A null item gives "".
     * A true boolean gives only its label, and text or date items give "label:value".
     */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String itemId) {
        String retVal = "";
        if (item != null) {
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                // Only the exact string "true" counts as checked. Any other value, including null,
                // returns "" with no separator, so an unchecked box adds no column at all.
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
                String prefix;
                String constantValue = DEPARTURE_CHECK_CSV_CONSTANTS.get(itemId);
                if (constantValue != null) {
                    prefix = constantValue + ":";
                } else {
                    prefix = item.getName() + ":";
                }
                // A null value gives an empty value after the colon, e.g. "Name:".
                retVal = prefix + (item.getValue() != null ? item.getValue() : "");
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN ||
                    item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                // A negative index means nothing is selected. retVal then stays "", so only the
                // bare ";" is written.
                int selectedItemIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
                if (selectedItemIdx >= 0) {
                    String prefix;
                    String constantValue = DEPARTURE_CHECK_CSV_CONSTANTS.get(itemId);
                    if (constantValue != null) {
                        prefix = constantValue + ":";
                    } else {
                        prefix = item.getName() + ":";
                    }
                    // For these ids, indices 1 and 2 map to fixed words instead of the display
                    // text. Any other index falls back to item.getValue(). For example, index 1
                    // gives "<label>:VORHANDEN".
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
                        // Any other dropdown maps index 1 to OK and index 2 to NOK.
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

            // Every non-null item reaches this point, even an unsupported value type with an empty
            // retVal. That item still yields ";", so the following fields stay in their columns.
            return StringUtils.escapeCsvString(retVal) + ";";
        } else {
            return "";
        }
    }

    /**
     * Job types 30, 31 and 36 are built here with sortOrderNo. All other types go to the parent
     * class, which does not receive sortOrderNo.
     */
    protected TourStop createTourStopForJobtyp(Integer sortOrderNo, int jobtyp, int stopIdx, FvDataList ackJob, FvDataList ackHistDoc,
                                               String tourId, String tourItemNo) throws FvDataException {
        switch (jobtyp) {
            case 30: return createTourStopForJobtyp30(sortOrderNo, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            case 31: return createTourStopForJobtyp31(sortOrderNo, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            case 36: return createTourStopForJobtyp36(sortOrderNo, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
            default: return super.createTourStopForJobtyp(jobtyp, stopIdx, ackJob, ackHistDoc, tourId, tourItemNo);
        }
    }

    private TourStop createTourStopForJobtyp30(Integer sortOrderNo, int stopIdx, FvDataList ackJob, FvDataList ackHistDoc, String tourId, String tourItemNo) throws FvDataException {
        // jobname becomes the stop id and the stop-context key. It is also parsed with
        // Long.parseLong, so it must be numeric.
        String jobname = ackJob.getFeature();
        // A missing state item throws FvDataException, and no stop is built.
        String jobstate = ackJob.getItemOrThrow("tpStateID").getValue();
        String appState = ackJob.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> ackedOperations = getAcksThatAreAlreadySent(ackHistDoc);
        String jobItemNo = ackJob.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = ackJob.findValueAsString("DocTp/27_71", null);

        // consignments to load
        int shipmentState = 530;
        // The consignments use the same shipmentState as loadingState below. Keep both in sync so
        // the consignments match the only state offered.
        List<Consignment> loadingConsignments = createConsignments(ackJob, Shipment.SHIPMENT_TYPE_LOADING, shipmentState);

        // create tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task taskArrived = createTaskArrived(jobname, ackedOperations);
        tasks.add(taskArrived);
        // Tasks are chained through predecessor ids. Start-loading follows arrived, and the
        // transport task follows start-loading.
        Task taskStartLoading = createTaskStartLoading(jobname, ackedOperations, taskArrived.getUniqueId(), loadingConsignments);
        tasks.add(taskStartLoading);
        Task taskLoadPlan = createTaskTransport(ackJob, jobname, ackedOperations, null, true, 0,
                taskStartLoading.getUniqueId(), jobItemNo, tourItemNo);
        tasks.add(taskLoadPlan);

        // In this stage just load goods damages from histdoc.
        int numberGoodsDamages = 0;
        // Earlier goods damages are counted only when history doc "12" exists. Otherwise the
        // report task receives 0.
        if (findAckHistoryDoc(ackHistDoc, "12") != null) {
            numberGoodsDamages = addHistoryTaskGoodsDamage(tasks, ackHistDoc, jobname);
        }
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobname, ackJob, ackedOperations, ackHistDoc, jobItemNo, tourItemNo, numberGoodsDamages);
        ArrayList<String> goodsDamageReportDependency = new ArrayList<String>();
        goodsDamageReportDependency.add(taskStartLoading.getUniqueId());
        // The damage report depends only on start-loading, so it can be filled before the
        // transport task is finished.
        taskGoodsDamageReport.setPredecessors(goodsDamageReportDependency);
        tasks.add(taskGoodsDamageReport);

        String endPlanRef = ackJob.findValueAsString("DocTp/165", "n/a");
        Task taskStopInfo = createTaskStopInfo(sortOrderNo, ackJob, jobname, ackedOperations, taskStartLoading.getUniqueId(), null, ackHistDoc, endPlanRef, "loading_end");
        tasks.add(taskStopInfo);

        String stopName = ackJob.findValueAsString("DocTp/171", "n/a");
        String stopStreet = ackJob.findValueAsString("DocTp/172", "n/a");
        String stopPostcode = ackJob.findValueAsString("DocTp/175", "n/a");
        String stopLocation = ackJob.findValueAsString("DocTp/177", "n/a");
        String stopCountry = ackJob.findValueAsString("DocTp/174", "n/a");
        String scheduleBegin = ackJob.findValueAsString("DocTp/178", "n/a");
        String scheduleEnd = ackJob.findValueAsString("DocTp/27_49", "n/a");
        
        // These fields default to "" instead of "n/a" because the emptiness checks below decide
        // which lines appear.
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
        // Codes are compared as strings. An empty or unknown code leaves the note "" and the icon
        // id 0. Codes 4 and 11 use the same text. Codes 5, 6 and 12 leave out the comment.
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
        // Values from the job are HTML-encoded before they are inserted. mTitleColor and resource
        // strings are inserted unencoded.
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
        
        
        // The description block opens when there is a note, an ILU code or a TIN. The note
        // defaults to "n/a", which is not empty, so a job without a note still opens the block and
        // shows "n/a". A licence plate or ILU suffix alone never opens it.
        if (!(StringUtils.isEmpty(note) && !hasIluCode && !hasTinNumbers)) {
        	 noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>";
        	 if (!StringUtils.isEmpty(note)){
             	 noteHtml += TextUtils.htmlEncode(note) + "<br>";
             }
             
             if(hasLicencePlate) {
            	 noteHtml += mContext.getString(R.string.gw_pro_diag_licence_plate) + ": ";
            	 noteHtml += !StringUtils.isEmpty(licencePlate) ? TextUtils.htmlEncode(licencePlate) : "";
            	 noteHtml += "<br>";
             }
             
             // An ILU suffix without a code prints the label with only " suffix" after it.
             if (hasIluCodes) {
            	 noteHtml += mContext.getString(R.string.slapp_ilu_code) + ": ";
            	 noteHtml += !StringUtils.isEmpty(iluCode) ? TextUtils.htmlEncode(iluCode) : "";
             	 if(!StringUtils.isEmpty(iluSuffix)) {
             		 noteHtml += " " + TextUtils.htmlEncode(iluSuffix);
             	 }
             	 noteHtml += "<br>";
             }
             
             if (hasTinNumbers) {
             	// Both TINs are always printed, separated by a space, even when one of them is
             	// empty.
             	noteHtml += mContext.getString(R.string.slapp_tin_number) +  ": " + TextUtils.htmlEncode(tinNumber1) + " " + TextUtils.htmlEncode(tinNumber2) + "<br>";
             }
        }
       


        // geo location
        Double[] latLon = parseLatLonFromTokens(ackJob, "DocTp/188", "DocTp/187");

        // create stop context
        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobname), tourId, 30, mCustomStopStatusChangeCallback, jobItemNo);
        // The stop context is registered in mState under jobname before the stop exists. The stop
        // is attached to it at the end.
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
        // An unrecognised app state falls back to OPEN.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobstate));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIconResId(priorityIconResId);
        stop.setShipments(null);
        stop.setConsignments(loadingConsignments);
        stop.setNumConsignments2Show(0);
        // Readiness comes from the acks already sent and from the stop-info task's state.
        stop.setAreConsignmentsReady(areConsignmentsReady(ackedOperations, taskStopInfo.getState()));
        ShipmentStates possibleShipmentStates = new ShipmentStates();
        // This is the only shipment state offered for this stop, and it uses the same
        // shipmentState as the consignments.
        ShipmentState loadingState = new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, shipmentState, 1, R.string.shipments_lc_state_verladen, 1);
        possibleShipmentStates.addState(loadingState);
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);

        // Consignments become available once the start-loading task is reached.
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());

        // and store stop
        stopContext.setStop(stop);

        return stop;
    }

}
