package com.solmetor.lib.proxy.common.flags;

/**
 * Flags given by other installed packages ("ExternalFlags").
 */
public interface IExternalFlags {
    boolean isFlagEnabled(String signedFlag);
}
