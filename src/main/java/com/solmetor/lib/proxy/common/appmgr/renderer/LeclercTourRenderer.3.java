package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tour renderer that reads a single tour from the "TourModel_Lc" view, or builds the "jobs" pseudo
 * tour with id "-1".
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Returns null when the tour model is empty or when any step throws. Otherwise it always
     * returns a tour with stops, tasks and an empty shipment list.
     */
    @Override
    public Tour createTour(FvDataList jobState, ArrayList<ListItem> tours) {

        try
        {
            Tour tour = new Tour();
            String activeViewName = jobState.getValueAsString("ViewName", "");
            boolean isEmptyModel = jobState.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList jobs = jobState.findItem("ViewBindings/JobList/Model", FvDataList.class);

            FvDataList ackHist = null;
            // A missing ack history becomes an empty list, so later lookups in it need no null
            // check.
            try { ackHist = jobState.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class); }
            catch (Exception e) { ackHist = new FvDataList("Empty"); }

            FvDataList tourAckHist = null;
            try { tourAckHist = jobState.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class); }
            catch (Exception e) { tourAckHist = new FvDataList("Empty"); }

            String tourAppState = TourRenderer.TourAppState.OPEN.name();
            boolean isJobsView = false;
            Date tourStartDate = null;
            int ackState = 0;

            String sPlanTractor = null;
            String sPlanTrailer = null;
            String sInfoFull = null;

            // First test if this is actually the "jobs" pseudo tour
            if (activeViewName.equals(getTourViewName("-1"))) {
                tour.setUniqueId("-1");

                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                isJobsView = true;
            }
            // Otherwise, it's a "real" tour
            else if (activeViewName.equals("TourModel_Lc")) {
                if (isEmptyModel) {
                    Trace.w("LeclercTourRenderer", "requested unavailable tour");
                    return null;
                }

                // jobs is cleared so that stops come only from the first tour's SubItems. If that
                // tour is missing or its parsing fails, the tour has no stops.
                FvDataList jobModel = jobs;
                jobs = null;
                try {
                    // Get the tour info
                    FvDataList firstTour = (FvDataList) jobModel.getItemAt(0);

                    if (firstTour != null) {
                        tour.setUniqueId(firstTour.getFeature());
                        tour.setName(createTourName(firstTour, "DocTour", "tourItemNo"));
                        tour.setTourItemNo(firstTour.getValueAsString("tourItemNo", ""));
                        tourAppState = firstTour.getValueAsString("tourAppState", tourAppState);
                        jobs = firstTour.getItem("SubItems", FvDataList.class);

                        // ack-state of the tour
                        try { ackState = Integer.parseInt(firstTour.getValueAsString("tourStateID", "0")); }
                        catch (Exception ex) { Trace.e("LeclercTourRenderer", "Could not get tour state", ex); }

                        try {
                            String dateStr = firstTour.getValueAsString("tourStartDateTime", "");
                            // On a parse failure the start date stays null, and the planned start
                            // and end stay null as well.
                            tourStartDate = DateTimeUtils.parseMachineReadableDateTime(dateStr);
                        } catch (Exception ex) { Trace.e("LeclercTourRenderer", "Could not get tour start date", ex); }

                        // Planned vehicle/trailer and notes from the DocTour document.
                        // The actual asset values are taken from the tour-start acks.
                        sPlanTractor = firstTour.findValueAsString("DocTour/27_1", "");
                        sPlanTrailer = firstTour.findValueAsString("DocTour/27_2", "");

                        String sNote1 = firstTour.findValueAsString("DocTour/27_3", "");
                        String sNote2 = firstTour.findValueAsString("DocTour/27_4", "");
                        String sNote3 = firstTour.findValueAsString("DocTour/27_5", "");

                        sInfoFull = "";
                        // The full info text is built only when at least one note is present.
                        // Planned tractor and trailer alone leave it empty. lf_str keeps a newline
                        // from leading the text. For example, tractor "A", no trailer and note1
                        // "N" give "A\nN".
                        if (sNote1.length()+sNote2.length()+sNote3.length()>0)
                        {
                            String lf_str = "";
                            if (sPlanTractor.length() > 0) { sInfoFull += lf_str + sPlanTractor; lf_str = "\n"; }
                            if (sPlanTrailer.length() > 0) { sInfoFull += lf_str + sPlanTrailer; lf_str = "\n"; }
                            if (sNote1.length() > 0)       { sInfoFull += lf_str + sNote1; lf_str = "\n"; }
                            if (sNote2.length() > 0)       { sInfoFull += lf_str + sNote2; lf_str = "\n"; }
                            if (sNote3.length() > 0)       { sInfoFull += lf_str + sNote3; }
                        }

                        // Info texts with the actual vehicle/trailer values
                        tour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
                        // The actual assets are read from the tour ack history, not from the job
                        // ack history.
                        tour.setInfoText1(getActualTourVehicle(tourAckHist, sPlanTractor, mContext));
                        tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
                        tour.setInfoText2(getActualTourTrailer(tourAckHist, sPlanTrailer, mContext));
                        tour.setInfoTextFull(sInfoFull);
                    }
                } catch (Exception ex) {
                    // the tour is still built, without the missing tour details
                    sPlanTractor = null;
                    sPlanTrailer = null;
                    Trace.e("LeclercTourRenderer", "Unexpected Exception", ex);
                }
            }
            else {
                jobs = null;
            }

            ArrayList<Task> tasks = new ArrayList<Task>();
            ArrayList<TourStop> stops = new ArrayList<TourStop>();

            int sortOrder = 1;
            // If there are any jobs fill them into the stops
            if (jobs != null) {
                // Entries that are not lists are ignored.
                for (IFvData iJob : jobs) {
                    if (iJob instanceof FvDataList) {

                        FvDataList job = (FvDataList) iJob;
                        String jobTypeStr = job.getValueAsString("tpJobtypID", "");
                        FvDataList ackList = ackHist.getItem(job.getFeature(), FvDataList.class);

                        try {
                            // A non-numeric job type throws here and only this job is skipped.
                            int jobType = Integer.parseInt(jobTypeStr);
                            TourStop stop;

                            stop = createTourStopForJobtyp(jobType, sortOrder, job, ackList, tour.getUniqueId(), tour.getTourItemNo());

                            if (stop != null) {
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobType);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobType);
                                // sortOrder advances only for created stops, so stops are numbered
                                // 1..n without gaps even when jobs are skipped.
                                sortOrder++;
                                stops.add(stop);
                            } else {
                                Trace.w("LeclercTourRenderer", "Unknown jobtyp: " + jobTypeStr + " in stop:" + job);
                            }
                        } catch (Exception ex) {
                            Trace.e("LeclercTourRenderer", "Unable to create stop for: " + job.toString(), ex);
                        }
                    }
                }
            }

            // tour start and tour end task
            Task tourStartTask = null;
            Task tourEndTask = null;

            if (isJobsView)
            {
                // The jobs pseudo tour gets a fixed status of 100 and ack state 1, and has neither
                // a start task nor an end task.
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            }
            else
            {
                // The tour id must parse as a long. A non-numeric id throws here, and the outer
                // catch makes the method return null.
                TourContext tc = new TourContext(Long.parseLong(tour.getUniqueId()),
                        1, 15, 16, tour.getName(), 2);
                mState.tourContexts.put(String.valueOf(tc.jobID), tc);

                // valueOf throws for a state name that is not in TourAppState. The outer catch
                // then drops the whole tour and returns null.
                TourRenderer.TourAppState appState = TourRenderer.TourAppState.valueOf(tourAppState);
                tour.setStatus(getUiStatus(appState));
                tour.setAckState(ackState);
                tour.setAckStateText(getAckStateTextFromAppState(appState));

                // Planned end uses the same value as the planned start.
                tour.setStartPlanned(tourStartDate);
                tour.setEndPlanned(tourStartDate);

                // If the tour has not been started yet we create the TourStartTask.
                if (appState == TourRenderer.TourAppState.OPEN) {

                    TaskContext tcStart = new TaskContext(mState, "TourStart", Long.parseLong(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext ctx, int status) {
                            // Documents are processed only for status 3. Every status returns the
                            // job id truncated to int.
                            if (status == 3) {
                                // Perform the doc-processing for Tractor- and Trailer-Documents.
                                String strTractorPS = null;
                                String strTrailerPS = null;

                                if (mAckDocumentFormatterTourStart_Truck != null) {
                                    FvDataList doc = mAckDocumentFormatterTourStart_Truck.createAckDocument(
                                            status, ctx.getChecklist(), null, null, tour.getTourItemNo(),
                                            null, null, "1");

                                    if (doc != null) {
                                        FvDataString dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                        FvDataList docTruck = doc.findItem("Doc", FvDataList.class);
                                        if (docTruck != null) {
                                            strTractorPS = docTruck.getValueAsString("171", "");

                                            sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                    String.valueOf(ctx.ackCompleted),
                                                    docTruck,
                                                    TourRenderer.TourAppState.STARTED.name(),
                                                    (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                        }


                                        // Damage entries are copied into a separate "Doc" list and
                                        // sent as their own acks after the main truck document,
                                        // with the same event time.
                                        FvDataList special_docs = doc.findItem("DmgDoc", FvDataList.class);
                                        if (special_docs != null) {
                                            if (special_docs.getNumItems() > 0) {
                                                FvDataList docTruckDmg = new FvDataList("Doc");
                                                for (int i = 0; i < special_docs.getNumItems(); i++) {
                                                    docTruckDmg.insertItem(special_docs.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                        String.valueOf(ctx.ackCompleted),
                                                        docTruckDmg,
                                                        TourRenderer.TourAppState.STARTED.name(),
                                                        (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                            }
                                        }
                                    }
                                }

                                if (mAckDocumentFormatterTourStart_Trailer != null) {
                                    FvDataList doc = mAckDocumentFormatterTourStart_Trailer.createAckDocument(
                                            status, ctx.getChecklist(), null, null, tour.getTourItemNo(),
                                            null, null, "1");

                                    if (doc != null) {
                                        FvDataString dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                        FvDataList docTrailer = doc.findItem("Doc", FvDataList.class);
                                        if (docTrailer != null) {
                                            strTrailerPS = docTrailer.getValueAsString("174", "");

                                            sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                    String.valueOf(ctx.ackCompleted),
                                                    docTrailer,
                                                    TourRenderer.TourAppState.STARTED.name(),
                                                    (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                        }

                                        // Same damage handling as for the truck, using the trailer
                                        // document.
                                        FvDataList special_docs = doc.findItem("DmgDoc", FvDataList.class);
                                        if (special_docs != null) {
                                            if (special_docs.getNumItems() > 0) {
                                                FvDataList docTrailerDmg = new FvDataList("Doc");
                                                for (int i = 0; i < special_docs.getNumItems(); i++) {
                                                    docTrailerDmg.insertItem(special_docs.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                        String.valueOf(ctx.ackCompleted),
                                                        docTrailerDmg,
                                                        TourRenderer.TourAppState.STARTED.name(),
                                                        (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                            }
                                        }
                                    }
                                }

                                // Coupling runs only if at least one asset was entered. An empty
                                // side is sent as DECOUPLE. For example, tractor "X" with no
                                // trailer couples "X" and decouples the trailer. If both are
                                // empty, no coupling request is made.
                                if (!StringUtils.isEmpty(strTractorPS) || !StringUtils.isEmpty(strTrailerPS)) {
                                    ICouplingCtrl coupCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
                                    if (coupCtrl != null) {
                                        coupCtrl.couple(strTractorPS, null,
                                                StringUtils.isEmpty(strTractorPS) ? CouplingRequest.CouplingAction.DECOUPLE: CouplingRequest.CouplingAction.COUPLE,
                                                strTrailerPS, null,
                                                StringUtils.isEmpty(strTrailerPS) ? CouplingRequest.CouplingAction.DECOUPLE: CouplingRequest.CouplingAction.COUPLE);
                                    }
                                }
                            }

                            return (int) ctx.jobID;
                        }
                    }, 0, 1, 0, 0, null);

                    tcStart.isTourTask = true;

                    // reuse the checklist of an already existing tour start task
                    TaskContext tcPresent = mState.taskContexts.get(tcStart.getTaskId());
                    ArrayList<ChecklistItem> chkList = null;
                    if (tcPresent != null) {
                        chkList = tcPresent.getChecklist();
                    }

                    chkList = createTourStartChecklist(sPlanTractor, sPlanTrailer, chkList);

                    tcStart.setCheckList(chkList, false);
                    tcStart.setProblemCheckList(null);

                    mState.taskContexts.put(tcStart.getTaskId(), tcStart);

                    tourStartTask = tcStart.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1,
                            mContext.getString(R.string.departurecheck), "", "");
                    tourStartTask.setUniqueId(tcStart.getTaskId());

                    tourStartTask.setCompulsory(true);
                    tourStartTask.setSuppressProblems(Boolean.TRUE);
                    tourStartTask.setAccentTask(true);
                    tour.setTourStartTask(tourStartTask);

                    // Disable the reject and delete buttons
                    tour.setTourRejectButtonStringRes(0);
                    tour.setTourDeleteButtonStringRes(0);
                }
                else if (appState != TourRenderer.TourAppState.OPEN && appState != TourRenderer.TourAppState.REJECTED) {
                    TaskContext tcEnd = new TaskContext(mState, "TourEnd",
                            Long.parseLong(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                                @Override
                                public int onStatusChange(TaskContext context, int status) {
                                    // If the ack document has no "Doc" child, the whole document
                                    // is sent. If there is no document, null is sent.
                                    FvDataList doc = context.createAckDocument(status);

                                    FvDataList docTour = null;
                                    if (doc != null) {
                                        if (doc.findItem("Doc", FvDataList.class) != null) {
                                            docTour = doc.findItem("Doc", FvDataList.class);
                                        }
                                        else {
                                            docTour = doc;
                                        }
                                    }

                                    FvDataString dtExtEventTime = null;
                                    if (doc != null) {
                                        dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                    }

                                    // Status 3 reports COMPLETED with the completed ack. Status 99
                                    // reports COMPLETED_WITH_ERRORS with the error ack. Any other
                                    // status sends nothing.
                                    if (status == 3)
                                    {
                                        // send all missing acks..
                                        sendAllMissingAcks(String.valueOf(context.jobID),
                                                           String.valueOf(context.ackCompleted),
                                                           docTour,
                                                           TourRenderer.TourAppState.COMPLETED.name(),
                                                          (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                    }
                                    else if (status == 99)
                                    {
                                        // send all missing acks..
                                        sendAllMissingAcks(String.valueOf(context.jobID),
                                                           String.valueOf(context.ackErrors),
                                                           docTour,
                                                           TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(),
                                                          (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                    }

                                    return (int) context.jobID;
                                }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);

                    tcEnd.isTourTask = true;

                    mState.taskContexts.put(tcEnd.getTaskId(), tcEnd);

                    tourEndTask = new Task();
                    tourEndTask.setUniqueId(tcEnd.getTaskId());
                    tourEndTask.setCompulsory(false);
                    tourEndTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                    tourEndTask.setName(mContext.getString(R.string.tours_endtour));
                    tourEndTask.setNote("");
                    // The end task sorts after every stop. For example, 3 created stops leave
                    // sortOrder at 4, so the end task gets 5; with no stops it gets 2.
                    sortOrder++;
                    tourEndTask.setSortOrder(sortOrder);
                    tourEndTask.setType(9);
                    tasks.add(tourEndTask);

                    // The end task's state mirrors the app state: COMPLETED gives 3,
                    // COMPLETED_WITH_ERRORS gives 99, anything else gives 1. Finished tours also
                    // suppress problem reporting.
                    if (appState == TourRenderer.TourAppState.COMPLETED) {
                        tourEndTask.setState(3);
                        tourEndTask.setSuppressProblems(true);
                    }
                    else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        tourEndTask.setState(99);
                        tourEndTask.setSuppressProblems(true);
                    }
                    else {
                        tourEndTask.setState(1);
                    }
                }
            }



            tour.setStops(stops);
            tour.setTasks(tasks);


            if (tourEndTask != null) {
                disableTourTask(tourEndTask, tour, false, false);
            }


            tour.setShipments(new ArrayList<>());
            // Earliest start is set 1,000,000 ms (about 16.7 minutes) before now, so the tour is
            // always already startable by time; the product still fits in an int.
            tour.setStartEarliest(new Date(System.currentTimeMillis()-1000 * 1000));

            // Runs after stops and tasks are set, so disableTourStart sees the finished tour
            // together with the tour list.
            disableTourStart(tour, tours);

            return tour;
        }
        catch (Exception e) {
            Trace.e("LeclercTourRenderer", "Unexpected Exception", e);
            return null;
        }
    }


    @Override
    public ArrayList<ListItem> createTourList(FvDataList toursAvail) {
        ArrayList<ListItem> tours = new ArrayList<ListItem>();

        FvDataList toursList = null;
        if (toursAvail != null)
        {
            // Parse tour available...
            toursList = toursAvail.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }

        if (toursList != null) {
            // Every entry with an ItemNo becomes a list item
            for (IFvData tour : toursList) {
                if (tour instanceof FvDataList) {
                    FvDataList feature = (FvDataList) tour;
                    FvDataString itemNo = feature.getItem("ItemNo", FvDataString.class);

                    if (itemNo != null) {
                        ListItem item = new ListItem();
                        item.setUniqueId(tour.getFeature());
                        item.setDescription(itemNo.mValue);
                        item.setAppState(feature.getValueAsString("AppState", ""));
                        item.setState(feature.getValueAsString("StateID", ""));
                        item.setTokens(createTokenMap(feature));

                        item.setLayoutRes("item_listitem_leclerc");
                        tours.add(item);
                    }
                }
            }
        }
        return tours;
    }

    /* Returns the tractor of the first acknowledged tour-start ack
     * (marked as changed if it differs from the planned one).
     */
    private String getActualTourVehicle(FvDataList ackHist, String sRequestedTourTractor, Context context) {
        if (null != ackHist) {
            for (IFvData iAck : ackHist) {
                if (iAck instanceof FvDataList) {
                    FvDataList ackList = (FvDataList) iAck;

                    // get ackstate (String)
                    if (ackList.getValueAsString("ackState", "n/a").equals("1")) {
                        // now get the choice-value & the corresponding ack-state value
                        FvDataList docAck = ackList.getItem("DocAck", FvDataList.class);
                        if (docAck != null) {
                            String docAckFirstOption = docAck.getValueAsString("170", "");
                            String docAckFirstSelectedValue = docAck.getValueAsString("171", "");
                            if ("18".equals(docAckFirstOption)) {
                                String sActualTourVehicle = sRequestedTourTractor;
                                if (!docAckFirstSelectedValue.equals(sRequestedTourTractor)) {
                                    sActualTourVehicle = docAckFirstSelectedValue + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return sActualTourVehicle;
                            }
                        }
                    }
                }
            }
        }
        return sRequestedTourTractor;
    }

    /**
     * Returns the trailer of the first acknowledged ack whose DocAck has option "19". If its value
     * (key 174) differs from the plan, the value plus the changed label is returned.
     */
    private String getActualTourTrailer(FvDataList ackHist, String sRequestedTourTrailer, Context context) {
        boolean bFoundAtLeastOneTourStartAckDoc = false;
        if (null != ackHist) {
            for (IFvData iAck : ackHist) {
                if (iAck instanceof FvDataList) {
                    FvDataList ackList = (FvDataList) iAck;

                    // get ackstate (String)
                    if (ackList.getValueAsString("ackState", "n/a").equals("1")) {
                        bFoundAtLeastOneTourStartAckDoc = true;

                        // now get the choice-value & the corresponding ack-state value
                        FvDataList docAck = ackList.getItem("DocAck", FvDataList.class);
                        if (docAck != null) {
                            String docAckFirstOption = docAck.getValueAsString("170", "");
                            String docAckFirstSelectedValue = docAck.getValueAsString("174", "");
                            if ("19".equals(docAckFirstOption)) {
                                if (!docAckFirstSelectedValue.equals(sRequestedTourTrailer)) {
                                    return docAckFirstSelectedValue + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return sRequestedTourTrailer;
                            }
                        }
                    }
                }
            }
        }

        // Acknowledged acks without a trailer entry while a trailer was planned:
        // show that the trailer was changed to "no trailer"
        if (bFoundAtLeastOneTourStartAckDoc &&
            !StringUtils.isEmpty(sRequestedTourTrailer)) {
            return context.getResources().getString(R.string.lc_no_trailer) + " " + context.getResources().getString(R.string.lc_changed_asset);
        }
        return sRequestedTourTrailer;
    }

}
