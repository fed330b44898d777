/*
 * Keeps the current driver's id and name together with the latest driving-licence check result:
 * tag, last check time, check interval, expiry date, check state and update time. The mutators and
 * getCopy are synchronized, so another thread can take a consistent snapshot through getCopy; the
 * getters are not synchronized. changeDriver wipes all licence data before it sets the new driver.
 * updateDrvLicCheckData works out the stored check state from the incoming state and dates.
 */
package com.solmetor.lib.proxy.common.drvdata;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.DrivingLicenceCheck;

import java.util.Date;

public class DrvData {
  private String mCurDriver1Id;
  private String mCurDriverName;
  private String mCurDrvLicTag;
  private Date mLastDrvLicCheck;
  private Integer mDrvLicCheckInt;
  private Date mDrvLicValidTo;
  private DrivingLicenceCheck.State mCurDrvLicCheckState;
  /**
   * Only updateDrvLicCheckData sets this, and resetDrvData sets it back to null;
   * dataNeedsAutoDelete reads it as a millisecond time.
   */
  private Long mLastDrvDataUpdateTime = null;

  /**
   * Starts with every field null and the state REQUEST_TAG.
   */
  DrvData() {
    resetDrvData();
  }

  /**
   * Unlike the no-arg constructor, this one leaves the check state null rather than REQUEST_TAG.
   */
  public DrvData(String driver1Id, String driverName, String drvLicTag, Date lastChk, Integer chkInt, Date validTo) {
    super();
    mCurDriver1Id = driver1Id;
    mCurDriverName = driverName;
    mCurDrvLicTag = drvLicTag;
    mLastDrvLicCheck = lastChk;
    mDrvLicCheckInt = chkInt;
    mDrvLicValidTo = validTo;
    mCurDrvLicCheckState = null;
  }

  synchronized public void resetDrvData() {
    mCurDriver1Id = null;
    mCurDrvLicTag = null;
    mLastDrvLicCheck = null;
    mDrvLicCheckInt = null;
    mDrvLicValidTo = null;
    mCurDrvLicCheckState = DrivingLicenceCheck.State.REQUEST_TAG;
    mCurDriverName = null;
    mLastDrvDataUpdateTime = null;
  }

  /**
   * The copy is built through changeDriver and updateDrvLicCheckData, so their rules apply to it.
   * With an empty tag, no licence data is copied and the state stays REQUEST_TAG. A null state
   * becomes UNKNOWN.
   */
  synchronized public DrvData getCopy() {
    DrvData res = new DrvData();

    res.changeDriver(mCurDriver1Id, mCurDriverName);
    res.updateDrvLicCheckData(mCurDrvLicTag, mLastDrvLicCheck, mDrvLicCheckInt, mDrvLicValidTo, mCurDrvLicCheckState,
        mCurDriverName, mLastDrvDataUpdateTime);

    return res;
  }

  synchronized public void changeDriver(String newDriver1Id, String driverName) {
    // The reset comes first so that licence data from the previous driver does not carry over to
    // the new one.
    resetDrvData();
    mCurDriver1Id = newDriver1Id;
    mCurDriverName = driverName;
  }

  synchronized public void updateDrvData(String driver1Id, String driverName) {
    // The name changes only when the given id is non-empty and equals the current id.
    if (!StringUtils.isEmpty(driver1Id) && driver1Id.equals(mCurDriver1Id)) {
      mCurDriverName = driverName;
    }
  }

  synchronized public void updateDrvLicCheckData(String drvLicTag, Date lastChk, Integer chkInt, Date validTo,
      DrivingLicenceCheck.State state, String driverName, Long updateTime) {
    // An empty tag drops the whole update, including the name and the update time.
    if (!StringUtils.isEmpty(drvLicTag)) {
      mCurDrvLicTag = drvLicTag;
      mLastDrvLicCheck = lastChk;
      mDrvLicCheckInt = chkInt;
      mDrvLicValidTo = validTo;
      mCurDriverName = driverName;
      mLastDrvDataUpdateTime = updateTime;
      if (state != null) {
        // An expiry earlier than the last check forces ERROR_LICENCE_EXPIRED whatever state was
        // passed. For example, validTo 1000 ms and lastChk 2000 ms gives expired.
        if (validTo != null && mLastDrvLicCheck != null && (validTo.getTime() < mLastDrvLicCheck.getTime())) {
          mCurDrvLicCheckState = DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED;
        }
        else if (state == DrivingLicenceCheck.State.CHECK_DATA || mCurDrvLicCheckState != DrivingLicenceCheck.State.CONTROL_SUCCESSFUL) {
          mCurDrvLicCheckState = state;
        }
      }
      else {
        mCurDrvLicCheckState = DrivingLicenceCheck.State.UNKNOWN;
      }
    }
  }

  /**
   * This is true when both ids are non-empty and equal, or when both are empty.
   */
  public boolean isCurrentDriverId(String driverId) {
    return (!StringUtils.isEmpty(driverId) && driverId.equals(mCurDriver1Id)) ||
        StringUtils.isEmpty(driverId) && StringUtils.isEmpty(mCurDriver1Id);
  }

  public String getCurDriver1Id() {
    return mCurDriver1Id;
  }

  public String getCurDriverName() {
    return mCurDriverName;
  }

  public Date getDrvLicValidTo() {
    return mDrvLicValidTo;
  }

  public String getCurDrvLicTag() {
    return mCurDrvLicTag;
  }

  public Date getLastDrvLicCheck() {
    return mLastDrvLicCheck;
  }

  public Integer getDrvLicCheckInt() {
    return mDrvLicCheckInt;
  }

  public DrivingLicenceCheck.State getCurDrvLicCheckState() {
    return mCurDrvLicCheckState;
  }

  /**
   * The state must call for deletion and the timeout must have passed since the last update. For
   * example, updated at 10000, now 70000, timeout 60000 gives 60000 >= 60000, so true.
   */
  public boolean dataNeedsAutoDelete(long autoDeletionTimeout) {
    if (DrivingLicenceCheck.dataNeedsAutoDelete(mCurDrvLicCheckState)) {
      long cur = new Date().getTime();
      return ((cur - mLastDrvDataUpdateTime) >= autoDeletionTimeout);
    }
    return false;
  }
}
