package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds tour stops for job types 31 (unloading) and 36 (trailer transport with loading), and
 * turns past goods damage acks into read-only tasks.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {
    /**
     * Maps a checklist dropdown value back to the string resource id of its label.
     * getStringFromDropdownItemConst reads it.
     */
    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;

    /**
     * Builds the unloading stop and registers its StopContext in mState. It throws FvDataException
     * when tpStateID is missing, and NumberFormatException when the feature id is not numeric.
     */
    private TourStop createTourStopForJobtyp31(Integer tourNo, int sortOrderIdDeliver, FvDataList tp, FvDataList ackHistoryVector, String tourFeatureNo, String customerTourNumber) throws FvDataException {
        String uniqueStopId = tp.getFeature();

        String stopStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appStopState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> doneAcksSet = getAcksThatAreAlreadySent(ackHistoryVector);

        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = tp.findValueAsString("DocTp/27_71", null);

        // The same number goes to createConsignments, createTaskStopInfo and the ShipmentState
        // below. If you change it, they must all still match.
        Integer consignmentNo = 600;
        //Create the unloading [== consignment] list
        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, consignmentNo);

        //If any consignment is not closed disable the stopinfo task
        int openShipmentsForScan = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        // The list order is also the flow: arrived, then start unloading (it follows arrived),
        // then transport (it follows start unloading).
        Task taskArrived = createTaskArrived(uniqueStopId, doneAcksSet);
        tasks.add(taskArrived);

        Task startUnloadingTask = createTaskStartUnloading(uniqueStopId, doneAcksSet, taskArrived.getUniqueId(), consignments);
        tasks.add(startUnloadingTask);

        Task unloadedTask = createTaskTransport(tp, uniqueStopId, doneAcksSet, null, false, 0, startUnloadingTask.getUniqueId(), stopItemNo, customerTourNumber);
        tasks.add(unloadedTask);

        // History damage tasks are only looked for when an ack of type "12" exists. Their count
        // goes to the report task.
        int gdCount = 0;
        if (findAckHistoryDoc(ackHistoryVector, "12") != null)
            gdCount = addHistoryTaskGoodsDamage(tasks, ackHistoryVector, uniqueStopId);

        //Add a Shortcut for goods damage
        Task taskGoodsDmgReport = createTaskGoodsDamageReport(uniqueStopId, tp, doneAcksSet, ackHistoryVector, stopItemNo, customerTourNumber, gdCount);
        // setPredecessors replaces any predecessors the report task already had. The damage
        // shortcut only opens once unloading has started.
        ArrayList<String> predecessorListDmgRep = new ArrayList<>();
        predecessorListDmgRep.add(startUnloadingTask.getUniqueId());
        taskGoodsDmgReport.setPredecessors(predecessorListDmgRep);
        tasks.add(taskGoodsDmgReport);

        // When the key is missing, the expected consignment count is "0".
        String shouldConsignmentNo = tp.findValueAsString("DocTp/27_38", "0");
        String customerName1 = tp.findValueAsString("DocTp/165", "n/a");

        Task taskStopInfo = createTaskStopInfo(tourNo, tp, uniqueStopId, doneAcksSet, startUnloadingTask.getUniqueId(), shouldConsignmentNo, consignments, consignmentNo, 640, ackHistoryVector, customerName1, "unloading_end");
        //Disable "Stop Info" if needed
        if (openShipmentsForScan > 0) {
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

        // These default to "" rather than "n/a", so the isEmpty checks below can tell when a value
        // is absent.
        String iluCode = tp.findValueAsString("DocTp/27_41", "");
        String licencePlate = tp.findValueAsString("DocTp/27_42", "");
        String driverTin1 = tp.findValueAsString("DocTp/27_51", "");
        String driverTin2 = tp.findValueAsString("DocTp/27_52", "");
        String iluCodeSuffix = tp.findValueAsString("DocTp/27_53", "");
        String priority = tp.findValueAsString("DocTp/27_32", "");
        String priorityNote = tp.findValueAsString("DocTp/27_33", "");

        String displayName = "";
        // Every priority code listed below keeps the priority icon. Any other value, including an
        // empty one, shows no icon and no priority text.
        int iconDrawableId = eu.ralvara.app.R.drawable.ic_priority_time;

        // The free text is HTML-escaped before use. Codes 5, 6 and 12 show only their label and
        // leave out the note.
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
        // Field values are HTML-escaped before they go into this markup, so a value like "A&B"
        // shows as text and does not break the tags.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_unloading) + "</font></big><br><br><br>" +
                "" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>" +
                "" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>";

        // True when at least one of the two TINs is present. Both are printed with a space between
        // them, even when one is empty.
        boolean tinExists = !(StringUtils.isEmpty(driverTin1) && StringUtils.isEmpty(driverTin2));
        boolean iluExists = !(StringUtils.isEmpty(iluCode) && StringUtils.isEmpty(iluCodeSuffix));
        boolean licencePlateEmpty = StringUtils.isEmpty(licencePlate);

        // A missing note defaults to "n/a", which is not empty, so this block is also added when
        // the note key is absent. The licence plate and the ILU suffix do not open the block by
        // themselves.
        if (!StringUtils.isEmpty(note) || !StringUtils.isEmpty(iluCode) || tinExists) {
            noteHtml += "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>";
            if (!StringUtils.isEmpty(note)) {
                noteHtml += TextUtils.htmlEncode(note) + "<br>";
            }
            if (!licencePlateEmpty) {
                noteHtml += mContext.getString(R.string.gw_pro_diag_licence_plate) + ": " + (!StringUtils.isEmpty(licencePlate) ? TextUtils.htmlEncode(licencePlate) : "") + "<br>";
            }
            if (iluExists) {
                // Code and suffix are joined by a space. For example, "ABCU" and "123" give "ABCU
                // 123". Either part may be missing.
                noteHtml += mContext.getString(R.string.slapp_ilu_code) + ": " + (!StringUtils.isEmpty(iluCode) ? TextUtils.htmlEncode(iluCode) : "") + (!StringUtils.isEmpty(iluCodeSuffix) ? " " + TextUtils.htmlEncode(iluCodeSuffix) : "") + "<br>";
            }

            if (tinExists) {
                noteHtml += mContext.getString(R.string.slapp_tin_number) + ": " + TextUtils.htmlEncode(driverTin1) + " " + TextUtils.htmlEncode(driverTin2) + "<br>";
            }
        }
        //Lat Lon
        Double[] latlon = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        // The feature id must parse as a long, or the stop is not built at all.
        StopContext sc = new StopContext(mState, Long.parseLong(uniqueStopId), tourFeatureNo, 31, mCustomStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist(tp));

        // The context is registered before the TourStop exists. It gets the stop through setStop
        // below.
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
        // Index 0 is latitude and index 1 is longitude.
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
        // An app state that does not match falls back to OPEN.
        ts.setState(tourStopStateFromString(appStopState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stopStateId));
        ts.setProblemChecklist(sc.getProblemChecklist());
        ts.setPausable(true);
        ts.setPriorityIconResId(iconDrawableId);
        ts.setPriorityNote(displayName);

        // This stop type uses consignments, not shipments.
        ts.setShipments(null);
        sc.setStop(ts);

        ts.setConsignments(consignments);
        ts.setNumConsignments2Show(0);
        // This reads the stop info task's state, so taskStopInfo must be built before this line.
        boolean areConsignmentsReady = areConsignmentsReady(doneAcksSet, taskStopInfo.getState());
        ts.setAreConsignmentsReady(areConsignmentsReady);

        //ShipmentStates
        ShipmentStates states = new ShipmentStates();
        // Unloading is the only shipment state offered for this stop.
        ShipmentState unloadState = new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, consignmentNo, 1, R.string.shipments_lc_state_zugest, 1);
        states.addState(unloadState);
        ts.setPossibleShipmentStates(states);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);

        // The consignment list opens after the start unloading task.
        ts.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        return ts;
    }

    /**
     * Builds the trailer transport stop. Its consignments are of the loading type, and the name
     * and address come from different DocTp keys than the unloading stop.
     */
    private TourStop createTourStopForJobtyp36(Integer tourNo, int sortOrderIdDeliver, FvDataList tp, FvDataList ackHistoryVector, String tourFeatureNo, String customerTourNumber) throws FvDataException {
        String uniqueStopId = tp.getFeature();

        String stopStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appStopState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> doneAcksSet = getAcksThatAreAlreadySent(ackHistoryVector);

        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");
        String stopLabelName = tp.findValueAsString("DocTp/27_71", null);

        // The same number goes to createConsignments and the loading ShipmentState. If you change
        // it, both must still match.
        Integer consignmentNo = 530;
        //Create the loading [== consignment] list
        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_LOADING, consignmentNo);

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(uniqueStopId, doneAcksSet);
        tasks.add(taskArrived);

        Task startLoadingTask = createTaskStartLoading(uniqueStopId, doneAcksSet, taskArrived.getUniqueId(), consignments);
        tasks.add(startLoadingTask);

        // The true flag here is the loading variant. The unloading stop passes false.
        Task unloadedTask = createTaskTransport(tp, uniqueStopId, doneAcksSet, null, true, 0, startLoadingTask.getUniqueId(), stopItemNo, customerTourNumber);
        tasks.add(unloadedTask);

        int gdCount = 0;
        if (findAckHistoryDoc(ackHistoryVector, "12") != null)
            gdCount = addHistoryTaskGoodsDamage(tasks, ackHistoryVector, uniqueStopId);

        //Add a Shortcut for goods damage
        Task taskGoodsDmgReport = createTaskGoodsDamageReport(uniqueStopId, tp, doneAcksSet, ackHistoryVector, stopItemNo, customerTourNumber, gdCount);
        // The damage shortcut only opens once loading has started. Its existing predecessors are
        // replaced.
        ArrayList<String> predecessorListDmgRep = new ArrayList<>();
        predecessorListDmgRep.add(startLoadingTask.getUniqueId());
        taskGoodsDmgReport.setPredecessors(predecessorListDmgRep);
        tasks.add(taskGoodsDmgReport);

        //Stop info task
        String customerName1 = tp.findValueAsString("DocTp/165", "n/a");
        // Unlike the unloading stop, this stop info task is never disabled because of open
        // consignments.
        Task taskStopInfo = createTaskStopInfo(tourNo, tp, uniqueStopId, doneAcksSet, startLoadingTask.getUniqueId(), null, ackHistoryVector, customerName1, "trailer_transport_end");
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
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_trailer_transport) + "</font></big><br>" +
                "" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>" +
                "" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>";

        boolean tinExists = !(StringUtils.isEmpty(driverTin1) && StringUtils.isEmpty(driverTin2));
        boolean iluExists = !(StringUtils.isEmpty(iluCode) && StringUtils.isEmpty(iluCodeSuffix));
        boolean licencePlateEmpty = StringUtils.isEmpty(licencePlate);

        // As on the unloading stop, the "n/a" default for the note means this block is also shown
        // when the note key is missing.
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
        // The feature id must parse as a long.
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
        // This depends on the stop info task's state, so that task must exist first.
        boolean areConsignmentsReady = areConsignmentsReady(doneAcksSet, taskStopInfo.getState());
        ts.setAreConsignmentsReady(areConsignmentsReady);

        //ShipmentStates
        ShipmentStates states = new ShipmentStates();
        // Loading is the only shipment state offered for this stop.
        ShipmentState loadState = new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, consignmentNo, 1, R.string.shipments_lc_state_verladen, 1);
        states.addState(loadState);
        ts.setPossibleShipmentStates(states);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_BODE);
        ts.setOpenConsignmentsAfterTask(startLoadingTask.getUniqueId());

        sc.setStop(ts);
        return ts;
    }

    /**
     * Adds one optional task per past ack of type "12" whose DocAck holds item "170". Returns how
     * many were added. A null history, or a history without SubItems, adds nothing and returns 0.
     */
    private int addHistoryTaskGoodsDamage(ArrayList<Task> tasks, FvDataList ackHistoryVector, String uniqueStopId) {
        if (ackHistoryVector == null) return 0;
        FvDataList historyList = ackHistoryVector.getItem("SubItems", FvDataList.class);
        if (historyList == null) return 0;
        int gdCount = 0;
        for (IFvData data : historyList) {
            // Entries that are not lists are skipped.
            if (!(data instanceof FvDataList)) continue;
            FvDataList ackState = (FvDataList) data;
            if (!ackState.getValueAsString("ackState", "n/a").equals("12")) continue;
            FvDataList record = ackState.getItem("DocAck", FvDataList.class);
            // Damage acks without item "170" are skipped and not counted, so the task ids stay
            // contiguous: goods_damage_0, goods_damage_1, and so on.
            if (record.findItem("170") == null) continue;
            TaskContext gtc = new TaskContext(mState, "goods_damage_" + gdCount, Long.parseLong(uniqueStopId), mTaskStatusChangeCallback, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            // The parsed ack fills the checklist, so the stored report shows again as a task.
            mGoodsDamageReportDocumentParser.parseAckDocument(record, checkList);
            gtc.setCheckList(checkList, false);
            Task ttd = gtc.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
            // History tasks are not compulsory and report no problems, so they never hold up the
            // stop.
            ttd.setSuppressProblems(true);
            ttd.setCompulsory(false);
            mState.taskContexts.put(gtc.getTaskId(), gtc);
            tasks.add(ttd);
            gdCount++;
        }
        return gdCount;
    }

    /**
     * Returns the localized label when the value is in the reverse table. Otherwise the value is
     * returned unchanged.
     */
    private String getStringFromDropdownItemConst(String checklistItemValue) {
        Integer tpId = GOODS_DMG_CSV_REASONS_REVERSE.get(checklistItemValue);
        return tpId != null ? mContext.getString(tpId) : checklistItemValue;
    }
}
