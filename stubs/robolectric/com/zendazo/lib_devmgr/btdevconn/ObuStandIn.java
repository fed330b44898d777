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

import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.zendazo.lib_devmgr.util.Crc16_ccitt_false;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a GW_PRO OBU over Bluetooth LE (a device): it advertises its name, offers the GATT
 * services of the legacy feature set and answers the IMEI read and signal requests
 * (SIGNALS_REQUEST -> SIGNALS_RESPONSE) from the values it is given; with its services off it
 * answers each signal request with error 2 (services not enabled) instead, and locked with a PIN
 * with error 3 (PIN missing) until a PIN is written to it, error 4 (PIN wrong) for another PIN. It
 * answers the temperature log request (TEMPLOG_REQUEST -> notifications of TEMPLOG_RESPONSE) with
 * the records it is given that lie in the requested interval, with the same errors, and the params
 * read (OBU_DATA_REQUEST -> OBU_DATA_RESPONSE) with the params it is given. It refuses every
 * service activation (ACTIVATION_RESPONSE result 2, services NOK). Robolectric's Bluetooth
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
    private final BluetoothGattCharacteristic obuDataResponse = readable(signalsService, BtDevConnService.OBU_DATA_RESPONSE);
    private volatile FvDataList params = new FvDataList("params");
    private BluetoothGattCharacteristic activationResponse;
    private BluetoothGattCharacteristic tempLogResponse;
    private volatile String logPlate;
    private volatile String[] logSensors = new String[0];
    private volatile SortedMap<Long, double[]> logRecords = new TreeMap<>();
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
        writable(signalsService, BtDevConnService.OBU_DATA_REQUEST);
    }

    /** Its params: one list a db, named as the db ("CPARAMS"), of the params. */
    public void setParams(FvDataList... dbs) {
        FvDataList params = new FvDataList("params");
        for (FvDataList db : dbs) {
            params.insertItem(db);
        }
        this.params = params;
    }

    /** Its services are off, as on an OBU whose services were never activated. */
    public void switchServicesOff() {
        servicesOn = false;
    }

    /** It asks for the given PIN before it answers signal requests. */
    public void lockWithPin(String pin) {
        this.pin = pin;
    }

    /**
     * Its temperature log: the trailer's plate, the sensor names of its one config and its records,
     * by time (ms) the temperatures (degrees C) of those sensors.
     */
    public void logTemperatures(String plate, String[] sensorNames, Map<Long, double[]> records) {
        logPlate = plate;
        logSensors = sensorNames.clone();
        logRecords = new TreeMap<>(records);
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
        tempLogResponse = readable(tempLog, BtDevConnService.TEMPLOG_RESPONSE_CHA_GWPRO);
        tempLogResponse.addDescriptor(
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
        byte error = error();
        String value = error == 0 ? signalValues.get(request[1] + ":" + request[2]) : null;
        byte[] valueBytes = value != null ? value.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
        byte[] answer = new byte[10 + valueBytes.length];
        answer[0] = request[0];
        putLe32(answer, 1, answer.length - 1);
        answer[5] = error;
        answer[6] = request[1];
        answer[7] = request[2];
        answer[8] = (byte) (value != null ? 0 : 2);
        answer[9] = 0;
        System.arraycopy(valueBytes, 0, answer, 10, valueBytes.length);
        return answer;
    }

    /**
     * Answer to the params read request [context, 2, app, db, 0xFF] in one page: header (context,
     * page 0 of 0, error, CRC-16 of the payload), then the payload: its length and the params as XML.
     */
    private byte[] paramsAnswer(byte[] request) {
        byte[] xml = FvDataXmlStreamer.streamLight(params).getBytes(StandardCharsets.ISO_8859_1);
        byte[] answer = new byte[10 + xml.length];
        answer[0] = request[0];
        answer[5] = error();
        answer[8] = (byte) (xml.length + 2); answer[9] = (byte) ((xml.length + 2) >> 8);
        System.arraycopy(xml, 0, answer, 10, xml.length);
        int crc = new Crc16_ccitt_false(0x1021, (short) -1).calc(answer, 8, answer.length - 8);
        answer[6] = (byte) crc; answer[7] = (byte) (crc >> 8);
        return answer;
    }

    private byte error() {
        return (byte) (!servicesOn ? 2 : pin == null ? 0 : pinWritten == null ? 3 : pin.equals(pinWritten) ? 0 : 4);
    }

    /**
     * Answer to the log request [context, start, end] (seconds, little-endian): header (context,
     * length, error), the config block (plate, the sensor configs), the log block (one temperature
     * record a line: time in s, type 1, config id, per sensor state 1 and tenths of a degree over
     * -60 C) and the more-data flag 0; with an error the header only.
     */
    private byte[] tempLogAnswer(byte[] request) {
        byte error = error();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(request[0]);
        answer.write(new byte[]{0, 0, 0, 0, error}, 0, 5);
        if (error == 0) {
            ByteArrayOutputStream config = new ByteArrayOutputStream();
            config.write(0); config.write(0); // line length
            config.write(1); config.write(0); // config id 1
            byte[] plate = logPlate != null ? logPlate.getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
            config.write(plate.length);
            config.write(plate, 0, plate.length);
            for (int i = 0; i < 8; i++) {
                // <signal name>,<MAC>,<sensor type>,<ID>_<position>
                byte[] sensor = i < logSensors.length ? (logSensors[i] + ",,BLE," + logSensors[i] + "_" + (i + 1)).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
                config.write(sensor.length); config.write(sensor.length >> 8);
                config.write(sensor, 0, sensor.length);
            }
            byte[] configLine = config.toByteArray();
            configLine[0] = (byte) configLine.length; configLine[1] = (byte) (configLine.length >> 8);
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            long start = le32(request, 1) * 1000, end = le32(request, 5) * 1000;
            for (Map.Entry<Long, double[]> record : logRecords.subMap(start, end + 1).entrySet()) {
                int lineLength = 9 + 2 * record.getValue().length;
                long seconds = record.getKey() / 1000;
                log.write(new byte[]{(byte) lineLength, (byte) (lineLength >> 8), (byte) seconds, (byte) (seconds >> 8),
                        (byte) (seconds >> 16), (byte) (seconds >> 24), 1, 1, 0}, 0, 9);
                for (double degrees : record.getValue()) {
                    int value = (int) Math.round((degrees + 60) * 10);
                    log.write(value); log.write(0x40 | (value >> 8) & 0x3f);
                }
            }
            writeBlock(answer, configLine);
            writeBlock(answer, log.toByteArray());
            answer.write(0); // no more data
        }
        byte[] bytes = answer.toByteArray();
        putLe32(bytes, 1, bytes.length - 1);
        return bytes;
    }

    /** A block: its length, counting its own 4-byte length field, then its lines. */
    private static void writeBlock(ByteArrayOutputStream out, byte[] lines) {
        byte[] len = new byte[4];
        putLe32(len, 0, lines.length + 4);
        out.write(len, 0, 4);
        out.write(lines, 0, lines.length);
    }

    /** The 4-byte little-endian value at the offset. */
    private static void putLe32(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static long le32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8 | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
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
            } else if (cha.getUuid().equals(BtDevConnService.OBU_DATA_REQUEST) && cha.getValue().length == 5 && cha.getValue()[1] == 2) {
                obuDataResponse.setValue(paramsAnswer(cha.getValue()));
            } else if (cha.getUuid().equals(BtDevConnService.PIN_WRITE_CHA_GWPRO)) {
                pinWritten = new String(cha.getValue(), StandardCharsets.ISO_8859_1);
            } else if (cha.getUuid().equals(BtDevConnService.ACTIVATION_REQUEST_CHA_GWPRO)) {
                activationResponse.setValue(new byte[]{cha.getValue()[0], 2, 0, 0, 0, 0});
            }
            radio.execute(() -> app.onCharacteristicWrite(gatt, cha, status));
            if (cha.getUuid().equals(BtDevConnService.TEMPLOG_REQEST_CHA_GWPRO) && cha.getValue().length == 9) {
                // the answer in notifications of at most 20 bytes, as over a link of the default MTU
                byte[] answer = tempLogAnswer(cha.getValue());
                for (int from = 0; from < answer.length; from += 20) {
                    byte[] part = Arrays.copyOfRange(answer, from, Math.min(answer.length, from + 20));
                    radio.execute(() -> {
                        tempLogResponse.setValue(part);
                        app.onCharacteristicChanged(gatt, tempLogResponse, part);
                    });
                }
            }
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
