/*
 * A retained fragment that routes barcode results to the feature that asked for them. A caller
 * arms a context string with requestScancode, which also launches the ZXing scanner, or with
 * setPassiveContext, which does not. Either way the result must arrive as a BarcodeScannedEvent,
 * and onEventMainThread dispatches on the armed string to trailer coupling, Wi-Fi setup,
 * maintenance, device-connect or system-test handling, clearing it after a recognised context.
 * Most handlers send a DriverAction through the hosting ServiceConnectedActivity, so the fragment
 * must be attached to one when a result arrives. Wi-Fi parsing and network selection are static
 * and need no fragment instance.
 */
package eu.ralvara.app.helper;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.solmetor.lib_string_res.R;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingCallback;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;

import java.util.List;

/**
 * Helper-Fragment to avoid duplicate code regarding ScanEngine code.
 */
public class ScanHelper extends Fragment {

    private static final String TAG = "ScanHelper";

    // context of the pending scan request, evaluated when the scan event arrives
    private String mScanHelpContext = null;

    /**
     * Only the "trailerscan" branch reads this. When it is set, the scanned trailer id goes
     * straight to it instead of being sent as a new-trailer request.
     */
    private VehicleCouplingCallback mCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Because the instance is retained, onCreate and onDestroy run once per fragment rather
        // than on every activity recreation, so the EventBus subscription below survives
        // configuration changes.
        super.onCreate(savedInstanceState);

        // enables to reuse this in various activities without rotations
        setRetainInstance(true);

        //register for messages
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * This overload passes no callback, so a trailer scan takes the new-trailer request path.
     */
    public void requestScancode(String code, Activity context) {
        requestScancode(code, context, null);
    }

    public void requestScancode(String code, Activity context, VehicleCouplingCallback callback) {
        // set this, with request, and will be picked up to handle incoming of scan-event
        mScanHelpContext = code;

        mCallback = callback;

        // The scanner is started from the Activity. Its result is only handled once it comes back
        // as a BarcodeScannedEvent matched against mScanHelpContext.
        IntentIntegrator integrator = new IntentIntegrator(context);
        integrator.initiateScan();
    }

    /**
     * Arms the context without launching a scanner. Any later BarcodeScannedEvent, such as one
     * posted by ScanCtrlClient, is then handled for this code.
     */
    public void setPassiveContext(String code) {
        mScanHelpContext = code;
    }

    public void onEventMainThread(BarcodeScannedEvent scanResult) {

        // With no armed context or an empty barcode, the event is dropped and the context stays
        // armed for the next result.
        if(TextUtils.isEmpty(mScanHelpContext) || TextUtils.isEmpty(scanResult.getBarcode()))
            return;

        String code;

        // trailerscan and truckscan are matched exactly, while the other three are prefix matches
        // whose suffix is read by the branch methods, e.g. "maint_scan_tpms_012". A context that
        // matches none of them stays set.
        if (mScanHelpContext.equals("trailerscan")) {

            code = scanResult.getBarcode();
            Trace.d(TAG, "Scanned: " + code);

            // This can be null when the fragment is detached. The branches below check it before
            // use, except the callback path, which does not need it.
            ServiceConnectedActivity sca = (ServiceConnectedActivity) getActivity();

            // "trailer:" has 8 characters, so the length check guarantees a non-empty id:
            // "trailer:T-17" yields "T-17".
            if(code.startsWith("trailer:") && code.length() > 8) {

                if (mCallback != null) {
                    this.mCallback.onSelectTruckTrailer(false, CouplingRequest.CouplingAction.COUPLE, code.substring("trailer:".length()));
                } else if (sca != null) {
                    // handleNewTrailer is passed along as the handler for the service's reply to
                    // this request.
                    sca.sendMessage(MessageHelper.createMessage(
                            new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null, "trailer",
                                    code.substring("trailer:".length()))), this::handleNewTrailer);
                }
            }
            else if(sca != null)
                Toast.makeText(sca, sca.getString(R.string.scancode_notatrailer), Toast.LENGTH_SHORT).show();

            // Cleared even after a rejected code, so another scan needs a new request.
            mScanHelpContext = null;
            mCallback = null;

        } else if (mScanHelpContext.equals("truckscan")) {

            code = scanResult.getBarcode();
            Trace.d(TAG, "Scanned: " + code);

            String ssid = null;
            try {

                // IllegalArgumentException comes both from a code that is not a Wi-Fi code and
                // from selectWifiNetwork for a missing SSID, a missing password or a failed
                // addNetwork. All of these show the same not-a-Wi-Fi message. Other failures, such
                // as the NullPointerExceptions thrown for the Wi-Fi manager, show the generic
                // error.
                ssid = handleWifiScan(code);
                // The name shown is the stored SSID, which is wrapped in quotes for networks added
                // by selectWifiNetwork.
                Toast.makeText(getActivity(), getString(R.string.msg_selected_wifi, ssid), Toast.LENGTH_SHORT).show();

            } catch (IllegalArgumentException e) {
                Toast.makeText(getActivity(), getString(R.string.scancode_notawifi), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Trace.e(TAG, "Failed to add WifiNetwork", e);
                Toast.makeText(getActivity(), getString(R.string.scan_wifi_error), Toast.LENGTH_SHORT).show();
            }

            mScanHelpContext = null;

        } else if (mScanHelpContext.startsWith("maint_scan")) {

            handleMaintenanceScan(scanResult.getBarcode());
            mScanHelpContext = null;

        } else if (mScanHelpContext.startsWith("connect_scan")) {

            handleConnectScan(scanResult.getBarcode());
            mScanHelpContext = null;

        } else if (mScanHelpContext.startsWith("system_test")) {

            handleSystemTestScan(scanResult.getBarcode());
            mScanHelpContext = null;
        }
    }

