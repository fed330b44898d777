package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zendazo.lib_devmgr.btdevconn.ObuStandIn;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.widget.BlePinView;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleData;

/**
 * The BLE services and PIN change screens of the main screen bound to the real ProxyService, with
 * an OBU stand-in connected (its services off, or asking for its PIN) and the activation server's
 * stand-in (which refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class ObuServiceActivationTest {
    private static final String OBU = "00:11:22:33:44:55";
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private ObuStandIn mObu;

    @After
    public void tearDown() throws Exception {
        h.stop();
        if (mObu != null) {
            mObu.shutdown();
        }
    }

    /**
     * Starts the service with the OBU stand-in (set up by obuMode) advertising, connects it until
     * it reports the given error with its IMEI read, and opens the main screen bound to the service.
     */
    private MainActivity connectObuAndOpenMain(Consumer<ObuStandIn> obuMode, FleetDev.ble_error_code reported) throws Exception {
        shadowOf(h.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mObu = new ObuStandIn(OBU, "4711", "356938035643809");
        obuMode.accept(mObu);
        h.config("p_enable_templog", 1);
        h.start();

        // the device search finds the advertising OBU, which is then connected
        DriverAction search = new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_START.toString(), null, null);
        DevMgrData devices = (DevMgrData) h.request(search);
        for (long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS; devices.mFoundDevices == null || devices.mFoundDevices.isEmpty(); Thread.sleep(200)) {
            assertTrue("OBU found", System.currentTimeMillis() < end);
            mObu.advertise();
            devices = (DevMgrData) h.request(search);
        }
        h.request(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_CONNECT.toString(), OBU, null));
        // connected (this takes the link some seconds): the OBU's IMEI is read and its state reported
        RequestData state = new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString());
        BleData ble = (BleData) h.request(state);
        for (long end = System.currentTimeMillis() + 3 * ProxyServiceHarness.TIMEOUT_MS; ble.getErrorCode() != reported
                || !ble.getBleAuth().hasImei(); Thread.sleep(200)) {
            assertTrue("OBU connected: " + ble.getErrorCode() + " " + ble.getBleAuth(), System.currentTimeMillis() < end);
            ble = (BleData) h.request(state);
        }

        MainActivity main = h.openMain();
        // the screens work for the driver the service names
        h.awaitScreen(() -> eu.ralvara.app.Application.getInstance().getDriver() != null);
        return main;
    }

    /**
     * A valid code and "Activate" go to the activation server, whose refusal shows on the screen
     * (no signature is made for the OBU); a wrong code only shows the code check's hint.
     */
    @Test
    public void activationWithAValidCodeIsRefusedOnScreenAndAWrongCodeHinted() throws Exception {
        MainActivity main = connectObuAndOpenMain(ObuStandIn::switchServicesOff, FleetDev.ble_error_code.SERVICE_NOT_ENABLED);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ble_activation));
        h.idle();

        EditText code = main.findViewById(R.id.editTextActivationCodePinChange);
        code.setText("A1B2C3D4E5F-");
        assertEquals(View.VISIBLE, main.findViewById(R.id.codeNotValidMessageConnect).getVisibility());
        assertFalse(main.findViewById(R.id.btn_activate).isEnabled());

        code.setText("A1B2C3D4E5F6");
        h.awaitScreen(() -> main.findViewById(R.id.btn_activate).isEnabled());
        main.findViewById(R.id.btn_activate).performClick();
        View refused = main.findViewById(R.id.codeNotAcceptedMessage);
        h.awaitScreen(() -> refused.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, refused.getVisibility());
        assertEquals(main.getString(R.string.activation_code_not_accepted), ((TextView) refused).getText().toString());
        assertTrue(h.activation.requests().stream().anyMatch(r -> r.method.equals("POST") && r.body.contains("\"service\"")));
        assertTrue("the code can be typed again", code.isEnabled());
    }

    /**
     * The PIN change screen, opened from the PIN prompt of an OBU that asks for its PIN: "Check code"
     * with a valid code goes to the activation server, whose refusal shows; the code field then
     * takes another code, and a wrong one gets the code check's hint.
     */
    @Test
    public void pinChangeCodeCheckIsRefusedOnScreenAndAWrongCodeHinted() throws Exception {
        MainActivity main = connectObuAndOpenMain(obu -> obu.lockWithPin("4711"), FleetDev.ble_error_code.PIN_MISSING);
        BlePinView.requestBlePin(main, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.idle();

        EditText code = main.findViewById(R.id.editTextActivationCodePinChange);
        code.setText("A1B2C3D4E5F6");
        h.awaitScreen(() -> main.findViewById(R.id.validate_qr).isEnabled());
        main.findViewById(R.id.validate_qr).performClick();
        View refused = main.findViewById(R.id.codeNotAcceptedMessage);
        h.awaitScreen(() -> refused.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.activation_code_not_accepted), ((TextView) refused).getText().toString());
        assertTrue(h.activation.requests().stream().anyMatch(r -> r.method.equals("POST") && r.body.contains("\"service\"")));

        assertTrue("the code can be typed again", code.isEnabled());
        code.setText("A1B2C3D4E5F-");
        assertEquals(View.VISIBLE, main.findViewById(R.id.codeNotValidMessageConnect).getVisibility());
        assertFalse(main.findViewById(R.id.validate_qr).isEnabled());
    }
}
