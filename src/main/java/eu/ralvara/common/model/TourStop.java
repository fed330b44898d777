/*
 * Holds one stop of a tour as a mutable bean. It carries the address and coordinates, planned and
 * estimated times, a State, the stop's shipments, consignments, customers and tasks, and values
 * for the UI's buttons and texts. Seven fields are public and used directly; the rest go through
 * accessors that store and return references unchanged, with no checks. The only logic is
 * isInFinalState, which splits State values into finished and unfinished, plus two setInfoLink
 * overloads that differ in whether the label is replaced.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One stop of a tour: address, times, state, shipments and consignments, tasks, and the texts and
 * buttons the UI shows for it.
 */
public class TourStop implements Serializable
{
    /**
     * Fixed at 1. Java serialization writes enum fields such as state by constant name, so
     * renaming a State constant breaks reading stops written earlier, while adding a field does
     * not.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These seven public fields skip the accessors, so any holder of the stop can read or change
     * them directly. The ints start at 0 and the two booleans at false until assigned.
     */
    public int arrivedButtonTxtStrRes;
    public boolean bCompleteButtonVisible;
    public int completedButtonTxtStrRes;
    public int problemButtonTxtStrRes;
    public boolean problemButtonVisible;
    public int rejectedButtonTxtStrRes;
    public int rejectedConfirmTxtStrRes;
    /**
     * A bare int with no range check in this class; it reads 0 until setAddShipmentType is called.
     */
    private int addShipmentType;
    private boolean areConsignmentsReady;
    private String auftragNr1;
    private String city;
    /**
     * Stored as an ArrayList but returned as a List by getConnectedStopIdList. The getter hands
     * back the same list object, so callers that add to it change this stop.
     */
    private ArrayList<String> connectedStopIdList;
    private List<Consignment> consignments;
    private String country;
    private Shipment.CustomerShipmentType customerShipmentType;
    private List<Customer> customers;
    private String defaultShipmentChamber;
    private String itemNo;
    private String name;
    /**
     * Not tied to the size of consignments, and nothing here keeps it within that list's length.
     */
    private int numConsignments2Show;
    private String openConsignmentsAfterTask;
    private int pauseStatusTxtStrRes;
    private ShipmentStates possibleShipmentStates;
    private String postcode;
    private int priorityIcon2ResId;
    private int priorityIconResId;
    private ArrayList<ChecklistItem> problemChecklist;
    /**
     * Shipments, consignments and customers are held as List references exactly as passed in. Both
     * an empty list and null are possible, and each is kept as given.
     */
    private List<Shipment> shipments;
    /**
     * Boxed so that a stop can have no sort position. Unboxing a null value, for instance when
     * comparing two stops with int arithmetic, throws NullPointerException.
     */
    private Integer sortOrder;
    /**
     * Starts null; isInFinalState treats null like an unfinished state and returns false.
     */
    private TourStop.State state;
    private String stateText;
    private String stopLabelName;
    private String stopRefData;
    private String stopSubType;
    private String stopType;
    private String street;
    private ArrayList<Task> tasks;
    private String timePlannedInfoText;
    private String uniqueId;
    private boolean pausable;
    /**
     * Stays true once set until setRefreshUiRequested(false) is called; nothing in this class
     * clears it.
     */
    private boolean refreshUiRequested;
    private NavDest additionalNavDest;
    /**
     * The planned and estimated arrival and departure times are independent Date references with
     * no ordering check. Date is mutable and the setters store the caller's object, so changing
     * that Date afterwards changes this stop too.
     */
    private Date arrivalEta;
    private Date arrivalPlanned;
    /**
     * Separate from connectedStopIdList: setting one of them leaves the other as it was.
     */
    private String connectedStopId;
    private String deliveryAddressTitle;
    private Date departureEta;
    private Date departurePlanned;
    private String extendedNoteHtml;
    private String extendedNoteHtmlShort;
    private String infoLink;
    private String infoLinkLabel;
    /**
     * Latitude and longitude are set by separate calls and may be null, so a stop can end up with
     * only one coordinate. Readers should check both.
     */
    private Double lat;
    private Double lng;
    private String note;
    private String noteHtml;
    private int pauseButtonTxtStrRes;
    private ArrayList<String> phoneNumbers;
    private String priorityNote;
    private String priorityNote2;
    private boolean showCompleteStopConfirmPopup;

    /**
     * Replaces the link and the label together. The one-argument overload further down leaves the
     * label alone.
     */
    public void setInfoLink(String infoLink, String infoLinkLabel)
    {
        this.infoLink = infoLink;
        this.infoLinkLabel = infoLinkLabel;
    }

