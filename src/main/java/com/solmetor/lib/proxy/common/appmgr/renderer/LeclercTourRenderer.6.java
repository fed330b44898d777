package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Renders Leclerc jobs of type 22 and 24 into TourStops, reusing the task and consignment builders
 * of CargoFleetTourRenderer. Both methods follow the same order of steps.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds one stop for job type 22 and registers its StopContext in mState. Throws
     * FvDataException when tpStateID is absent. Missing address and contact fields show as "n/a".
     */
    private TourStop createTourStopForJobtyp22(int ordinality, FvDataList liste221list /*liste221*/, FvDataList reportedDataList, String stGroupUniqueID, String stColor2) throws FvDataException {

        String stF_ID = liste221list.getFeature();

        // This is the only field that must be present; every other field is read with a default.
        String stJobState = liste221list.getItemOrThrow("tpStateID").getValue();

        String stAppState = liste221list.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // Computed once and passed to every task builder and to areConsignmentsReady, so all of
        // them judge which acks were sent from the same snapshot.
        Set<Integer> setOfAcksThatAreAlreadySent = getAcksThatAreAlreadySent(reportedDataList);

        String stDocTpItemNo = liste221list.findValueAsString("tpItemNo", "n/a");

        // load consignments BEFORE createTaskStopInfo() is called - so numConsignmentsToScan can be set!
        List<Consignment> consignments = createConsignments(liste221list, Shipment.SHIPMENT_TYPE_LOADING, null);

        // a stop can not be closed (-> task "Stop info") while there are open consignments!
        int numConsignmentsToScan = countOpenShipmentsForScan(consignments);

        ArrayList<Task> taskList = new ArrayList<Task>();
        // Tasks are chained by unique id: start loading follows arrived, and transport and stop
        // info follow start loading. Build them in this order so each id exists before it is
        // referenced.
        Task arrivedTask = createTaskArrived(stF_ID, setOfAcksThatAreAlreadySent);
        taskList.add(arrivedTask);
        Task startTask = createTaskStartLoading(stF_ID, setOfAcksThatAreAlreadySent, arrivedTask.getUniqueId(), null);
        taskList.add(startTask);
        taskList.add(createTaskTransport(stF_ID, setOfAcksThatAreAlreadySent, null, false, 0, startTask.getUniqueId()));
        taskList.add(createTaskGoodsDamageReport(stF_ID, liste221list, setOfAcksThatAreAlreadySent, stDocTpItemNo, stColor2));
        Task stopInfoTask = createTaskStopInfo(liste221list, stF_ID, setOfAcksThatAreAlreadySent, startTask.getUniqueId(), null);
        // Both branches set the flag and the string resource explicitly, so a task never keeps a
        // disabled text while enabled. Zero means no text.
        if (numConsignmentsToScan>0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        taskList.add(stopInfoTask);

        String stDocTp171 = liste221list.findValueAsString("DocTp/171", "n/a"); // stop name
        String stDocTp172 = liste221list.findValueAsString("DocTp/172", "n/a"); // street
        String stDocTp175 = liste221list.findValueAsString("DocTp/175", "n/a"); // postcode
        String stDocTp177 = liste221list.findValueAsString("DocTp/177", "n/a"); // city
        String stDocTp174 = liste221list.findValueAsString("DocTp/174", "n/a"); // country

        String docTp27_35 = liste221list.findValueAsString("DocTp/27_35", "n/a"); // contact (phone)
        String docTp27_34 = liste221list.findValueAsString("DocTp/27_34", "n/a"); // contact (name)
        String docTp178 = liste221list.findValueAsString("DocTp/178", "n/a");     // scheduled start
        String docTp27_49 = liste221list.findValueAsString("DocTp/27_49", "n/a"); // scheduled end

        String docTp27_32 = liste221list.findValueAsString("DocTp/27_32", "0");  // priority
        String docTp27_33 = liste221list.findValueAsString("DocTp/27_33", "");   // priority text

        String stPrioText="";
        int prioResId=0;
        // The priority code defaults to "0". Any code other than 1, 2, 3, 5, 6, 11 or 12 leaves
        // the icon at 0 and the note empty. Only 1, 2, 3 and 11 append the encoded DocTp/27_33
        // text.
        if (docTp27_32.equals("1")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("2")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("3")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("5")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (docTp27_32.equals("6")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (docTp27_32.equals("11")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("12")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_12a);
        }

        // next we do prioNote2 which will display the temperature range
        int prioResId2 = 0;
        // An empty result means no range was given. The snowflake icon is set only when a range
        // exists.
        String stPrioText2 = getTempRangeText(consignments);
        if (!StringUtils.isEmpty(stPrioText2)) {
            prioResId2 = eu.ralvara.app.R.drawable.ic_snowflake_gray;
        }

        // task description
        String taskDescription = liste221list.findValueAsString("DocTp/182","");

        // Values from the data list go through htmlEncode before they are inserted into the HTML
        // note. Resource strings and mTitleColor are inserted as they are.
        String note = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_pre_collect) + "</font></big><br><br>";
        note += mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(docTp27_34) + "<br>";
        note += mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(docTp27_35) + "<br><br>";
        note += mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(docTp178) + "<br>";
        note += mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(docTp27_49) + "<br>";

        // if there is text in DocTp/182 (task description) -> add it after the HTML payload
        if (!StringUtils.isEmpty(taskDescription)) {
            // The description is encoded first and newlines are replaced afterwards. In the other
            // order the inserted <br> tags would be escaped and shown as text.
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>"+TextUtils.htmlEncode(taskDescription).replace("\n","<br>");
        }

        // a temperature range is shown as priority note 2; without one, a hint is added to the note
        if (!StringUtils.isEmpty(stPrioText2)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            // no temperature range specified
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            // An empty range is turned into null, so the stop gets no priority note 2 instead of
            // an empty one.
            stPrioText2=null;
        }

        // parse lat/lon coordinates as double values
        Double[] latLon = parseLatLonFromTokens(liste221list, "DocTp/188", "DocTp/187");

        // extract embedded link tag (if any)
        String stInfoLink = liste221list.findValueAsString("DocTp/27_56", "");

        // Long.parseLong throws NumberFormatException for a non-numeric feature id. That happens
        // before anything is stored in mState.stopContexts, so a failed stop leaves no context
        // behind.
        StopContext stopContext = new StopContext(mState, Long.parseLong(stF_ID), stGroupUniqueID, 22, mCustomStopStatusChangeCallback, stDocTpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(liste221list));
        // The context is registered while the stop is still being built. The stop is attached only
        // at the end via setStop.
        mState.stopContexts.put(stF_ID, stopContext); // store the created StopContext

        TourStop stop = new TourStop();
        stop.setUniqueId(stF_ID);
        stop.setStopType(mContext.getString(R.string.job_pre_collect));
        stop.setStopSubType(null);
        stop.setItemNo(stDocTpItemNo);
        stop.setName(stDocTp171);
        stop.setStreet(stDocTp172);
        stop.setPostcode(stDocTp175);
        stop.setCity(stDocTp177);
        stop.setCountry(stDocTp174);
        // The contact phone appears only inside the HTML note; the phone list stays empty.
        stop.setPhoneNumbers(new ArrayList<>());
        // DocTp/188 is passed first to parseLatLonFromTokens, so index 0 comes from it and is used
        // as latitude.
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        // The plain note holds only the raw description, while noteHtml holds the full formatted
        // text.
        stop.setNote(taskDescription);
        stop.setNoteHtml(note);
        stop.setTasks(taskList);
        stop.setSortOrder(ordinality);
        // An unknown or missing tpAppState falls back to OPEN.
        stop.setState(tourStopStateFromString(stAppState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stJobState));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioResId);
        stop.setPriorityNote(stPrioText);
        stop.setPriorityIcon2ResId(prioResId2);
        stop.setPriorityNote2(stPrioText2);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        // Reads the stop info task state after its disabled flag was set above.
        stop.setAreConsignmentsReady(areConsignmentsReady(setOfAcksThatAreAlreadySent, stopInfoTask.getState()));
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setInfoLink(stInfoLink);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        // Four loading states. The last argument runs 0 to 3 in list order, while 535 and 540
        // share the same third argument.
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0,   0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // The consignment list opens after the start loading task, the same task that transport
        // and stop info depend on.
        stop.setOpenConsignmentsAfterTask(startTask.getUniqueId());

        stopContext.setStop(stop);
        return stop;
    }


    /**
     * Same as job type 22, except for the pharma collect title and stop type, the type 24 in the
     * StopContext, and no add shipment type on the stop.
     */
    private TourStop createTourStopForJobtyp24(int ordinality, FvDataList liste241list /*liste241*/, FvDataList reportedDataList, String stGroupUniqueID, String stColor2) throws FvDataException  {

        String stF_ID = liste241list.getFeature();

        String stJobState = liste241list.getItemOrThrow("tpStateID").getValue();

        String stAppState = liste241list.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> setOfAcksThatAreAlreadySent = getAcksThatAreAlreadySent(reportedDataList);

        String stDocTpItemNo = liste241list.findValueAsString("tpItemNo", "n/a");

        // load consignments BEFORE createTaskStopInfo() is called - so numConsignmentsToScan can be set!
        List<Consignment> consignments = createConsignments(liste241list, Shipment.SHIPMENT_TYPE_LOADING, null);

        // a stop can not be closed (-> task "Stop info") while there are open consignments!
        int numConsignmentsToScan = countOpenShipmentsForScan(consignments);

        ArrayList<Task> taskList = new ArrayList<>();
        Task arrivedTask = createTaskArrived(stF_ID, setOfAcksThatAreAlreadySent);
        taskList.add(arrivedTask);
        Task startTask = createTaskStartLoading(stF_ID, setOfAcksThatAreAlreadySent, arrivedTask.getUniqueId(), null);
        taskList.add(startTask);
        taskList.add(createTaskTransport(stF_ID, setOfAcksThatAreAlreadySent, null, false, 0, startTask.getUniqueId()));
        taskList.add(createTaskGoodsDamageReport(stF_ID, liste241list, setOfAcksThatAreAlreadySent, stDocTpItemNo, stColor2));

        // Consignments were loaded above, so numConsignmentsToScan is already known when this
        // task's enabled state is decided.
        Task stopInfoTask = createTaskStopInfo(liste241list, stF_ID, setOfAcksThatAreAlreadySent, startTask.getUniqueId(), null);
        if (numConsignmentsToScan>0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        taskList.add(stopInfoTask);

        String stDocTp171 = liste241list.findValueAsString("DocTp/171", "n/a"); // stop name
        String stDocTp172 = liste241list.findValueAsString("DocTp/172", "n/a"); // street
        String stDocTp175 = liste241list.findValueAsString("DocTp/175", "n/a"); // postcode
        String stDocTp177 = liste241list.findValueAsString("DocTp/177", "n/a"); // city
        String stDocTp174 = liste241list.findValueAsString("DocTp/174", "n/a"); // country

        String docTp27_35 = liste241list.findValueAsString("DocTp/27_35", "n/a"); // contact (phone)
        String docTp27_34 = liste241list.findValueAsString("DocTp/27_34", "n/a"); // contact (name)
        String docTp178 = liste241list.findValueAsString("DocTp/178", "n/a");     // scheduled start
        String docTp27_49 = liste241list.findValueAsString("DocTp/27_49", "n/a"); // scheduled end

        String docTp27_32 = liste241list.findValueAsString("DocTp/27_32", "0");  // priority
        String docTp27_33 = liste241list.findValueAsString("DocTp/27_33", "");   // priority text

        String stPrioText="";
        int prioResId=0;
        if (docTp27_32.equals("1")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("2")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("3")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("5")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (docTp27_32.equals("6")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (docTp27_32.equals("11")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("12")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_12a);
        }

        // next we do prioNote2 which will display the temperature range
        int prioResId2 = 0;
        String stPrioText2 = getTempRangeText(consignments);
        if (!StringUtils.isEmpty(stPrioText2)) {
            prioResId2 = eu.ralvara.app.R.drawable.ic_snowflake_gray;
        }

        // task description
        String taskDescription = liste241list.findValueAsString("DocTp/182","");

        // Only the heading differs from job type 22; the rest of the note is built the same way.
        String note = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_pharma_collect) + "</font></big><br><br>";
        note += mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(docTp27_34) + "<br>";
        note += mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(docTp27_35) + "<br><br>";
        note += mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(docTp178) + "<br>";
        note += mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(docTp27_49) + "<br>";

        // if there is text in DocTp/182 (task description) -> add it after the HTML payload
        if (!StringUtils.isEmpty(taskDescription)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>"+TextUtils.htmlEncode(taskDescription).replace("\n","<br>");
        }

        // a temperature range is shown as priority note 2; without one, a hint is added to the note
        if (!StringUtils.isEmpty(stPrioText2)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            // no temperature range specified
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            stPrioText2=null;
        }

        // parse lat/lon coordinates as double values
        Double[] latLon = parseLatLonFromTokens(liste241list, "DocTp/188", "DocTp/187");

        // extract embedded link tag (if any)
        String stInfoLink = liste241list.findValueAsString("DocTp/27_56", "");

        // Same ordering as job type 22. A non-numeric feature id throws here, before the context
        // is stored.
        StopContext stopContext = new StopContext(mState, Long.parseLong(stF_ID), stGroupUniqueID, 24, mCustomStopStatusChangeCallback, stDocTpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(liste241list));
        mState.stopContexts.put(stF_ID, stopContext); // store the created StopContext

        TourStop stop = new TourStop();
        stop.setUniqueId(stF_ID);
        stop.setStopType(mContext.getString(R.string.job_pharma_collect));
        stop.setStopSubType(null);
        stop.setItemNo(stDocTpItemNo);
        stop.setName(stDocTp171);
        stop.setStreet(stDocTp172);
        stop.setPostcode(stDocTp175);
        stop.setCity(stDocTp177);
        stop.setCountry(stDocTp174);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(taskDescription);
        stop.setNoteHtml(note);
        stop.setTasks(taskList);
        stop.setSortOrder(ordinality);
        stop.setState(tourStopStateFromString(stAppState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stJobState));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioResId);
        stop.setPriorityNote(stPrioText);
        stop.setPriorityIcon2ResId(prioResId2);
        stop.setPriorityNote2(stPrioText2);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(setOfAcksThatAreAlreadySent, stopInfoTask.getState()));
        // Unlike job type 22, no setAddShipmentType call is made for this stop.
        stop.setInfoLink(stInfoLink);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0,   0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // Ties the consignment list to the start loading task, as for job type 22.
        stop.setOpenConsignmentsAfterTask(startTask.getUniqueId());

        stopContext.setStop(stop);
        return stop;
    }


}
