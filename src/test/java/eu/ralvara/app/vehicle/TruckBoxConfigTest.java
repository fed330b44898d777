package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.adapter.GarageMenuAdapter;
import eu.ralvara.app.fragment.TruckBoxConfigFragment;
import eu.ralvara.app.fragment.TruckBoxConfigReportFragment;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;
import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

@RunWith(RobolectricTestRunner.class)
public class TruckBoxConfigTest {

    static void openGarageEntry(MainActivity main, int position) {
        RecyclerView menu = new RecyclerView(main);
        menu.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(main));
        menu.setAdapter(new GarageMenuAdapter(main, main));
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 2000);
        menu.getChildAt(position).performClick();
        Screens.idle();
    }

    /**
     * The garage menu's configuration entry shows the box's configuration as the service reports
     * it: IMEI, sending intervals and shutdown delay.
     */
    @Test
    public void configurationShowsTheBoxHeader() {
        HeaderModel header = new HeaderModel();
        header.boxImei = "356938035643809";
        header.sending_interval_seconds = 120;
        header.sending_interval_seconds_roaming = -1;
        header.shutdown_delay_minutes = 15;
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DEVCFGUI ? new DeviceConfig(DeviceConfig.State.READ, header) : null);
        MainActivity main = Screens.main(Screens.driver());
        openGarageEntry(main, 1);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TruckBoxConfigFragment);
        String minutes = main.getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes);
        assertEquals("356938035643809", ((TextView) main.findViewById(R.id.imei)).getText().toString());
        assertEquals("2 " + minutes, ((TextView) main.findViewById(R.id.sending_interval)).getText().toString());
        assertEquals("15 " + minutes, ((TextView) main.findViewById(R.id.shutdown_delay)).getText().toString());
    }

    /**
     * The garage menu's report entry asks the service for the configuration report and shows it.
     */
    @Test
    public void reportIsRequestedAndShown() {
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DEVRPTUI ? new DeviceConfigReport() : null);
        MainActivity main = Screens.main(Screens.driver());
        openGarageEntry(main, 2);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TruckBoxConfigReportFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
        assertEquals(RequestData.Type.DEVRPTUI, proxy.requests.get(proxy.requests.size() - 1).getType());
    }
}
