/*
 * Holds one snapshot of driving-time values as a mutable, serializable bean: nullable Long
 * amounts, Date instants, String states and enum-valued fields, each with a plain getter and
 * setter. Four nested enums supply the values for the constraint kind, data request kind,
 * received-data state and driver action. The no-argument constructor runs init(null), which leaves
 * every field empty (null or false). getCopy builds a fresh instance and runs init(this) to take
 * over the field values through the getters. No method here checks or derives a value: whatever a
 * caller sets is stored and handed back unchanged.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Reference-typed fields may be null, so a caller reading a Long or Integer into a primitive must
 * check first, because auto-unboxing a null wrapper throws NullPointerException.
 */
public class DrivingTimeSL implements Serializable {

    /**
     * Value type of adTcoDrivingTimeConstraint. Java serialization writes enum constants by name,
     * so renaming a constant stops stored instances from being read back, while reordering only
     * changes ordinal().
     */
    public enum DrivingTimeSLConstraint {
        /**
         * UNKNOWN has ordinal 0, but a new object holds null in the constraint field, not UNKNOWN,
         * so a test against UNKNOWN does not match a value that was never set.
         */
        UNKNOWN,
        BLOCK,
        DAY,
        WEEK,
        DOUBLE_WEEK,
        BLOCK_WORK,
        DAY_WORK,
        SHIFT_END,
        WEEK_REST
    }

    public enum DataRequests {
        INIT,
        UPDATE
    }

    /**
     * A field of this type can be null, UNKNOWN or NONE, three distinct values before any success
     * or error is recorded. Five constants start with ERROR, so a check written only as state ==
     * ERROR misses the four more specific ones.
     */
    public enum DataReceivedState {
        UNKNOWN,
        NONE,
        OK,
        ERROR,
        ERROR_TOO_OLD,
        ERROR_TOO_OLD_DRVSTATES,
        ERROR_COUPLING_OR_DRIVER,
        ERROR_NOT_REQ
    }

    public enum DriverActions {
        REFRESH_REQUEST,
        CLEAR_DATA
    }

    //region Member
    private boolean isChildFixedMobileCoupling;
    /**
     * init(null) puts null here rather than UNKNOWN or NONE, so readers need a null check before
     * switching on it, since a switch on a null enum throws NullPointerException.
     */
    private DataReceivedState dataReceivedState;
    /**
     * Kept as a Long number while most instants in this class are Date. The class does no
     * conversion, so its unit is whatever the setter's caller used.
     */
    private Long nextUpdateTime;
    private String driverName;
    /**
     * A Date, whereas the similarly named adTcoStateTime below is a Long, so the two cannot be
     * compared without converting one side.
     */
    private Date bdTcoStateTime;
    private String bdDrvId;
    private Long adTcoBlockDrvLeft;
    private Long adTcoAddDrvLeft;
    private Long adTcoNextWeekDrvLeft;
    private Long adTcoStateTime;
    private Long adTcoBlockWorkUsed;
    /**
     * Typed with the nested constraint enum; null on a new object and after init(null).
     */
    private DrivingTimeSLConstraint adTcoDrivingTimeConstraint;
    private Long adTcoDayWorkDrvLeft;
    private Long adTcoDayRest;
    private Long adTcoDayStandby;
    private Long adTcoBlockDrvUsed;
    private Long adTcoBlockBreakTimeLeft;
    /**
     * Date is mutable and only the reference is stored, so an object passed to the setter stays
     * shared with the caller.
     */
    private Date adObuUpdateTime;
    private Long adTcoBlockBreakUsed;
    private Long adLastWeekDrv;
    private Long adTco2weekDrvUsed;
    private Long adTco2WeekDrvLeft;
    private Long adTcoWeekDrvLeftRaw;
    private Long adTcoTimetoWeekRest;
    private Long adTcoBlockDrvLeftRaw;
    private Long adTcoDayWork;
    private Long adTcoAddDrvUsed;
    private Date adTcoShiftEnd;
    private Long adTcoDayWorkDrv;
    /**
     * Holds a Long while bdDrvId is a String, so moving a value between the two needs an explicit
     * parse or toString, and parsing a non-numeric id throws NumberFormatException.
     */
    private Long backupBdDrvId;
    private Long adTcoBoxOffset;
    private Date adTcoStateSince;
    private Long adTcoWeekDrvLeft;
    private Long adTcoBlockWorkDrv;
    private Long adTcoBlockWorkDrvLeft;
    private String bdTcoState;
    private Long adTcoBlockWorkLeftRaw;
    private Long adTcoBlockBreakLeft;
    private Long adTcoReduceRestUsed;
    private Long adTcoWeekWork;
    private Date adTcoUpdateTime;
    private Long adTcoDayDrvUsed;
    private Long adTcoReduceRestLeft;
    private Long adTcoWeekDrvUsed;
    private String adTcoState;
    private Long adTcoDayRestLeft;
    private Long adTcoDayDrvLeftRaw;
    private Long adTcoLastWeekRest;
    private Long adTcoWeekRest;
    private Date adTcoShiftStart;
    private Long adTcoDayDrvLeft;
    private Date adTcoLastDownloadEventTime;
    private Date adTcoLastDayRestDate;
    private Date adTcoLastWeekRestDate;
    private Date adObuStateSince;
    private String assetName;
    /**
     * The only Integer field; unboxing it while null throws NullPointerException.
     */
    private Integer updateInterval;

