/*
 * Holds everything a client needs about one task as a plain serializable bean. It stores identity
 * and reference ids, and a type and state kept as int codes from the nested Type and State
 * classes. It also stores a Mode enum, notes, several checklists, picture URLs, predecessor ids,
 * problem-report data, and display overrides for buttons and icons. Each property is read and
 * written only through its own getter and setter, and no setter checks its argument, so any int is
 * accepted as a type or state. createDummy fills a subset in one call, and lists are stored and
 * returned by reference.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Default serialization writes each non-transient field, including the contents of the lists, so
 * every element placed in them must itself be Serializable for writing to succeed.
 */
public class Task implements Serializable
{
    /**
     * Int codes for the state field; nothing limits state to these values, because setState stores
     * any int.
     */
    public static class State
    {
        public static final int OPEN       = 1;
        public static final int STARTED    = 2;
        public static final int COMPLETED  = 3;
        public static final int SUSPENDED  = 4;
        public static final int COMPLETED_WITH_ERRORS  = 99;
    }

    /**
     * Int codes for the type field, numbered 1 to 9 without gaps; as with State, setType accepts
     * values outside this range.
     */
    public static class Type
    {
        public static final int PICKUP_TASK = 1;
        public static final int DROPOFF_TASK = 2;
        public static final int PICKUP_EMPTIES = 3;
        public static final int DROPOFF_EMPTIES = 4;
        public static final int PICKUP_RETURNS = 5;
        public static final int DROPOFF_RETURNS = 6;
        public static final int VEHICLE_CHECK = 7;
        public static final int REFUELING = 8;
        public static final int CLEANING = 9;
    }

    /**
     * Written into every serialized stream; a stream carrying a different value fails to
     * deserialize with an InvalidClassException, so change it only when previously stored tasks
     * need not be read.
     */
    private static final long serialVersionUID = 9L;

    private String uniqueId;
    private int type;
    private Mode mode;
    /**
     * One of the State codes; a task built without a setState call holds 0, which matches none of
     * them and makes isStateOpenOrStarted return false.
     */
    private int state;
    private String refId;
    private String name;

    /**
     * Null until set; being an Integer, it lets callers tell an absent icon apart from a stored
     * resource id of 0.
     */
    private Integer iconRes = null;
    private String note;
    private String noteHTML;
    private ArrayList<ChecklistItem> checkList;
    /**
     * Null unless setStartChecklist is called; createDummy does not set it.
     */
    private ArrayList<ChecklistItem> start_checklist; // user has to check at the beginning
    private ArrayList<String> urlPictures;
    private ArrayList<String> predecessors;
    private boolean bProblemDisregardsPredsCheck = false;
    private boolean compulsory;
    /**
     * Boxed so it can be null: a task from the no-argument constructor returns null from
     * getSortOrder, and unboxing that into an int throws NullPointerException.
     */
    private Integer sortOrder;
    private Integer problemComment;

    private String problemText;
    private ArrayList<String> problemPictureUrl;

    // problem checklist
    private ArrayList<ChecklistItem> problemChecklist;
    /**
     * Three-valued: null when never set, which is distinct from false, so a caller unboxing
     * getSuppressProblems() must check for null first.
     */
    private Boolean suppressProblems;

    private boolean taskDisabled = false;
    /**
     * The int resource-id fields here and below start at 0 until their setter is called; the class
     * itself attaches no other meaning to 0.
     */
    private int taskDisabledStrRes = 0;

    /**
     * Nested lists of strings stored exactly as given; shipmentDataIsHtml is kept separately and
     * never compared with the content here.
     */
    private ArrayList<ArrayList<String>> shipmentData;
    private boolean shipmentDataIsHtml = false;

    private boolean mForceTaskOpen = false;
    private boolean mIsCommStateNotificationRequested = false;

    private boolean mIsAccentTask = false;

    // button text string resources
    private int submitProblemButtonTxtStrRes = 0;
    private int problemButtonTxtStrRes = 0;
    private int doneButtonTxtStrRes = 0;
    /**
     * The only button setting that starts as true; createDummy leaves it true.
     */
    private boolean closeProblemsOnSubmit = true;
    private int doneButtonConfirmTxtStrRes = 0;

    // overrides for button colour and image resources
    private boolean bDoneButtonAccentColor = false;
    /**
     * Null means no override has been set, while 0 is a stored value distinct from null.
     */
    private Integer problemButtonImageRes = null;
    private Integer doneButtonImageRes = null;

