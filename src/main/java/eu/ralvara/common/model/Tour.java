/*
 * Holds one tour as a mutable bean that other code fills and the UI reads: planned times, its
 * stops, tasks and shipments, a status code, and texts and int references for labels and buttons.
 * Each accessor stores or returns its field unchanged, with no checks and nothing derived from
 * other fields. Keeping the fields consistent with each other is therefore up to the code that
 * fills the tour. Reference fields start null, and int and boolean fields start at 0 and false.
 * Because the class is Serializable, every non-null value placed in its fields must itself be
 * serializable, or writing the tour fails with NotSerializableException.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One tour of the driver: its stops, tasks, shipments, planned times, state and the texts and
 * buttons the UI shows for it.
 */
public class Tour implements Serializable
{
    /**
     * Kept at 1. Adding fields keeps older serialized tours readable, with the new fields at their
     * defaults, whereas changing a field's type breaks reading them.
     */
    private static final long serialVersionUID = 1L;
    private String ackStateText;
    private ArrayList<Task> addTourTasks;
    /**
     * Planned start, earliest start and planned end are independent Date references, and nothing
     * orders them. Date is mutable and the setters keep the caller's object, so changing that Date
     * later changes this tour too.
     */
    private Date endPlanned;
    /**
     * includeTimePlanned and showPlannedDateAndTime are plain flags that start false. They do not
     * change or clear the planned dates themselves.
     */
    private boolean includeTimePlanned;
    private String infoLink;
    private String infoLinkLabel;
    private String infoText1;
    /**
     * The int fields ending in StringRes or StrRes hold 0 until set. They are stored next to their
     * String counterparts, not in place of them, so infoText1 and infoText1StringRes can both be
     * set at once.
     */
    private int infoText1StringRes;
    private String infoText2;
    private int infoText2StringRes;
    private String infoTextFull;
    private String name;
    private String plannedTrailer;
    /**
     * This is a raw list. Its getter returns ArrayList without an element type, so callers get
     * Object elements and must cast them, and the compiler cannot check what is added.
     */
    private ArrayList shipments;
    private boolean showPlannedDateAndTime;
    private boolean startDisabled;
    private int startDisabledStrRes;
    private Date startEarliest;
    private Date startPlanned;
    /**
     * A bare int with no range check in this class; it stays 0 until setStatus is called.
     */
    private int status;
    /**
     * Stops and tasks are returned as the stored ArrayList objects. Changes made through a
     * getter's result therefore show up in this tour without a setter call.
     */
    private ArrayList<TourStop> stops;
    private ArrayList<Task> tasks;
    private int tourCoupleTrailerStringRes;
    private int tourDeleteButtonStringRes;
    private String tourItemNo;
    private int tourRejectButtonStringRes;
    private Task tourStartTask;
    private String uniqueId;
    private int ackState;
    /**
     * Backs hasTourTaskActiveAndWaiting. It is not computed from tasks or tourStartTask, so it
     * keeps its last value after those change, until setHasTourTaskActiveAndWaitingFlag is called
     * again.
     */
    private boolean hasTourTaskActiveAndWaitingFlag;

    /**
     * The only way to set the link and its label. Both are replaced together, and there is no
     * setter for either one alone.
     */
    public void setInfoLink(String infoLink, String infoLinkLabel)
    {
        this.infoLink = infoLink;
        this.infoLinkLabel = infoLinkLabel;
    }

    /**
     * True when a tour task is active and waits for the driver.
     */
    public boolean hasTourTaskActiveAndWaiting()
    {
        return hasTourTaskActiveAndWaitingFlag;
    }

    public String getAckStateText()
    {
        return ackStateText;
    }

    public void setAckStateText(String ackStateText)
    {
        this.ackStateText = ackStateText;
    }

    public ArrayList<Task> getAddTourTasks()
    {
        return addTourTasks;
    }

    public void setAddTourTasks(ArrayList<Task> addTourTasks)
    {
        this.addTourTasks = addTourTasks;
    }

    public Date getEndPlanned()
    {
        return endPlanned;
    }

    public void setEndPlanned(Date endPlanned)
    {
        this.endPlanned = endPlanned;
    }

    public boolean getIncludeTimePlanned()
    {
        return includeTimePlanned;
    }

    public void setIncludeTimePlanned(boolean includeTimePlanned)
    {
        this.includeTimePlanned = includeTimePlanned;
    }

