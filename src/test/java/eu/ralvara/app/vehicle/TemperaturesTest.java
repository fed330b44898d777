package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.TemperatureDetailsFragment;
import eu.ralvara.app.fragment.TemperaturesFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.Temperatures;

@RunWith(RobolectricTestRunner.class)
public class TemperaturesTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    static TemperatureRange range(String id, String name, double min, double max) {
        TemperatureRange r = new TemperatureRange(id);
        r.setName(name, name);
        r.setTemperatures(min, max);
        return r;
    }

    static Temperatures temperatures() {
        Temperatures temps = Temperatures.createDummy();
        temps.setSignalState(0);
        TemperatureRange frozen = range("r1", "Frozen", -25.0, -15.0);
        temps.setTemperatureRanges(new TemperatureRange[]{frozen, range("r2", "Chilled", 0.0, 7.0)});
        TemperatureAsset asset = temps.getAsset(0);
        asset.setAssetId("a1");
        asset.setAmbientTemperature(21.0);
        asset.setAssetHasFavoriteAlarms(true);
        for (int i = 0; i < 4; i++)
            asset.getTemperatureSensors()[i].setTemperatureRange(frozen);
        return temps;
    }

    static Driver driver() {
        Driver driver = Screens.driver();
        driver.setConfig(new ArrayList<>(Arrays.asList(ConfigItem.createDummy(44, true))));
        return driver;
    }

    static DriverAction last(FakeProxy proxy) {
        return proxy.actions.get(proxy.actions.size() - 1);
    }

    static TemperaturesFragment openTemperaturesTab(MainActivity main) {
        TrailerFragment trailer = Screens.show(main, TrailerFragment.newInstance("tr1", false));
        return (TemperaturesFragment) TrailerScreenTest.content(trailer);
    }

    /**
     * The temperature tab shows the sensors; the driver picks a sensor's range, sets the
     * favourite ranges and opens the cool unit's details.
     */
    @Test
    public void rangesFavouritesAndDetails() {
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? TrailerScreenTest.trailer(8)
                : r.getType() == RequestData.Type.TEMPERATURES ? temperatures() : null);
        MainActivity main = Screens.main(driver());
        TemperaturesFragment screen = openTemperaturesTab(main);
        View root = screen.getView();

        ((ViewGroup) root.findViewById(R.id.tempasset_temps_grid)).getChildAt(0).performClick();
        Screens.idle();
        ListView ranges = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        ranges.performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals(DriverAction.Type.SET_TEMPERATURE_RANGE, last(proxy).getType());
        assertEquals("r2", last(proxy).getId());

        root.findViewById(R.id.tempasset_favs).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_favs).performClick();
        Screens.idle();
        assertEquals(DriverAction.Type.SET_TEMP_RANGE_FAVS, last(proxy).getType());
        assertEquals("a1", last(proxy).getValue1());

        root.findViewById(R.id.detailsBtn).performClick();
        Screens.idle();
        TrailerFragment trailer = (TrailerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment details = TrailerScreenTest.content(trailer);
        assertTrue(details instanceof TemperatureDetailsFragment);
        assertEquals("+21.0 °C", ((TextView) details.getView().findViewById(R.id.ambient_temperature)).getText().toString());
    }

    /**
     * With alarm groups on, the driver chooses the group of ranges for the asset.
     */
    @Test
    public void alarmGroupIsChosen() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("alarmGroups", true).commit();
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? TrailerScreenTest.trailer(8)
                : r.getType() == RequestData.Type.TEMPERATURES ? temperatures() : null);
        MainActivity main = Screens.main(driver());
        TemperaturesFragment screen = openTemperaturesTab(main);

        screen.getView().findViewById(R.id.alarm_groups).performClick();
        Screens.idle();
        ListView groups = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        groups.performItemClick(null, 0, 0);
        Screens.idle();

        assertEquals(DriverAction.Type.SET_ALARM_GROUP_TEMPERATURES, last(proxy).getType());
        assertEquals("a1", last(proxy).getId());
    }
}
