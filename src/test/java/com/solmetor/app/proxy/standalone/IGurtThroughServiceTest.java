package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cargofleet.standin.IGurtStandIn;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

/**
 * The iGurt screen by use: opened from the drawer it asks for the permissions its check needs and
 * says so until they are granted (those the app's manifest requests); granted, it lists the two
 * belts whose advertisements the service's Bluetooth LE scan received, without the hint.
 */
@RunWith(RobolectricTestRunner.class)
public class IGurtThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void grantedTheScreenShowsTheBeltsTheScanFinds() throws Exception {
        h.config("p_enable_igurt", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        h.start();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        h.awaitScreen(() -> !scanner.getScanCallbacks().isEmpty());
        for (IGurtStandIn belt : new IGurtStandIn[] {new IGurtStandIn("00:11:22:33:44:01", 0x0A0B01, 300, 320, 200),
                new IGurtStandIn("00:11:22:33:44:02", 0x0A0B02, 280, 300, 180)}) {
            for (ScanCallback scan : scanner.getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, belt.advertisement());
            }
        }

        MainActivity main = h.openMain("d1");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        h.awaitScreen(() -> drawer.getMenu().findItem(R.id.nav_igurt).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_igurt, 0);
        String noPerm = main.getString(com.solmetor.lib_string_res.R.string.igurt_noperm);
        h.awaitScreen(() -> main.findViewById(R.id.igurt_general_error) != null && main.findViewById(R.id.igurt_general_error).isShown()
                && noPerm.contentEquals(((TextView) main.findViewById(R.id.igurt_general_error)).getText()));

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // the user grants what the screen asks for; Android grants only what the installed app's
        // manifest requests for the SDK it runs on
        List<String> declared = Arrays.asList(h.app.getPackageManager()
                .getPackageInfo(h.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(h.app).grantPermissions(Arrays.stream(asked).filter(declared::contains).toArray(String[]::new));
        RecyclerView belts = main.findViewById(R.id.grid_layout);
        h.awaitScreen(() -> belts.isShown() && belts.getAdapter().getItemCount() == 2);
        assertFalse(main.findViewById(R.id.igurt_general_error).isShown());
    }
}
