package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

/**
 * The driving licence check by use: the driver opens the screen from the drawer and holds two
 * licence tags to the NFC reader in turn; the gateway stand-in (the backend) knows the first, so
 * the screen shows its holder, and not the second; "clear data" starts over.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingLicenceCheckThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void twoTagsShowTheBackendsResultAndClearStartsOver() throws Exception {
        h.config("p_enable_drvliccheck", 1);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(h.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(h.app)).setEnabled(true);
        h.start();
        h.gateway.addDrivingLicence("04A23B11", "Max Driver");

        MainActivity main = h.openMain("d1");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        h.awaitScreen(() -> drawer.getMenu().findItem(R.id.nav_driving_licence_check).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_driving_licence_check, 0);
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_show_nfc_tag);

        holdTag(new byte[] {0x04, (byte) 0xA2, 0x3B, 0x11});
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_check_data);
        assertEquals("04A23B11", h.gateway.answerDrivingLicenceCheck(ProxyServiceHarness.TIMEOUT_MS));
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_control_successful);
        assertEquals("Max Driver", ((TextView) main.findViewById(R.id.driverID)).getText().toString());
        assertTrue(main.findViewById(R.id.driverID).isShown());

        holdTag(new byte[] {0x04, 0x55, 0x66, 0x77});
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_check_data);
        assertEquals("04556677", h.gateway.answerDrivingLicenceCheck(ProxyServiceHarness.TIMEOUT_MS));
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_no_tag_on_server);

        main.findViewById(R.id.btn_clear_data).performClick();
        awaitState(main, com.solmetor.lib_string_res.R.string.dlc_show_nfc_tag);
    }

    /** The NFC reader's intent to the screen's foreground dispatch. */
    private void holdTag(byte[] id) {
        Tag tag = Tag.createMockTag(id, new int[] {1 /* NfcA */}, new Bundle[] {new Bundle()}, 0L);
        h.mainScreen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Waits until the screen shows this state line (it polls the service every 5 s). */
    private void awaitState(MainActivity main, int text) throws InterruptedException {
        String expected = main.getString(text);
        h.awaitScreen(() -> {
            TextView state = main.findViewById(R.id.control_state);
            return state != null && state.isShown() && expected.contentEquals(state.getText());
        });
    }
}