    /**
     * On a new object Java already starts fields at null and false, so init(null) changes nothing
     * visible here. Because init is protected and not final, a subclass override is what runs,
     * before that subclass's own field initializers.
     */
    public DrivingTimeSL() {
        init(null);
    }

    /**
     * Copies from src when it is non-null, otherwise clears. Values are read through src's
     * getters, so a subclass overriding a getter decides what gets copied. Each assignment copies
     * a reference: afterwards a Date is the same instance in both objects, while the Long, String,
     * Integer and enum values are immutable and so cannot change under either object.
     */
    protected void init(DrivingTimeSL src) {
        // The assignments do not depend on each other, so their order does not matter; a new field
        // needs a line in this branch and one in the else branch to be copied and cleared.
        if (src != null) {
            isChildFixedMobileCoupling = src.isChildFixedMobileCoupling();
            dataReceivedState = src.getDataReceivedState();
            nextUpdateTime = src.getNextUpdateTime();
            driverName = src.getDriverName();
            bdTcoStateTime = src.getBdTcoStateTime();
            bdDrvId = src.getBdDrvId();
            adTcoBlockDrvLeft = src.getAdTcoBlockDrvLeft();
            adTcoAddDrvLeft = src.getAdTcoAddDrvLeft();
            adTcoNextWeekDrvLeft = src.getAdTcoNextWeekDrvLeft();
            adTcoStateTime = src.getAdTcoStateTime();
            adTcoBlockWorkUsed = src.getAdTcoBlockWorkUsed();
            adTcoDrivingTimeConstraint = src.getAdTcoDrivingTimeConstraint();
            adTcoDayWorkDrvLeft = src.getAdTcoDayWorkDrvLeft();
            adTcoDayRest = src.getAdTcoDayRest();
            adTcoDayStandby = src.getAdTcoDayStandby();
            adTcoBlockDrvUsed = src.getAdTcoBlockDrvUsed();
            adObuUpdateTime = src.getAdObuUpdateTime();
            adTcoBlockBreakUsed = src.getAdTcoBlockBreakUsed();
            adLastWeekDrv = src.getAdLastWeekDrv();
            adTco2weekDrvUsed = src.getAdTco2weekDrvUsed();
            adTco2WeekDrvLeft = src.getAdTco2WeekDrvLeft();
            adTcoWeekDrvLeftRaw = src.getAdTcoWeekDrvLeftRaw();
            adTcoTimetoWeekRest = src.getAdTcoTimetoWeekRest();
            adTcoBlockDrvLeftRaw = src.getAdTcoBlockDrvLeftRaw();
            adTcoDayWork = src.getAdTcoDayWork();
            adTcoAddDrvUsed = src.getAdTcoAddDrvUsed();
            adTcoShiftEnd = src.getAdTcoShiftEnd();
            adTcoDayWorkDrv = src.getAdTcoDayWorkDrv();
            backupBdDrvId = src.getBackupBdDrvId();
            adTcoBoxOffset = src.getAdTcoBoxOffset();
            adTcoStateSince = src.getAdTcoStateSince();
            adTcoWeekDrvLeft = src.getAdTcoWeekDrvLeft();
            adTcoBlockWorkDrv = src.getAdTcoBlockWorkDrv();
            adTcoBlockWorkDrvLeft = src.getAdTcoBlockWorkDrvLeft();
            bdTcoState = src.getBdTcoState();
            adTcoBlockWorkLeftRaw = src.getAdTcoBlockWorkLeftRaw();
            adTcoBlockBreakLeft = src.getAdTcoBlockBreakLeft();
            adTcoReduceRestUsed = src.getAdTcoReduceRestUsed();
            adTcoWeekWork = src.getAdTcoWeekWork();
            adTcoUpdateTime = src.getAdTcoUpdateTime();
            adTcoDayDrvUsed = src.getAdTcoDayDrvUsed();
            adTcoReduceRestLeft = src.getAdTcoReduceRestLeft();
            adTcoWeekDrvUsed = src.getAdTcoWeekDrvUsed();
            adTcoState = src.getAdTcoState();
            adTcoDayRestLeft = src.getAdTcoDayRestLeft();
            adTcoDayDrvLeftRaw = src.getAdTcoDayDrvLeftRaw();
            adTcoLastWeekRest = src.getAdTcoLastWeekRest();
            adTcoWeekRest = src.getAdTcoWeekRest();
            adTcoShiftStart = src.getAdTcoShiftStart();
            adTcoDayDrvLeft = src.getAdTcoDayDrvLeft();
            adTcoLastDownloadEventTime = src.getAdTcoLastDownloadEventTime();
            // Listed out of declaration order but copied like the rest; the four fields after it
            // are also taken over from src.
            adTcoBlockBreakTimeLeft = src.getAdTcoBlockBreakTimeLeft();
            adTcoLastDayRestDate = src.getAdTcoLastDayRestDate();
            adTcoLastWeekRestDate = src.getAdTcoLastWeekRestDate();
            adObuStateSince = src.getAdObuStateSince();
            assetName = src.getAssetName();
            updateInterval = src.getUpdateInterval();
        } else {
            // Clears by plain assignment. A field with no line in this branch keeps its current
            // value when init(null) is called on an object already in use; on a new object it is
            // null anyway.
            isChildFixedMobileCoupling = false;
            dataReceivedState = null;
            nextUpdateTime = null;
            // driverName is not reset here
            bdTcoStateTime = null;
            bdDrvId = null;
            adTcoBlockDrvLeft = null;
            adTcoAddDrvLeft = null;
            adTcoNextWeekDrvLeft = null;
            adTcoStateTime = null;
            adTcoBlockWorkUsed = null;
            adTcoDrivingTimeConstraint = null;
            adTcoDayWorkDrvLeft = null;
            adTcoDayRest = null;
            adTcoDayStandby = null;
            adTcoBlockDrvUsed = null;
            adObuUpdateTime = null;
            adTcoBlockBreakUsed = null;
            adLastWeekDrv = null;
            adTco2weekDrvUsed = null;
            adTco2WeekDrvLeft = null;
            adTcoWeekDrvLeftRaw = null;
            adTcoTimetoWeekRest = null;
            adTcoBlockDrvLeftRaw = null;
            adTcoDayWork = null;
            adTcoAddDrvUsed = null;
            adTcoShiftEnd = null;
            adTcoDayWorkDrv = null;
            backupBdDrvId = null;
            adTcoBoxOffset = null;
            adTcoStateSince = null;
            adTcoWeekDrvLeft = null;
            adTcoBlockWorkDrv = null;
            adTcoBlockWorkDrvLeft = null;
            bdTcoState = null;
            adTcoBlockWorkLeftRaw = null;
            adTcoBlockBreakLeft = null;
            adTcoReduceRestUsed = null;
            adTcoWeekWork = null;
            adTcoUpdateTime = null;
            adTcoDayDrvUsed = null;
            adTcoReduceRestLeft = null;
            adTcoWeekDrvUsed = null;
            adTcoState = null;
            adTcoDayRestLeft = null;
            adTcoDayDrvLeftRaw = null;
            adTcoLastWeekRest = null;
            adTcoWeekRest = null;
            adTcoShiftStart = null;
            adTcoDayDrvLeft = null;
            adTcoLastDownloadEventTime = null;
            assetName = null;
            updateInterval = null;
        }
    }

