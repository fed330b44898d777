package com.zendazo.lib_devmgr.btdevconn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.BleRequirement;
import eu.ralvara.common.model.connect.BtSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** CompFleetDevBtConnection scans, connects an OBU, and the signals read from it fill the signal store. */
@RunWith(RobolectricTestRunner.class)
public class ObuSignalsTest {

    @Test
    public void signalsReadFromTheObuFillTheSignalStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ObuStandIn obu = new ObuStandIn("00:11:22:33:44:55", "4711", "356938035643809");
        obu.setSignal((byte) 55, (byte) 0x01, "1765800000"); // sys_RTCuTime, the store's "rtc"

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
            conn.onTimer(1);
            obu.advertise();
            assertEquals(1, conn.getFoundDevices().size());
            conn.connectDevice("00:11:22:33:44:55");

            BtSignal rtc = null;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                conn.onTimer(1);
                rtc = conn.getSignalStore().getSignal("rtc");
                if (rtc.getState() != null) {
                    break;
                }
            }
            assertEquals(BtSignal.SignalState.VALID, rtc.getState());
            assertEquals("1765800000", rtc.getValue());
            assertEquals("356938035643809", conn.getBleAuth().getImei());
        } finally {
            conn.onShutdown();
            obu.shutdown();
        }
    }
}
