/*
 * Turns job records from the tour view into Tour, TourStop and Task models for three job types,
 * 20, 21 and 33, and hands every other job type to the superclass. createTour reads the view
 * record, walks its stop list and calls createTourStopForJobtyp for each stop. It then adds a tour
 * start or tour end task depending on the tour's app state. Each stop task is backed by a
 * TaskContext, and each stop by a StopContext; both are stored in the shared mState maps, keyed by
 * task id or job id, so the callbacks can find them later. When a task is confirmed, the anonymous
 * AckDocumentFormatter fields turn the filled checklist into a "DocsList" document and upload its
 * pictures and signatures. Stop actions such as start, reject, pause and problem report go through
 * mCustomStopStatusChangeCallback, which sends acks or a SetAppState_REQ event.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Handles job types 20, 21 and 33 itself and keeps the superclass's behaviour for every other job
 * type. The three stop builders, the task builders and the ack formatters below work together
 * through the shared mState maps and through the set of ack codes already found in each stop's
 * history.
 */
public class ScalabrinTourRenderer extends CargoFleetTourRenderer
{
    /**
     * Tag used for every Trace log call in this renderer.
     */
    private static final String TAG = "ScalabrinTourRenderer";

    /**
     * Adds nothing to the superclass's load step; kept as an override so the inherited setup still
     * runs first.
     */
    @Override
    public void onLoad()
    {
        super.onLoad();
    }

    /**
     * createTour calls this for every stop document. Ids 20, 21 and 33 go to the local builders,
     * and any other id goes to the superclass. createTour treats a null result as an unknown job
     * type and logs it, and it catches any exception thrown here, which skips just that stop.
     */
    @Override
    protected TourStop createTourStopForJobtyp(int tpJobtypId, int sortOrder, FvDataList doc, FvDataList historyDoc, String tourUniqueId, String tourItemNo) throws FvDataException {

        // Example: tpJobtypID "21" parses to 21 in createTour and reaches the second case; "7"
        // would fall through to the superclass.
        switch(tpJobtypId){
            case 20:return createTourStopForJobtyp20(sortOrder,doc,historyDoc,tourUniqueId,tpJobtypId, tourItemNo);
            case 21:return createTourStopForJobtyp21(sortOrder,doc,historyDoc,tourUniqueId,tpJobtypId, tourItemNo);
            case 33:return createTourStopForJobtyp33(sortOrder,doc,historyDoc,tourUniqueId,tpJobtypId, tourItemNo);
            default:return super.createTourStopForJobtyp(tpJobtypId,sortOrder,doc,historyDoc,tourUniqueId,tourItemNo);
        }

    }

    /**
     * Builds a job type 20 stop with five tasks: arrival, waiting, deviation, leave customer and
     * complete. Waiting, deviation and leave customer each need arrival to be done first, and
     * complete needs leave customer. The stop's StopContext is registered in mState.stopContexts
     * before the TourStop is finished, and it is linked to the stop at the end.
     */
    private TourStop createTourStopForJobtyp20(int sortOrder, FvDataList doc, FvDataList historyDoc, String tourUniqueId, int jobtype, String tourItemNo) throws FvDataException {

        // The document's feature is used as the job id. It becomes the stop's unique id, the
        // stopContexts key and the prefix of task keys, and it must parse as a long for the
        // StopContext below; if not, the exception skips this stop in createTour.
        final String jobId          = doc.getFeature();
        // getItemOrThrow makes tpStateID mandatory: without it an FvDataException leaves this
        // method and createTour drops the stop.
        final String jobStateId     = doc.getItemOrThrow("tpStateID").getValue();
        // A stop without tpAppState is treated as OPEN.
        final String appState       = doc.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        // Set of ack codes already present in this stop's history. Every task builder uses it to
        // choose its initial state and to decide whether to offer an empty checklist for an ack
        // that was already sent.
        final Set<Integer> abgeschickt    = getAcksThatAreAlreadySent(historyDoc);
        // Passed to the task builders as their patioNo argument; "n/a" stands in when tpItemNo is
        // missing.
        final String itemNo         = doc.findValueAsString("tpItemNo", "n/a");

        final ArrayList<Task> tasks = new ArrayList<>();

        final Task taskSBAnkunft;
        // Arrival comes first and has no predecessor, so it is the entry point for the other tasks
        // of this stop.
        taskSBAnkunft   =  createTaskArrivedSB(jobId, abgeschickt, doc, itemNo, tourItemNo);
        tasks.add(taskSBAnkunft);

        final Task taskWarten;
        taskWarten  = createTaskWaiting(jobId, abgeschickt, jobStateId, doc, itemNo, tourItemNo);
        // Each task gets its own new predecessor list, so setting predecessors on one task never
        // changes the list held by another.
        ArrayList<String> ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskWarten.setPredecessors(ids);
        tasks.add(taskWarten);

        final Task taskAbweichung;
        // Unlike the waiting and complete builders, createTaskDeviation takes the tour item number
        // before the item number. The arguments here follow that order.
        taskAbweichung  = createTaskDeviation(jobId, abgeschickt, doc, tourItemNo, itemNo);
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskAbweichung.setPredecessors(ids);
        tasks.add(taskAbweichung);

        final Task taskKundenStandort;
        // The leave customer task uses the same argument order as deviation: tour item number
        // first, then item number.
        taskKundenStandort  = createTaskLeaveCustomer(jobId, abgeschickt, doc, tourItemNo, itemNo);
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskKundenStandort.setPredecessors(ids);
        tasks.add(taskKundenStandort);

        // With withWeight false, the complete task's checklist holds only the picture item. Its
        // ack document therefore carries at most the picture ids and no positional fields.
        final boolean withWeight = false;
        final Task taskComplete;
        taskComplete = createTaskComplete(jobId, abgeschickt, withWeight, doc, itemNo, tourItemNo);
        // For job type 20, complete depends on leave customer rather than on arrival, which gives
        // the chain arrival, then leave customer, then complete.
        ids = new ArrayList<>(); ids.add(taskKundenStandort.getUniqueId());
        taskComplete.setPredecessors(ids);
        tasks.add(taskComplete);
        // The button text is set after the task has been added; the list holds the same Task
        // object, so the change is still visible through it.
        taskComplete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);

        // The subtype is shown twice: as the stop's subtype and, HTML-encoded, as the heading of
        // noteHtml.
        String subType = doc.findValueAsString("DocTp/27_33","");
        // Uses this class's override of createStopName, so the name is built from the tpItemNo
        // value of the job document.
        final String name           = createStopName(doc,"DocTp", "tpItemNo");
        final String companyName    = doc.findValueAsString("DocTp/171","");
        final String street         = doc.findValueAsString("DocTp/172","");
        final String country        = doc.findValueAsString("DocTp/174","");
        final String zip            = doc.findValueAsString("DocTp/175","");
        final String city           = doc.findValueAsString("DocTp/177","");

        final String contact        = doc.findValueAsString("DocTp/27_43","n/a");

        // The result is read as [0] latitude and [1] longitude when the stop's position is set
        // below.
        final Double[] coordinates  = parseLatLonFromTokens(doc,"DocTp/188", "DocTp/187");

        final String navCompany     = doc.findValueAsString("DocTp/165", "");
        final String navName        = doc.findValueAsString("DocTp/27_2", "");
        final String navName2       = doc.findValueAsString("DocTp/27_48", "");
        final String navStreet      = doc.findValueAsString("DocTp/166", "");
        final String navCountry     = doc.findValueAsString("DocTp/168", "");
        final String navCity        = doc.findValueAsString("DocTp/169", "");
        final String navZip         = doc.findValueAsString("DocTp/170", "");

        // Same kind of lat/lon pair as above, but for the extra navigation destination built at
        // the end.
        final Double[] navCoordinates = parseLatLonFromTokens(doc,"DocTp/185", "DocTp/183");

        final String customerCompanyName = doc.findValueAsString("DocTp/27_24", "");
        final String customerStreet      = doc.findValueAsString("DocTp/27_29", "");
        final String customerZIP         = doc.findValueAsString("DocTp/27_31", "");
        final String customerCity        = doc.findValueAsString("DocTp/27_28", "");

        final String qty    = doc.findValueAsString("DocTp/27_51","");
        final String size   = doc.findValueAsString("DocTp/27_52","");
        final String fractionSizeFilling   = doc.findValueAsString("DocTp/27_54","");
        final String fractionSizeFillingUnit   = doc.findValueAsString("DocTp/27_53","");
        final String fraction = doc.findValueAsString("DocTp/27_55","");
        final String priority = doc.findValueAsString("DocTp/27_56","");

        final String appointmentBegin = doc.findValueAsString("DocTp/178","");
        final String appointmentEnd   = doc.findValueAsString("DocTp/27_49","");