    // optional custom name for a task to be highlighted
    private String taskHighlightName = null;


    /**
     * Does nothing.
     */
    public Task()
    {
    }

    /**
     * Used to pass only some parameters.
     */
    public static Task createDummy(String uniqueId, int type, Mode mode, int state, String refId, String name, String note, String noteHTML, ArrayList<ChecklistItem> checklist,
                                   ArrayList<String> urlPictures, ArrayList<String> predecessors, boolean compulsory, int sortOrder, ArrayList<ChecklistItem> problemChecklist)
    {
        // Starts from the no-argument constructor, so every field not set below keeps its declared
        // default. For example, closeProblemsOnSubmit stays true, iconRes and suppressProblems
        // stay null, and the start checklist is null.
        Task tDummy = new Task();

        tDummy.setUniqueId(uniqueId);
        tDummy.setType(type);
        tDummy.setMode(mode);
        tDummy.setState(state);
        tDummy.setRefId(refId);
        tDummy.setName(name);
        tDummy.setNote(note);
        tDummy.setNoteHTML(noteHTML);
        // The caller's list is stored itself, not copied, so later changes to it show up in the
        // task.
        tDummy.setChecklist(checklist);
        tDummy.setUrlPictures(urlPictures);
        tDummy.setPredecessors(predecessors);
        tDummy.setCompulsory(compulsory);
        // The int argument is autoboxed into the Integer field, so a dummy task never has a null
        // sort order.
        tDummy.setSortOrder(sortOrder);
        tDummy.setProblemChecklist(problemChecklist);

        return tDummy;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public Mode getMode()
    {
        return mode;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    public boolean isStateOpenOrStarted()
    {
          // Compares with the literal codes 1 and 2, which equal State.OPEN and State.STARTED.
          // SUSPENDED (4) or COMPLETED_WITH_ERRORS (99) both give false. Any change to those
          // constants has to be mirrored here.
          return (this.state == 1 || this.state == 2);
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public String getRefId()
    {
        return refId;
    }

    public void setRefId(String refId)
    {
        this.refId = refId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getIconRes()
    {
        return iconRes;
    }

    public void setIconRes(Integer iconRes)
    {
        this.iconRes = iconRes;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getNoteHTML()
    {
        return noteHTML;
    }

    public void setNoteHTML(String noteHTML)
    {
        this.noteHTML = noteHTML;
    }

    public ArrayList<ChecklistItem> getChecklist()
    {
        // Returns the stored list itself, possibly null, so a caller's edits change the task
        // directly; the other list getters behave the same way.
        return checkList;
    }

    public void setChecklist(ArrayList<ChecklistItem> checkList)
    {
        this.checkList = checkList;
    }

    public ArrayList<ChecklistItem> getStartChecklist()
    {
        return start_checklist;
    }

    public void setStartChecklist(ArrayList<ChecklistItem> checkList)
    {
        this.start_checklist = checkList;
    }

    public ArrayList<String> getUrlPictures()
    {
        return urlPictures;
    }

    public void setUrlPictures(ArrayList<String> pictures)
    {
        urlPictures = pictures;
    }


    /**
     * Stored as given; nothing here checks that the ids refer to existing tasks or that they form
     * no cycle.
     */
    public ArrayList<String> getPredecessors()
    {
        return predecessors;
    }

    public void setPredecessors(ArrayList<String> predecessors)
    {
        this.predecessors = predecessors;
    }


    public void setProblemDisregardsPredsCheck(boolean bProblemDisregardsPredsCheck)
    {
        this.bProblemDisregardsPredsCheck = bProblemDisregardsPredsCheck;
    }

    public boolean getProblemDisregardsPredsCheck()
    {
        return this.bProblemDisregardsPredsCheck;
    }

    public boolean isCompulsory()
    {
        return compulsory;
    }

    public void setCompulsory(boolean compulsory)
    {
        this.compulsory = compulsory;
    }

    public Integer getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public Integer getProblemComment()
    {
        return problemComment;
    }

    public void setProblemComment(Integer problemComment)
    {
        this.problemComment = problemComment;
    }

    public String getProblemText()
    {
        return problemText;
    }

    public void setProblemText(String problemText)
    {
        this.problemText = problemText;
    }

    public ArrayList<String> getProblemPictureUrl()
    {
        return problemPictureUrl;
    }

    public void setProblemPictureUrl(ArrayList<String> problemPictureUrl)
    {
        this.problemPictureUrl = problemPictureUrl;
    }

    public ArrayList<ChecklistItem> getProblemChecklist()
    {
        return problemChecklist;
    }

    public void setProblemChecklist(ArrayList<ChecklistItem> problemChecklist)
    {
        this.problemChecklist = problemChecklist;
    }

    public Boolean getSuppressProblems()
    {
        return suppressProblems;
    }

    public void setSuppressProblems(Boolean suppressProblems)
    {
        this.suppressProblems = suppressProblems;
    }

    public boolean isTaskDisabled()
    {
        return taskDisabled;
    }

    public void setTaskDisabled(boolean taskDisabled)
    {
        this.taskDisabled = taskDisabled;
    }

    public int getTaskDisabledStrRes()
    {
        return taskDisabledStrRes;
    }

    public void setTaskDisabledStrRes(int taskDisabledStrRes)
    {
        this.taskDisabledStrRes = taskDisabledStrRes;
    }

    public ArrayList<ArrayList<String>> getShipmentData()
    {
        return shipmentData;
    }

    public void setShipmentData(ArrayList<ArrayList<String>> shipmentData)
    {
        this.shipmentData = shipmentData;
    }

    public boolean getShipmentDataIsHtml()
    {
        return shipmentDataIsHtml;
    }

    public void setShipmentDataIsHtml(boolean shipmentDataIsHtml)
    {
        this.shipmentDataIsHtml = shipmentDataIsHtml;
    }

    public boolean isForceTaskOpenEnabled()
    {
        return mForceTaskOpen;
    }

    public void setForceTaskOpenEnabled(boolean on)
    {
        mForceTaskOpen = on;
    }

    public boolean isCommStateNotificationRequested()
    {
        return mIsCommStateNotificationRequested;
    }

    public void setCommStateNotificationRequested(boolean on)
    {
        mIsCommStateNotificationRequested = on;
    }

    public boolean isAccentTask()
    {
        return mIsAccentTask;
    }

    public void setAccentTask(boolean on)
    {
        mIsAccentTask = on;
    }

    public int getSubmitProblemButtonTxtStrRes()
    {
        return submitProblemButtonTxtStrRes;
    }

    public void setSubmitProblemButtonTxtStrRes(int res)
    {
        this.submitProblemButtonTxtStrRes = res;
    }

    public int getProblemButtonTxtStrRes()
    {
        return problemButtonTxtStrRes;
    }

    public void setProblemButtonTxtStrRes(int res)
    {
        this.problemButtonTxtStrRes = res;
    }

    public int getDoneButtonTxtStrRes()
    {
        return doneButtonTxtStrRes;
    }

    public void setDoneButtonTxtStrRes(int res)
    {
        this.doneButtonTxtStrRes = res;
    }

    public boolean isCloseProblemsOnSubmit()
    {
        return closeProblemsOnSubmit;
    }

    public void setCloseProblemsOnSubmit(boolean bClose)
    {
        this.closeProblemsOnSubmit = bClose;
    }

    public void setDoneButtonConfirmTxtStrRes(int res)
    {
        this.doneButtonConfirmTxtStrRes = res;
    }

    public int getDoneButtonConfirmTxtStrRes()
    {
        return this.doneButtonConfirmTxtStrRes;
    }

    public void setDoneButtonAccentColor(boolean bDoneButtonAccentColor)
    {
        this.bDoneButtonAccentColor = bDoneButtonAccentColor;
    }

    public boolean isDoneButtonAccentColor()
    {
        return this.bDoneButtonAccentColor;
    }

    public Integer getProblemButtonImageRes()
    {
        return problemButtonImageRes;
    }

    public void setProblemButtonImageRes(Integer problemButtonImageRes)
    {
        this.problemButtonImageRes = problemButtonImageRes;
    }

    public Integer getDoneButtonImageRes()
    {
        return doneButtonImageRes;
    }

    public void setDoneButtonImageRes(Integer doneButtonImageRes)
    {
        this.doneButtonImageRes = doneButtonImageRes;
    }

    public String getTaskHighlightName()
    {
        return taskHighlightName;
    }

    public void setTaskHighlightName(String taskHighlightName)
    {
        this.taskHighlightName = taskHighlightName;
    }

    /**
     * Enum constants are serialized by name, so reordering these keeps stored tasks readable,
     * while renaming or removing one makes them fail to deserialize.
     */
    public enum Mode
    {
        CONFIRM_COMPLETE,               // Normal task
        CONFIRM_START_AND_COMPLETE,     // Task which has to be started
        CONFIRM_START_BREAK_AND_COMPLETE
    }
}
