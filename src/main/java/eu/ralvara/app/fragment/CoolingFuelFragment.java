package eu.ralvara.app.fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.event.CoolingFuelEvent;
import eu.ralvara.common.model.Trailer;

/** Trailer tab "fuel": the trailer's CoolingFuel data, once the service has sent it. */
public class CoolingFuelFragment extends TrailerDataTabFragment {

    public static CoolingFuelFragment newInstance(Trailer trailer) {
        return withTrailer(new CoolingFuelFragment(), trailer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cooling_fuel;
    }

    public void onEventMainThread(CoolingFuelEvent event) {
        setData(event.getCoolingFuel());
    }
}
