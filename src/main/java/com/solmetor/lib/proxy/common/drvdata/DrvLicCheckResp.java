/*
 * Holds the result of a driving-licence check: state, the answered context, timestamp, licence
 * expiry, check interval, full name and NFC tag. All fields are public and can be changed.
 */
package com.solmetor.lib.proxy.common.drvdata;

import eu.ralvara.common.model.DrivingLicenceCheck;

import java.util.Date;

public class DrvLicCheckResp {
  public String ctx;
  public Date timestamp;
  public DrivingLicenceCheck.State state;
  public Date licValidTo;
  public Integer interval;
  public String fullName;
  public String nfcTag;

  /**
   * The constructor is package-private, so only classes in this package can create responses.
   */
  DrvLicCheckResp(DrivingLicenceCheck.State state, String ctx, Date timestamp, Date licValidTo, Integer interval, String fullName, String nfcTag) {
    super();

    this.state = state;
    this.ctx = ctx;
    this.timestamp = timestamp;
    this.licValidTo = licValidTo;
    this.interval = interval;
    this.fullName = fullName;
    this.nfcTag = nfcTag;
  }
}
