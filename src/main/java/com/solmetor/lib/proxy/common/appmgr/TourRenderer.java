package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;

import java.util.ArrayList;

/**
 * Turns the Orders views into the tour UI models and the driver's status changes and checklists
 * into job acks. TourHandler holds one renderer (chosen by TourRendererFactory).
 */
public interface TourRenderer {

    /** App state of a tour as stored with its job ("AppState"). */
    enum TourAppState {
        OPEN,
        STARTED,
        COMPLETED,
        COMPLETED_WITH_ERRORS,
        REJECTED
    }

    void setContext(Context context);

    void onLoad();

    Tour createTour(FvDataList viewData, ArrayList<ListItem> items);

    ArrayList<ListItem> createTourList(FvDataList viewData);

    String createTourName(FvDataList root, String docname, String tourNrElement);

    String createStopName(FvDataList stopData, String docName, String stopNoElement, String custNoElement);

    String getTourViewName(String tourId);

    String getTourListViewName();

    FvDataList getJobContainerTourHead(FvDataList dc, long orderId, FvDataList job);

    FvDataList getJobContainerTourStop(FvDataList dc, long orderId, FvDataList stop);

    FvDataList getJobContainerShipment(FvDataList dc, long orderId, String refItemNo, FvDataList shipment, String stopUniqueId);

    /** @return the id of the tour the status change belongs to */
    int onStatusChange(String uiTag, String uiId, String status, TransactionManager tm, IAppEventSender appEventSender) throws Exception;

    Task handleChecklistItem(DriverAction action);

    TaskResult handleChecklistItemWithResult(DriverAction action);

    Shipment onChangeShipmentData(TransactionManager tm, int ownCompId, String uniqueId, String val1, String val2, FvDataList basicData, FvDataList tokens);

    boolean onSendShipmentAck(TransactionManager tm, int ownCompId, String uniqueId, String ack, FvDataList shipmentData);

    /** @return the guard time (ms) for new job notifications, or null for none */
    Integer getNewJobEventGuardTime();

    String getAlarmValidityViewName();

    String[] getAlarmValidityCategoryNames();

    String[] getAlarmValidityCategoryRefIds();

    boolean[] renderAlarmValidity(FvDataList alarmItem);

    void setTourIdText2DataMgr(String text);

    void setStopIdText2DataMgr(String text);

    boolean IsStopSequenceFixed();

    boolean allowMoreThan1ActiveTour();

    boolean suppressTourProblems();

    ArrayList<Task> createAddTourTasks(TourAppState tourState, Tour tour, FvDataList ackHistory);

    void disableTourStart(Tour tour, ArrayList<ListItem> items);

    void disableTourTask(Task task, Tour tour, boolean bIncludeStops, boolean bDisableIfHasActiveTasks);
}
