/*
 * Lets the user pick a discovered Bluetooth Zebra printer and sends ZPL text to a printer address.
 * findAndConnectPrinter stores the caller's callback in a static field, runs discovery to collect
 * printers, and shows the selection dialog when discovery finishes or fails. The chosen MAC
 * address, or null on cancel, on an empty list or when discovery cannot start, goes back through
 * that callback. connectAndPrint is separate: it opens a connection to a given address, writes the
 * text and closes it. Every call to findAndConnectPrinter replaces the shared callback, and
 * showBluetoothDialog calls it without a null check, so the callback has to be set before the
 * dialog is shown.
 */
package com.zendazo.lib_zebra_printer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.solmetor.lib_string_res.R;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class GenericZebraPrintHelper {

    /**
     * Shared by all calls, so only the most recent findAndConnectPrinter caller is notified.
     */
    private static PrinterSelectedCallback mPrinterSelectioncallback;

    public interface PrinterSelectedCallback {
        void onPrinterSelected(String macAddress);
    }

    public static void showBluetoothDialog(final Context context, ArrayList<DiscoveredPrinterBluetooth> foundPrinters)
    {
        if (foundPrinters != null && foundPrinters.size() > 0)
        {
            // The two arrays are parallel, so the list position the user taps picks the address at
            // the same index. Missing values fall back to the localized "unknown" text.
            final String[] strMacAddress = new String[foundPrinters.size()];
            String[] strPrinterName = new String[foundPrinters.size()];

            try
            {
                int i = 0;
                for (DiscoveredPrinterBluetooth bluetoothPrinter : foundPrinters) {
                    strMacAddress[i] = bluetoothPrinter.address != null ? bluetoothPrinter.address : context.getString(R.string.unknown);
                    strPrinterName[i] = bluetoothPrinter.friendlyName != null ? bluetoothPrinter.friendlyName : context.getString(R.string.unknown);
                    i++;
                }

                // Items show friendly names, e.g. tapping the second name selects
                // strMacAddress[1].
                new AlertDialog.Builder(context).setTitle(R.string.temp_log_paired_devices).setItems(strPrinterName, new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int position )
                    {
                        String bondedPrinterAddress = strMacAddress[ position ];
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice btDevice = btAdapter.getRemoteDevice( bondedPrinterAddress );

                        // An unpaired printer only triggers a hint toast, and the selection is
                        // still passed to the callback.
                        if(btDevice.getBondState() == BluetoothDevice.BOND_NONE) {

                            Toast.makeText( context, R.string.connect_bond_state_hint, Toast.LENGTH_SHORT).show();

                        }
                        mPrinterSelectioncallback.onPrinterSelected(strMacAddress[position]);
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a choice reports null, so the caller
                        // always hears back.
                        mPrinterSelectioncallback.onPrinterSelected( null );
                    }
                }).show();

            } catch( SecurityException se )
            {
                // Only exceptions raised while filling the arrays and showing the dialog land
                // here; the click handler runs later, outside this try.
                Log.e("GZH", "Bluetooth error!", se);
            }

        }
        else
        {
            // With no printers found, or a null list, an information dialog is shown and null is
            // reported right away without waiting for OK.
            new AlertDialog.Builder(context).setTitle( R.string.cfc_noprintersfound ).setMessage( R.string.cfc_noprinter_advise ).setPositiveButton( R.string.option_ok, null ).show();
            mPrinterSelectioncallback.onPrinterSelected( null );
        }
    }

    public static void connectAndPrint(String macAddress, String zplText)
    {
        Log.d("GZH", "Zebra connecting");
        // If open fails, the connection is closed, isConnected is false and nothing is written.
        BluetoothConnection btConnection = new BluetoothConnection( macAddress );
        try
        {
            btConnection.open();
            Log.d("GZH", "Zebra Connected");

        } catch( ConnectionException ex ) {
            Log.e("GZH", "Zebra Comm Error! Disconnecting", ex);
            disconnect(btConnection);
        }

        if( btConnection.isConnected() )
        {
            Log.d("GZH", "Zebra is connected");
            try
            {
                Log.d("GZH", "Zebra try to write text");
                // The ZPL text is sent as ISO-8859-1 bytes in one write.
                btConnection.write(EncodingUtils.getBytes(zplText, String.valueOf(StandardCharsets.ISO_8859_1)));
            } catch( ConnectionException e ) {

                e.printStackTrace();
                Log.e("GZH", "Zebra Write Exception", e);
            } finally {

                // The connection is closed after the write, whether or not it succeeded.
                disconnect(btConnection);
            }

        }
        else
        {
            Log.d("GZH", "Zebra not connected");
        }
    }

    /**
     * Close the Bluetooth connection
     */
    private static void disconnect(BluetoothConnection btConnection) {
        // Accepts null and only logs close failures, so callers need no error handling.
        try {
            Log.d("GZH", "Zebra disconnecting");
            if (btConnection != null)
            {
                btConnection.close();
            }
            Log.d("GZH", "Zebra not connected");
        } catch (ConnectionException e) {
            Log.e("GZH", "Zebra COMM Error! Disconnected", e);
        }
    }

    public static void findAndConnectPrinter(final Context context, PrinterSelectedCallback printerSelectionCallback)
    {
        mPrinterSelectioncallback = printerSelectionCallback;
        final ArrayList<DiscoveredPrinterBluetooth> foundPrinters = new ArrayList<DiscoveredPrinterBluetooth>();
        DiscoveryHandler discoveryHandler = new DiscoveryHandler() {

            @Override
            public void foundPrinter(DiscoveredPrinter discoveredPrinter)
            {
                // Discovery here is Bluetooth only, so each found printer is cast to the Bluetooth
                // subtype to reach its address and name.
                foundPrinters.add((DiscoveredPrinterBluetooth) discoveredPrinter);
            }

            @Override
            public void discoveryFinished()
            {
                showBluetoothDialog(context, foundPrinters);
            }

            @Override
            public void discoveryError(String message) {
                // A discovery error still shows the dialog, using whatever printers were found
                // before it.
                showBluetoothDialog(context, foundPrinters);
            }

        };

        try
        {
            BluetoothDiscoverer.findPrinters(context, discoveryHandler);
        }
        catch( Exception e )
        {
            Log.d("GZH", "Zebra BluetoothDiscoverer exception", e);
            // If discovery cannot be started, the caller is told no printer was selected.
            mPrinterSelectioncallback.onPrinterSelected( null );
        }

    }

}
