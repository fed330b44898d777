/*
 * A licence check request for a driver tag and caller context, stamped with the time it was
 * created.
 */
package com.solmetor.lib.proxy.common.drvdata;

import java.util.Date;

public class DrvLicCheckReq {
  public String driverTag;
  public String ctx;
  public Date timestamp;

  DrvLicCheckReq(String driverTag, String ctx) {
    super();

    this.driverTag = driverTag;
    this.ctx = ctx;

    timestamp = new Date();
  }
}
