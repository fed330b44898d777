/*
 * Tests the BLE service activation screen and the PIN change screen against a Cab whose service
 * answers each BLE_DATA_REQ with a fixed BleData. Each test places a fragment in R.id.container,
 * then checks the driver's typing and clicks as DEVCONN_ACTION driver actions. cab.reply then
 * pushes the device's next state as a Response, which the screen must reflect. The reply has to
 * come after the click, while the screen waits for the device.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.BlePINChangeFragment;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends CabTest {

    private static final String IMEI = "356938035643809";

    /**
     * Only the error code and the auth state are filled in; the other three constructor arguments
     * stay null.
     */
    private static BleData bleData(FleetDev.ble_error_code error, BleAuth auth) {
        return new BleData(null, error, null, null, auth);
    }

    /**
     * The driver enters an activation code and activates the device's services; the activation
     * is refused (the licence check stays with the device and its server), so the screen says the
     * code was not accepted and offers no activation with it.
     */
    @Test
    public void activationWithACodeIsRefused() {
        // All three states NONE, together with SERVICE_NOT_ENABLED, is the state in which the
        // activation screen opens.
        BleAuth none = new BleAuth(IMEI, BleAuth.activation_state.NONE, BleAuth.pin_state.NONE, BleAuth.service_state.NONE);
        // Only BLE_DATA_REQ gets an answer; every other request gets null, apart from DRIVER,
        // which Cab answers itself.
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.BLE_DATA_REQ
                ? bleData(FleetDev.ble_error_code.SERVICE_NOT_ENABLED, none) : null);
        cab.activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                BleServiceActivationFragment.newInstance(), BleServiceActivationFragment.LABEL).commit();
        // Idling runs the replace transaction and delivers the first BLE answer to the screen.
        cab.idle();

        ((EditText) cab.view(R.id.editTextActivationCodePinChange)).setText("ABCDEF123456");
        cab.idle();
        // The typed code is already sent as an action, with the code in value1, before the driver
        // presses anything.
        assertEquals("ABCDEF123456", cab.last(DriverAction.Type.DEVCONN_ACTION).getValue1());
        cab.click(R.id.btn_activate);
        DriverAction activate = cab.last(DriverAction.Type.DEVCONN_ACTION);
        assertEquals(BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString(), activate.getId());
        assertEquals("ABCDEF123456", activate.getValue1());
        // After the activate press, the running indicator stays visible until the device replies.
        assertEquals(View.VISIBLE, cab.view(R.id.activation_running).getVisibility());

        // The reply carries the same code with NOK_WRONG_CODE, which is how the device reports a
        // refusal.
        BleAuth refused = new BleAuth(IMEI, BleAuth.activation_state.NONE, BleAuth.pin_state.NONE, BleAuth.service_state.NONE);
        refused.setQrCode("ABCDEF123456");
        refused.setActState(BleAuth.activation_state.NOK_WRONG_CODE);
        cab.reply(bleData(FleetDev.ble_error_code.SERVICE_NOT_ENABLED, refused));
        // After the refusal the code-in-use message shows, success and progress are hidden, and
        // the button stays disabled.
        assertEquals(View.VISIBLE, cab.view(R.id.codeInUseMessage).getVisibility());
        assertEquals(View.GONE, cab.view(R.id.success_wrapper).getVisibility());
        assertEquals(View.GONE, cab.view(R.id.activation_running).getVisibility());
        assertFalse(cab.view(R.id.btn_activate).isEnabled());
    }

    /**
     * With the services active the driver sets a new PIN: two different entries are refused,
     * two equal ones are sent, and the device's confirmation closes the screen.
     */
    @Test
    public void pinIsChanged() {
        BleAuth active = new BleAuth(IMEI, BleAuth.activation_state.OK, BleAuth.pin_state.NONE, BleAuth.service_state.OK);
        active.setPin2Set("123456");
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.BLE_DATA_REQ ? bleData(FleetDev.ble_error_code.OK, active) : null);
        // The fragment goes on the back stack under its label; the last assertion expects the
        // confirmation to remove it.
        cab.activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                BlePINChangeFragment.newInstance(cab.activity), BlePINChangeFragment.LABEL).addToBackStack(BlePINChangeFragment.LABEL).commit();
        cab.idle();
        assertEquals(View.VISIBLE, cab.view(R.id.new_pin_wrapper).getVisibility());

        ((EditText) cab.view(R.id.pin_1)).setText("4711");
        ((EditText) cab.view(R.id.pin_2)).setText("4712");
        // The entries "4711" and "4712" differ, so the hint shows and saving is disabled.
        assertEquals(View.VISIBLE, cab.view(R.id.hint_pin_different).getVisibility());
        assertFalse(cab.view(R.id.save_pin).isEnabled());
        ((EditText) cab.view(R.id.pin_2)).setText("4711");
        // With both entries equal, the save press sends BLE_DATA_AUTH_PIN with the new PIN in
        // value1.
        cab.click(R.id.save_pin);
        DriverAction pin = cab.last(DriverAction.Type.DEVCONN_ACTION);
        assertEquals(BleData.Cmd.BLE_DATA_AUTH_PIN.toString(), pin.getId());
        assertEquals("4711", pin.getValue1());

        // pin_state CHANGED with PIN 4711 set is the device's confirmation of the change.
        BleAuth changed = new BleAuth(IMEI, BleAuth.activation_state.OK, BleAuth.pin_state.CHANGED, BleAuth.service_state.OK);
        changed.setPin2Set("4711");
        cab.reply(bleData(FleetDev.ble_error_code.OK, changed));
        assertEquals(cab.activity.getString(com.solmetor.lib_string_res.R.string.cfc_pin_changed), ShadowToast.getTextOfLatestToast());
        // After confirming, the screen sends BLE_DATA_AUTH_RESET_PINCHANGE as its last device
        // action.
        assertEquals(BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString(), cab.last(DriverAction.Type.DEVCONN_ACTION).getId());
        assertTrue(cab.activity.getSupportFragmentManager().findFragmentByTag(BlePINChangeFragment.LABEL) == null);
    }
}
