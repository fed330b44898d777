/*
 * Walks the driving licence check screen. The service first answers DRIVING_LICENCE_DATA with a
 * REQUEST_TAG state. A mock NFC tag is then delivered to the activity as a new intent, which the
 * screen must send on as a DRIVING_LICENCE_CHECK_TAG action. cab.reply pushes the successful check
 * result. The NFC setup has to happen before the Cab is created, so the screen finds an enabled
 * adapter.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Date;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.RequestData;

@RunWith(RobolectricTestRunner.class)
public class DrivingLicenceCheckTest extends CabTest {

    /**
     * Reads the current text of a TextView in the cab's activity.
     */
    private static String text(Cab cab, int id) {
        return ((TextView) cab.view(id)).getText().toString();
    }

    /**
     * The screen asks for the licence tag; the tag the driver holds to the NFC reader goes to the
     * service, whose check result is shown. The driver can clear the data.
     */
    @Test
    public void licenceTagIsChecked() {
        // Hardware, system feature and an enabled default adapter are all set, so the screen sees
        // a usable NFC reader.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // The requested check has no tag id yet and is in REQUEST_TAG state.
        DrivingLicenceCheck requested = DrivingLicenceCheck.createDrivingLicenceCheck("Max Driver", new Date(), null,
                DrivingLicenceCheck.State.REQUEST_TAG, 30);
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.DRIVING_LICENCE_DATA ? requested : null);
        DrivingLicenceCheckFragment.show(cab.activity.getSupportFragmentManager());
        cab.idle();
        assertEquals(cab.activity.getString(com.solmetor.lib_string_res.R.string.dlc_show_nfc_tag), text(cab, R.id.control_state));

        Tag tag = ShadowNfcAdapter.createMockTag();
        // Builds the hex form the screen is expected to use: two uppercase digits per byte, so
        // 0x0A gives "0A" and the byte -1 gives "FF".
        StringBuilder tagId = new StringBuilder();
        for (byte b : tag.getId()) {
            tagId.append(String.format("%02X", b));
        }
        // newIntent hands the activity a tag-discovered intent, as the system would when a tag is
        // held to the reader.
        cab.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        cab.idle();
        assertEquals(tagId.toString(), cab.last(DriverAction.Type.DRIVING_LICENCE_CHECK_TAG).getValue1());
        assertEquals(tagId.toString(), text(cab, R.id.nfc_id_preview));

        // The service's result carries the same tag id with CONTROL_SUCCESSFUL; the screen shows
        // state, tag id and name.
        cab.reply(DrivingLicenceCheck.createDrivingLicenceCheck("Max Driver", new Date(), tagId.toString(),
                DrivingLicenceCheck.State.CONTROL_SUCCESSFUL, 30));
        assertEquals(cab.activity.getString(com.solmetor.lib_string_res.R.string.dlc_control_successful), text(cab, R.id.control_state));
        assertEquals(tagId.toString(), text(cab, R.id.nfc_id));
        assertEquals("Max Driver", text(cab, R.id.driverID));

        cab.click(R.id.btn_clear_data);
        // Clearing the data must be the last action sent to the service.
        assertEquals(DriverAction.Type.DRIVING_LICENCE_CLEAR_DATA, cab.proxy.actions.get(cab.proxy.actions.size() - 1).getType());
    }
}
