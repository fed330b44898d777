package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.google.android.material.navigation.NavigationView;
import com.zendazo.lib_devmgr.btdevconn.ObuStandIn;
import com.torlerel.android.util.DateTimeUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.Reach;
import eu.ralvara.app.fragment.TempLogFragment;
import eu.ralvara.app.widget.TempLogCloudResultView;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.templog.TempLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TempLogTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    /** A temperature log as the service sends it: JSON of the models, times in ms. */
    static TempLog tempLog(String json) {
        return new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
                .registerTypeAdapter(TemperatureLog.class, (JsonDeserializer<TemperatureLog>) (j, t, c) -> {
                    JsonObject o = j.getAsJsonObject();
                    TemperatureLog log = TemperatureLog.createInstance(o.get("assetId").getAsString(), c.deserialize(o.get("intervalStart"), Date.class),
                            c.deserialize(o.get("intervalEnd"), Date.class), TemperatureLog.ResponseType.DATA_RECEIVED);
                    log.setLogEntries(c.deserialize(o.get("entries"), new TypeToken<ArrayList<TemperatureLogEntry>>() {}.getType()), 0);
                    return log;
                })
                .create().fromJson(json, TempLog.class);
    }

    static void enableBluetooth() {
        BluetoothAdapter bt = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
    }

    static boolean printed() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (ShadowLog.getLogsForTag("GZH").stream().anyMatch(l -> "Zebra try to write text".equals(l.msg)))
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The driver asks the cloud for the log, filters it, previews the result, is offered the PDF
     * report and prints it on a Zebra printer.
     */
    @Test
    public void cloudLogIsFilteredReportedAndPrinted() throws Exception {
        withRealSpinnerSelection(this::cloudLogJob);
    }

    /** Runs {@code job} with the interval spinner reporting a selection as Android does (on a change), not on every setSelection. */
    private static void withRealSpinnerSelection(Job job) throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            job.run();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    /** The trailer's temperature log screen for asset a1, whose log comes from the cloud. */
    private static MainActivity showCloudLogScreen() {
        MainActivity main = Screens.main(Screens.driver());
        Screens.show(main, TempLogFragment.newInstance("Trailer", "Reefer 7", "a1", 0, false, "OBU-42",
                TemperatureAsset.AssetConnectionType.LATEST_DATA, null, true, false));
        return main;
    }

    private void cloudLogJob() throws Exception {
        enableBluetooth();
        BluetoothConnection.addPrinter("AC:3F:A4:00:00:01", "ZQ520");
        long t0 = 1765800000000L;
        TempLog log = tempLog("{cloudData:{assetId:'a1',intervalStart:" + t0 + ",intervalEnd:" + (t0 + 3600000) + ","
                + "entries:[{timestamp:" + t0 + ",temperatures:[-18.5,-19.0,null,null,null,null],setpoints:[-20.0,null,null,null,null,null],doorOpenStates:[false,null,null]},"
                + "{timestamp:" + (t0 + 600000) + ",temperatures:[-18.0,-18.7,null,null,null,null],setpoints:[-20.0,null,null,null,null,null],doorOpenStates:[true,null,null]}]},"
                + "interval:{reqState:'CLOUD_SUCCESS',startTime:" + t0 + ",endTime:" + (t0 + 3600000) + "},updateInterval:30}");
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = showCloudLogScreen();

        main.findViewById(R.id.templog_request_cloud).performClick();
        Screens.idle();
        DriverAction request = proxy.actions.get(proxy.actions.size() - 1);
        assertEquals(DriverAction.Type.REQUEST_TEMP_LOG, request.getType());
        assertEquals(TempLog.Cmd.TEMPLOG_CLOUD_REQ.toString(), request.getId());
        assertEquals("a1", request.getValue3());
        proxy.push(new Response(true, log));
        Screens.idle();
        filterReportAndPrint(main);
    }

    /**
     * The driver asks the cloud for the log again and this time it holds no entries: the filter
     * counts none, and the sensor box left from the first answer can still be ticked.
     */
    @Test
    public void cloudLogAskedAgainWithoutEntries() throws Exception {
        withRealSpinnerSelection(this::cloudLogAskedAgain);
    }

    private void cloudLogAskedAgain() {
        long t0 = 1765800000000L;
        String cloud = "{cloudData:{assetId:'a1',intervalStart:" + t0 + ",intervalEnd:" + (t0 + 3600000) + ",entries:";
        String interval = "},interval:{reqState:'CLOUD_SUCCESS',startTime:" + t0 + ",endTime:" + (t0 + 3600000) + "},updateInterval:30}";
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = showCloudLogScreen();
        main.findViewById(R.id.templog_request_cloud).performClick();
        Screens.idle();
        proxy.push(new Response(true, tempLog(cloud + "[{timestamp:" + t0 + ",temperatures:[-18.5,-19.0,null,null,null,null],"
                + "setpoints:[-20.0,null,null,null,null,null],doorOpenStates:[false,null,null]}]" + interval)));
        Screens.idle();
        View filter = main.findViewById(R.id.temp_log_cloud_filter_view1);
        TextView count = filter.findViewById(R.id.temp_log_num_entries);
        assertEquals("1", count.getText().toString());

        main.findViewById(R.id.templog_request_cloud).performClick();
        Screens.idle();
        proxy.push(new Response(true, tempLog(cloud + "[]" + interval)));
        Screens.idle();
        assertEquals("0", count.getText().toString());
        CheckBox temp1 = ((ViewGroup) filter.findViewById(R.id.filter_grid_temperatures)).getChildAt(0).findViewById(R.id.checkbox);
        temp1.performClick();
        Screens.idle();
        assertFalse(temp1.isChecked());
    }

    /** The driver filters the shown cloud log, previews it, writes its PDF report and prints it on the Zebra printer. */
    private static void filterReportAndPrint(MainActivity main) throws Exception {
        // the screen is drawn (its interval spinner reports its first selection) before the driver acts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View filter = main.findViewById(R.id.temp_log_cloud_filter_view1);
        filter.findViewById(R.id.btn_report).performClick();
        Screens.idle();
        View result = main.findViewById(R.id.temp_log_cloud_result_view1);
        assertEquals(2, ((TableLayout) result.findViewById(R.id.table_preview_cloud)).getChildCount());

        result.findViewById(R.id.btn_export_pdf).performClick();
        Screens.idle();
        View pdf = main.findViewById(R.id.temp_log_create_pdf_view1);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        writePdfReport(pdf, button -> {
            button.performClick();
            Screens.idle();
        }, "Documents/Temperaturberichte");

        result.findViewById(R.id.btn_print_report).performClick();
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screens.idle();
        assertTrue(printed());
    }

    /**
     * With write permission and storage mounted as on a device (the public folders, Documents, in it,
     * where a report is shown from), receiver and supplier given, the tap on "PDF report" writes one
     * PDF to the folder.
     */
    private static void writePdfReport(View pdf, Consumer<View> tap, String folder) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((TextView) pdf.findViewById(R.id.name_receiver)).setText("Receiver");
        ((TextView) pdf.findViewById(R.id.name_supplier)).setText("Supplier");
        tap.accept(pdf.findViewById(R.id.btn_pdf_report));
        File[] written = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        assertTrue(written != null && written.length == 1 && new String(Files.readAllBytes(written[0].toPath())).startsWith("%PDF"));
    }

    /** One entry of the backend's temperature log at the time: its two temperatures, the unit on at the setpoint, the door. */
    static String logEntry(long time, double temp1, double temp2, double setpoint, boolean doorOpen) {
        return "{t:'" + DateTimeUtils.formatMachineReadableDateTime(new Date(time)) + "',TEMPERATURES:{BD_TEMP1:" + temp1 + ",BD_TEMP2:" + temp2 + "},"
                + "REEFER:{BD_REEFER_SETPOINT_1:" + setpoint + ",BD_REEFER_ON:true},EVENT:{BD_DOOR_OPEN:" + doorOpen + "}}";
    }

    /**
     * By use: the TCC REST stand-in answers the latest data of trailer TR-100 and its temperature
     * log; the driver opens the trailer's temperatures, its log, asks the cloud for it, filters
     * the two entries, writes its PDF and prints it on the Zebra printer stand-in.
     */
    @Test
    public void cloudLogComesFromTheBackend() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        enableBluetooth();
        BluetoothConnection.addPrinter("AC:3F:A4:00:00:01", "ZQ520");
        long t0 = System.currentTimeMillis() - 1200000;
        String t = "t:'" + DateTimeUtils.formatMachineReadableDateTime(new Date(t0 + 1200000)) + "'";
        try (ServiceStart start = new ServiceStart()) {
            start.tcc.answer("assets/latestData/", 200, "{list:[]}")
                    .answer("assets/latestData/?whitelist=TEMPERATURES", 200, "{list:[{ASSET:{NAME:{v:'TR-100'},ID:{v:'4711'}},"
                            + "TEMPERATURES:{BD_TEMP1:{v:-18.5," + t + "},BD_TEMP2:{v:4.2," + t + "}}}]}")
                    .answer("assets/4711/templog", 200, "{list:[" + logEntry(t0, -18.5, -19.0, -20.0, false) + ","
                            + logEntry(t0 + 600000, -18.0, -18.7, -20.0, true) + "]}");
            MainActivity main = start.config("p_enable_templog", 1).main();
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_trailer));
            ServiceStart.idle();
            assertTrue(ServiceStart.await(() -> main.findViewById(R.id.temp_log_btn_wrapper) != null
                    && main.findViewById(R.id.temp_log_btn_wrapper).isEnabled(), 60000));
            main.findViewById(R.id.temp_log_btn_wrapper).performClick();
            ServiceStart.idle();

            long before = System.currentTimeMillis();
            main.findViewById(R.id.templog_request_cloud).performClick();
            long after = System.currentTimeMillis();
            ServiceStart.idle();
            TextView state = main.findViewById(R.id.state);
            assertTrue(ServiceStart.await(() -> state.getText().toString().endsWith(" CLOUD_SUCCESS"), 30000));
            // the backend is asked with what getTempLog takes: max, the requested interval's end
            String query = start.tcc.requests().stream().filter(r -> r.path.equals("assets/4711/templog")).findFirst().get().query;
            assertTrue(query, query.matches("max=\\d+") && Long.parseLong(query.substring(4)) >= before && Long.parseLong(query.substring(4)) <= after);
            filterReportAndPrint(main);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /**
     * By use through the real service on a 720x1280 phone: the trailer screen's Bluetooth search
     * finds the OBU stand-in, whose card opens its log; the log the service reads from the OBU
     * lists the three records of the last 24 hours (not the older one) with their temperatures, its
     * PDF report is written and it is printed on the Zebra printer stand-in. Asked again with its
     * services off, the OBU's answer shows the services-not-enabled error instead.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void obuLogIsRequestedFromTheConnectedObu() throws Exception {
        enableBluetooth();
        BluetoothConnection.addPrinter("AC:3F:A4:00:00:01", "ZQ520");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ObuStandIn obu = new ObuStandIn("00:11:22:33:44:55", "4711", "356938035643809");
        long now = System.currentTimeMillis() / 60000 * 60000;
        Map<Long, double[]> records = new HashMap<>();
        records.put(now - 30 * 3600000L, new double[]{-5.0, 2.0});
        records.put(now - 3 * 3600000L, new double[]{-18.5, 4.2});
        records.put(now - 2 * 3600000L, new double[]{-18.0, 3.9});
        records.put(now - 3600000L, new double[]{-19.2, 4.0});
        obu.logTemperatures("TR-100", new String[]{"T1", "T2"}, records);
        try (ServiceStart start = new ServiceStart()) {
            start.tcc.answer("assets/latestData/", 200, "{list:[]}").answer("assets/latestData/?whitelist=TEMPERATURES", 200, "{list:[]}");
            MainActivity main = start.config("p_enable_templog", 1).main();
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_trailer));
            ServiceStart.idle();
            assertTrue(ServiceStart.await(() -> main.findViewById(R.id.ble_search_active) != null, 30000));
            Reach.tap(main, main.findViewById(R.id.ble_search_active));
            assertTrue(ServiceStart.await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 20000));
            obu.advertise();
            assertTrue(ServiceStart.await(() -> main.findViewById(R.id.temp_log_btn_wrapper) != null
                    && main.findViewById(R.id.temp_log_btn_wrapper).isShown(), 60000));
            Reach.tap(main, main.findViewById(R.id.temp_log_btn_wrapper));
            Reach.tap(main, main.findViewById(R.id.templog_request_ble));
            TextView state = main.findViewById(R.id.state);
            assertTrue(state.getText().toString(), ServiceStart.await(() -> state.getText().toString().endsWith(" BLE_SUCCESS"), 90000));
            // the filter offers the config's two sensors; the result lists the three records with their temperatures
            View filter = main.findViewById(R.id.temp_log_filter_options_view);
            assertEquals(View.VISIBLE, filter.findViewById(R.id.cb_sensor_2).getVisibility());
            assertEquals(View.GONE, filter.findViewById(R.id.cb_sensor_3).getVisibility());
            Reach.tap(main, filter.findViewById(R.id.show_templog));
            View result = main.findViewById(R.id.temp_log_result_view);
            String rows = ServiceStart.texts(result.findViewById(R.id.temp_entries)).replace(" ", "");
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            assertTrue(rows, rows.contains(time.format(new Date(now - 3 * 3600000L)) + "\n-18.5\n+4.2\n")
                    && rows.contains(time.format(new Date(now - 2 * 3600000L)) + "\n-18.0\n+3.9\n")
                    && rows.contains(time.format(new Date(now - 3600000L)) + "\n-19.2\n+4.0\n") && !rows.contains("-5.0"));

            Reach.tap(main, result.findViewById(R.id.btn_pdf_report));
            View pdf = main.findViewById(R.id.temp_log_create_pdf_view);
            writePdfReport(pdf, button -> Reach.tap(main, button), "Documents/idem_temperature");

            Reach.tap(main, result.findViewById(R.id.btn_print_zebra));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            ServiceStart.idle();
            assertTrue(printed());

            obu.switchServicesOff();
            Reach.tap(main, main.findViewById(R.id.templog_request_ble));
            String off = main.getString(com.solmetor.lib_string_res.R.string.cfc_service_not_enabled_templog);
            View ble = main.findViewById(R.id.temp_log_ble_wrapper);
            assertTrue(ServiceStart.await(() -> state.getText().toString().endsWith(" BLE_ERROR"), 60000));
            assertTrue(ServiceStart.texts(ble), ServiceStart.texts(ble).contains(off));
            assertFalse("no result", filter.findViewById(R.id.show_templog).isShown() || result.findViewById(R.id.btn_print_zebra).isShown());
        } finally {
            obu.shutdown();
        }
    }

    /**
     * The driver asks the OBU for its log over Bluetooth; while the service connects to the OBU the
     * screen shows the OBU part of the log.
     */
    @Test
    public void obuLogIsRequestedOverBluetooth() {
        BleData ble = new BleData(null, null, new TempLogBLE(TempLogBLE.TempLogState.DATA_REQUESTED, "GW-PRO 42", OBU.OBUType.GW_PRO), null, null);
        TempLog log = new GsonBuilder().registerTypeAdapter(BleData.class, (JsonDeserializer<BleData>) (j, t, c) -> ble).create()
                .fromJson("{bleData:{},interval:{reqState:'BLE_CONNECTING'},updateInterval:30}", TempLog.class);
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(Screens.driver());
        Screens.show(main, TempLogFragment.newInstance("BLE_DEV", "GW-PRO 42", null, 0, false, null,
                TemperatureAsset.AssetConnectionType.BLE_DATA, "00:11:22:33:44:55", false, true));
        assertEquals(View.GONE, main.findViewById(R.id.templog_request_cloud).getVisibility());

        main.findViewById(R.id.templog_request_ble).performClick();
        Screens.idle();
        DriverAction request = proxy.actions.stream().filter(a -> a.getType() == DriverAction.Type.REQUEST_TEMP_LOG).findFirst().get();
        assertEquals(TempLog.Cmd.TEMPLOG_BLE_REQ.toString(), request.getId());
        assertEquals("00:11:22:33:44:55", request.getValue3());

        proxy.push(new Response(true, log));
        Screens.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.temp_log_ble_wrapper).getVisibility());
    }

    /** A cloud result panel made in code, with only a context, is cleared like one from a layout. */
    @Test
    public void cloudResultViewMadeInCodeIsCleared() {
        TempLogCloudResultView view = new TempLogCloudResultView(Screens.main(Screens.driver()));
        view.clearResults();
        assertEquals(View.GONE, view.findViewById(R.id.result_content).getVisibility());
    }
}
