package com.cargofleet.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an iGurt load securing belt (a device; a plain stand-in, not the real belt): it
 * advertises over Bluetooth LE as "iGurt" (flags 6) with its values in the manufacturer data, at
 * the offsets of the advertisement that CompIGurtMgr reads: bytes 17-19 its id, 20-21 the actual
 * and 22-23 the target tension (high byte first), 24 the battery (0-255). A test hands the
 * advertisement to the running scans (Robolectric's Bluetooth shadows carry it).
 */
public class IGurtStandIn {

    public final BluetoothDevice device;
    private final int id;
    private final int tension;
    private final int target;
    private final int battery;

    public IGurtStandIn(String address, int id, int tension, int target, int battery) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.id = id;
        this.tension = tension;
        this.target = target;
        this.battery = battery;
    }

    /** Its advertisement: flags, the complete local name and the manufacturer data (31 bytes). */
    public ScanResult advertisement() {
        byte[] adv = new byte[31];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = 6; adv[4] = 0x09;
        System.arraycopy("iGurt".getBytes(StandardCharsets.US_ASCII), 0, adv, 5, 5);
        adv[10] = 20; adv[11] = (byte) 0xFF;
        adv[12] = (byte) 0xFF; adv[13] = (byte) 0xFF; // company id 0xFFFF (none)
        adv[17] = (byte) (id >> 16); adv[18] = (byte) (id >> 8); adv[19] = (byte) id;
        adv[20] = (byte) (tension >> 8); adv[21] = (byte) tension;
        adv[22] = (byte) (target >> 8); adv[23] = (byte) target;
        adv[24] = (byte) battery;
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
    }
}
