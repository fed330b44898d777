/*
 * Shows one tour stop and its tasks. The fragment is created either with Tour and TourStop objects
 * or with ids only. With ids only, onStart requests the tour and the stop appears when a matching
 * TourEvent arrives. mTour and mStop are the current data: a TourEvent replaces both, a TaskEvent
 * swaps one task in the stop's own list, and both then call updateUI. updateUI rebuilds all task
 * views and button states from scratch. Barcode scans go through takeScannedBarcode to whichever
 * task checklist asked for one. The buttons send a START status change or open the consignments,
 * shipments or stop-problem screen on the back stack.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/**
 * One stop of a tour: its name, address, type and state, and its tasks, each worked in a
 * TaskViewHolder. From here the driver starts the stop, opens the stop's consignments or shipments and reports a
 * stop problem. Given only ids, the tour is requested and the stop shown once it arrives.
 */
public class StopFragment extends EventBusFragment implements TaskViewHolder.IFragmentCallBack {

    private static final String ARG_TOUR = "tour";
    private static final String ARG_STOP = "stop";
    /**
     * The ids are stored in both newInstance forms because events are matched by id, while the
     * objects may be absent.
     */
    private static final String ARG_TOUR_ID = "tour_id";
    private static final String ARG_STOP_ID = "stop_id";

    /**
     * Null until given in the arguments or taken from a matching TourEvent.
     */
    private Tour mTour;
    private TourStop mStop;
    /**
     * Fixed for the fragment's life; TourEvent and TaskEvent handling compare against these ids,
     * never against the held objects.
     */
    private String mTourId;
    private String mStopId;

    private TextView mNameView;
    private TextView mLocationView;
    private TextView mStopTypeView;
    private TextView mStopStatusView;
    private LinearLayout mTasksView;
    private Button mStartButton;
    private View mShipmentsButton;
    private Button mProblemButton;
    /**
     * The holders behind the current task views; updateUI deactivates and rebuilds them, and each
     * scanned barcode is offered to every one.
     */
    private final List<TaskViewHolder> mTaskHolders = new ArrayList<>();

