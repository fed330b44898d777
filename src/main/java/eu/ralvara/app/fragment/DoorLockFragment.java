package eu.ralvara.app.fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.event.DoorLockEvent;
import eu.ralvara.common.model.Trailer;

/** Trailer tab "door lock": the trailer's DoorLock data, once the service has sent it. */
public class DoorLockFragment extends TrailerDataTabFragment {

    public static DoorLockFragment newInstance(Trailer trailer) {
        return withTrailer(new DoorLockFragment(), trailer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doorlock;
    }

    public void onEventMainThread(DoorLockEvent event) {
        setData(event.getDoorLock());
    }
}
