/*
 * Aggregate of the data the UI shows for the logged-in driver: the current tour, vehicle and
 * trailer, lists of items to choose from, counters of new items, driving-time data and
 * configuration. Most members only store and return a value. Two getters derive values:
 * getNumRecentEvents counts the event history, and getObuWorkStatus reads the OBU status from the
 * driving-time data. Both return 0 when the data behind them is null. The three system-note fields
 * are written only together through setNumNewSysNotes. Lists and arrays are kept as the references
 * passed in, never copied.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The logged-in driver with everything the UI shows for him: actual tour, vehicle and trailer,
 * lists to choose from, counters, driving times, configuration.
 */
public class Driver implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Tour actualTour;
    private Trailer actualTrailer;
    private Vehicle actualVehicle;
    private String appFlavor;
    private ArrayList<ListItem> chatPartners;
    private ArrayList<ConfigItem> config;
    private String criticalSysNoteMsg;
    private ArrayList<String> customMessages;
    private String customStatus;
    /**
     * Read back unchanged by getDateNextDLCheck; the Date is stored as passed, so later changes to
     * that Date object show here.
     */
    private Date dateNextDLCheck;
    private String dispatcherPhone;
    private String driverCardNumber;
    private DrivingTime drivingTimeData;
    private ArrayList<HistoryItem> eventHistory;
    private String name;
    private int numCriticalNewSysNotes;
    private int numNewAlarms;
    private int numNewJobs;
    private int numNewMsgs;
    private int numNewSysNotes;
    private ArrayList<Task> tasks;
    private ArrayList<ListItem> tours;
    private ArrayList<ListItem> trailers;
    private String uniqueId;
    private ArrayList<ListItem> vehicles;
    /**
     * Has a setter but no getter; the value is stored as an int.
     */
    private int customStatusColor;
    /**
     * This array and missingUpdaterPermissions are stored as passed, so later changes a caller
     * makes to an array show here.
     */
    private String[] missingPermissions;
    private String[] missingUpdaterPermissions;
    private String tagIdDLCheck;
    private boolean trailerCouplingEnabled;
    private boolean truckCouplingEnabled;

    /**
     * Number of unread system notifications, how many of them are critical, and the text of the
     * critical one to show.
     */
    public void setNumNewSysNotes(int numNewSysNotes, int numCriticalNewSysNotes, String criticalSysNoteMsg)
    {
        // The counts and the message are set in one call so they describe the same set of notes.
        // None of the three has a setter of its own.
        this.numNewSysNotes = numNewSysNotes;
        this.numCriticalNewSysNotes = numCriticalNewSysNotes;
        this.criticalSysNoteMsg = criticalSysNoteMsg;
    }
    public Tour getActualTour()
    {
        return actualTour;
    }

    public void setActualTour(Tour actualTour)
    {
        this.actualTour = actualTour;
    }

    public Trailer getActualTrailer()
    {
        return actualTrailer;
    }

    public void setActualTrailer(Trailer actualTrailer)
    {
        this.actualTrailer = actualTrailer;
    }

    public Vehicle getActualVehicle()
    {
        return actualVehicle;
    }

    public void setActualVehicle(Vehicle actualVehicle)
    {
        this.actualVehicle = actualVehicle;
    }

    public String getAppFlavor()
    {
        return appFlavor;
    }

    public void setAppFlavor(String appFlavor)
    {
        this.appFlavor = appFlavor;
    }

    public ArrayList<ListItem> getChatPartners()
    {
        return chatPartners;
    }

    public void setChatPartners(ArrayList<ListItem> chatPartners)
    {
        this.chatPartners = chatPartners;
    }

    /**
     * Stored as an ArrayList but returned as a List; the returned list is the stored one, so
     * changes to it change this driver. getTasks works the same way.
     */
    public List<ConfigItem> getConfig()
    {
        return config;
    }

    public void setConfig(ArrayList<ConfigItem> config)
    {
        this.config = config;
    }

    public String getCriticalSysNoteMsg()
    {
        return criticalSysNoteMsg;
    }

    public ArrayList<String> getCustomMessages()
    {
        return customMessages;
    }

    public void setCustomMessages(ArrayList<String> customMessages)
    {
        this.customMessages = customMessages;
    }

    public String getCustomStatus()
    {
        return customStatus;
    }

    public void setCustomStatus(String customStatus)
    {
        this.customStatus = customStatus;
    }

    public Date getDateNextDLCheck()
    {
        return dateNextDLCheck;
    }

    public void setDateNextDLCheck(Date dateNextDLCheck)
    {
        this.dateNextDLCheck = dateNextDLCheck;
    }

    public String getDispatcherPhone()
    {
        return dispatcherPhone;
    }

    public String getDriverCardNumber()
    {
        return driverCardNumber;
    }

    public void setDriverCardNumber(String driverCardNumber)
    {
        this.driverCardNumber = driverCardNumber;
    }

    public DrivingTime getDrivingTimeData()
    {
        return drivingTimeData;
    }

    public void setDrivingTimeData(DrivingTime drivingTimeData)
    {
        this.drivingTimeData = drivingTimeData;
    }

    public ArrayList<HistoryItem> getEventHistory()
    {
        return eventHistory;
    }

    public void setEventHistory(ArrayList<HistoryItem> eventHistory)
    {
        this.eventHistory = eventHistory;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getNumCriticalNewSysNotes()
    {
        return numCriticalNewSysNotes;
    }

    public int getNumNewAlarms()
    {
        return numNewAlarms;
    }

    public void setNumNewAlarms(int numNewAlarms)
    {
        this.numNewAlarms = numNewAlarms;
    }

    public int getNumNewJobs()
    {
        return numNewJobs;
    }

    public void setNumNewJobs(int numNewJobs)
    {
        this.numNewJobs = numNewJobs;
    }

    public int getNumNewMsgs()
    {
        return numNewMsgs;
    }

    public void setNumNewMsgs(int numNewMsgs)
    {
        this.numNewMsgs = numNewMsgs;
    }

    public int getNumNewSysNotes()
    {
        return numNewSysNotes;
    }

    public int getNumRecentEvents()
    {
        // A null history counts as zero, so callers need no null check; a history of 3 items gives
        // 3.
        return eventHistory != null ? eventHistory.size() : 0;
    }

    public int getObuWorkStatus()
    {
        // Calls getOBUWorkStatus twice, first to check for null and then to unbox the value.
        // Returns 0 when the driving-time data or its OBU status is missing, so a real status of 0
        // and an unknown one look the same.
        return drivingTimeData != null && drivingTimeData.getOBUWorkStatus() != null ? drivingTimeData.getOBUWorkStatus() : 0;
    }

    public List<Task> getTasks()
    {
        return tasks;
    }

    public void setTasks(ArrayList<Task> tasks)
    {
        this.tasks = tasks;
    }

    public ArrayList<ListItem> getTours()
    {
        return tours;
    }

    public void setTours(ArrayList<ListItem> tours)
    {
        this.tours = tours;
    }

    public ArrayList<ListItem> getTrailers()
    {
        return trailers;
    }

    public void setTrailers(ArrayList<ListItem> trailers)
    {
        this.trailers = trailers;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public ArrayList<ListItem> getVehicles()
    {
        return vehicles;
    }

    public void setVehicles(ArrayList<ListItem> vehicles)
    {
        this.vehicles = vehicles;
    }

    public void setCustomStatusColor(int customStatusColor)
    {
        this.customStatusColor = customStatusColor;
    }

    public void setMissingPermissions(String[] missingPermissions)
    {
        this.missingPermissions = missingPermissions;
    }

    public void setMissingUpdaterPermissions(String[] missingUpdaterPermissions)
    {
        this.missingUpdaterPermissions = missingUpdaterPermissions;
    }

    public void setTagIdDLCheck(String tagIdDLCheck)
    {
        this.tagIdDLCheck = tagIdDLCheck;
    }

    public void setTrailerCouplingEnabled(boolean trailerCouplingEnabled)
    {
        this.trailerCouplingEnabled = trailerCouplingEnabled;
    }

    public void setTruckCouplingEnabled(boolean truckCouplingEnabled)
    {
        this.truckCouplingEnabled = truckCouplingEnabled;
    }
}
