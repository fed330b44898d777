package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Zebra printer SDK's BluetoothConnection (the SDK is not served): a connection to
 * a printer stand-in. Printers are registered by MAC address with {@link #addPrinter}; what is
 * written to an open connection goes to the printer's output. Opening an unknown address fails.
 */
public class BluetoothConnection {

    private static final Map<String, String> sPrinterNames = new LinkedHashMap<>();
    private static final Map<String, ByteArrayOutputStream> sPrinterOutput = new LinkedHashMap<>();

    private final String mMacAddress;
    private boolean mConnected;

    public BluetoothConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    public static synchronized void addPrinter(String macAddress, String friendlyName) {
        sPrinterNames.put(macAddress, friendlyName);
        sPrinterOutput.put(macAddress, new ByteArrayOutputStream());
    }

    public static synchronized Map<String, String> getPrinters() {
        return new LinkedHashMap<>(sPrinterNames);
    }

    public void open() throws ConnectionException {
        synchronized (BluetoothConnection.class) {
            if (!sPrinterOutput.containsKey(mMacAddress)) {
                throw new ConnectionException("no printer at " + mMacAddress);
            }
        }
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void write(byte[] data) throws ConnectionException {
        if (!mConnected) {
            throw new ConnectionException("not connected");
        }
        synchronized (BluetoothConnection.class) {
            ByteArrayOutputStream out = sPrinterOutput.get(mMacAddress);
            if (out == null) {
                throw new ConnectionException("printer gone: " + mMacAddress);
            }
            out.write(data, 0, data.length);
        }
    }

    public void close() throws ConnectionException {
        mConnected = false;
    }
}
