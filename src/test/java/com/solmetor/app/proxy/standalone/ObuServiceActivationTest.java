package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torlerel.android.comp.config.CompConfig;
import com.zendazo.lib_devmgr.btdevconn.ObuStandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleData;

/**
 * The BLE services screen of the main screen bound to the real ProxyService, with an OBU stand-in
 * whose services are off connected and the activation server's stand-in (which refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class ObuServiceActivationTest {
    private static final String OBU = "00:11:22:33:44:55";
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private ActivityController<MainActivity> mMain;
    private ObuStandIn mObu;

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
            h.idle();
        }
        h.stop();
        if (mObu != null) {
            mObu.shutdown();
        }
    }

    /** Advances the screen's clock (it polls every few seconds) and the service's real time until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * A valid code and "Activate" go to the activation server, whose refusal shows on the screen
     * (no signature is made for the OBU); a wrong code only shows the code check's hint.
     */
    @Test
    public void activationWithAValidCodeIsRefusedOnScreenAndAWrongCodeHinted() throws Exception {
        shadowOf(h.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mObu = new ObuStandIn(OBU, "4711", "356938035643809");
        mObu.switchServicesOff();
        CompConfig config = new CompConfig("Config", h.app);
        config.setConfigItem("CPARAMS", "p_enable_templog", 1L);
        config.onShutdown();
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
        // connected (this takes the link some seconds): the OBU's IMEI is read and its services are reported off
        RequestData state = new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString());
        BleData ble = (BleData) h.request(state);
        for (long end = System.currentTimeMillis() + 3 * ProxyServiceHarness.TIMEOUT_MS; ble.getErrorCode() != FleetDev.ble_error_code.SERVICE_NOT_ENABLED
                || !ble.getBleAuth().hasImei(); Thread.sleep(200)) {
            assertTrue("OBU connected: " + ble.getErrorCode() + " " + ble.getBleAuth(), System.currentTimeMillis() < end);
            ble = (BleData) h.request(state);
        }

        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app.getPackageName(), ProxyService.class.getName()),
                h.service.onBind(new Intent("com.zendazo.action.START_PROXY").setPackage(h.app.getPackageName())));
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(h.app, MainActivity.class)).setup();
        MainActivity main = mMain.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ble_activation));
        // the screen works for the driver the service names
        await(() -> eu.ralvara.app.Application.getInstance().getDriver() != null);

        EditText code = main.findViewById(R.id.editTextActivationCodePinChange);
        code.setText("A1B2C3D4E5F-");
        assertEquals(View.VISIBLE, main.findViewById(R.id.codeNotValidMessageConnect).getVisibility());
        assertFalse(main.findViewById(R.id.btn_activate).isEnabled());

        code.setText("A1B2C3D4E5F6");
        await(() -> main.findViewById(R.id.btn_activate).isEnabled());
        main.findViewById(R.id.btn_activate).performClick();
        View refused = main.findViewById(R.id.codeNotAcceptedMessage);
        await(() -> refused.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, refused.getVisibility());
        assertEquals(main.getString(R.string.activation_code_not_accepted), ((TextView) refused).getText().toString());
        assertTrue(h.activation.requests().stream().anyMatch(r -> r.method.equals("POST") && r.body.contains("\"service\"")));
    }
}
