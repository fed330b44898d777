/*
 * Treats a flag as enabled when the package it names is signed with the same certificate as this
 * app, as checked by PackageManager.checkSignatures. The message and timer hooks do nothing.
 */
package com.solmetor.lib.proxy.common.flags;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;

public class CompExternalFlags extends Component implements IExternalFlags {
  private static final String TAG = "ExternalFlags";

  private final Context context;

  public CompExternalFlags(Context applicationContext) {
    super(TAG);
    this.context = applicationContext;
  }

  @Override
  public boolean isFlagEnabled(String signedFlag) {
    // An empty name logs an error and returns false without querying the package manager.
    if (TextUtils.isEmpty(signedFlag)) {
      Trace.e(TAG, "flagName is Empty");
      return false;
    }

    final int result = context.getPackageManager().
        checkSignatures(context.getPackageName(), signedFlag);
    Trace.d(TAG, "checkSignatures for " + signedFlag + ": " + result);
    // Only SIGNATURE_MATCH counts. A mismatch, an unknown package or an unsigned package all
    // return false.
    return result == PackageManager.SIGNATURE_MATCH;
  }

  @Override
  public void trigger(ETFMessage msg) {
  }

  @Override
  public void onTimer(int timerId) {
  }
}