    private void handleConnectScan(String scancode) {
        // Only the exact context "connect_scan_qr" sends anything. Other connect_scan contexts are
        // simply cleared by the caller.
        if (mScanHelpContext.equals("connect_scan_qr")) {

            Trace.d(TAG, "Scanned qr code: " + scancode);
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCONN_ACTION,
                            BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(), // Type
                            scancode,
                            null,
                            null,
                            null)
            ));

        }
    }

    private void handleMaintenanceScan(String scancode) {
        // TPMS contexts end in a tire index that must be exactly three characters long.
        if(mScanHelpContext.startsWith("maint_scan_tpms_")){

            String realCode = "";

            // Example: "000120182A24E600ID:4823FC3B,IF:5420160302200830"
            // -> sensor id is the part after the last "ID:" up to the next ","
            if (scancode != null && scancode.length() >= 3 && scancode.contains("ID:")) {
                // The + 3 skips "ID:" itself. If no comma follows, the rest of the string is
                // taken. A code without "ID:" leaves realCode empty, and it still goes to
                // validation.
                int iPos = scancode.lastIndexOf("ID:") + 3;
                realCode = scancode.substring(iPos);
                iPos = realCode.indexOf(",");
                if (iPos >= 0) {
                    realCode = realCode.substring(0, iPos);
                }

            }

            Trace.d(TAG, "Scanned TPMS sensor id with prefix: " + scancode + " sensor id without prefix: " + realCode);


            try {
                // TpmsSensorIdHelper decides validity. Any exception from it or from sending the
                // message is only logged.
                boolean isValid = TpmsSensorIdHelper.isValidSensorIdIdemTpms(realCode);
                // For "maint_scan_tpms_012" this gives "012". A suffix of any other length is
                // refused in the same way as an invalid id.
                String tireIndex = mScanHelpContext.substring("maint_scan_tpms_".length());

                if (tireIndex != null && tireIndex.length() == 3 && isValid) {
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                            new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.MAINTENANCE_ACTION,
                                    GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(), // Type
                                    GWProConfigCategories.UserInputFields.TPMS_SENSOR_ID.toString(),
                                    realCode.toUpperCase(),
                                    null,
                                    tireIndex) // tire index as additional parameter
                    ));

                }
                else {
                    // The toast shows the extracted id, not the raw scan.
                    Toast.makeText(getActivity(), getContext().getResources().getString(R.string.gw_pro_tpms_invalid_sensorid) + ": " + realCode, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                Trace.e(TAG, "Failed trying to scan TPMS sensor id", e);
            }



        } else if (mScanHelpContext.equals("maint_scan_sn")) {

            // The sn, vin and job branches send the same CHANGE_PARAM_EXT action with the raw
            // scan. They differ only in the InstallConfig parameter given as the last argument.
            Trace.d(TAG, "Scanned VIN: " + scancode);
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.MAINTENANCE_ACTION,
                            GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(), // Type
                            GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(),
                            scancode,
                            null,
                            InstallConfig.install_param.SN_OLD.toString())
            ));

        }else if (mScanHelpContext.equals("maint_scan_vin")) {

            Trace.d(TAG, "Scanned VIN: " + scancode);
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.MAINTENANCE_ACTION,
                            GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(), // Type
                            GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(),
                            scancode,
                            null,
                            InstallConfig.install_param.VIN.toString())
            ));

        } else if (mScanHelpContext.equals("maint_scan_job")) {

            Trace.d(TAG, "Scanned job id: " + scancode);
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.MAINTENANCE_ACTION,
                            GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(), // Type
                            GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(),
                            scancode,
                            null,
                            InstallConfig.install_param.JOB.toString())
            ));
        }
    }

    private void handleSystemTestScan(String scancode){
        if(mScanHelpContext.startsWith("system_test_idx_")){
            // The suffix is the test index, e.g. "system_test_idx_4" gives "4". It is sent
            // together with the raw scan code.
            String index = mScanHelpContext.substring("system_test_idx_".length());

            Trace.d(TAG, "system_test_scan idx: " + index + " scancode: " + scancode );

            if(index != null) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.SYSTEM_TESTS,
                                "ITS_AN_OLDER_CODE", // Type
                                index,
                                scancode,
                                null,
                                null)
                ));
            }
        }
    }


    /**
     * Static, so it works without a fragment instance. It throws IllegalArgumentException for
     * input not starting with "WIFI:" or naming a type other than WPA. For example,
     * "WIFI:S:Depot;T:WPA;P:pw1;;" gives ssid "Depot", password "pw1" and type "WPA". With an
     * empty or missing T field, the network counts as open.
     */
    public static String handleWifiScan(String result) throws IllegalArgumentException{

        String code = result;
        String ssid = null;
        String wpapsk = null;
        String wifiType = null; // in this implementation, only WPA and "open" (based on P!) is supported

        if (!code.startsWith("WIFI:"))
            throw new IllegalArgumentException();

        code = code.substring("WIFI:".length());

        // format the wifi code is expected to be:
        // WIFI:S:<wifi-SSID>;T:<WPA|WEP|>;P:<PASSWORD>;H:<SSIDVISIBILITY?>;;
        //S: SSID
        //T: Networktype -> WEP, WPA
        //P: Password
        List<String> info = StringUtils.splitAtChar(code,';',0);
        // A repeated key overwrites the earlier one, so the last S:, P: or T: part wins. Other
        // keys such as H: are ignored.
        for( String s : info){
            if( s.startsWith("S:")){
                ssid = s.substring("S:".length());
            }
            else if( s.startsWith("P:")){
                wpapsk = s.substring("P:".length());
            }
            else if( s.startsWith("T:")){
                wifiType = s.substring("T:".length());
            }
        }

        // WEP or any other non-empty type is rejected, while an empty type means an open network.
        if (!TextUtils.isEmpty(wifiType) && !wifiType.equals("WPA")) {
            Trace.e(TAG, "Only open or WPA protected WIFI allowed");
            throw new IllegalArgumentException();
        }

        return selectWifiNetwork(ssid, wpapsk, TextUtils.isEmpty(wifiType));
    }

    private static String selectWifiNetwork(String ssid, String password, boolean bOpenWifi) throws IllegalArgumentException{

        if (TextUtils.isEmpty(ssid)) {
            Trace.e(TAG, "Invalid WIFI ssid:" + ssid);
            throw new IllegalArgumentException();
        }

        // An open network needs no password; a WPA network must have one.
        if (!bOpenWifi && TextUtils.isEmpty(password)) {
            Trace.e(TAG, "Invalid WIFI wpapsk:" + password);
            throw new IllegalArgumentException();
        }

        // The password is masked only when it is non-empty; an empty or null value is logged as it
        // is.
        Trace.d(TAG, "Selecting WIFI network: ssid:" + ssid + " wpapsk:" + (TextUtils.isEmpty(password) ? password : "***"));
        WifiManager wifiMgr = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifiMgr == null)
            throw new NullPointerException("Could not getSystemService WIFI_SERVICE");

        wifiMgr.setWifiEnabled(true);

        List<WifiConfiguration> networkList = wifiMgr.getConfiguredNetworks();
        int n =0;
        // getConfiguredNetworks can return null right after enabling. The loop retries every 100
        // ms and throws NullPointerException once the retry counter reaches 10, after about one
        // second. An interrupt only shortens one wait.
        while(networkList == null){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // nothing
            }

            networkList = wifiMgr.getConfiguredNetworks();
            n++;
            if( 10 == n )
                throw new NullPointerException("Could not getConfiguredNetworks (10 times)");
        }
        Trace.d(TAG, "getConfiguredNetworks retry counter: " + n);

        int netId = -1;
        WifiConfiguration config = null;

        for( WifiConfiguration i : networkList ){

            // Configured SSIDs are usually stored in quotes, so both the raw and the quoted form
            // are compared: "Depot" matches a stored "\"Depot\"". If several entries match, the
            // last one is used. Entries with a null SSID are neither matched nor removed.
            if( ssid.equals(i.SSID) || encloseInQuotes(ssid).equals(i.SSID)) {
                config = i;
            } else if(i.SSID != null){
                // remove all other configured networks
                Trace.d(TAG, "Removing WIFI network: " + i.SSID);
                wifiMgr.removeNetwork(i.networkId);
            }
        }

        if (config == null) {
            // target network unknown -> connect
            config = new WifiConfiguration();
            // New configurations are stored quoted, and this quoted form is also what the caller
            // gets back.
            config.SSID = encloseInQuotes(ssid);
            if (!TextUtils.isEmpty(password)) {
                config.preSharedKey = encloseInQuotes(password);
            }

            // addNetwork returns a negative id on failure, and this is turned into
            // IllegalArgumentException below.
            netId = wifiMgr.addNetwork( config );
            config.networkId = netId;

            if( netId < 0 ){
                Trace.e(TAG, "Failed to add WIFI: " + config);
                throw new IllegalArgumentException();
            }

            Trace.d(TAG, "added WIFI network id:" + netId);
        }

        // Passing true asks the system to disable the other networks while connecting. A false
        // result is only logged, and the SSID is still returned.
        boolean res = wifiMgr.enableNetwork(config.networkId, true);
        Trace.d(TAG, "enableNetwork "+config.SSID + (res ? " succeeded" : " failed"));

        return config.SSID;
    }

    /**
     * "Depot" becomes "\"Depot\"", while input that already starts with a quote is returned
     * unchanged.
     */
    private static String encloseInQuotes(String input) {

        // enclose with quotes, if not already done
        return input.startsWith("\"") ? input : "\"" + input + "\"";
    }

    /**
     * Reply handler for the new-trailer request sent from onEventMainThread. Any message other
     * than a response is ignored.
     */
    private void handleNewTrailer(Message msg){

        // 9: response carrying the newly added trailer
        if(msg.what == MessageHelper.MSG_RESPONSE){

            // The cast assumes the response value is the created Trailer; any other type throws
            // ClassCastException here.
            Response trailerResponse = (Response) MessageHelper.extractData(msg);
            Trailer trailer = (Trailer)trailerResponse.getValue();

            // The steps run in this order: select the new trailer on the service side, pop the
            // current back-stack entry, record the trailer in the driver's in-memory list, then
            // open its TrailerFragment as a new back-stack entry. Back from the new fragment
            // therefore skips the popped screen.
            Driver driver = Application.getInstance().getDriver();
            // select the new trailer as selected item
            ((ServiceConnectedActivity)getActivity()).sendMessage(
                    MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, trailer.getUniqueId(), "trailer", trailer.getUniqueId())));

            // remove self from stack
            ((ServiceConnectedActivity)getActivity()).getSupportFragmentManager().popBackStackImmediate();

            // The in-memory list entry reuses the trailer's unique id and takes its name as the
            // description.
            ListItem trailerItem = new ListItem();
            trailerItem.setUniqueId(trailer.getUniqueId());
            trailerItem.setDescription(trailer.getName());
            driver.getTrailers().add(trailerItem);

            // add new trailer-fragment
            ((ServiceConnectedActivity)getActivity()).getSupportFragmentManager()
                    .beginTransaction().replace(eu.ralvara.app.R.id.container, TrailerFragment.newInstance(trailer.getUniqueId()), "trailer")
                    .addToBackStack("trailer").commit();
        }
    }

}
