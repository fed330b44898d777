/*
 * Drives CompFleetDevBtConnection against an ObuStandIn device under Robolectric Bluetooth
 * shadows, with no Runtime. The test calls onLoad, onTimer and onShutdown itself, so each
 * onTimer(1) is one step of the scan and connection work. The first test reads the OBU's signals
 * into the signal store. The second reads its parameters with the BLE logfile on and checks that
 * the log keeps the server name but not the PIN. Both shut down the component and the OBU in
 * finally blocks.
 */
package com.zendazo.lib_devmgr.btdevconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.BleRequirement;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** CompFleetDevBtConnection scans, connects an OBU, and the signals read from it fill the signal store. */
@RunWith(RobolectricTestRunner.class)
public class ObuSignalsTest {

    @Test
    public void signalsReadFromTheObuFillTheSignalStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The shadowed default adapter must report Bluetooth as enabled, or there is nothing to
        // scan with.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The third argument is the IMEI the test later expects from getBleAuth.
        ObuStandIn obu = new ObuStandIn("00:11:22:33:44:55", "4711", "356938035643809");
        obu.setSignal((byte) 55, (byte) 0x01, "1765800000"); // sys_RTCuTime, the store's "rtc"

        // Only this one feature set is offered, so the connection is checked against these four
        // services and their characteristic UUIDs.
        BleFeatureSet legacy = new BleFeatureSet(BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY, new BleRequirement[]{
                new BleRequirement(BtDevConnService.SIGNALS_SERVICE_GWPRO, new UUID[]{BtDevConnService.SIGNALS_REQUEST_CHA_GWPRO, BtDevConnService.SIGNALS_RESPONSE_CHA_GWPRO, BtDevConnService.READ_IMEI_CHA_GWPRO}),
                new BleRequirement(BtDevConnService.TEMPLOG_SERVICE_GWPRO, new UUID[]{BtDevConnService.TEMPLOG_REQEST_CHA_GWPRO, BtDevConnService.TEMPLOG_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtDevConnService.PIN_SERVICE_GWPRO, new UUID[]{BtDevConnService.PIN_WRITE_CHA_GWPRO, BtDevConnService.PIN_CHANGE_REQUEST_CHA_GWPRO, BtDevConnService.PIN_CHANGE_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtDevConnService.ACTIVATION_SERVICE_GWPRO, new UUID[]{BtDevConnService.ACTIVATION_REQUEST_CHA_GWPRO, BtDevConnService.ACTIVATION_RESPONSE_CHA_GWPRO})});
        CompFleetDevBtConnection conn = new CompFleetDevBtConnection("DevBtConn", app, false, false, true,
                new BleFeatureSet[]{legacy}, null, null, false);
        conn.onLoad();
        try {
            conn.enableBleSearch(true);
            // One timer step starts the scan enabled above. The OBU then advertises and must be
            // the single found device before the connect.
            conn.onTimer(1);
            obu.advertise();
            assertEquals(1, conn.getFoundDevices().size());
            conn.connectDevice("00:11:22:33:44:55");

            BtSignal rtc = null;
            // Steps the component every 50 ms for up to 30 s until the rtc signal has a state. A
            // null state means it has not been read yet; once read, it must be VALID with the
            // value set on the OBU.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                conn.onTimer(1);
                rtc = conn.getSignalStore().getSignal("rtc");
                if (rtc.getState() != null) {
                    break;
                }
            }
            assertEquals(BtSignal.SignalState.VALID, rtc.getState());
            assertEquals("1765800000", rtc.getValue());
            // The IMEI the OBU reports must reach the BLE authentication data.
            assertEquals("356938035643809", conn.getBleAuth().getImei());
        } finally {
            conn.onShutdown();
            obu.shutdown();
        }
    }

    /**
     * With the BLE logfile on (storage mounted, write permission), the params read from the OBU go
     * to the logfile without its BLE PIN, as they go to the caller without it.
     */
    @Test
    public void paramsReadFromTheObuAreLoggedWithoutTheBlePin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ObuStandIn obu = new ObuStandIn("00:11:22:33:44:55", "4711", "356938035643809");
        // The list holds the server name first and the PIN second; the callback must get
        // p_ServerName first.
        obu.setParams(new FvDataList("CPARAMS").insertItem(new FvDataString("p_ServerName", "fleet.example")).insertItem(new FvDataString("p_BtPIN", "482913")));
        BleFeatureSet full = new BleFeatureSet(BleFeatureSet.BleFeatureSetId.SERVICE_APP_FULL_BLE_COMMUNICATION, new BleRequirement[]{
                new BleRequirement(BtDevConnService.SIGNALS_SERVICE_GWPRO, new UUID[]{BtDevConnService.OBU_DATA_REQUEST, BtDevConnService.OBU_DATA_RESPONSE})});
        // This static switch is shared by every instance, so the finally block resets it to keep
        // the logfile off for later tests.
        BtDevConnService.IS_BLE_LOGFILE_ENABLED = true;
        CompFleetDevBtConnection conn = new CompFleetDevBtConnection("DevBtConn", app, false, false, true,
                new BleFeatureSet[]{full}, null, null, false);
        try {
            conn.onLoad();
            BtParam[][] read = {null};
            // Only onParamsRead does anything: it stores the array so the polling loop can see it.
            conn.getBtDevConn().registerCallbacks(new IBtDevConnCallbacks() {
                public void onSignalsRead(String deviceId, ble_result_code result, BtSignal[] signals) { }
                public void onParamsWritten(String deviceId, ble_result_code result) { }
                public void onParamsRead(String deviceId, ble_result_code result, BtParam[] params) { read[0] = params; }
                public void onSetPin(String deviceId, ble_result_code result, Long pinNum) { }
                public void onRunRoutine(String deviceId, ble_result_code result, String data) { }
            });
            conn.enableBleSearch(true);
            conn.onTimer(1);
            obu.advertise();
            conn.connectDevice("00:11:22:33:44:55");
            boolean requested = false;
            // Each step runs one timer tick and asks readParams again until a call returns true,
            // after which the short-circuit stops further requests. The loop ends when params
            // arrive or after 30 s.
            for (long end = System.currentTimeMillis() + 30000; read[0] == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                conn.onTimer(1);
                requested = requested || conn.getBtDevConn().readParams("ctx", IBtDevConn.DB2USE.CPARAMS, null, IBtDevConn.APP2USE.FLEET);
            }
            assertEquals("p_ServerName", read[0][0].getName());
            // Log files are found by the BleLog_ prefix in the public Documents directory, and the
            // first one listed is read.
            File[] logs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles((dir, name) -> name.startsWith("BleLog_"));
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            assertTrue(log.contains("fleet.example"));
            // The PIN value itself must be absent from the log, not just its parameter name.
            assertFalse(log.contains("482913"));
        } finally {
            BtDevConnService.IS_BLE_LOGFILE_ENABLED = false;
            conn.onShutdown();
            obu.shutdown();
        }
    }
}