    public static StopFragment newInstance(Tour tour, TourStop stop) {
        StopFragment fragment = new StopFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOUR, tour);
        args.putSerializable(ARG_STOP, stop);
        // A null tour or stop leaves the matching id null, and a null tour id can never match a
        // TourEvent.
        args.putString(ARG_TOUR_ID, tour != null ? tour.getUniqueId() : null);
        args.putString(ARG_STOP_ID, stop != null ? stop.getUniqueId() : null);
        fragment.setArguments(args);
        return fragment;
    }

    public static StopFragment newInstance(String tourId, String stopId) {
        StopFragment fragment = new StopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOUR_ID, tourId);
        args.putString(ARG_STOP_ID, stopId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Available from onCreate on, even while the stop itself is still awaited.
     */
    public String getStopUniqueId() {
        return mStopId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through one of the newInstance methods, since the arguments are read
        // without a null check.
        mTour = (Tour) getArguments().getSerializable(ARG_TOUR);
        mStop = (TourStop) getArguments().getSerializable(ARG_STOP);
        mTourId = getArguments().getString(ARG_TOUR_ID);
        mStopId = getArguments().getString(ARG_STOP_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stop, container, false);
        mNameView = view.findViewById(R.id.name);
        mLocationView = view.findViewById(R.id.location);
        mStopTypeView = view.findViewById(R.id.stop_type);
        mStopStatusView = view.findViewById(R.id.stop_status);
        mTasksView = view.findViewById(R.id.tasks);
        mStartButton = view.findViewById(R.id.start_stop);
        mShipmentsButton = view.findViewById(R.id.shipments);
        mProblemButton = view.findViewById(R.id.report_stop_problem);
        mStartButton.setOnClickListener(v -> onStartClick());
        mShipmentsButton.setOnClickListener(v -> onShipmentsClick());
        mProblemButton.setOnClickListener(v -> onProblemClick());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is repeated on every onStart while data is missing. Its reply callback does
        // nothing, because the tour arrives as a TourEvent instead.
        if (mTour == null || mStop == null) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTourId)),
                    message -> {}, 30000);
        }
        // While the stop is missing this returns at once and the layout keeps its default texts.
        updateUI();
    }

    /**
     * Takes over this stop from the tour; the screen closes when the tour is gone (status 999) or
     * no longer holds the stop.
     */
    public void onEventMainThread(TourEvent event) {
        Tour tour = event.getTour();
        // Events for other tours are ignored, as are all events when this fragment has no tour id.
        if (tour == null || mTourId == null || !mTourId.equals(tour.getUniqueId())) {
            return;
        }
        TourStop stop = null;
        if (tour.getStatus() != 999) {
            for (TourStop s : eu.ralvara.common.helper.Common.nonNullIterable(tour.getStops())) {
                // Stop ids are compared case-sensitively.
                if (s.getUniqueId().equals(mStopId)) {
                    stop = s;
                    break;
                }
            }
        }
        if (stop == null) {
            // Closing pops the top back stack entry; when the fragment is not added or the stack
            // is empty, the old data simply stays on screen.
            if (isAdded() && getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
            return;
        }
        mTour = tour;
        mStop = stop;
        updateUI();
    }

    /**
     * Takes over an updated task of this stop.
     */
    public void onEventMainThread(TaskEvent event) {
        if (mStop == null || mStop.getTasks() == null) {
            return;
        }
        // An index loop lets the task be replaced in place in the stop's own list, which the
        // TaskViewHolders receive too. The first match wins, and tasks not in this stop are
        // ignored.
        for (int i = 0; i < mStop.getTasks().size(); i++) {
            if (mStop.getTasks().get(i).getUniqueId().equals(event.getTask().getUniqueId())) {
                mStop.getTasks().set(i, event.getTask());
                updateUI();
                return;
            }
        }
    }

    private void updateUI() {
        // mNameView is null before onCreateView, and mStop is null while the tour is awaited;
        // either case skips the redraw.
        if (mStop == null || mNameView == null) {
            return;
        }
        // Only a visible fragment sets the title, so an update arriving in the background does not
        // overwrite another screen's title.
        if (isVisible()) {
            Common.updateActionbarTitle(getActivity(), getString(com.solmetor.lib_string_res.R.string.ab_title_tour_stop, mStop.getStopLabelName()));
        }
        mNameView.setText(mStop.getName());
        // nonNull keeps "null" out of the text; e.g. no street, postcode "12345" and city "Town"
        // give ", 12345 Town".
        mLocationView.setText(String.format("%s, %s %s", nonNull(mStop.getStreet()), nonNull(mStop.getPostcode()), nonNull(mStop.getCity())));
        mStopTypeView.setText(mStop.getStopType());
        mStopStatusView.setText(mStop.getStateText());

        // The old views are removed and each old holder is deactivated before the list is cleared;
        // then one new holder per task is added in task order.
        mTasksView.removeAllViews();
        for (TaskViewHolder holder : mTaskHolders) {
            holder.deactivate();
        }
        mTaskHolders.clear();
        for (Task task : eu.ralvara.common.helper.Common.nonNullIterable(mStop.getTasks())) {
            // The fragment passes itself as the callback; getParentFragment4Task answers with this
            // fragment.
            TaskViewHolder holder = new TaskViewHolder(mStop.getTasks(), mTasksView, task, mTour, mStop,
                    true, false, false, null, false, null, false, this);
            mTaskHolders.add(holder);
            mTasksView.addView(holder.getView());
        }

        Driver driver = Application.getInstance().getDriver();
        mStartButton.setVisibility(ButtonHelper.isStopStartButtonVisible(mStop, mTour, driver) ? View.VISIBLE : View.GONE);
        mStartButton.setEnabled(ButtonHelper.isStopStartButtonEnabled(mStop, mTour, driver));
        // 0 means no override. Because the button is reused, text set by an earlier stop stays
        // when a later update has 0.
        if (mStop.arrivedButtonTxtStrRes != 0) {
            mStartButton.setText(mStop.arrivedButtonTxtStrRes);
        }
        if (mStop.problemButtonTxtStrRes != 0) {
            mProblemButton.setText(mStop.problemButtonTxtStrRes);
        }

        boolean hasConsignments = mStop.getConsignments() != null && !mStop.getConsignments().isEmpty();
        boolean hasShipments = mStop.getShipments() != null && !mStop.getShipments().isEmpty();
        // Visible when either list is non-empty, which matches the two branches of
        // onShipmentsClick.
        mShipmentsButton.setVisibility(hasConsignments || hasShipments ? View.VISIBLE : View.GONE);
        // Shown only when the stop has a problem checklist and is not in a final state.
        mProblemButton.setVisibility(mStop.getProblemChecklist() != null && !mStop.isInFinalState() ? View.VISIBLE : View.GONE);
    }

    /**
     * A scan a barcode checklist item asked for (see ChecklistAdapter) becomes that item's value.
     */
    public void onEventMainThread(BarcodeScannedEvent event) {
        // Every holder is tried and the result is ignored, so each checklist with a pending
        // barcode request takes the same scan.
        for (TaskViewHolder holder : mTaskHolders) {
            takeScannedBarcode((ServiceConnectedActivity) getActivity(), holder, event.getBarcode());
        }
    }

    /**
     * Sets the scanned barcode on the barcode item of the holder's checklist that requested the
     * scan, shows it and sends it; false when none of its items asked for it.
     */
    static boolean takeScannedBarcode(ServiceConnectedActivity activity, TaskViewHolder holder, String barcode) {
        // The cast assumes a holder's checklist list uses a ChecklistAdapter; a holder without an
        // adapter is skipped.
        ChecklistAdapter adapter = (ChecklistAdapter) holder.mCheckListRecyclerView.getAdapter();
        if (adapter == null || adapter.mChecklistItemThatRequestedTheBarcode == null || activity == null) {
            return false;
        }
        ChecklistItem item = adapter.mChecklistItemThatRequestedTheBarcode;
        // The request is consumed before the value is set, so a rejected value still clears it and
        // a later scan only lands if the item asks again.
        adapter.mChecklistItemThatRequestedTheBarcode = null;
        if (ChecklistItemHelper.setChecklistItemValue(item, barcode, null)) {
            if (adapter.mTextViewThatRequestedTheBarcode != null) {
                // Shows the item with its new value, e.g. name "Seal" and value "4711" give "Seal
                // (4711)".
                adapter.mTextViewThatRequestedTheBarcode.setText(String.format("%1$s (%2$s)", item.getName(), item.getValue()));
            }
            // The CHECKLIST_ITEM action is sent only when the value was accepted.
            activity.sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(activity),
                    DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), item.getValue(), null)));
        }
        // The text view reference is cleared whether or not the value was taken; true means this
        // holder had a pending request.
        adapter.mTextViewThatRequestedTheBarcode = null;
        return true;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /**
     * The driver starts the stop (the renderer's "Stop" START status change).
     */
    private void onStartClick() {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()),
                DriverAction.Type.CHANGE_OF_STATUS, mStop.getUniqueId(), "Stop", TourStop.Action.START.name())));
    }

    /**
     * Consignments when the stop has them, otherwise the stop's shipments.
     */
    private void onShipmentsClick() {
        // The choice follows the same test as the button's visibility: consignments first,
        // shipments otherwise.
        Fragment fragment;
        String tag;
        if (mStop.getConsignments() != null && !mStop.getConsignments().isEmpty()) {
            // The consignments screen gets true only for a stop whose state is STARTED.
            fragment = ConsignmentsFragment.newInstance(mTour, mStop, mStop.getState() == TourStop.State.STARTED);
            tag = "consignments";
        } else {
            // The shipments screen receives the tour id rather than the tour object.
            fragment = StopShipmentsFragment.newInstance(mStop, mTourId);
            tag = "stop-shipments";
        }
        // Each screen gets its own back stack entry, so Back returns to this stop.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void onProblemClick() {
        // The problem screen gets the current tour and stop objects, not their ids.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, StopProblemFragment.newInstance(mTour, mStop), "stop-problem")
                .addToBackStack("stop-problem")
                .commit();
    }

    /**
     * TaskViewHolders created by this fragment work against this fragment itself.
     */
    @Override
    public Fragment getParentFragment4Task() {
        return this;
    }
}
