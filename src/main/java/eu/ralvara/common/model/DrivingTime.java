/*
 * Holds the driver's tachograph times in minutes, plus shift times and work states. Almost every
 * value is boxed, so null means not reported. The derived getters compute time already used from
 * the fixed maximums, the offset between the OBU's and the tachograph's timestamps, and the rule
 * that leaves the least driving time. Each derived getter passes an unknown input on as null, or
 * as UNKNOWN for the constraint. The request timestamp is taken when the object is constructed,
 * not when its values are filled in.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Driving and working times of the driver as the tachograph reports them (minutes), with the work
 * states of tachograph and OBU.
 */
public class DrivingTime implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Minutes left; null when not reported, which getDrivingTimeConstraint skips.
     */
    private Integer addDrivingTimeLeft;
    private Integer blockBreakTimeLeft;
    private Integer blockDrivingTimeLeft;
    private Integer blockWorkDriveLeft;
    private Integer blockWorkDriveUsed;
    private Integer blockWorkTimeLeft;
    private Integer blockWorkUsed;
    private Boolean dataFailure;
    private Integer dayRestTimeLeft;
    private Integer dayWorkDrvLeft;
    private Integer drivingTime2WeeksLeft;
    private Integer drivingTimeTodayLeft;
    private Integer drivingTimeWeekLeft;
    private Integer oBUWorkStatus;
    private Integer restTimeDay;
    private Integer restTimeReductionLeft;
    private Long shiftEnd;
    private Long shiftStart;
    private Integer sumWorkTimeAndDriveToday;
    private Integer sumWorkTimeToday;
    private Integer tCOWorkStatus;
    /**
     * Milliseconds, compared with oBUWorkStatusTimestamp by getOffsetTCOToOBUTime.
     */
    private Long tcoStateSince;
    /** When this data was requested (ms). */
    private final Long timestampDataRequest = System.currentTimeMillis();
    private Integer updateInterval;
    private Integer workTime2WeeksLeft;
    private Integer workTimeWeek;
    private Integer workTimeWeekLeft;
    /**
     * A primitive long, so the default 0 is the marker that getOffsetTCOToOBUTime treats as
     * unknown.
     */
    private long oBUWorkStatusTimestamp;

    /** Longest driving block (4.5 h) in minutes. */
    public static final int MAX_BLOCK_DRIVING_TIME = 270;
    /** Daily driving time (9 h) in minutes. */
    public static final int MAX_DAY_DRIVING_TIME = 540;

    /**
     * The value is fixed when the object is constructed. Java serialization does not run field
     * initializers of a Serializable class, so a deserialized copy keeps the sender's time.
     */
    public Long getTimestampDataRequest()
    {
        return timestampDataRequest;
    }

    public Integer getTCOWorkStatus()
    {
        return tCOWorkStatus;
    }

    /**
     * Takes an int but stores an Integer, so this setter cannot reset the value to null.
     */
    public void setTCOWorkStatus(int tCOWorkStatus)
    {
        this.tCOWorkStatus = tCOWorkStatus;
    }

    /**
     * Minutes driven in the current block; null when the time left is unknown.
     */
    public Integer getBlockDrivingTimeUsed()
    {
        // For example, 60 minutes left gives 270 - 60 = 210 used. A value above 270 gives 0
        // instead of a negative number.
        return blockDrivingTimeLeft != null ? Math.max(0, MAX_BLOCK_DRIVING_TIME - blockDrivingTimeLeft) : null;
    }

    /**
     * Minutes driven today; null when the time left is unknown.
     */
    public Integer getDrivingTimeTodayUsed()
    {
        // For example, 100 minutes left gives 540 - 100 = 440 used.
        return drivingTimeTodayLeft != null ? Math.max(0, MAX_DAY_DRIVING_TIME - drivingTimeTodayLeft) : null;
    }

    /**
     * Seconds between the time the OBU took the work state and the time the tachograph gives for
     * it; null when either is unknown.
     */
    public Float getOffsetTCOToOBUTime()
    {
        // A timestamp of 0 counts as unknown, like a null tachograph time.
        if (oBUWorkStatusTimestamp == 0 || tcoStateSince == null)
            return null;
        // The float division keeps fractions of a second. For example, an OBU time of 1,005,000 ms
        // and a tachograph time of 1,000,000 ms give 5.0 seconds. The result is negative when the
        // OBU time is earlier.
        return (oBUWorkStatusTimestamp - tcoStateSince) / 1000.0f;
    }

    /**
     * Start of the tachograph's work state in device time (corrected by the offset); null when
     * unknown.
     */
    public Long getStateSinceWithOffset()
    {
        if (tcoStateSince == null)
            return null;
        Float offset = getOffsetTCOToOBUTime();
        // The seconds are turned back into ms, with the cast truncating toward zero. For example,
        // a tachograph time of 1,000,000 and an offset of 5.0 give 1,005,000, which is the OBU
        // timestamp. With no OBU timestamp the tachograph time is returned unchanged.
        return tcoStateSince + (offset != null ? (long) (offset * 1000) : 0L);
    }

    /**
     * The rule that leaves the least driving time: the smallest of the times left of block, block
     * work, day, day work, week and two weeks; UNKNOWN when none is known.
     */
    public DrivingTimeConstraint getDrivingTimeConstraint()
    {
        // Stays UNKNOWN only when all six candidate values are null.
        DrivingTimeConstraint constraint = DrivingTimeConstraint.UNKNOWN;
        Integer min = null;
        // Pairs of a constraint and its minutes left, checked in this order. On a tie the earlier
        // entry wins, because only a strictly smaller value replaces the current minimum.
        Object[][] candidates = {
                {DrivingTimeConstraint.BLOCK, blockDrivingTimeLeft},
                {DrivingTimeConstraint.BLOCK_WORK, blockWorkDriveLeft},
                {DrivingTimeConstraint.DAY, drivingTimeTodayLeft},
                {DrivingTimeConstraint.DAY_WORK, dayWorkDrvLeft},
                {DrivingTimeConstraint.WEEK, drivingTimeWeekLeft},
                {DrivingTimeConstraint.DOUBLE_WEEK, drivingTime2WeeksLeft}};
        for (Object[] candidate : candidates) {
            Integer left = (Integer) candidate[1];
            // Nulls are skipped. For example, block 50, day 30 and week 30, with the rest null,
            // give DAY, since the week's 30 is not smaller than 30.
            if (left != null && (min == null || left < min)) {
                min = left;
                constraint = (DrivingTimeConstraint) candidate[0];
            }
        }
        return constraint;
    }
    public Integer getAddDrivingTimeLeft()
    {
        return addDrivingTimeLeft;
    }

    public void setAddDrivingTimeLeft(Integer addDrivingTimeLeft)
    {
        this.addDrivingTimeLeft = addDrivingTimeLeft;
    }

    public Integer getBlockBreakTimeLeft()
    {
        return blockBreakTimeLeft;
    }

    public void setBlockBreakTimeLeft(Integer blockBreakTimeLeft)
    {
        this.blockBreakTimeLeft = blockBreakTimeLeft;
    }

    public Integer getBlockDrivingTimeLeft()
    {
        return blockDrivingTimeLeft;
    }

    public void setBlockDrivingTimeLeft(Integer blockDrivingTimeLeft)
    {
        this.blockDrivingTimeLeft = blockDrivingTimeLeft;
    }

    public Integer getBlockWorkDriveLeft()
    {
        return blockWorkDriveLeft;
    }

    public void setBlockWorkDriveLeft(Integer blockWorkDriveLeft)
    {
        this.blockWorkDriveLeft = blockWorkDriveLeft;
    }

    public Integer getBlockWorkDriveUsed()
    {
        return blockWorkDriveUsed;
    }

    public void setBlockWorkDriveUsed(Integer blockWorkDriveUsed)
    {
        this.blockWorkDriveUsed = blockWorkDriveUsed;
    }

    public Integer getBlockWorkTimeLeft()
    {
        return blockWorkTimeLeft;
    }

    public void setBlockWorkTimeLeft(Integer blockWorkTimeLeft)
    {
        this.blockWorkTimeLeft = blockWorkTimeLeft;
    }

    public Integer getBlockWorkUsed()
    {
        return blockWorkUsed;
    }

    public void setBlockWorkUsed(Integer blockWorkUsed)
    {
        this.blockWorkUsed = blockWorkUsed;
    }

    public Boolean getDataFailure()
    {
        return dataFailure;
    }

    public void setDataFailure(Boolean dataFailure)
    {
        this.dataFailure = dataFailure;
    }

    public Integer getDayRestTimeLeft()
    {
        return dayRestTimeLeft;
    }

    public void setDayRestTimeLeft(Integer dayRestTimeLeft)
    {
        this.dayRestTimeLeft = dayRestTimeLeft;
    }

    public Integer getDayWorkDrvLeft()
    {
        return dayWorkDrvLeft;
    }

    public void setDayWorkDrvLeft(Integer dayWorkDrvLeft)
    {
        this.dayWorkDrvLeft = dayWorkDrvLeft;
    }

    public Integer getDrivingTime2WeeksLeft()
    {
        return drivingTime2WeeksLeft;
    }

    public void setDrivingTime2WeeksLeft(Integer drivingTime2WeeksLeft)
    {
        this.drivingTime2WeeksLeft = drivingTime2WeeksLeft;
    }

    public Integer getDrivingTimeTodayLeft()
    {
        return drivingTimeTodayLeft;
    }

    public void setDrivingTimeTodayLeft(Integer drivingTimeTodayLeft)
    {
        this.drivingTimeTodayLeft = drivingTimeTodayLeft;
    }

    public Integer getDrivingTimeWeekLeft()
    {
        return drivingTimeWeekLeft;
    }

    public void setDrivingTimeWeekLeft(Integer drivingTimeWeekLeft)
    {
        this.drivingTimeWeekLeft = drivingTimeWeekLeft;
    }

    public Integer getOBUWorkStatus()
    {
        return oBUWorkStatus;
    }

    public void setOBUWorkStatus(Integer oBUWorkStatus)
    {
        this.oBUWorkStatus = oBUWorkStatus;
    }

    public Integer getRestTimeDay()
    {
        return restTimeDay;
    }

    public void setRestTimeDay(Integer restTimeDay)
    {
        this.restTimeDay = restTimeDay;
    }

    public Integer getRestTimeReductionLeft()
    {
        return restTimeReductionLeft;
    }

    public void setRestTimeReductionLeft(Integer restTimeReductionLeft)
    {
        this.restTimeReductionLeft = restTimeReductionLeft;
    }

    public Long getShiftEnd()
    {
        return shiftEnd;
    }

    public void setShiftEnd(Long shiftEnd)
    {
        this.shiftEnd = shiftEnd;
    }

    public Long getShiftStart()
    {
        return shiftStart;
    }

    public void setShiftStart(Long shiftStart)
    {
        this.shiftStart = shiftStart;
    }

    public Integer getSumWorkTimeAndDriveToday()
    {
        return sumWorkTimeAndDriveToday;
    }

    public void setSumWorkTimeAndDriveToday(Integer sumWorkTimeAndDriveToday)
    {
        this.sumWorkTimeAndDriveToday = sumWorkTimeAndDriveToday;
    }

    public Integer getSumWorkTimeToday()
    {
        return sumWorkTimeToday;
    }

    public void setSumWorkTimeToday(Integer sumWorkTimeToday)
    {
        this.sumWorkTimeToday = sumWorkTimeToday;
    }

    public Long getTcoStateSince()
    {
        return tcoStateSince;
    }

    public void setTcoStateSince(Long tcoStateSince)
    {
        this.tcoStateSince = tcoStateSince;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public Integer getWorkTime2WeeksLeft()
    {
        return workTime2WeeksLeft;
    }

    public void setWorkTime2WeeksLeft(Integer workTime2WeeksLeft)
    {
        this.workTime2WeeksLeft = workTime2WeeksLeft;
    }

    public Integer getWorkTimeWeek()
    {
        return workTimeWeek;
    }

    public void setWorkTimeWeek(Integer workTimeWeek)
    {
        this.workTimeWeek = workTimeWeek;
    }

    public Integer getWorkTimeWeekLeft()
    {
        return workTimeWeekLeft;
    }

    public void setWorkTimeWeekLeft(Integer workTimeWeekLeft)
    {
        this.workTimeWeekLeft = workTimeWeekLeft;
    }

    public void setOBUWorkStatusTimestamp(long oBUWorkStatusTimestamp)
    {
        this.oBUWorkStatusTimestamp = oBUWorkStatusTimestamp;
    }

    public enum DrivingTimeConstraint
    {
        UNKNOWN, BLOCK, BLOCK_WORK, DAY, DAY_WORK, DOUBLE_WEEK, SHIFT_END, WEEK, WEEK_REST
    }
}
