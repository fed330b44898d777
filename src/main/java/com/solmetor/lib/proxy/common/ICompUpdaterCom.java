package com.solmetor.lib.proxy.common;

/**
 * Link to the remote-updater app ("CompUpdaterCom").
 */
public interface ICompUpdaterCom {
    String[] getMissingUpdaterPermissions();

    String getUpdateChannel();

    void requestUpdateChannel();

    void sendUpdateChannelToUpdater(String updateChannel);
}
