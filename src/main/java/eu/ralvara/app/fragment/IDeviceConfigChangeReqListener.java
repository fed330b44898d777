package eu.ralvara.app.fragment;

/**
 * Requests of the truck box configuration views (DigInView, HeaderView) to their screen: show the
 * help text with the given key, or confirm the OBU's IMEI after an OBU change.
 */
public interface IDeviceConfigChangeReqListener {
    void OnShowInfoText(String key);

    void OnConfirmObuImeiReq(String imei);
}
