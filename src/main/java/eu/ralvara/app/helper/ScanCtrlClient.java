/*
 * Connects to a separately installed scanner-control service through a bound-service Messenger
 * exchange and turns its scan results into BarcodeScannedEvent posts on the default EventBus.
 * onStart binds to the service; once it is connected, the client sends REGISTER_CLIENT with its
 * own Messenger as replyTo. The service can then send SCAN_RESULT messages back to
 * ScanCtrlMessageHandler. onStop sends UNREGISTER_CLIENT while the service is still connected and
 * then unbinds. Calls belong in onStart/onStop pairs with the same Context, and both only log
 * exceptions.
 */
package eu.ralvara.app.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torlerel.rt.core.Trace;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.BarcodeScannedEvent;

public class ScanCtrlClient {

    private static final String TAG = "ScanCtrlClient";
    /**
     * Created in a field initializer with Handler's no-argument constructor, so the thread that
     * constructs ScanCtrlClient must have a Looper, and incoming messages are handled on that
     * thread.
     */
    private final ScanCtrlMessageHandler scanCtrlMessageHandler = new ScanCtrlMessageHandler();
    private final Messenger clientMessenger = new Messenger(scanCtrlMessageHandler);
    private Messenger serviceMessenger;
    private ServiceConnection serviceConnection;

    public void onStart(Context context) {
        Trace.i(TAG, "onStart");
        try {
            registerWithScanCtrlServer(context);
        } catch (Exception e) {
            Trace.e(TAG, "onStart", e);
        }
    }

    public void onStop(Context context) {
        Trace.i(TAG, "onStop");
        try {
            unregisterWithScanCtrlServer(context);
        } catch (Exception e) {
            Trace.e(TAG, "onStop", e);
        }
    }

    private void registerWithScanCtrlServer(Context context) {

        // The null check makes repeated onStart calls bind only once until onStop clears the
        // connection.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                public void onServiceConnected(ComponentName className, IBinder service) {
                    Trace.i(TAG, "scanctrl service connected");
                    serviceMessenger = new Messenger(service);
                    // serviceMessenger exists only from this callback on, so registration cannot
                    // be sent any earlier than here.
                    sendMessageToService(ScanCtrlMessageCodes.REGISTER_CLIENT);
                }

                public void onServiceDisconnected(ComponentName className) {
                    Trace.i(TAG, "scanctrl service disconnected");
                    serviceMessenger = null;
                }
            };

            // Setting the package turns the action intent into an explicit one, which bindService
            // requires on current Android versions.
            Intent i = new Intent("com.zendazo.scanctrl.START_SERVICE");
            i.setPackage("com.zendazo.scanctrl");

            boolean b = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            Trace.i(TAG, "Binding scanctrl service " + (b ? "success" : "failed"));
        }
    }

    private void unregisterWithScanCtrlServer(Context context) {

        if (serviceConnection != null) {

            // Skipped when the connection never completed or was lost, since serviceMessenger is
            // then null and send would fail.
            if (serviceMessenger != null) {
                sendMessageToService(ScanCtrlMessageCodes.UNREGISTER_CLIENT);
            }

            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void sendMessageToService(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        // replyTo tells the service which Messenger should receive SCAN_RESULT messages for this
        // client.
        msg.replyTo = clientMessenger;

        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Trace.e(TAG, "sendMessageToService failed", e);
        }
    }

    static class ScanCtrlMessageCodes {
        static final int REGISTER_CLIENT = 1;
        static final int UNREGISTER_CLIENT = 2;
        static final int SCAN_RESULT = 3;
    }

    private static class ScanCtrlMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ScanCtrlMessageCodes.REGISTER_CLIENT:
                    // ignore: see registerWithScanCtrlServer
                    break;
                case ScanCtrlMessageCodes.UNREGISTER_CLIENT:
                    // ignore: see unregisterWithScanCtrlServer
                    break;
                case ScanCtrlMessageCodes.SCAN_RESULT:
                    // Missing keys fall back to "n/a". Only scanData is forwarded; labelType is
                    // only logged.
                    String scanData = msg.getData().getString("scanData", "n/a");
                    String labelType = msg.getData().getString("labelType", "n/a");
                    Trace.i(TAG, "Received scan result: " + scanData + " (" + labelType + ")");
                    // ScanHelper fragments receive this on the main thread through
                    // onEventMainThread.
                    EventBus.getDefault().post(new BarcodeScannedEvent(scanData));
                    break;
            }
        }
    }
}