    public int getAddShipmentType()
    {
        return addShipmentType;
    }

    public void setAddShipmentType(int addShipmentType)
    {
        this.addShipmentType = addShipmentType;
    }

    public boolean getAreConsignmentsReady()
    {
        return areConsignmentsReady;
    }

    public void setAreConsignmentsReady(boolean areConsignmentsReady)
    {
        this.areConsignmentsReady = areConsignmentsReady;
    }

    public String getAuftragNr1()
    {
        return auftragNr1;
    }

    public void setAuftragNr1(String auftragNr1)
    {
        this.auftragNr1 = auftragNr1;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public List<String> getConnectedStopIdList()
    {
        return connectedStopIdList;
    }

    public void setConnectedStopIdList(ArrayList<String> connectedStopIdList)
    {
        this.connectedStopIdList = connectedStopIdList;
    }

    public List<Consignment> getConsignments()
    {
        return consignments;
    }

    public void setConsignments(List<Consignment> consignments)
    {
        this.consignments = consignments;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public Shipment.CustomerShipmentType getCustomerShipmentType()
    {
        return customerShipmentType;
    }

    public void setCustomerShipmentType(Shipment.CustomerShipmentType customerShipmentType)
    {
        this.customerShipmentType = customerShipmentType;
    }

    public List<Customer> getCustomers()
    {
        return customers;
    }

    public void setCustomers(List<Customer> customers)
    {
        this.customers = customers;
    }

    public String getDefaultShipmentChamber()
    {
        return defaultShipmentChamber;
    }

    public void setDefaultShipmentChamber(String defaultShipmentChamber)
    {
        this.defaultShipmentChamber = defaultShipmentChamber;
    }

    public String getItemNo()
    {
        return itemNo;
    }

    public void setItemNo(String itemNo)
    {
        this.itemNo = itemNo;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getNumConsignments2Show()
    {
        return numConsignments2Show;
    }

    public void setNumConsignments2Show(int numConsignments2Show)
    {
        this.numConsignments2Show = numConsignments2Show;
    }

    public String getOpenConsignmentsAfterTask()
    {
        return openConsignmentsAfterTask;
    }

    public void setOpenConsignmentsAfterTask(String openConsignmentsAfterTask)
    {
        this.openConsignmentsAfterTask = openConsignmentsAfterTask;
    }

    public int getPauseStatusTxtStrRes()
    {
        return pauseStatusTxtStrRes;
    }

    public void setPauseStatusTxtStrRes(int pauseStatusTxtStrRes)
    {
        this.pauseStatusTxtStrRes = pauseStatusTxtStrRes;
    }

    public ShipmentStates getPossibleShipmentStates()
    {
        return possibleShipmentStates;
    }

    public void setPossibleShipmentStates(ShipmentStates possibleShipmentStates)
    {
        this.possibleShipmentStates = possibleShipmentStates;
    }

    public String getPostcode()
    {
        return postcode;
    }

    public void setPostcode(String postcode)
    {
        this.postcode = postcode;
    }

    public int getPriorityIcon2ResId()
    {
        return priorityIcon2ResId;
    }

    public void setPriorityIcon2ResId(int priorityIcon2ResId)
    {
        this.priorityIcon2ResId = priorityIcon2ResId;
    }

    public int getPriorityIconResId()
    {
        return priorityIconResId;
    }

    public void setPriorityIconResId(int priorityIconResId)
    {
        this.priorityIconResId = priorityIconResId;
    }

    public ArrayList<ChecklistItem> getProblemChecklist()
    {
        return problemChecklist;
    }

    public void setProblemChecklist(ArrayList<ChecklistItem> problemChecklist)
    {
        this.problemChecklist = problemChecklist;
    }

    public List<Shipment> getShipments()
    {
        return shipments;
    }

    public void setShipments(List<Shipment> shipments)
    {
        this.shipments = shipments;
    }

    public Integer getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public TourStop.State getState()
    {
        return state;
    }

    /**
     * Stores any State, including null, with no transition check, so a stop can be moved from
     * COMPLETED back to OPEN. isInFinalState reflects whatever value was set last.
     */
    public void setState(TourStop.State state)
    {
        this.state = state;
    }

    public String getStateText()
    {
        return stateText;
    }

    public void setStateText(String stateText)
    {
        this.stateText = stateText;
    }

    public String getStopLabelName()
    {
        return stopLabelName;
    }

    public void setStopLabelName(String stopLabelName)
    {
        this.stopLabelName = stopLabelName;
    }

    public String getStopRefData()
    {
        return stopRefData;
    }

    public void setStopRefData(String stopRefData)
    {
        this.stopRefData = stopRefData;
    }

    public String getStopSubType()
    {
        return stopSubType;
    }

    public void setStopSubType(String stopSubType)
    {
        this.stopSubType = stopSubType;
    }

    public String getStopType()
    {
        return stopType;
    }

    public void setStopType(String stopType)
    {
        this.stopType = stopType;
    }

    public String getStreet()
    {
        return street;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    /**
     * Returns the stored list itself, so tasks added through it become part of this stop without a
     * setter call.
     */
    public ArrayList<Task> getTasks()
    {
        return tasks;
    }

    public void setTasks(ArrayList<Task> tasks)
    {
        this.tasks = tasks;
    }

    public String getTimePlannedInfoText()
    {
        return timePlannedInfoText;
    }

    public void setTimePlannedInfoText(String timePlannedInfoText)
    {
        this.timePlannedInfoText = timePlannedInfoText;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * True only for COMPLETED, REJECTED and DELETED. For example, a stop in PAUSED or ERRORS gives
     * false, and so does a stop whose state was never set, because null matches none of the three
     * comparisons.
     */
    public boolean isInFinalState()
    {
        return state == State.COMPLETED || state == State.REJECTED || state == State.DELETED;
    }

    public boolean isPausable()
    {
        return pausable;
    }

    public void setPausable(boolean pausable)
    {
        this.pausable = pausable;
    }

    public boolean isRefreshUiRequested()
    {
        return refreshUiRequested;
    }

    public void setRefreshUiRequested(boolean refreshUiRequested)
    {
        this.refreshUiRequested = refreshUiRequested;
    }

    public void setAdditionalNavDest(NavDest additionalNavDest)
    {
        this.additionalNavDest = additionalNavDest;
    }

    public void setArrivalEta(Date arrivalEta)
    {
        this.arrivalEta = arrivalEta;
    }

    public void setArrivalPlanned(Date arrivalPlanned)
    {
        this.arrivalPlanned = arrivalPlanned;
    }

    public void setConnectedStopId(String connectedStopId)
    {
        this.connectedStopId = connectedStopId;
    }

    public void setDeliveryAddressTitle(String deliveryAddressTitle)
    {
        this.deliveryAddressTitle = deliveryAddressTitle;
    }

    public void setDepartureEta(Date departureEta)
    {
        this.departureEta = departureEta;
    }

    public void setDeparturePlanned(Date departurePlanned)
    {
        this.departurePlanned = departurePlanned;
    }

    public void setExtendedNoteHtml(String extendedNoteHtml)
    {
        this.extendedNoteHtml = extendedNoteHtml;
    }

    public void setExtendedNoteHtmlShort(String extendedNoteHtmlShort)
    {
        this.extendedNoteHtmlShort = extendedNoteHtmlShort;
    }

    /**
     * Changes only the link and keeps the previous label. After setInfoLink("a", "b") and then
     * setInfoLink("c"), infoLink is "c" and infoLinkLabel is still "b".
     */
    public void setInfoLink(String infoLink)
    {
        this.infoLink = infoLink;
    }

    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    public void setLng(Double lng)
    {
        this.lng = lng;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public void setNoteHtml(String noteHtml)
    {
        this.noteHtml = noteHtml;
    }

    public void setPauseButtonTxtStrRes(int pauseButtonTxtStrRes)
    {
        this.pauseButtonTxtStrRes = pauseButtonTxtStrRes;
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers)
    {
        this.phoneNumbers = phoneNumbers;
    }

    public void setPriorityNote(String priorityNote)
    {
        this.priorityNote = priorityNote;
    }

    public void setPriorityNote2(String priorityNote2)
    {
        this.priorityNote2 = priorityNote2;
    }

    public void setShowCompleteStopConfirmPopup(boolean showCompleteStopConfirmPopup)
    {
        this.showCompleteStopConfirmPopup = showCompleteStopConfirmPopup;
    }

    /**
     * The constants are in alphabetical order. Reordering them changes their ordinal() values but
     * not how Java serialization writes them, which is by name.
     */
    public enum Action
    {
        COMPLETE, PAUSE, REJECT, REPORT_PROBLEM, RESUME, START
    }

    /**
     * Of the seven states, isInFinalState counts three as final. A newly added end state is
     * treated as unfinished until it is added to that method.
     */
    public enum State
    {
        COMPLETED, DELETED, ERRORS, OPEN, PAUSED, REJECTED, STARTED
    }
}
