package eu.ralvara.app.fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.event.ElevatingRoofEvent;
import eu.ralvara.common.model.Trailer;

/** Trailer tab "elevating roof": the trailer's ElevatingRoof data, once the service has sent it. */
public class ElevatingRoofFragment extends TrailerDataTabFragment {

    public static ElevatingRoofFragment newInstance(Trailer trailer) {
        return withTrailer(new ElevatingRoofFragment(), trailer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_elevating_roof;
    }

    public void onEventMainThread(ElevatingRoofEvent event) {
        setData(event.getElevatingRoof());
    }
}
