/*
 * Declares access to the current driver's data, driving time and licence-check state. It also
 * declares clearing them and sending a new licence check for a tag.
 */
package com.solmetor.lib.proxy.common.drvdata;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

public interface IDrvData {
  static final String SHORT_NAME = "CompDrvData";

  void refreshRequest();

  DrvData getDrvDataFromLoginOrTruck();

  DrvData getDrvData(String driver1Id);

  String getDriverIdFromTruck();

  DrivingTimeSL getDrivingTime(String driverId, boolean requestedByUser);

  DrivingLicenceCheck getDrvLicCheck();

  /**
   * Unlike clearDriverData, this returns a DrivingLicenceCheck.
   */
  DrivingLicenceCheck clearDrvLicCheck();

  void clearDriverData();

  boolean sendNewDrvLicCheckRequest(String dlTag);
}