    public String getInfoLink()
    {
        return infoLink;
    }

    public String getInfoLinkLabel()
    {
        return infoLinkLabel;
    }

    public String getInfoText1()
    {
        return infoText1;
    }

    public void setInfoText1(String infoText1)
    {
        this.infoText1 = infoText1;
    }

    public int getInfoText1StringRes()
    {
        return infoText1StringRes;
    }

    public void setInfoText1StringRes(int infoText1StringRes)
    {
        this.infoText1StringRes = infoText1StringRes;
    }

    public String getInfoText2()
    {
        return infoText2;
    }

    public void setInfoText2(String infoText2)
    {
        this.infoText2 = infoText2;
    }

    public int getInfoText2StringRes()
    {
        return infoText2StringRes;
    }

    public void setInfoText2StringRes(int infoText2StringRes)
    {
        this.infoText2StringRes = infoText2StringRes;
    }

    public String getInfoTextFull()
    {
        return infoTextFull;
    }

    public void setInfoTextFull(String infoTextFull)
    {
        this.infoTextFull = infoTextFull;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPlannedTrailer()
    {
        return plannedTrailer;
    }

    public void setPlannedTrailer(String plannedTrailer)
    {
        this.plannedTrailer = plannedTrailer;
    }

    public ArrayList getShipments()
    {
        return shipments;
    }

    public void setShipments(ArrayList shipments)
    {
        this.shipments = shipments;
    }

    public boolean getShowPlannedDateAndTime()
    {
        return showPlannedDateAndTime;
    }

    public void setShowPlannedDateAndTime(boolean showPlannedDateAndTime)
    {
        this.showPlannedDateAndTime = showPlannedDateAndTime;
    }

    public boolean getStartDisabled()
    {
        return startDisabled;
    }

    public void setStartDisabled(boolean startDisabled)
    {
        this.startDisabled = startDisabled;
    }

    public int getStartDisabledStrRes()
    {
        return startDisabledStrRes;
    }

    public void setStartDisabledStrRes(int startDisabledStrRes)
    {
        this.startDisabledStrRes = startDisabledStrRes;
    }

    public Date getStartEarliest()
    {
        return startEarliest;
    }

    public void setStartEarliest(Date startEarliest)
    {
        this.startEarliest = startEarliest;
    }

    public Date getStartPlanned()
    {
        return startPlanned;
    }

    public void setStartPlanned(Date startPlanned)
    {
        this.startPlanned = startPlanned;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public ArrayList<TourStop> getStops()
    {
        return stops;
    }

    public void setStops(ArrayList<TourStop> stops)
    {
        this.stops = stops;
    }

    public ArrayList<Task> getTasks()
    {
        return tasks;
    }

    public void setTasks(ArrayList<Task> tasks)
    {
        this.tasks = tasks;
    }

    public int getTourCoupleTrailerStringRes()
    {
        return tourCoupleTrailerStringRes;
    }

    public void setTourCoupleTrailerStringRes(int tourCoupleTrailerStringRes)
    {
        this.tourCoupleTrailerStringRes = tourCoupleTrailerStringRes;
    }

    public int getTourDeleteButtonStringRes()
    {
        return tourDeleteButtonStringRes;
    }

    public void setTourDeleteButtonStringRes(int tourDeleteButtonStringRes)
    {
        this.tourDeleteButtonStringRes = tourDeleteButtonStringRes;
    }

    public String getTourItemNo()
    {
        return tourItemNo;
    }

    public void setTourItemNo(String tourItemNo)
    {
        this.tourItemNo = tourItemNo;
    }

    public int getTourRejectButtonStringRes()
    {
        return tourRejectButtonStringRes;
    }

    public void setTourRejectButtonStringRes(int tourRejectButtonStringRes)
    {
        this.tourRejectButtonStringRes = tourRejectButtonStringRes;
    }

    public Task getTourStartTask()
    {
        return tourStartTask;
    }

    public void setTourStartTask(Task tourStartTask)
    {
        this.tourStartTask = tourStartTask;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public void setAckState(int ackState)
    {
        this.ackState = ackState;
    }

    public void setHasTourTaskActiveAndWaitingFlag(boolean hasTourTaskActiveAndWaitingFlag)
    {
        this.hasTourTaskActiveAndWaitingFlag = hasTourTaskActiveAndWaitingFlag;
    }
}
