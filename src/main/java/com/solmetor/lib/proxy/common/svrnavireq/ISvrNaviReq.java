package com.solmetor.lib.proxy.common.svrnavireq;

/**
 * Sends a navigation destination request to the server ("SvrNaviReq").
 */
public interface ISvrNaviReq {
    void requestNaviDest(String city, String zip, String street, String houseNum, String country, String region);
}
