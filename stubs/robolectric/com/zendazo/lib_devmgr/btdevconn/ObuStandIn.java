package com.zendazo.lib_devmgr.btdevconn;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a GW_PRO OBU over Bluetooth LE (a device): it advertises its name, offers the GATT
 * services of the legacy feature set and answers the IMEI read and signal requests
 * (SIGNALS_REQUEST -> SIGNALS_RESPONSE) from the values it is given; with its services off it
 * answers each signal request with error 2 (services not enabled) instead, and locked with a PIN
 * with error 3 (PIN missing) until a PIN is written to it, error 4 (PIN wrong) for another PIN. It refuses every service
 * activation (ACTIVATION_RESPONSE result 2, services NOK). Robolectric's Bluetooth
 * shadows carry the link; like the Bluetooth stack, the stand-in reports GATT results on a thread
 * of its own.
 */
public class ObuStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    final BluetoothDevice device;
    private final String name;
    private final String imei;
    private final Map<String, String> signalValues = new ConcurrentHashMap<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final BluetoothGattService signalsService = service(BtDevConnService.SIGNALS_SERVICE_GWPRO);
    private final BluetoothGattCharacteristic signalResponse = readable(signalsService, BtDevConnService.SIGNALS_RESPONSE_CHA_GWPRO);
    private final BluetoothGattCharacteristic imeiCha = readable(signalsService, BtDevConnService.READ_IMEI_CHA_GWPRO);
    private BluetoothGattCharacteristic activationResponse;
    private volatile boolean servicesOn = true;
    private volatile String pin;
    private volatile String pinWritten;

    public ObuStandIn(String address, String serial, String imei) {
        this.name = "GWPRO" + serial;
        this.imei = imei;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        writable(signalsService, BtDevConnService.SIGNALS_REQUEST_CHA_GWPRO);
    }

    /** Its services are off, as on an OBU whose services were never activated. */
    public void switchServicesOff() {
        servicesOn = false;
    }

    /** It asks for the given PIN before it answers signal requests. */
    public void lockWithPin(String pin) {
        this.pin = pin;
    }

    void setSignal(byte groupId, byte signalId, String value) {
        signalValues.put(groupId + ":" + signalId, value);
    }

    /**
     * Advertises to the running scans (Robolectric's scanner matches stored results against the
     * scan filters only, and the app scans with an empty filter list that matches all).
     */
    public void advertise() {
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
        }
    }

    /** Its advertisement: flags and the complete local name. */
    private ScanResult advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[3 + 2 + nameBytes.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = (byte) (nameBytes.length + 1); adv[4] = 0x09;
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, System.nanoTime());
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.setRequestConnectionPriorityResult(true);
        shadowGatt.addDiscoverableService(signalsService);
        BluetoothGattService tempLog = service(BtDevConnService.TEMPLOG_SERVICE_GWPRO);
        writable(tempLog, BtDevConnService.TEMPLOG_REQEST_CHA_GWPRO);
        readable(tempLog, BtDevConnService.TEMPLOG_RESPONSE_CHA_GWPRO).addDescriptor(
                new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(tempLog);
        BluetoothGattService pin = service(BtDevConnService.PIN_SERVICE_GWPRO);
        writable(pin, BtDevConnService.PIN_WRITE_CHA_GWPRO);
        writable(pin, BtDevConnService.PIN_CHANGE_REQUEST_CHA_GWPRO);
        readable(pin, BtDevConnService.PIN_CHANGE_RESPONSE_CHA_GWPRO);
        shadowGatt.addDiscoverableService(pin);
        BluetoothGattService activation = service(BtDevConnService.ACTIVATION_SERVICE_GWPRO);
        writable(activation, BtDevConnService.ACTIVATION_REQUEST_CHA_GWPRO);
        activationResponse = readable(activation, BtDevConnService.ACTIVATION_RESPONSE_CHA_GWPRO);
        shadowGatt.addDiscoverableService(activation);

        byte[] imeiBytes = imei.getBytes(StandardCharsets.ISO_8859_1);
        byte[] imeiValue = new byte[imeiBytes.length + 1];
        imeiValue[0] = (byte) (imeiBytes.length + 1);
        System.arraycopy(imeiBytes, 0, imeiValue, 1, imeiBytes.length);
        imeiCha.setValue(imeiValue);

        shadowGatt.setGattCallback(new Radio(shadowGatt.getGattCallback()));
    }

    /**
     * Answer to the request [context, group, signal]: a string value in state VALID, else state
     * NOT_AVAILABLE; with the services off error 2, without the PIN error 3 or 4, and no value.
     */
    private byte[] signalAnswer(byte[] request) {
        byte error = (byte) (!servicesOn ? 2 : pin == null ? 0 : pinWritten == null ? 3 : pin.equals(pinWritten) ? 0 : 4);
        String value = error == 0 ? signalValues.get(request[1] + ":" + request[2]) : null;
        byte[] valueBytes = value != null ? value.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
        byte[] answer = new byte[10 + valueBytes.length];
        int len = answer.length - 1;
        answer[0] = request[0];
        answer[1] = (byte) len; answer[2] = (byte) (len >> 8); answer[3] = (byte) (len >> 16); answer[4] = (byte) (len >> 24);
        answer[5] = error;
        answer[6] = request[1];
        answer[7] = request[2];
        answer[8] = (byte) (value != null ? 0 : 2);
        answer[9] = 0;
        System.arraycopy(valueBytes, 0, answer, 10, valueBytes.length);
        return answer;
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic readable(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic cha = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(cha);
        return cha;
    }

    private static BluetoothGattCharacteristic writable(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic cha = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(cha);
        return cha;
    }

    /** Hands the GATT results to the app's callback on the stand-in's own thread. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            radio.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            radio.execute(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic cha, int status) {
            if (cha.getUuid().equals(BtDevConnService.SIGNALS_REQUEST_CHA_GWPRO) && cha.getValue().length == 3) {
                signalResponse.setValue(signalAnswer(cha.getValue()));
            } else if (cha.getUuid().equals(BtDevConnService.PIN_WRITE_CHA_GWPRO)) {
                pinWritten = new String(cha.getValue(), StandardCharsets.ISO_8859_1);
            } else if (cha.getUuid().equals(BtDevConnService.ACTIVATION_REQUEST_CHA_GWPRO)) {
                activationResponse.setValue(new byte[]{cha.getValue()[0], 2, 0, 0, 0, 0});
            }
            radio.execute(() -> app.onCharacteristicWrite(gatt, cha, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic cha, byte[] value, int status) {
            radio.execute(() -> app.onCharacteristicRead(gatt, cha, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