        // If priority is empty, priorityNote stays null and the icon resource stays 0, and both
        // are stored on the stop as they are.
        String priorityNote = null;
        int priorityIconResId = 0;
        if (!StringUtils.isEmpty(priority))
        {
            priorityNote = TextUtils.htmlEncode(priority);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        // True when either the filling value or its unit is present. Example: filling "3" with an
        // empty unit gives true, and the line rendered below reads " x 3<br>".
        final boolean hasFillingLevel = (StringUtils.isEmpty(fractionSizeFilling) && StringUtils.isEmpty(fractionSizeFillingUnit))?false:true;
        // Same rule for container size and quantity. Example: size "7" with an empty quantity adds
        // "7 x <br>" to the note.
        final boolean hasContainer = (StringUtils.isEmpty(size) && StringUtils.isEmpty(qty))?false:true;

        // The plain note feeds setNote and both extended HTML variants. The empty default means
        // the extended builders always receive a non-null string.
        final String note = doc.findValueAsString("DocTp/182","");
        // Builds the stop summary in this order: subtype heading, container line, filling line,
        // fraction, contact, scheduled start and end, then the customer block. Values from the
        // document pass through htmlEncode; mTitleColor and the string resources are inserted as
        // they are.
        String noteHtml = "<big><font color=\""+ mTitleColor +"\">"+TextUtils.htmlEncode(subType)+"</font></big><br><br>";
        noteHtml += (hasContainer? (TextUtils.htmlEncode(size)+" x "+TextUtils.htmlEncode(qty)+"<br>"):"");
        noteHtml += (hasFillingLevel? (TextUtils.htmlEncode(fractionSizeFillingUnit)+" x "+TextUtils.htmlEncode(fractionSizeFilling)+"<br>"):"");

        noteHtml += "<br>"+mContext.getString(R.string.scalabrin_fraction)+": "+TextUtils.htmlEncode(fraction)+"<br><br>";
        noteHtml += mContext.getString(R.string.scalabrin_contact_name)+": "+TextUtils.htmlEncode(contact)+"<br><br>";
        noteHtml += mContext.getString(R.string.job_scheduled_start)+": "+TextUtils.htmlEncode(appointmentBegin)+"<br>";
        noteHtml += mContext.getString(R.string.job_scheduled_end)+": "+TextUtils.htmlEncode(appointmentEnd)+"<br><br>";
        noteHtml += "<big><font color=\""+ mTitleColor +"\">"+mContext.getString(R.string.label_customer)+"</font></big><br><br>";
        noteHtml += "" + TextUtils.htmlEncode(customerCompanyName) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerStreet) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerZIP) +" " + TextUtils.htmlEncode(customerCity) + "";


        // Null when the note is empty; otherwise the whole note as HTML.
        String extendedNoteHtml = buildExtendedNoteHtml(note);

        // Null unless the note is longer than 150 characters; see buildExtendedNoteHtmlShort.
        String extendedNoteHtmlShort = buildExtendedNoteHtmlShort(note);


        // The context carries mCustomStopStatusChangeCallback, so every stop action on this stop
        // goes through that callback. Putting it under jobId replaces any earlier context stored
        // for the same job.
        final StopContext stopContext = new StopContext(mState ,Long.valueOf(jobId), tourUniqueId, jobtype, mCustomStopStatusChangeCallback, name);
        // For job type 20 this is the container-disposal reason list; see createProblemChecklist.
        stopContext.setProblemCheckList(createProblemChecklist(jobtype));
        mState.stopContexts.put(jobId, stopContext);

        // Planned times and ETAs are set to null for every stop of this type, and the phone list
        // is always empty.
        final TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        stop.setStopType(mContext.getString(R.string.scalabrin_container_disposal));
        stop.setStopSubType(subType);
        stop.setItemNo(name);
        stop.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        stop.setName(companyName);
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coordinates[0]);
        stop.setLng(coordinates[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setExtendedNoteHtml(extendedNoteHtml);
        stop.setExtendedNoteHtmlShort(extendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        // Unknown app state strings fall back to OPEN.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        // A stop can be paused only until ack code 6 appears in its history; code 6 is also the
        // ack of the leave customer task.
        stop.setPausable(abgeschickt.contains(6) ? false:true);

        stop.setPriorityIconResId(priorityIconResId);
        stop.setPriorityNote(priorityNote);
        // The problem button is shown and the complete button hidden, so the stop is finished
        // through its complete task.
        stop.problemButtonVisible = true;
        stop.bCompleteButtonVisible = false;

                                                                                        // navigation 2: disposer
        final NavDest navDest2 = new NavDest(StringUtils.isEmpty(navCompany) ? "":mContext.getString(R.string.scalabrin_disposer),
                                                navCompany+(StringUtils.isEmpty(navName) ? "":(" "+navName))+(StringUtils.isEmpty(navName2) ? "":(" "+navName2)),

                                                navStreet,
                                                                // city, zip, country
                                                navCity, navZip, navCountry, navCoordinates[0], navCoordinates[1], null);
        // The extra destination's title is empty unless navCompany is set. Its name joins
        // navCompany, navName and navName2 with single spaces, skipping empty parts, so "A", "",
        // "B" gives "A B". It is attached only when containsData reports content; otherwise null
        // is stored.
        stop.setAdditionalNavDest( !navDest2.containsData() ? null : navDest2 );

        // Linking the stop back to its context lets the REPORT_PROBLEM branch of the status
        // callback read the stop's item number.
        stopContext.setStop(stop);

        return stop;
    }

    /**
     * Builds a job type 21 stop. It reads the same document fields and builds the same five tasks
     * as job type 20, with two differences: the stop type text, and the complete task depending on
     * arrival rather than on leave customer.
     */
    private TourStop createTourStopForJobtyp21(int sortOrder, FvDataList doc, FvDataList historyDoc, String tourUniqueId, int jobtype, String tourItemNo) throws FvDataException {

        // As for job type 20, this feature string must parse as a long, and it is used as the stop
        // id and as the key in mState.
        final String jobId          = doc.getFeature();
        final String jobStateId     = doc.getItemOrThrow("tpStateID").getValue();
        final String appState       = doc.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        // History-derived ack codes; a code in this set makes the matching task start in its
        // finished state and get an empty checklist.
        final Set<Integer> abgeschickt    = getAcksThatAreAlreadySent(historyDoc);
        final String itemNo         = doc.findValueAsString("tpItemNo", "n/a");

        final ArrayList<Task> tasks = new ArrayList<>();

        final Task taskSBAnkunft;
        taskSBAnkunft   =  createTaskArrivedSB(jobId, abgeschickt, doc, itemNo, tourItemNo);
        tasks.add(taskSBAnkunft);

        final Task taskWarten;
        // Waiting starts with the begin or end label depending on acks and jobStateId; see
        // createTaskWaiting.
        taskWarten  = createTaskWaiting(jobId, abgeschickt, jobStateId, doc, itemNo, tourItemNo);
        ArrayList<String> ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskWarten.setPredecessors(ids);
        tasks.add(taskWarten);

        final Task taskAbweichung;
        // Deviation is optional (not compulsory) and only requires arrival first.
        taskAbweichung  = createTaskDeviation(jobId, abgeschickt, doc, tourItemNo, itemNo);
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskAbweichung.setPredecessors(ids);
        tasks.add(taskAbweichung);

        final Task taskKundenStandort;
        taskKundenStandort  = createTaskLeaveCustomer(jobId, abgeschickt, doc, tourItemNo, itemNo);
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskKundenStandort.setPredecessors(ids);
        tasks.add(taskKundenStandort);

        final boolean withWeight = false;
        final Task taskComplete;
        taskComplete = createTaskComplete(jobId, abgeschickt, withWeight, doc, itemNo, tourItemNo);
        // Here complete only needs arrival, so for job type 21 leave customer and complete can be
        // confirmed in either order.
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskComplete.setPredecessors(ids);
        tasks.add(taskComplete);
        taskComplete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);

        String subType = doc.findValueAsString("DocTp/27_33","");
        final String name           = createStopName(doc,"DocTp", "tpItemNo");
        final String companyName    = doc.findValueAsString("DocTp/171","");
        final String street         = doc.findValueAsString("DocTp/172","");
        final String country        = doc.findValueAsString("DocTp/174","");
        final String zip            = doc.findValueAsString("DocTp/175","");
        final String city           = doc.findValueAsString("DocTp/177","");

        final String contact        = doc.findValueAsString("DocTp/27_43","n/a");

        final Double[] coordinates  = parseLatLonFromTokens(doc,"DocTp/188", "DocTp/187");

        final String navCompany     = doc.findValueAsString("DocTp/165", "");
        final String navName        = doc.findValueAsString("DocTp/27_2", "");
        final String navName2       = doc.findValueAsString("DocTp/27_48", "");
        final String navStreet      = doc.findValueAsString("DocTp/166", "");
        final String navCountry     = doc.findValueAsString("DocTp/168", "");
        final String navCity        = doc.findValueAsString("DocTp/169", "");
        final String navZip         = doc.findValueAsString("DocTp/170", "");

        final Double[] navCoordinates = parseLatLonFromTokens(doc,"DocTp/185", "DocTp/183");

        final String customerCompanyName = doc.findValueAsString("DocTp/27_24", "");
        final String customerStreet      = doc.findValueAsString("DocTp/27_29", "");
        final String customerZIP         = doc.findValueAsString("DocTp/27_31", "");
        final String customerCity        = doc.findValueAsString("DocTp/27_28", "");

        final String qty    = doc.findValueAsString("DocTp/27_51","");
        final String size   = doc.findValueAsString("DocTp/27_52","");
        final String fractionSizeFilling   = doc.findValueAsString("DocTp/27_54","");
        final String fractionSizeFillingUnit   = doc.findValueAsString("DocTp/27_53","");
        final String fraction = doc.findValueAsString("DocTp/27_55","");
        final String priority = doc.findValueAsString("DocTp/27_56","");

        final String appointmentBegin = doc.findValueAsString("DocTp/178","");
        final String appointmentEnd   = doc.findValueAsString("DocTp/27_49","");


        String priorityNote = null;
        int priorityIconResId = 0;
        if (!StringUtils.isEmpty(priority))
        {
            priorityNote = TextUtils.htmlEncode(priority);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        // Each flag turns on its line in noteHtml when at least one of its two values is present.
        final boolean hasFillingLevel = (StringUtils.isEmpty(fractionSizeFilling) && StringUtils.isEmpty(fractionSizeFillingUnit))?false:true;
        final boolean hasContainer = (StringUtils.isEmpty(size) && StringUtils.isEmpty(qty))?false:true;

        final String note = doc.findValueAsString("DocTp/182","");
        // Same summary layout as job type 20: subtype heading, quantities, fraction, contact,
        // schedule and customer block.
        String noteHtml = "<big><font color=\""+ mTitleColor +"\">"+TextUtils.htmlEncode(subType)+"</font></big><br><br>";
        noteHtml += (hasContainer? (TextUtils.htmlEncode(size)+" x "+TextUtils.htmlEncode(qty)+"<br>"):"");
        noteHtml += (hasFillingLevel? (TextUtils.htmlEncode(fractionSizeFillingUnit)+" x "+TextUtils.htmlEncode(fractionSizeFilling)+"<br>"):"");

        noteHtml += "<br>"+mContext.getString(R.string.scalabrin_fraction)+": "+TextUtils.htmlEncode(fraction)+"<br><br>";
        noteHtml += mContext.getString(R.string.scalabrin_contact_name)+": "+TextUtils.htmlEncode(contact)+"<br><br>";
        noteHtml += mContext.getString(R.string.job_scheduled_start)+": "+TextUtils.htmlEncode(appointmentBegin)+"<br>";
        noteHtml += mContext.getString(R.string.job_scheduled_end)+": "+TextUtils.htmlEncode(appointmentEnd)+"<br><br>";
        noteHtml += "<big><font color=\""+ mTitleColor +"\">"+mContext.getString(R.string.label_customer)+"</font></big><br><br>";
        noteHtml += "" + TextUtils.htmlEncode(customerCompanyName) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerStreet) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerZIP) +" " + TextUtils.htmlEncode(customerCity) + "";


        String extendedNoteHtml = buildExtendedNoteHtml(note);

        String extendedNoteHtmlShort = buildExtendedNoteHtmlShort(note);


        // Registered under the job id in the shared state before the stop exists; the stop is
        // attached to it at the end of this method.
        final StopContext stopContext = new StopContext(mState ,Long.valueOf(jobId), tourUniqueId, jobtype, mCustomStopStatusChangeCallback, name);
        // Job type 21 gets the same reason list as 20, the container-disposal one.
        stopContext.setProblemCheckList(createProblemChecklist(jobtype));
        mState.stopContexts.put(jobId, stopContext);

        final TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        // The only stop field set differently from job type 20 is this type label.
        stop.setStopType(mContext.getString(R.string.scalabrin_export_container));
        stop.setStopSubType(subType);
        stop.setItemNo(name);
        stop.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        stop.setName(companyName);
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coordinates[0]);
        stop.setLng(coordinates[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setExtendedNoteHtml(extendedNoteHtml);
        stop.setExtendedNoteHtmlShort(extendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        // Pausability uses the same ack-6 rule as for job type 20.
        stop.setPausable(abgeschickt.contains(6) ? false:true);

        stop.setPriorityIconResId(priorityIconResId);
        stop.setPriorityNote(priorityNote);
        stop.problemButtonVisible = true;
        stop.bCompleteButtonVisible = false;

                                                                                        // navigation 2: disposer
        final NavDest navDest2 = new NavDest(StringUtils.isEmpty(navCompany) ? "":mContext.getString(R.string.scalabrin_disposer),
                                                navCompany+(StringUtils.isEmpty(navName) ? "":(" "+navName))+(StringUtils.isEmpty(navName2) ? "":(" "+navName2)),

                                                navStreet,
                                                                // city, zip, country
                                                navCity, navZip, navCountry, navCoordinates[0], navCoordinates[1], null);
        // As for job type 20, a second destination with no data is stored as null.
        stop.setAdditionalNavDest( !navDest2.containsData() ? null : navDest2 );

        stopContext.setStop(stop);

        return stop;
    }

    /**
     * Builds a job type 33 stop with only three tasks: arrival, waiting and complete. Waiting and
     * complete both require arrival. The complete checklist includes weight fields, and the
     * problem checklist uses the emptying-order reason list.
     */
    private TourStop createTourStopForJobtyp33(int sortOrder, FvDataList doc, FvDataList historyDoc, String tourUniqueId, int jobtype, String tourItemNo) throws FvDataException {

        final String jobId          = doc.getFeature();
        final String jobStateId     = doc.getItemOrThrow("tpStateID").getValue();
        final String appState       = doc.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        // The acks from this stop's history decide the initial states of its three tasks.
        final Set<Integer> abgeschickt    = getAcksThatAreAlreadySent(historyDoc);
        final String itemNo         = doc.findValueAsString("tpItemNo", "n/a");

        final ArrayList<Task> tasks = new ArrayList<>();

        final Task taskSBAnkunft;
        taskSBAnkunft   =  createTaskArrivedSB(jobId, abgeschickt, doc, itemNo, tourItemNo);
        tasks.add(taskSBAnkunft);

        final Task taskWarten;
        taskWarten  = createTaskWaiting(jobId, abgeschickt, jobStateId, doc, itemNo, tourItemNo);
        ArrayList<String> ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskWarten.setPredecessors(ids);
        tasks.add(taskWarten);

        // With withWeight true, the complete checklist has weight, number, additional empties,
        // note, name, signature and picture, and the weight item is compulsory.
        final boolean withWeight = true;
        final Task taskComplete;
        taskComplete = createTaskComplete(jobId, abgeschickt, withWeight, doc, itemNo, tourItemNo);
        // Complete only needs arrival; job type 33 has no leave customer task to depend on.
        ids = new ArrayList<>(); ids.add(taskSBAnkunft.getUniqueId());
        taskComplete.setPredecessors(ids);
        tasks.add(taskComplete);
        taskComplete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);

        String subType = doc.findValueAsString("DocTp/27_33","");
        final String name           = createStopName(doc,"DocTp", "tpItemNo");
        final String companyName    = doc.findValueAsString("DocTp/171","");
        final String street         = doc.findValueAsString("DocTp/172","");
        final String country        = doc.findValueAsString("DocTp/174","");
        final String zip            = doc.findValueAsString("DocTp/175","");
        final String city           = doc.findValueAsString("DocTp/177","");

        final String contact        = doc.findValueAsString("DocTp/27_43","n/a");

        final Double[] coordinates  = parseLatLonFromTokens(doc,"DocTp/188", "DocTp/187");

        final String navCompany     = doc.findValueAsString("DocTp/165", "");
        final String navName        = doc.findValueAsString("DocTp/27_2", "");
        final String navName2       = doc.findValueAsString("DocTp/27_48", "");
        final String navStreet      = doc.findValueAsString("DocTp/166", "");
        final String navCountry     = doc.findValueAsString("DocTp/168", "");
        final String navCity        = doc.findValueAsString("DocTp/169", "");
        final String navZip         = doc.findValueAsString("DocTp/170", "");

        final Double[] navCoordinates = parseLatLonFromTokens(doc,"DocTp/185", "DocTp/183");

        final String customerCompanyName = doc.findValueAsString("DocTp/27_24", "");
        final String customerStreet      = doc.findValueAsString("DocTp/27_29", "");
        final String customerZIP         = doc.findValueAsString("DocTp/27_31", "");
        final String customerCity        = doc.findValueAsString("DocTp/27_28", "");

        final String qty    = doc.findValueAsString("DocTp/27_51","");
        final String size   = doc.findValueAsString("DocTp/27_52","");
        final String fractionSizeFilling   = doc.findValueAsString("DocTp/27_54","");
        final String fractionSizeFillingUnit   = doc.findValueAsString("DocTp/27_53","");
        final String fraction = doc.findValueAsString("DocTp/27_55","");
        final String priority = doc.findValueAsString("DocTp/27_56","");

        final String appointmentBegin = doc.findValueAsString("DocTp/178","");
        final String appointmentEnd   = doc.findValueAsString("DocTp/27_49","");


        String priorityNote = null;
        int priorityIconResId = 0;
        if (!StringUtils.isEmpty(priority))
        {
            priorityNote = TextUtils.htmlEncode(priority);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        // Same presence rule as the other job types: either value alone is enough to print its
        // line.
        final boolean hasFillingLevel = (StringUtils.isEmpty(fractionSizeFilling) && StringUtils.isEmpty(fractionSizeFillingUnit))?false:true;
        final boolean hasContainer = (StringUtils.isEmpty(size) && StringUtils.isEmpty(qty))?false:true;

        final String note = doc.findValueAsString("DocTp/182","");
        // The summary has the same layout for all three job types; only the task set and the stop
        // type label differ.
        String noteHtml = "<big><font color=\""+ mTitleColor +"\">"+TextUtils.htmlEncode(subType)+"</font></big><br><br>";
        noteHtml += (hasContainer? (TextUtils.htmlEncode(size)+" x "+TextUtils.htmlEncode(qty)+"<br>"):"");
        noteHtml += (hasFillingLevel? (TextUtils.htmlEncode(fractionSizeFillingUnit)+" x "+TextUtils.htmlEncode(fractionSizeFilling)+"<br>"):"");

        noteHtml += "<br>"+mContext.getString(R.string.scalabrin_fraction)+": "+TextUtils.htmlEncode(fraction)+"<br><br>";
        noteHtml += mContext.getString(R.string.scalabrin_contact_name)+": "+TextUtils.htmlEncode(contact)+"<br><br>";
        noteHtml += mContext.getString(R.string.job_scheduled_start)+": "+TextUtils.htmlEncode(appointmentBegin)+"<br>";
        noteHtml += mContext.getString(R.string.job_scheduled_end)+": "+TextUtils.htmlEncode(appointmentEnd)+"<br><br>";
        noteHtml += "<big><font color=\""+ mTitleColor +"\">"+mContext.getString(R.string.label_customer)+"</font></big><br><br>";
        noteHtml += "" + TextUtils.htmlEncode(customerCompanyName) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerStreet) +"<br>";
        noteHtml += "" + TextUtils.htmlEncode(customerZIP) +" " + TextUtils.htmlEncode(customerCity) + "";


        String extendedNoteHtml = buildExtendedNoteHtml(note);

        String extendedNoteHtmlShort = buildExtendedNoteHtmlShort(note);


        final StopContext stopContext = new StopContext(mState ,Long.valueOf(jobId), tourUniqueId, jobtype, mCustomStopStatusChangeCallback, name);
        // For job type 33, createProblemChecklist picks the emptying-order list.
        stopContext.setProblemCheckList(createProblemChecklist(jobtype));
        mState.stopContexts.put(jobId, stopContext);

        final TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        // Stop type label for job type 33.
        stop.setStopType(mContext.getString(R.string.scalabrin_emptying_order));
        stop.setStopSubType(subType);
        stop.setItemNo(name);
        stop.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        stop.setName(companyName);
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coordinates[0]);
        stop.setLng(coordinates[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setExtendedNoteHtml(extendedNoteHtml);
        stop.setExtendedNoteHtmlShort(extendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        // Pausability follows the same ack-6 rule as the other job types.
        stop.setPausable(abgeschickt.contains(6) ? false:true);

        stop.setPriorityIconResId(priorityIconResId);
        stop.setPriorityNote(priorityNote);
        stop.problemButtonVisible = true;
        stop.bCompleteButtonVisible = false;

                                                                                        // navigation 2: disposer
        final NavDest navDest2 = new NavDest(StringUtils.isEmpty(navCompany) ? "":mContext.getString(R.string.scalabrin_disposer),
                                                navCompany+(StringUtils.isEmpty(navName) ? "":(" "+navName))+(StringUtils.isEmpty(navName2) ? "":(" "+navName2)),

                                                navStreet,
                                                                // city, zip, country
                                                navCity, navZip, navCountry, navCoordinates[0], navCoordinates[1], null);
        // The second navigation destination is built the same way as for types 20 and 21.
        stop.setAdditionalNavDest( !navDest2.containsData() ? null : navDest2 );

        stopContext.setStop(stop);

        return stop;
    }


    /**
     * Returns null for an empty note. Otherwise it returns a heading, then the HTML-encoded note
     * with each newline turned into "<br>". A trailing "<br>" is added only when the note is at
     * most 150 characters long. Example: "a\nb" gives the heading, then "a<br>b<br>".
     */
    private String buildExtendedNoteHtml(String note)
    {
        String extNoteHtml = null;
        if(!StringUtils.isEmpty(note))
        {
            extNoteHtml = "<big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.scalabrin_job_description) + "</font></big>" + " <br>" + " <br>" +
                    TextUtils.htmlEncode(note).replace("\n", "<br>") + ((note.length() > 150||note.length()<=0) ? "" : "<br>");
        }
        return extNoteHtml;
    }

    /**
     * Only notes longer than 150 characters get a short form; for shorter notes the method returns
     * null. The caller must pass a non-null note; the stop builders pass the field value with an
     * empty default.
     */
    private String buildExtendedNoteHtmlShort(String note)
    {
        String extNoteHtmlShort = null;
        if(note.length() > 150)
        {
            // The note is cut before it is HTML-encoded, so an entity such as "&amp;" can never be
            // split. Example: a 200-character note keeps its first 150 characters and gets " ..."
            // appended.
            String shortNoteStr = note.substring(0, 150) + " ...";

            extNoteHtmlShort = "<big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.scalabrin_job_description) + "</font></big>" + " <br>" + " <br>" +
                    TextUtils.htmlEncode(shortNoteStr).replace("\n", "<br>") + "<br>";
        }
        return extNoteHtmlShort;
    }


    /**
     * Builds a tour name from an item-number value and the value at "<prefix>/188". A null key
     * means "ItemNo", and a null prefix means "Doc". createTour passes "DocTour" and "tourItemNo",
     * so it reads "tourItemNo" and "DocTour/188". Returns null for a null list.
     */
    @Override
    public String createTourName(FvDataList tour, String pathPrefix, String patioNrKey )
    {
        String result = null;
        if( tour != null )
        {
            String patioId = tour.findValueAsString( patioNrKey==null ? "ItemNo":patioNrKey, "" );
            String description = tour.findValueAsString( (pathPrefix==null ? "Doc":pathPrefix)+"/188", "" );
            result = RendererUtils.createTourName(patioId, description, true);
        }
        return result;
    }

    /**
     * Stop name from the value at tpItemKey, or at "ItemNo" when the key is null. The value is
     * "n/a" when the key is absent. The list is read directly with getValueAsString, not through a
     * path search. Returns null for a null list.
     */
    @Override
    public String createStopName(FvDataList tour, String pathPrefix, String tpItemKey)
    {
        String result = null;
        if( tour != null )
        {
            String stopNo = tour.getValueAsString( tpItemKey==null ? "ItemNo":tpItemKey, "n/a");
            result = RendererUtils.createStopName( stopNo, null, true );
        }
        return result;
    }
    /**
     * Ack document for the arrival task. It returns null when the picked checklist is null or
     * empty, so no document is produced. A "note" item sets field 171, and a "picture" item
     * uploads its files and sets field 179. Whenever files were uploaded, attachment metadata is
     * sent and "extEventTime" is added next to the "Doc" entry.
     */
    AckDocumentFormatter mAckDocumentFormatterArrived = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            // pickChecklist2Use chooses among the normal, start and problem checklists; only its
            // result decides whether this formatter returns null.
            final ArrayList<ChecklistItem> usedChecklist = pickChecklist2Use( checklist, startChecklist, problemChecklist, jobtyp);

            if (usedChecklist == null || usedChecklist.isEmpty()) return null;

            String comment = null;
            String imageIDs = null;
            List<Attachment> attachments = null;
            final FvDataList doc = new FvDataList("Doc");

            // The file send manager is looked up as the runtime component "FiSeMgr". If it is
            // absent, every picture item is skipped and only the note is reported.
            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            // The loop walks the checklist argument itself. The last non-empty note wins, and an
            // empty note leaves the earlier value unchanged.
            for (ChecklistItem checklistItem : checklist) {
                if (checklistItem.getUniqueId().endsWith("note")) {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        comment = checklistItem.getValue();
                }
                else if (checklistItem.getUniqueId().endsWith("picture")
                        && !TextUtils.isEmpty(checklistItem.getRefId())
                        && sendMgr != null)
                {
                    // sendFiles is given the item's reference id and returns the server file
                    // names. An empty result leaves imageIDs and attachments unchanged.
                    List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                    if (!serverFilenames.isEmpty())
                    {
                        imageIDs = "";
                        // At most three names are joined with ";". Example: [a, b, c, d] gives
                        // "a;b;c", and [a] gives "a". All returned names still go into the
                        // attachments.
                        for (int i = 0; i< 3 && serverFilenames.size() > i; ++i)
                        {
                            imageIDs += (i == 0 ? "" : ";") + serverFilenames.get(i);
                        }

                        // The previous attachment list is passed in, and the returned list
                        // replaces it for the metadata call below.
                        attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments,
                                serverFilenames,
                                "Foto",
                                Attachment.attachmentType.photo,
                                Attachment.attachmentFileType.jpg);
                    }
                }
            }

            // Fields are inserted only when a value exists, so an arrival without a note or
            // pictures yields an empty "Doc".
            if (comment != null)
            {
                doc.insertItem(new FvDataString("171", comment));
            }
            if (imageIDs != null)
            {
                doc.insertItem(new FvDataString("179", imageIDs));
            }

            // The "Doc" list is wrapped in "DocsList". The tour task callbacks in createTour look
            // up "Doc" inside this wrapper.
            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            if (attachments != null)
            {
                // Event time in whole seconds. Example: 12345678 ms gives "12345". The same string
                // goes both into the metadata message and into the returned document, so the two
                // match.
                long curTimeStamp = new Date().getTime() / 1000;
                String extEventTime = Long.toString(curTimeStamp);
                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments);
                // "extEventTime" is placed beside "Doc", not inside it, so callers read it
                // separately and pass it on with the ack.
                docAsItem.insertItem(new FvDataString( "extEventTime", extEventTime));
            }

            return docAsItem;
        }
    };

    /**
     * Ack document for the waiting task. Unlike the arrival formatter, it walks the checklist
     * returned by pickChecklist2Use, which for waiting is normally the start checklist set in
     * createTaskContextWaiting. Its fields are 170 for the abort reason, 171 for the note and 179
     * for up to three picture ids.
     */
    AckDocumentFormatter mAckDocumentFormatterWaiting = new AckDocumentFormatter()
    {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            final ArrayList<ChecklistItem> usedChecklist = pickChecklist2Use(checklist, startChecklist, problemChecklist, jobtyp);

            if (usedChecklist == null || usedChecklist.isEmpty()) return  null;

            final FvDataList doc = new FvDataList("Doc");

            String abortReason = null;
            String note = null;
            String imageIDs = null;
            List<Attachment> attachments = null;

            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            for (ChecklistItem checklistItem : usedChecklist)
            {
                // Only an "abortReason" item of type DROPDOWN is parsed for a reason; an item with
                // that suffix but another type matches none of the branches.
                if (checklistItem.getUniqueId().endsWith("abortReason")
                        && checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN)
                {
                    // The dropdown value is a comma-separated list of its options, and the chosen
                    // entry ends with "*". Example: "A,B*,C" gives "B". If no entry is starred,
                    // the reason stays null and field 170 is left out; if several are starred, the
                    // last one wins.
                    String[] values = checklistItem.getValue().split(",");

                    for (String value:values)
                    {
                        if (value.endsWith("*"))
                            abortReason = value.substring(0, value.length()-1);
                    }
                }
                else if (checklistItem.getUniqueId().endsWith("note"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        note = checklistItem.getValue();
                }
                else if (checklistItem.getUniqueId().endsWith("picture")
                        && !TextUtils.isEmpty(checklistItem.getRefId())
                        && sendMgr != null) {
                    List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                    if (!serverFilenames.isEmpty()) {
                        imageIDs = "";
                        for (int i = 0; i< 3 && serverFilenames.size() > i; ++i) {
                            imageIDs += (i == 0 ? "" : ";") + serverFilenames.get(i);
                        }

                        attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments,
                                serverFilenames,
                                "Foto",
                                Attachment.attachmentType.photo,
                                Attachment.attachmentFileType.jpg);
                    }
                }
            }
            // Reason, note and pictures map to 170, 171 and 179; each field appears only when its
            // value was found.
            if (abortReason != null)
            {
                doc.insertItem(new FvDataString("170", abortReason));
            }
            if (note != null)
            {
                doc.insertItem(new FvDataString("171", note));
            }
            if (imageIDs != null)
            {
                doc.insertItem(new FvDataString("179", imageIDs));
            }

            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            // Same attachment metadata step as the arrival formatter; it runs only when at least
            // one upload returned file names.
            if (attachments != null)
            {
                long curTimeStamp = new Date().getTime() / 1000;
                String extEventTime = Long.toString(curTimeStamp);
                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments);
                docAsItem.insertItem(new FvDataString( "extEventTime", extEventTime));
            }

            return docAsItem;
        }
    };

    /**
     * Ack document for the deviation task. The "deviationContainerType" value goes to 170,
     * "deviationFraction" to 171 and up to three picture ids to 179. Empty text values are
     * ignored, and null is returned when the picked checklist is null or empty.
     */
    AckDocumentFormatter mAckDocumentFormatterDeviation = new AckDocumentFormatter()
    {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            final ArrayList<ChecklistItem> usedChecklist = pickChecklist2Use(checklist, startChecklist, problemChecklist, jobtyp);

            if (usedChecklist == null || usedChecklist.isEmpty()) return  null;

            final FvDataList doc = new FvDataList("Doc");

            String deviationContainerType = null;
            String deviationFraction = null;
            String imageIDs = null;
            List<Attachment> attachments = null;


            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            for (ChecklistItem checklistItem : usedChecklist)
            {
                // Suffix checks run in order, and the first match decides how an item is handled.
                if (checklistItem.getUniqueId().endsWith("deviationContainerType"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                            deviationContainerType = checklistItem.getValue();
                }
                else if (checklistItem.getUniqueId().endsWith("deviationFraction"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        deviationFraction = checklistItem.getValue();
                }

                else if (checklistItem.getUniqueId().endsWith("picture")
                        && !TextUtils.isEmpty(checklistItem.getRefId())
                        && sendMgr != null) {
                    // Uploads happen while the ack document is built, so each confirmation sends
                    // the picture files again.
                    List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                    if (!serverFilenames.isEmpty()) {
                        imageIDs = "";
                        for (int i = 0; i< 3 && serverFilenames.size() > i; ++i) {
                            imageIDs += (i == 0 ? "" : ";") + serverFilenames.get(i);
                        }

                        attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments,
                                serverFilenames,
                                "Foto",
                                Attachment.attachmentType.photo,
                                Attachment.attachmentFileType.jpg);
                    }
                }
            }
            // An empty "Doc" is still returned, wrapped, when no field was filled; only a null or
            // empty checklist yields null.
            if (deviationContainerType != null)
            {
                doc.insertItem(new FvDataString("170", deviationContainerType));
            }
            if (deviationFraction != null)
            {
                doc.insertItem(new FvDataString("171", deviationFraction));
            }
            if (imageIDs != null)
            {
                doc.insertItem(new FvDataString("179", imageIDs));
            }

            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            if (attachments != null)
            {
                long curTimeStamp = new Date().getTime() / 1000;
                String extEventTime = Long.toString(curTimeStamp);
                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments);
                docAsItem.insertItem(new FvDataString( "extEventTime", extEventTime));
            }

            return docAsItem;
        }
    };

    /**
     * Ack document for the leave customer task. Container goes to 170, note to 171, name to 175
     * and the signature's server file name to 177. This task has no picture item, and signature
     * uploads are attached with the label "Unterschrift" as PNG signatures.
     */
    AckDocumentFormatter mAckDocumentFormatterLeave = new AckDocumentFormatter()
    {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            final ArrayList<ChecklistItem> usedChecklist = pickChecklist2Use( checklist, startChecklist, problemChecklist, jobtyp );

            if (usedChecklist == null || usedChecklist.isEmpty()) return  null;

            final FvDataList doc = new FvDataList("Doc");

            String container= null;
            String note = null;
            String name = null;
            String sigID = null;
            List<Attachment> attachments = null;

            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            for (ChecklistItem checklistItem : usedChecklist)
            {
                // Branch order matters for ids that could match more than one suffix: "container"
                // is tested first, then "note", "name" and "signature".
                if (checklistItem.getUniqueId().endsWith("container"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        container = checklistItem.getValue();
                }
                else if (checklistItem.getUniqueId().endsWith("note"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        note = checklistItem.getValue();
                }
                else if (checklistItem.getUniqueId().endsWith("name"))
                {
                    if (!StringUtils.isEmpty(checklistItem.getValue()))
                        name = checklistItem.getValue();
                }

                else if (checklistItem.getUniqueId().endsWith("signature")
                        && !TextUtils.isEmpty(checklistItem.getRefId())
                        && !TextUtils.isEmpty(checklistItem.getRefId())
                        && sendMgr != null) {
                    List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                    if (!serverFilenames.isEmpty()) {
                        // Only the first returned server name is stored in field 177, while all
                        // returned names go into the attachment metadata.
                        sigID = serverFilenames.get(0);
                        attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, serverFilenames, "Unterschrift",
                                Attachment.attachmentType.signature,
                                Attachment.attachmentFileType.png);
                    }
                }
            }

            if (container != null)
            {
                doc.insertItem(new FvDataString("170", container));
            }

            if (note != null)
            {
                doc.insertItem(new FvDataString("171", note));
            }

            if (name != null)
            {
                doc.insertItem(new FvDataString("175", name));
            }

            if (sigID != null)
            {
                doc.insertItem(new FvDataString("177", sigID));
            }


            // As in the other formatters, the field list is wrapped in "DocsList" and the event
            // time sits beside it.
            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            if (attachments != null)
            {
                long curTimeStamp = new Date().getTime() / 1000;
                String extEventTime = Long.toString(curTimeStamp);
                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments);
                docAsItem.insertItem(new FvDataString( "extEventTime", extEventTime));
            }

            return docAsItem;
        }
    };

    /**
     * Ack document for the complete task. Pictures go to 179 and the signature to 177. Every other
     * item is mapped by its position to the next free name in sendFVNames. For the weighted
     * checklist this gives weight 170, number 171, additional empties 172, note 174 and name 175.
     * The loop walks the checklist argument.
     */
    AckDocumentFormatter mAckDocumentFormatterComplete = new AckDocumentFormatter()
    {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            final ArrayList<ChecklistItem> usedChecklist = pickChecklist2Use( checklist, startChecklist, problemChecklist, jobtyp );

            if (usedChecklist == null || usedChecklist.isEmpty()) return  null;

            final FvDataList doc = new FvDataList("Doc");

            // Positional field names; the order of items in createTaskContextComplete decides
            // which value lands in which field.
            String [] sendFVNames = {"170", "171", "172", "174", "175"};

            int i = 0;
            // Caps the positional mapping at the five names above; a sixth plain item is dropped.
            int maxCount = 5;

            String signatureServerFileName = null;
            List<Attachment> attachments = null;

            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            String imageIDs = null;

            for (ChecklistItem checklistItem : checklist) {
                if( checklistItem.getUniqueId().endsWith("picture"))
                {
                    if( !TextUtils.isEmpty(checklistItem.getRefId()) && sendMgr != null)
                    {
                        List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                        if( !serverFilenames.isEmpty() )
                        {
                            imageIDs = "";
                            // Same three-name limit as the other formatters. Example: [a, b] gives
                            // "a;b".
                            for( int k = 0; k < 3 && serverFilenames.size() > k; ++k ) {
                                imageIDs += (k == 0 ? "" : ";") + serverFilenames.get(k);
                            }

                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments,
                                    serverFilenames,
                                    "Foto",
                                    Attachment.attachmentType.photo,
                                    Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                else if( checklistItem.getUniqueId().endsWith("signature") )
                {
                    if( !TextUtils.isEmpty(checklistItem.getRefId()) && sendMgr != null)
                    {
                        List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                        if( !serverFilenames.isEmpty()) {
                            // The signature keeps only the first returned name, but all of them
                            // are attached.
                            signatureServerFileName = serverFilenames.get(0);

                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, serverFilenames, "Unterschrift",
                                    Attachment.attachmentType.signature,
                                    Attachment.attachmentFileType.png);
                        }
                    }
                }
                else
                {
                    final String value = checklistItem.getValue();
                    if( i<maxCount )
                    {
                        // i grows only when a value is written, so the fields stay contiguous: the
                        // first plain item always gets 170. A null value is sent as "".
                        doc.insertItem(new FvDataString(sendFVNames[i++], value != null ? value : ""));
                    }
                }
            }

            // Fixed fields are appended after the positional ones, signature first, then pictures.
            if( signatureServerFileName != null ) {
                doc.insertItem(new FvDataString( "177", signatureServerFileName));
            }
            if( imageIDs != null ) {
                doc.insertItem(new FvDataString( "179", imageIDs));
            }
            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            if( attachments != null )
            {
                // Seconds-based event time shared by the metadata message and the returned
                // document.
                long curTimeStamp = new Date().getTime()/1000;
                String extEventTime = Long.toString(curTimeStamp);

                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments );

                docAsItem.insertItem( new FvDataString( "extEventTime", extEventTime )  );
            }

            return docAsItem;
        }
    };

    /**
     * Every job type gets the same accept label on the arrival button.
     */
    @Override
    public int getArrivedButtonTxtStringResource(int jobtype )
    {
        return R.string.scalabrin_accept_job;
    }

    /**
     * Every job type gets the same reject label.
     */
    @Override
    public int getRejectButtonTxtStringResource(int jobtype )
    {
        return R.string.scalabrin_reject_job;
    }

    /**
     * Returns an empty list for every input, so this renderer reports no missing acks from arrival
     * and history data.
     */
    @Override
    protected List<Integer> getMissingAcksToSend( int ackArrived, Integer ackValue, Set<Integer> alreadySent )
    {
        return new ArrayList<>();
    }

    /**
     * Builds the whole tour for one view record. The "-1" jobs view becomes a plain job list, a
     * "TourModel" view becomes a real tour whose first model item holds the tour data and its
     * stops, and any other view gives a tour without stops. Returns null for an empty model and
     * for any exception not caught inside.
     */
    @Override
    public Tour createTour(FvDataList viewRec, ArrayList<ListItem> dataListItems) {
        try {

            Tour tour = new Tour();

            String viewName = viewRec.getValueAsString("ViewName", "");

            // Only the exact string "true" marks the model as empty.
            boolean emptyModel = viewRec.getValueAsString("EmptyModel", "false").equals("true");

            // Stop list of the jobs view. For "TourModel" it is replaced by the SubItems of the
            // model's first entry.
            FvDataList stopList = viewRec.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList historyList;
            try
            {
                // A missing history branch becomes an empty list, so per-stop history lookups
                // below always have a list to query.
                historyList = viewRec.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }
            catch(Exception ex)
            {
                historyList = new FvDataList("Empty");
            }
            FvDataList historyDoc = null;

            // Starts as OPEN and is replaced by the tour's own tourAppState when a tour model is
            // read.
            String appState     = TourRenderer.TourAppState.OPEN.name();

            Date startPlanned = null;
            int tourRejectButtonRes = 0;
            // 1 marks the jobs view. It decides between tour tasks and the fixed status values set
            // near the end.
            int jobsView = 0;

            int tourIstStatus = 0;


            // The jobs view gets id "-1", an empty tour item number and a resource name, and has
            // no tour tasks.
            if (viewName.equals(getTourViewName("-1")))
            {
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                jobsView = 1;
            }
            else if (viewName.equals("TourModel")) {
                if (emptyModel) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }

                try {
                    // The first model item is the tour record. If it is missing or of another
                    // type, the outer catch clears the stop list and the tour is returned without
                    // stops.
                    FvDataList stopListItem = (FvDataList) stopList.getItemAt(0);

                    tour.setUniqueId   (stopListItem.getFeature());
                    tour.setName       (createTourName(stopListItem, "DocTour", "tourItemNo"));
                    tour.setTourItemNo (stopListItem.getValueAsString("tourItemNo", ""));

                    appState = stopListItem.getValueAsString("tourAppState", appState);

                    // From here on the stops come from the tour record's SubItems, not from the
                    // model list.
                    stopList = stopListItem.getItem("SubItems", FvDataList.class);

                    try {
                        // A non-numeric tourStateID is logged and leaves the ack state at 0.
                        tourIstStatus = Integer.valueOf(stopListItem.getValueAsString("tourStateID", "0"));
                    }
                    catch( Exception ex ) {
                        Trace.e(TAG, "Could not get tour state", ex);
                    }
                    try {
                        // The reject button is offered only when the planned start lies in the
                        // past and on a different calendar day, compared as dd.MM.yyyy strings.
                        // Example: planned 23:00 the day before and now 01:00 gives different
                        // dates, so the button is shown; planned 06:00 and now 10:00 on the same
                        // day does not.
                        startPlanned = DateTimeUtils.parseMachineReadableDateTime(stopListItem.getValueAsString("tourStartDateTime", ""));
                        if (startPlanned != null)
                        {
                            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                            Date now = new Date();
                            // a tour planned for an earlier day may be rejected
                            if (now.getTime() > startPlanned.getTime()
                                    && !format.format(now).equals(format.format(startPlanned)))
                            {
                                tourRejectButtonRes = R.string.tour_reject_button;
                            }
                        }
                    }
                    catch ( Exception ex)
                    {
                        Trace.e(TAG, "Could not get tour start date", ex);
                    }
                }
                catch ( Exception ex )
                {
                    stopList = null;
                    Trace.e(TAG, "Unexpected Exception", ex);
                }
            } else {
                // Unknown view names end with no stops.
                stopList = null;
            }

            ArrayList<Task>     tasks = new ArrayList<>();
            ArrayList<TourStop> stops = new ArrayList<>();

            // Sort order starts at 1 and grows only for stops that were created, so skipped stops
            // leave no gaps. The tour end task later takes the next number after the increment.
            int i = 1;
            if( stopList != null ) {
                for( IFvData input : stopList ) {
                    if( input instanceof FvDataList ) {
                        FvDataList doc = (FvDataList)input;

                        final String tpJobtypIdStr  = doc.getValueAsString("tpJobtypID", "");
                        // Each stop's history is the child of the history list named after the
                        // stop's feature.
                        historyDoc = historyList.getItem(doc.getFeature(), FvDataList.class);
                        try {
                            // A non-numeric or empty tpJobtypID throws here and is caught below,
                            // so only that stop is skipped and the remaining stops are still
                            // built.
                            final int tpJobtypId  = Integer.valueOf(tpJobtypIdStr);
                            final TourStop stop = createTourStopForJobtyp(tpJobtypId, i, doc, historyDoc, tour.getUniqueId(), tour.getTourItemNo());
                            if (stop != null) {

                                // Button texts are filled in after creation, so they also apply to
                                // stops built by the superclass.
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(tpJobtypId);
                                stop.rejectedButtonTxtStrRes = getRejectButtonTxtStringResource(tpJobtypId);
                                stop.rejectedConfirmTxtStrRes = R.string.sclabrin_reject_stop_confirm;
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(tpJobtypId);

                                i++;
                                stops.add(stop);
                            }
                            else
                            {
                                Trace.w(TAG, "Unknown jobtyp: "+tpJobtypIdStr+" in stop:"+doc.getFeature() );
                            }
                        }
                        catch( Exception ex ) {
                            Trace.e( TAG, "Unable to create stop for: "+doc.getFeature(), ex );
                        }
                    }
                }
            }

            // Only real tours get tour-level state and tasks. The TourContext is stored under its
            // jobID as a string; the REPORT_PROBLEM callback looks it up by a stop's tourID to get
            // the tour number. A non-numeric tour id makes Integer.valueOf throw and the whole
            // method return null.
            if( jobsView==0 ){
                String tourIdText = tour.getTourItemNo();
                final TourContext tourContext = new TourContext(
                            Integer.valueOf(tour.getUniqueId()),
                            1,
                            15,
                            16,
                            tourIdText,
                            2 );
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // valueOf throws for an app state string that is not a TourAppState constant; the
                // outer catch then turns the whole tour into null.
                final TourRenderer.TourAppState tourAppState = TourRenderer.TourAppState.valueOf(appState);

                tour.setStatus( getUiStatus(tourAppState));
                tour.setAckState( tourIstStatus );
                tour.setAckStateText(getAckStateTextFromAppState(tourAppState));

                tour.setStartPlanned(startPlanned);
                // The planned end is set to the planned start; both are null when no start date
                // could be parsed.
                tour.setEndPlanned(startPlanned);

                // OPEN tours get a start task, REJECTED tours get no tour task, and every other
                // state gets an end task.
                if (tourAppState == TourRenderer.TourAppState.OPEN)
                {
                    final TaskContext startTaskContext = new TaskContext(mState, "TourStart", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int newState)
                        {
                            // When the start task changes state, the callback builds the ack
                            // document and uses its "Doc" child if there is one, or the document
                            // itself otherwise. Only state 3 sends anything: it stores the tour
                            // number text and sends the remaining acks with the STARTED app state.
                            // The event time comes from the document's "extEventTime" item, or is
                            // null.
                            FvDataList ackDoc = taskContext.createAckDocument(newState);

                            String extEventTime = null;
                            FvDataString eventTimeString = null;
                            FvDataList doc = null;

                            if (ackDoc != null)
                            {
                                if (ackDoc.findItem("Doc", FvDataList.class) != null)
                                    doc = ackDoc.findItem("Doc", FvDataList.class);
                                else
                                    doc = ackDoc;
                            }

                            if (ackDoc != null)
                            {
                                eventTimeString = ackDoc.findItem("extEventTime", FvDataString.class);
                            }

                            if (newState == 3)
                            {

                                setTourIdText2DataMgr(tourIdText);
                                sendAllMissingAcks(String.valueOf(taskContext.jobID)
                                        , String.valueOf(taskContext.ackCompleted)
                                        , doc
                                        , TourRenderer.TourAppState.STARTED.name()
                                        , eventTimeString != null ? eventTimeString.getValue() : extEventTime);
                            }
                            // The callback reports the tour's job id, narrowed to int.
                            return (int) taskContext.jobID;
                        }
                    }, 0, 1, 0, 0, mAckDocumentFormatter);

                    // Marked as a tour task. It has no problem checklist and is stored by task id
                    // so later state changes can find its context.
                    startTaskContext.isTourTask = true;
                    startTaskContext.setProblemCheckList(null);
                    mState.taskContexts.put(startTaskContext.getTaskId(), startTaskContext);
                    // The start task begins in state 1, must be confirmed, cannot report problems
                    // and is drawn as the accent task.
                    final Task startTask = startTaskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.start_tour), "", "");
                    startTask.setUniqueId(startTaskContext.getTaskId());
                    startTask.setCompulsory(true);
                    startTask.setSuppressProblems(true);
                    startTask.setAccentTask(true);
                    tour.setTourStartTask(startTask);

                    // 0 unless the earlier-day check above chose the reject label.
                    tour.setTourRejectButtonStringRes( tourRejectButtonRes );
                } else if (tourAppState != TourRenderer.TourAppState.REJECTED){
                    // When the end task reaches state 3 or 99, the callback first clears the
                    // stored tour and stop number texts. State 3 then sends the completed ack with
                    // COMPLETED; state 99 sends the error ack with COMPLETED_WITH_ERRORS. Any
                    // other state sends nothing.
                    final TaskContext endTaskContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext context, int newState) {
                            FvDataList ackDoc = context.createAckDocument(newState);

                            String extEventTime = null;
                            FvDataString eventTimeString= null;
                            FvDataList doc = null;

                            if( ackDoc != null ) {
                                doc = ackDoc.findItem("Doc", FvDataList.class) != null ? ackDoc.findItem("Doc", FvDataList.class) : ackDoc;
                            }

                            if( ackDoc != null )
                                eventTimeString = ackDoc.findItem("extEventTime", FvDataString.class);

                            if( newState == 3 )
                            {
                                setTourIdText2DataMgr("");
                                setStopIdText2DataMgr("");
                                sendAllMissingAcks(String.valueOf(context.jobID)
                                        , String.valueOf(context.ackCompleted)
                                        , doc
                                        , TourRenderer.TourAppState.COMPLETED.name()
                                        , eventTimeString != null ? eventTimeString.getValue() : extEventTime );
                            }
                            else if( newState == 99 )
                            {
                                setTourIdText2DataMgr("");
                                setStopIdText2DataMgr("");
                                sendAllMissingAcks(String.valueOf(context.jobID)
                                        , String.valueOf(context.ackErrors)
                                        , doc
                                        , TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name()
                                        , eventTimeString != null ? eventTimeString.getValue() : extEventTime );
                            }
                            return (int) context.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);
                    endTaskContext.isTourTask = true;
                    mState.taskContexts.put(endTaskContext.getTaskId(), endTaskContext);
                    // The end task is built directly instead of through createTask, so its fields,
                    // including the sort order after the last stop, are set one by one here.
                    final Task endTask = new Task();
                    endTask.setUniqueId(endTaskContext.getTaskId());
                    endTask.setCompulsory(false);
                    endTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                    endTask.setName(mContext.getString(R.string.tours_endtour));
                    endTask.setNote("");
                    endTask.setSortOrder(++i);
                    endTask.setType(9);
                    // The end task stays disabled while any stop is neither final nor deleted.
                    disableTourTask(endTask, stops);
                    tasks.add(endTask);

                    // The task state mirrors the tour: 3 for COMPLETED, 99 for
                    // COMPLETED_WITH_ERRORS, and 1 for anything else. Problems are suppressed only
                    // in the two finished states.
                    if( tourAppState == TourRenderer.TourAppState.COMPLETED) {
                        endTask.setState(3);
                        endTask.setSuppressProblems(true);
                    }
                    else if( tourAppState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        endTask.setState(99);
                        endTask.setSuppressProblems(true);
                    }
                    else {
                        endTask.setState(1);
                    }
                }
            }
            else
            {
                // The jobs view gets fixed values: status 100, ack state 1 and no state text.
                tour.setStatus(100);
                tour.setAckState( 1 );
                tour.setAckStateText( null );
            }

            tour.setStops(stops);
            tour.setTasks(tasks);
            tour.setShipments(new ArrayList<>());
            // The earliest start is set 1,000,000 ms, about 16.7 minutes, before now, so the start
            // lies in the past when the tour is built.
            tour.setStartEarliest( new Date(System.currentTimeMillis()-1000000) );

            // Runs last, after stops and tasks are set, because it receives the finished tour
            // together with the data list items.
            disableTourStart(tour, dataListItems);

            return tour;
        }
        catch (Exception ex)
        {
            Trace.e(TAG, "Unexpected Exception", ex);
        }
        return null;
    }

    /**
     * Disables the task, with an explanation string, as soon as one stop is neither in a final
     * state nor DELETED; otherwise it clears both. Example: stops [done, open] disable the task,
     * while [done, deleted] enable it. An empty stop list leaves the task enabled with resource 0.
     */
    public void disableTourTask(Task task, ArrayList<TourStop> stops) {

        for (TourStop stop : stops) {
            if (!stop.isInFinalState() && stop.getState() != TourStop.State.DELETED) {

                task.setTaskDisabled(true);
                task.setTaskDisabledStrRes(R.string.ccg_completestops_note);
                return;
            }

        }
        task.setTaskDisabled(false);
        task.setTaskDisabledStrRes(0);
    }

    /**
     * Maps job state ids to display text. "5" and "6" share the arrival label, and every id not
     * listed, such as "3", shows the "new" label.
     */
    @Override
    protected String jobStateToText(String jobStateId) {
        switch (jobStateId) {
            case "1":
                return mContext.getString(R.string.scalabrin_start_stop);
            case "2":
                return mContext.getString(R.string.rejected);
            case "5":
                return mContext.getString(R.string.scalabrin_arrival);
            case "6":
                return mContext.getString(R.string.scalabrin_arrival);
            case "9":
                return mContext.getString(R.string.scalabrin_leave_customer);
            case "10":
                return mContext.getString(R.string.scalabrin_deviation);
            case "11":
                return mContext.getString(R.string.scalabring_end_waiting_time);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    /**
     * Creates reject reason list for stops.
     *
     * @return reject reason list
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(int jobtyp) {

        // The prompt string comes first in both reason lists, so it is the first dropdown entry.
        final String pleaseSelectOption = mContext.getString(R.string.spinner_please_select_option);

        final String[] truckEmptyingOrderList = {pleaseSelectOption,
                                    "Verparkt",
                                    "Material vor Stellplatz",
                                    "Falsches Material",
                                    "Überladen/zu schwer",
                                    "Falscher Behältertyp/falsches Fahrzeug",
                                    "Kein Stellplatz vorhanden",
                                    "Kunde hat abbestellt",
                                    "Kein Geld vor Ort",
                                    "Falsche Uhrzeit/falscher Tag",
                                    "Behälter bereits abgeholt- nichts vor Ort",
                                    "Behälter nicht voll",
                                    "Türen lassen sich nicht verschließen",
                                    "Keiner mehr vor Ort",
                                    "Falsche Anschrift",
                                    "Anderer Grund"
        };

        final String[] truckContainerDisposalList = {pleaseSelectOption,
                                    "Verparkt",
                                    "Material vor Stellplatz",
                                    "Falsches Material",
                                    "In der Höhe überladen",
                                    "Überladen/zu schwer",
                                    "Falscher Behältertyp/falsches Fahrzeug",
                                    "Keine Stellgenehmigung",
                                    "Kein Stellplatz vorhanden",
                                    "Kunde hat abbestellt",
                                    "Kein Geld vor Ort",
                                    "Falsche Uhrzeit/falscher Tag",
                                    "Behälter bereits abgeholt- nichts vor Ort",
                                    "Behälter nicht voll",
                                    "Türen lassen sich nicht verschließen",
                                    "Keiner mehr vor Ort",
                                    "Falsche Anschrift",
                                    "Anderer Grund"
        };

        // Job types 20 and 21 get the disposal list, which has two entries more than the
        // emptying-order list used for 33.
        final String[] reasonList = (jobtyp != 20 && jobtyp != 21)
                ? (jobtyp == 33 ? truckEmptyingOrderList : null)
                : truckContainerDisposalList;

        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String reason = mContext.getString(R.string.reason);
        // The reasons are joined with commas, and the problem formatter later splits the value on
        // commas, so no reason may contain a comma. The reason item is compulsory; name, signature
        // and picture are optional.
        checklist.add(ChecklistItem.createDummy("abortReason", 0, reason, ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", reasonList), true));
        checklist.add(ChecklistItem.createDummy("name"      , 1, mContext.getString(R.string.name)    , ChecklistItem.ValueType.STRING , null, false));

        // A fresh reference id is made for each problem checklist; the signature and the picture
        // share it, with "_sig" and "_pho" appended.
        final String noRefId = StringUtils.createReferenceId();

        ChecklistItem signatureItem = ChecklistItem.createDummy("signature" , 2, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
                         signatureItem.setRefId(noRefId+"_sig");
        checklist.add(signatureItem);

        ChecklistItem pictureItem = ChecklistItem.createDummy("picture"   , 3  , mContext.getString(R.string.photo)    , ChecklistItem.ValueType.PICTURE,   null, false);
                         pictureItem.setRefId(noRefId+"_pho");
        checklist.add( pictureItem );

        return checklist;
    }

    /**
     * Every job type uses the same problem button text.
     */
    @Override
    public int getProblemButtonTxtStringResource(int jobtyp )
    {
        return R.string.tourstop_abort_button;
    }

    /**
     * Handles user actions on a stop. START sends ack "1" with STARTED and REJECT sends "2" with
     * REJECTED. PAUSE and RESUME send a SetAppState_REQ event with PAUSED or STARTED, COMPLETE
     * does nothing here, and REPORT_PROBLEM formats the problem checklist and sends ack "16" with
     * ERRORS. The callback returns the context's tourID as an integer.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext context, TourStop.Action action, TransactionManager stopMgr, IAppEventSender collector)
        {
            // All acks and events for this stop are keyed by the job id in string form.
            final String jobId =  String.valueOf(context.jobID);

            if (action == TourStop.Action.START)
                sendAllMissingAcks(jobId,
                        "1",
                        null,
                        TourStop.State.STARTED.name());
            else if (action == TourStop.Action.REJECT)
                sendAllMissingAcks(jobId,
                        "2",
                        null,
                        TourStop.State.REJECTED.name());
            else if (action == TourStop.Action.PAUSE)
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            else if (action == TourStop.Action.RESUME)
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            else if (action == TourStop.Action.COMPLETE)
            {

            } else if (action == TourStop.Action.REPORT_PROBLEM)
            {
                // The problem checklist filled in the UI is read back from the stop's context.
                final StopContext stopContextTmp = context;

                ArrayList<ChecklistItem> problemCheckList = stopContextTmp.getProblemChecklist();

                // The tour number comes from the TourContext that createTour stored; "n/a" is used
                // when the tour has none.
                TourContext tourContextTmp = mState.tourContexts.get(stopContextTmp.tourID);
                String tourNo = tourContextTmp != null ? tourContextTmp.tourIdText : "n/a";

                TourStop stopTmp = stopContextTmp.getStop();
                String stopName = stopTmp != null ? stopTmp.getItemNo() : "n/a";

                int jobtyp = 16;

                // The stop's problem checklist and the tour number are passed in. A null result,
                // from an empty checklist, means no problem ack is sent.
                FvDataList formattedAckItems = mAckDocumentFormatterStopProblem.createAckDocument(0, null, problemCheckList, null, tourNo, stopName, null, String.valueOf(jobtyp));

                if (formattedAckItems != null)
                {
                    FvDataString extEventTimeItem = null;

                    extEventTimeItem = formattedAckItems.findItem("extEventTime", FvDataString.class);
                    // Only the inner "Doc" list is sent with ack 16, together with the event time
                    // when attachments were uploaded.
                    sendAllMissingAcks( jobId,
                            "16",
                            formattedAckItems.findItem("Doc", FvDataList.class),
                            TourStop.State.ERRORS.name(),
                            extEventTimeItem != null ? extEventTimeItem.getValue() : null);
                }
            }
            return Integer.valueOf(context.tourID);
        }
    };

    /**
     * Builds the problem ack while walking the checklist, so fields appear in checklist order.
     * Signature goes to 172 and up to three picture ids to 174; the other items fill 170 and 171
     * by position. For the list from createProblemChecklist: abortReason "A,B*" gives 170 "B" and
     * name "X" gives 171 "X".
     */
    private final AckDocumentFormatter mAckDocumentFormatterStopProblem = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int jobtyp, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourNo, String patioNo, String stopRefIdRoot, String stopName)
        {
            FvDataList docAsItem = null;

            if (problemChecklist == null || problemChecklist.isEmpty()) return null;

            final FvDataList doc = new FvDataList("Doc");

            String [] sendFVNames = {"170", "171"};

            int i = 0;
            // Only the first two plain items are sent; further ones are ignored.
            int maxCount = 2;

            String signatureServerFileName = null;
            List<Attachment> attachments = null;

            IFileSendMgr sendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            for (ChecklistItem checklistItem : problemChecklist)
            {
                if( checklistItem.getUniqueId().endsWith("signature")){

                    if( !TextUtils.isEmpty(checklistItem.getRefId()) && sendMgr != null)
                    {
                        List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                        if( !serverFilenames.isEmpty()) {
                            signatureServerFileName = serverFilenames.get(0);
                            // Unlike the other formatters, the signature field is written as soon
                            // as its upload returns.
                            doc.insertItem(new FvDataString( "172", signatureServerFileName));
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, serverFilenames, "Unterschrift",
                                    Attachment.attachmentType.signature,
                                    Attachment.attachmentFileType.png);
                        }
                    }
                }
                else if( checklistItem.getUniqueId().endsWith("picture"))
                {
                    if( !TextUtils.isEmpty(checklistItem.getRefId()) && sendMgr != null)
                    {
                        List<String> serverFilenames = sendMgr.sendFiles(checklistItem.getRefId());
                        if( !serverFilenames.isEmpty()) {
                            String commaSeparatedFileNames = "";
                            for( int k = 0; k < 3 && serverFilenames.size() > k; ++k ) {
                                commaSeparatedFileNames += (k == 0 ? "" : ";") + serverFilenames.get(k);
                            }
                            doc.insertItem( new FvDataString( "174", commaSeparatedFileNames));
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, serverFilenames, "Foto",
                                    Attachment.attachmentType.photo,
                                    Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                else
                {
                    String value = null;
                    if (checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN)
                    {
                        String [] values = checklistItem.getValue().split(",");
                        for (String dropdownValue : values)
                        {
                            // The last starred entry wins. If none is starred, value stays null
                            // and "" is sent for that position.
                            if (dropdownValue.endsWith("*")) value = dropdownValue.substring(0, dropdownValue.length() - 1);
                        }
                    }
                    else
                    {
                        value = checklistItem.getValue();
                    }
                    // i grows only when a field is written, so the reason always gets 170 when it
                    // comes first.
                    if (i < maxCount) doc.insertItem(new FvDataString(sendFVNames[i++], value != null ? value : ""));

                }
            }

            docAsItem = new FvDataList("DocsList");
            docAsItem.insertItem(doc);

            if( attachments != null )
            {
                long curTimeStamp = new Date().getTime()/1000;
                String extEventTime = Long.toString(curTimeStamp);

                AttachmentMetaMsgHelper.buildAndSendMetadata(
                        tourNo,
                        RendererUtils.cutPrefixFromJobNumber(patioNo),
                        stopRefIdRoot,
                        stopName,
                        null,
                        extEventTime,
                        attachments );

                docAsItem.insertItem( new FvDataString( "extEventTime", extEventTime )  );
            }

            return docAsItem;
        }
    };

    /**
     * Builds the arrival task. Its state comes from its context and the sent acks; it must be
     * confirmed and cannot report problems. The context is stored under its own task id.
     */
    Task createTaskArrivedSB(String jobId, Set<Integer> abgeschickt, FvDataList doc, String patioNo, String tourNo)
    {
        final TaskContext taskContext = createTaskContextArrivedSB(jobId, doc, patioNo, tourNo, abgeschickt);

        final int taskState = taskContext.getTaskState(abgeschickt);

        final Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getString(R.string.scalabrin_arrival),
                "",
                "");

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        return task;
    }

    /**
     * The arrival context is built with ack codes 5 and 5 and the arrival formatter. If ack 5 was
     * already sent, it gets an empty checklist. Otherwise the checklist has a comment and a
     * picture whose reference id is the DocTp/164 value plus "_pho".
     */
    private TaskContext createTaskContextArrivedSB(String jobId, FvDataList doc, String patioNo, String tourNo, Set<Integer> abgeschickt )
    {
        final TaskContext taskContext = createTaskContextWithPictures(
                jobId,
                "arrival_customer",
                patioNo, tourNo, null,
                5,
                5,
                0,
                0,
                mAckDocumentFormatterArrived,
                true,
                false);

        if( abgeschickt.contains(5) ) {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
        }
        else {
            // If DocTp or its 164 entry is missing, the error is logged and only the suffix is
            // used as the reference id.
            String refId = "";
            try {
                FvDataList docTp = (FvDataList) doc.getItemOrThrow("DocTp");
                refId = docTp.getItemOrThrow("164").getValue();
            }
            catch (Exception e)
            {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            final ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int itemCount = 0;
            // itemCount gives each item its index; the last item uses the current value without
            // incrementing.
            checklist.add(ChecklistItem.createDummy("note", itemCount++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false));

            ChecklistItem pictureItem = ChecklistItem.createDummy("picture", itemCount, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            pictureItem.setRefId(refId + "_pho");
            checklist.add(pictureItem);

            taskContext.setCheckList(checklist);
        }
        return taskContext;
    }

    /**
     * Waiting is a start-and-complete task. If ack 11 was sent, it is named "end waiting" and in
     * state 3. If not, and jobStateId is "9", it has the same name in state 2. Otherwise it is
     * named "begin waiting" in state 1. Ack 11 is checked first, so it wins even when the job
     * state is "9".
     */
    private Task createTaskWaiting(String jobId, Set<Integer> abgeschickt, String jobStateId, FvDataList doc, String patioNo, String tourNo )
    {
        final TaskContext taskContext = createTaskContextWaiting(jobId, doc, patioNo, tourNo, abgeschickt);
        String taskname = "";
        int taskState = 0;

        if(abgeschickt.contains(11))
        {
            taskname = mContext.getString(R.string.scalabring_end_waiting_time);
            taskState = 3;
        }
        else if("9".equals(jobStateId))
        {
            taskname = mContext.getString(R.string.scalabring_end_waiting_time);
            taskState = 2;
        }
        else
        {
            taskname = mContext.getString(R.string.scalabrin_begin_waitingtime);
            taskState = 1;
        }

        final Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_START_AND_COMPLETE,
                taskState,
                taskname,
                "",
                "");
        task.setSuppressProblems(true);

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        return task;
    }

    /**
     * Built with codes 9 and 11. When ack 9 was sent, the regular checklist is set empty.
     * Otherwise a start checklist (not the regular one) is filled with a reason dropdown, a
     * comment and a picture, so these fields appear when waiting begins.
     */
    private TaskContext createTaskContextWaiting( String jobId, FvDataList doc, String patioNo, String tourNo, Set<Integer> abgeschickt )
    {
        final TaskContext taskContext = createTaskContextWithPictures(jobId, "waiting", patioNo, tourNo, null, 9, 11, 0, 0, mAckDocumentFormatterWaiting);

        if( abgeschickt.contains(9) ) {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
        }
        else {
            String refId = "";
            try {
                FvDataList docTp = (FvDataList) doc.getItemOrThrow("DocTp");
                refId = docTp.getItemOrThrow("164").getValue();
            }
            catch (Exception e)
            {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }


            final String abortReasonBase  = mContext.getString(R.string.spinner_please_select_option);

            // The reasons are joined with commas for the dropdown. Here the reason item is not
            // compulsory, unlike in the problem checklist.
            final String[] baseList = { abortReasonBase,
                                        "Hydraulikschaden",
                                        "Unfall",
                                        "Anderer Grund",
            };

            final String reasonsBase      = TextUtils.join(",", baseList);

            final ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int itemCount = 0;
            checklist.add(ChecklistItem.createDummy("abortReason", itemCount++, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, reasonsBase, false));
            checklist.add(ChecklistItem.createDummy("note", itemCount++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false));

            ChecklistItem pictureItem = ChecklistItem.createDummy("picture", itemCount, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            pictureItem.setRefId(refId + "_pho");
            checklist.add(pictureItem);

            taskContext.setStartChecklist(checklist);
        }

        return taskContext;
    }


    /**
     * Deviation is optional. It starts in state 1, or in 3 when ack 10 was already sent, and
     * problems are suppressed.
     */
    private Task createTaskDeviation(String jobId, Set<Integer> abgeschickt, FvDataList doc, String tourNo, String patioNo )
    {

        final TaskContext taskContext = createTaskContextDeviation(jobId, doc, tourNo, patioNo, abgeschickt);


        final String taskName = mContext.getString(R.string.scalabrin_deviation);

        int taskState = 1;
        if( abgeschickt.contains(10) )
        {
            taskState = 3;
        }

        final Task taskDeviation = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                taskState,
                taskName,
                "",
                "");

        taskDeviation.setSuppressProblems(true);
        taskDeviation.setCompulsory(false);

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        return taskDeviation;
    }

    /**
     * Built with codes 10 and 10. Ack 10 in the history gives an empty checklist; otherwise there
     * are two free-text deviation fields and a picture.
     */
    private TaskContext createTaskContextDeviation( String jobId, FvDataList doc, String tourNo, String patioNo, Set<Integer> abgeschickt )
    {
        final TaskContext taskContext = createTaskContextWithPictures(jobId, "deviation", patioNo, tourNo, null, 10, 10, 0, 0, mAckDocumentFormatterDeviation);

        if( abgeschickt.contains(10) ) {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
        }
        else {
            String refId = "";
            try {
                FvDataList docTp = (FvDataList) doc.getItemOrThrow("DocTp");
                refId = docTp.getItemOrThrow("164").getValue();
            }
            catch (Exception e)
            {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            String deviationContainerTypName = mContext.getString(R.string.scalabrin_different_container_type);
            String deviationContainerFraction = mContext.getString(R.string.scalabrin_deviating_fraction);

            final ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int itemCount = 0;
            checklist.add(ChecklistItem.createDummy("deviationContainerType", itemCount++, deviationContainerTypName, ChecklistItem.ValueType.STRING, null, false));
            checklist.add(ChecklistItem.createDummy("deviationFraction", itemCount++, deviationContainerFraction, ChecklistItem.ValueType.STRING, null, false));

            ChecklistItem pictureItem = ChecklistItem.createDummy("picture", itemCount, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            pictureItem.setRefId(refId + "_pho");
            checklist.add(pictureItem);

            taskContext.setCheckList(checklist);
        }

        return taskContext;
    }


    /**
     * The leave customer context is stored under jobId + "/leave_customer", whereas arrival,
     * waiting and deviation are stored under getTaskId(). It is stored before the task exists. The
     * task is done (state 3) once ack 6 is in the history.
     */
    private Task createTaskLeaveCustomer(String jobId, Set<Integer> abgeschickt, FvDataList doc, String tourNo, String patioNo )
    {
        final TaskContext taskContext = createTaskContextLeaveCustomer(jobId, doc, tourNo, patioNo, abgeschickt);

        mState.taskContexts.put(jobId+"/leave_customer", taskContext);

        int taskState = 1;
        if( abgeschickt.contains(6) ) taskState = 3;


        final Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getString(R.string.scalabrin_leave_customer),
                null,
                "");

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        return task;
    }

    /**
     * Built with codes 6 and 6. Without ack 6 the checklist is container, comment, name and
     * signature, in the order the leave formatter expects. There is no picture item.
     */
    private TaskContext createTaskContextLeaveCustomer( String jobId, FvDataList doc, String tourNo, String patioNo, Set<Integer> abgeschickt )
    {
        final TaskContext taskContext = createTaskContextWithPictures(jobId, "leave_customer", patioNo, tourNo, null, 6, 6, 0, 0, mAckDocumentFormatterLeave);

        if( abgeschickt.contains(6) ) {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
        }
        else {
            String refId = "";
            try {
                FvDataList docTp = (FvDataList) doc.getItemOrThrow("DocTp");
                refId = docTp.getItemOrThrow("164").getValue();
            }
            catch (Exception e)
            {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            final ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int itemCount = 0;
            checklist.add(ChecklistItem.createDummy("container", itemCount++, mContext.getString(R.string.scalabrin_container), ChecklistItem.ValueType.STRING, null, false));
            checklist.add(ChecklistItem.createDummy("note"     , itemCount++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING , null, false));
            checklist.add(ChecklistItem.createDummy("name"     , itemCount++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING , null, false));

            ChecklistItem signatureItem = ChecklistItem.createDummy("signature", itemCount++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
            signatureItem.setRefId(refId + "_sig");
            checklist.add(signatureItem);

            taskContext.setCheckList(checklist);
        }

        return taskContext;
    }


    /**
     * Complete is stored under jobId + "/complete". Ack 15 in the history sets state 3 and clears
     * the checklist again, the same as inside the context builder.
     */
    private Task createTaskComplete(String jobId, Set<Integer> abgeschickt, boolean withWeight, FvDataList doc, String patioNo, String tourNo)
    {
        final TaskContext taskContext = createTaskContextComplete(jobId, withWeight, doc, patioNo, tourNo, abgeschickt);

        mState.taskContexts.put(jobId+"/complete", taskContext);

        int taskState = 1;

        if (abgeschickt.contains(15))
        {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
            taskState = 3;
        }


        final Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getResources().getString(R.string.scalabrin_complete_job),
                null,
                "");

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        return task;
    }

    /**
     * Built with codes 15 and 15, the complete formatter and the flags false and true. With
     * withWeight true there are six items before the picture, and their order decides the
     * positional fields 170 to 175 in the complete formatter.
     */
    private TaskContext createTaskContextComplete( String jobId, boolean withWeight, FvDataList doc, String patioNo, String tourNo, Set<Integer> abgeschickt )
    {

        final TaskContext taskContext = createTaskContextWithPictures( jobId, "complete", patioNo, tourNo, null, 15, 15, 0, 0, mAckDocumentFormatterComplete, false, true);

        if( abgeschickt.contains(15) ) {
            ArrayList<ChecklistItem> emptyCheckList = new ArrayList<>();
            taskContext.setCheckList(emptyCheckList);
        }
        else {
            String refId = "";
            try {
                FvDataList docTp = (FvDataList) doc.getItemOrThrow("DocTp");
                refId = docTp.getItemOrThrow("164").getValue();
            }
            catch (Exception e)
            {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            final ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int itemCount = 0;

            if( withWeight ) {
                // Only the weight value is compulsory; number and additional empties are optional
                // decimal values.
                checklist.add(ChecklistItem.createDummy("weight", itemCount++, mContext.getString(R.string.scalabrin_weight), ChecklistItem.ValueType.DOUBLE, null, true));
                checklist.add(ChecklistItem.createDummy("number", itemCount++, mContext.getString(R.string.scalabrin_number), ChecklistItem.ValueType.DOUBLE, null, false));
                checklist.add(ChecklistItem.createDummy("additionalEmpties", itemCount++, mContext.getString(R.string.scalabrin_additional_empties), ChecklistItem.ValueType.DOUBLE, null, false));
                checklist.add(ChecklistItem.createDummy("note"     , itemCount++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING , null, false));
                checklist.add(ChecklistItem.createDummy("name"     , itemCount++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING , null, false));

                ChecklistItem signatureItem = ChecklistItem.createDummy("signature", itemCount++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
                signatureItem.setRefId(refId + "_sig");
                checklist.add(signatureItem);
            }

            // The picture is always last. Its index is 6 with weights and 0 without, since
            // itemCount was not advanced in that case.
            ChecklistItem pictureItem = ChecklistItem.createDummy("picture", itemCount, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            pictureItem.setRefId(refId + "_pho");
            checklist.add(pictureItem);

            taskContext.setCheckList(checklist);
        }

        return taskContext;
    }

}