    /**
     * The result is always exactly a DrivingTimeSL, even when this is a subclass instance.
     * Example: after b = a.getCopy(), b.setAdTcoDayDrvLeft(10L) leaves a unchanged, but
     * a.getAdTcoShiftEnd().setTime(0) also moves b's shift end, since both hold the same Date.
     */
    public DrivingTimeSL getCopy() {
        DrivingTimeSL ret = new DrivingTimeSL();
        ret.init(this);

        return ret;
    }
    //endregion

    //region Getter/Setter
    public boolean isChildFixedMobileCoupling() {
        return isChildFixedMobileCoupling;
    }

    /**
     * With the getter isChildFixedMobileCoupling this forms the JavaBeans property
     * childFixedMobileCoupling. Being a primitive boolean it is never null and starts false.
     */
    public void setChildFixedMobileCoupling(boolean childFixedMobileCoupling) {
        isChildFixedMobileCoupling = childFixedMobileCoupling;
    }

    public DataReceivedState getDataReceivedState() {
        return dataReceivedState;
    }

    public void setDataReceivedState(DataReceivedState dataReceivedState) {
        this.dataReceivedState = dataReceivedState;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Stores the value as given, null or empty included; no trimming or check.
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public Long getNextUpdateTime() {
        return nextUpdateTime;
    }

    /**
     * Accepts null, which is also what init(null) leaves here.
     */
    public void setNextUpdateTime(Long nextUpdateTime) {
        this.nextUpdateTime = nextUpdateTime;
    }

    public Date getBdTcoStateTime() {
        return bdTcoStateTime;
    }

    public void setBdTcoStateTime(Date bdTcoStateTime) {
        this.bdTcoStateTime = bdTcoStateTime;
    }

    public String getBdDrvId() {
        return bdDrvId;
    }

    /**
     * Takes a String; the backup id setter further down takes a Long.
     */
    public void setBdDrvId(String bdDrvId) {
        this.bdDrvId = bdDrvId;
    }

    public Long getAdTcoBlockDrvLeft() {
        return adTcoBlockDrvLeft;
    }

    public void setAdTcoBlockDrvLeft(Long adTcoBlockDrvLeft) {
        this.adTcoBlockDrvLeft = adTcoBlockDrvLeft;
    }

    public Long getAdTcoAddDrvLeft() {
        return adTcoAddDrvLeft;
    }

    public void setAdTcoAddDrvLeft(Long adTcoAddDrvLeft) {
        this.adTcoAddDrvLeft = adTcoAddDrvLeft;
    }

    public Long getAdTcoNextWeekDrvLeft() {
        return adTcoNextWeekDrvLeft;
    }

    public void setAdTcoNextWeekDrvLeft(Long adTcoNextWeekDrvLeft) {
        this.adTcoNextWeekDrvLeft = adTcoNextWeekDrvLeft;
    }

    public Long getAdTcoStateTime() {
        return adTcoStateTime;
    }

    /**
     * Takes a Long, while setBdTcoStateTime takes a Date for a similarly named value.
     */
    public void setAdTcoStateTime(Long adTcoStateTime) {
        this.adTcoStateTime = adTcoStateTime;
    }

    public Long getAdTcoBlockWorkUsed() {
        return adTcoBlockWorkUsed;
    }

    public void setAdTcoBlockWorkUsed(Long adTcoBlockWorkUsed) {
        this.adTcoBlockWorkUsed = adTcoBlockWorkUsed;
    }

    public DrivingTimeSLConstraint getAdTcoDrivingTimeConstraint() {
        return adTcoDrivingTimeConstraint;
    }

    /**
     * Accepts null, which stays distinct from DrivingTimeSLConstraint.UNKNOWN.
     */
    public void setAdTcoDrivingTimeConstraint(DrivingTimeSLConstraint adTcoDrivingTimeConstraint) {
        this.adTcoDrivingTimeConstraint = adTcoDrivingTimeConstraint;
    }

    public Long getAdTcoDayWorkDrvLeft() {
        return adTcoDayWorkDrvLeft;
    }

    public void setAdTcoDayWorkDrvLeft(Long adTcoDayWorkDrvLeft) {
        this.adTcoDayWorkDrvLeft = adTcoDayWorkDrvLeft;
    }

    public Long getAdTcoDayRest() {
        return adTcoDayRest;
    }

    public void setAdTcoDayRest(Long adTcoDayRest) {
        this.adTcoDayRest = adTcoDayRest;
    }

    public Long getAdTcoDayStandby() {
        return adTcoDayStandby;
    }

    public void setAdTcoDayStandby(Long adTcoDayStandby) {
        this.adTcoDayStandby = adTcoDayStandby;
    }

    public Long getAdTcoBlockDrvUsed() {
        return adTcoBlockDrvUsed;
    }

    public void setAdTcoBlockDrvUsed(Long adTcoBlockDrvUsed) {
        this.adTcoBlockDrvUsed = adTcoBlockDrvUsed;
    }

    /**
     * Returns the stored Date itself, not a copy, so calling setTime on the result changes this
     * object and any copy made by getCopy.
     */
    public Date getAdObuUpdateTime() {
        return adObuUpdateTime;
    }

    public void setAdObuUpdateTime(Date adObuUpdateTime) {
        this.adObuUpdateTime = adObuUpdateTime;
    }

    public Long getAdTcoBlockBreakUsed() {
        return adTcoBlockBreakUsed;
    }

    public void setAdTcoBlockBreakUsed(Long adTcoBlockBreakUsed) {
        this.adTcoBlockBreakUsed = adTcoBlockBreakUsed;
    }

    public Long getAdLastWeekDrv() {
        return adLastWeekDrv;
    }

    public void setAdLastWeekDrv(Long adLastWeekDrv) {
        this.adLastWeekDrv = adLastWeekDrv;
    }

    /**
     * Property spelled with a lowercase "week", unlike adTco2WeekDrvLeft below; reflection or
     * mapping by property name must use each spelling exactly.
     */
    public Long getAdTco2weekDrvUsed() {
        return adTco2weekDrvUsed;
    }

    public void setAdTco2weekDrvUsed(Long adTco2weekDrvUsed) {
        this.adTco2weekDrvUsed = adTco2weekDrvUsed;
    }

    public Long getAdTco2WeekDrvLeft() {
        return adTco2WeekDrvLeft;
    }

    public void setAdTco2WeekDrvLeft(Long adTco2WeekDrvLeft) {
        this.adTco2WeekDrvLeft = adTco2WeekDrvLeft;
    }

    public Long getAdTcoWeekDrvLeftRaw() {
        return adTcoWeekDrvLeftRaw;
    }

    public void setAdTcoWeekDrvLeftRaw(Long adTcoWeekDrvLeftRaw) {
        this.adTcoWeekDrvLeftRaw = adTcoWeekDrvLeftRaw;
    }

    /**
     * The name uses a lowercase "to", so the bean property is adTcoTimetoWeekRest and tools
     * matching by name need that exact case.
     */
    public Long getAdTcoTimetoWeekRest() {
        return adTcoTimetoWeekRest;
    }

    public void setAdTcoTimetoWeekRest(Long adTcoTimetoWeekRest) {
        this.adTcoTimetoWeekRest = adTcoTimetoWeekRest;
    }

    public Long getAdTcoBlockDrvLeftRaw() {
        return adTcoBlockDrvLeftRaw;
    }

    public void setAdTcoBlockDrvLeftRaw(Long adTcoBlockDrvLeftRaw) {
        this.adTcoBlockDrvLeftRaw = adTcoBlockDrvLeftRaw;
    }

    public Long getAdTcoDayWork() {
        return adTcoDayWork;
    }

    public void setAdTcoDayWork(Long adTcoDayWork) {
        this.adTcoDayWork = adTcoDayWork;
    }

    public Long getAdTcoAddDrvUsed() {
        return adTcoAddDrvUsed;
    }

    public void setAdTcoAddDrvUsed(Long adTcoAddDrvUsed) {
        this.adTcoAddDrvUsed = adTcoAddDrvUsed;
    }

    public Date getAdTcoShiftEnd() {
        return adTcoShiftEnd;
    }

    public void setAdTcoShiftEnd(Date adTcoShiftEnd) {
        this.adTcoShiftEnd = adTcoShiftEnd;
    }

    public Long getAdTcoDayWorkDrv() {
        return adTcoDayWorkDrv;
    }

    public void setAdTcoDayWorkDrv(Long adTcoDayWorkDrv) {
        this.adTcoDayWorkDrv = adTcoDayWorkDrv;
    }

    /**
     * Returns a Long; compare it with getBdDrvId only after converting one side.
     */
    public Long getBackupBdDrvId() {
        return backupBdDrvId;
    }

    public void setBackupBdDrvId(Long backupBdDrvId) {
        this.backupBdDrvId = backupBdDrvId;
    }

    public Long getAdTcoBoxOffset() {
        return adTcoBoxOffset;
    }

    public void setAdTcoBoxOffset(Long adTcoBoxOffset) {
        this.adTcoBoxOffset = adTcoBoxOffset;
    }

    /**
     * Returns the shared Date reference, like the other Date getters.
     */
    public Date getAdTcoStateSince() {
        return adTcoStateSince;
    }

    public void setAdTcoStateSince(Date adTcoStateSince) {
        this.adTcoStateSince = adTcoStateSince;
    }

    public Long getAdTcoWeekDrvLeft() {
        return adTcoWeekDrvLeft;
    }

    public void setAdTcoWeekDrvLeft(Long adTcoWeekDrvLeft) {
        this.adTcoWeekDrvLeft = adTcoWeekDrvLeft;
    }

    public Long getAdTcoBlockWorkDrv() {
        return adTcoBlockWorkDrv;
    }

    public void setAdTcoBlockWorkDrv(Long adTcoBlockWorkDrv) {
        this.adTcoBlockWorkDrv = adTcoBlockWorkDrv;
    }

    public Long getAdTcoBlockWorkDrvLeft() {
        return adTcoBlockWorkDrvLeft;
    }

    public void setAdTcoBlockWorkDrvLeft(Long adTcoBlockWorkDrvLeft) {
        this.adTcoBlockWorkDrvLeft = adTcoBlockWorkDrvLeft;
    }

    public String getBdTcoState() {
        return bdTcoState;
    }

    public void setBdTcoState(String bdTcoState) {
        this.bdTcoState = bdTcoState;
    }

    public Long getAdTcoBlockWorkLeftRaw() {
        return adTcoBlockWorkLeftRaw;
    }

    public void setAdTcoBlockWorkLeftRaw(Long adTcoBlockWorkLeftRaw) {
        this.adTcoBlockWorkLeftRaw = adTcoBlockWorkLeftRaw;
    }

    public Long getAdTcoBlockBreakLeft() {
        return adTcoBlockBreakLeft;
    }

    public void setAdTcoBlockBreakLeft(Long adTcoBlockBreakLeft) {
        this.adTcoBlockBreakLeft = adTcoBlockBreakLeft;
    }

    public Long getAdTcoReduceRestUsed() {
        return adTcoReduceRestUsed;
    }

    public void setAdTcoReduceRestUsed(Long adTcoReduceRestUsed) {
        this.adTcoReduceRestUsed = adTcoReduceRestUsed;
    }

    public Long getAdTcoWeekWork() {
        return adTcoWeekWork;
    }

    public void setAdTcoWeekWork(Long adTcoWeekWork) {
        this.adTcoWeekWork = adTcoWeekWork;
    }

    /**
     * Returns the stored Date reference; a caller that wants to adjust it without affecting this
     * object should make its own Date first.
     */
    public Date getAdTcoUpdateTime() {
        return adTcoUpdateTime;
    }

    public void setAdTcoUpdateTime(Date adTcoUpdateTime) {
        this.adTcoUpdateTime = adTcoUpdateTime;
    }

    public Long getAdTcoDayDrvUsed() {
        return adTcoDayDrvUsed;
    }

    public void setAdTcoDayDrvUsed(Long adTcoDayDrvUsed) {
        this.adTcoDayDrvUsed = adTcoDayDrvUsed;
    }

    public Long getAdTcoReduceRestLeft() {
        return adTcoReduceRestLeft;
    }

    public void setAdTcoReduceRestLeft(Long adTcoReduceRestLeft) {
        this.adTcoReduceRestLeft = adTcoReduceRestLeft;
    }

    public Long getAdTcoWeekDrvUsed() {
        return adTcoWeekDrvUsed;
    }

    public void setAdTcoWeekDrvUsed(Long adTcoWeekDrvUsed) {
        this.adTcoWeekDrvUsed = adTcoWeekDrvUsed;
    }

    /**
     * A separate String from bdTcoState; setting one leaves the other unchanged.
     */
    public String getAdTcoState() {
        return adTcoState;
    }

    public void setAdTcoState(String adTcoState) {
        this.adTcoState = adTcoState;
    }

    public Long getAdTcoDayRestLeft() {
        return adTcoDayRestLeft;
    }

    public void setAdTcoDayRestLeft(Long adTcoDayRestLeft) {
        this.adTcoDayRestLeft = adTcoDayRestLeft;
    }

    public Long getAdTcoDayDrvLeftRaw() {
        return adTcoDayDrvLeftRaw;
    }

    public void setAdTcoDayDrvLeftRaw(Long adTcoDayDrvLeftRaw) {
        this.adTcoDayDrvLeftRaw = adTcoDayDrvLeftRaw;
    }

    public Long getAdTcoLastWeekRest() {
        return adTcoLastWeekRest;
    }

    public void setAdTcoLastWeekRest(Long adTcoLastWeekRest) {
        this.adTcoLastWeekRest = adTcoLastWeekRest;
    }

    public Long getAdTcoWeekRest() {
        return adTcoWeekRest;
    }

    public void setAdTcoWeekRest(Long adTcoWeekRest) {
        this.adTcoWeekRest = adTcoWeekRest;
    }

    public Date getAdTcoShiftStart() {
        return adTcoShiftStart;
    }

    public void setAdTcoShiftStart(Date adTcoShiftStart) {
        this.adTcoShiftStart = adTcoShiftStart;
    }

    /**
     * Separate from adTcoDayDrvLeftRaw; the class keeps both values as set and never derives one
     * from the other.
     */
    public Long getAdTcoDayDrvLeft() {
        return adTcoDayDrvLeft;
    }

    public void setAdTcoDayDrvLeft(Long adTcoDayDrvLeft) {
        this.adTcoDayDrvLeft = adTcoDayDrvLeft;
    }

    public Date getAdTcoLastDownloadEventTime() {
        return adTcoLastDownloadEventTime;
    }

    /**
     * Stores the caller's Date reference as is, so later changes to that Date show up here.
     */
    public void setAdTcoLastDownloadEventTime(Date adTcoLastDownloadEventTime) {
        this.adTcoLastDownloadEventTime = adTcoLastDownloadEventTime;
    }

    public Date getAdTcoLastDayRestDate() {
        return adTcoLastDayRestDate;
    }

    public void setAdTcoLastDayRestDate(Date adTcoLastDayRestDate) {
        this.adTcoLastDayRestDate = adTcoLastDayRestDate;
    }

    public Date getAdTcoLastWeekRestDate() {
        return adTcoLastWeekRestDate;
    }

    public void setAdTcoLastWeekRestDate(Date adTcoLastWeekRestDate) {
        this.adTcoLastWeekRestDate = adTcoLastWeekRestDate;
    }

    public Date getAdObuStateSince() {
        return adObuStateSince;
    }

    public void setAdObuStateSince(Date adObuStateSince) {
        this.adObuStateSince = adObuStateSince;
    }

    /**
     * A separate field from adTcoBlockBreakLeft, so setting one leaves the other untouched.
     */
    public Long getAdTcoBlockBreakTimeLeft() {
        return adTcoBlockBreakTimeLeft;
    }

    public void setAdTcoBlockBreakTimeLeft(Long adTcoBlockBreakTimeLeft) {
        this.adTcoBlockBreakTimeLeft = adTcoBlockBreakTimeLeft;
    }

    /**
     * Accepts null; a caller scheduling with this value must check before unboxing it to an int.
     */
    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    /**
     * Returns the value as set, or null on a new object or after init(null).
     */
    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

}
