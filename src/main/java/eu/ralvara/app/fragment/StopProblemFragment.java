/*
 * Shows one tour stop's problem checklist and lets the driver report a problem for that stop. The
 * tour and stop come in as Serializable arguments and are read in onCreate. updateUI rebuilds the
 * list from mTourStop, so it needs the views bound in onCreateView. Checklist edits from the
 * adapter callbacks go out as driver actions through the hosting ServiceConnectedActivity and
 * refresh the submit button and the mandatory marker. After a yes/no confirmation, submitting
 * sends a status change and a driver data request, then pops the back stack, while tour events for
 * the same tour either replace the stop and redraw or leave the screen.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

public class StopProblemFragment extends EventBusFragment {

    /**
     * Set from the arguments in onCreate and replaced together when a matching tour event carries
     * this stop; mTourStop may be null, and updateUI then does nothing.
     */
    private Tour mTour;
    private TourStop mTourStop;

    private TextView mStopDetailLabelName;
    public RecyclerView mProblemsRecyclerView;
    public View mSubmitProblemButton;
    public View mBackProblemButton;
    private TextView mandatoryText;

    /**
     * Stores both objects under the keys "tour" and "stop", which onCreate reads back, so they
     * survive fragment re-creation.
     */
    public static StopProblemFragment newInstance(Tour tour, TourStop tourStop) {
        StopProblemFragment f = new StopProblemFragment();
        Bundle args = new Bundle();
        args.putSerializable("tour", tour);
        args.putSerializable("stop", tourStop);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without arguments getArguments() returns
        // null and these reads throw.
        mTour = (Tour) getArguments().getSerializable("tour");
        mTourStop = (TourStop) getArguments().getSerializable("stop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stop_problem, container, false);

        mStopDetailLabelName = v.findViewById(R.id.stopdetails_labelname);
        mProblemsRecyclerView = v.findViewById(R.id.problem_checklist);
        mSubmitProblemButton = v.findViewById(R.id.submit_problem);
        mSubmitProblemButton.setOnClickListener(view -> onSubmitProblemClick());
        mBackProblemButton = v.findViewById(R.id.back_problem);
        mBackProblemButton.setOnClickListener(v1 -> onBackProblemClick());

        mandatoryText = v.findViewById(R.id.asterisk);
        // With no stop, the asterisk keeps its layout visibility, because updateUI returns early
        // in that case.
        if (mTourStop != null) {
            mandatoryText.setVisibility(eu.ralvara.app.helper.ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(), mTourStop) ? View.VISIBLE : View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager must be in place before updateUI installs the first adapter.
        mProblemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        updateUI();
    }

    public void onBackProblemClick() {
        getView().clearFocus();
        getFragmentManager().popBackStack();
    }

    /**
     * Only the positive button leads to submitProblemInternal; the negative button has no listener
     * and just dismisses the dialog.
     */
    public void onSubmitProblemClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(com.solmetor.lib_string_res.R.string.confirm_stop_aborted_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitProblemInternal();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void submitProblemInternal() {
        getView().clearFocus();

        // Focus is cleared first and the sends are posted with zero delay, so they run on a later
        // main-thread pass after the focus change. The first message sets the stop to
        // REPORT_PROBLEM as a CHANGE_OF_STATUS action. The second requests DRIVER data with an
        // empty reply callback and 30000L. The back stack is popped afterwards.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set the problem state
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHANGE_OF_STATUS, mTourStop.getUniqueId(), "Stop", TourStop.Action.REPORT_PROBLEM.name())));
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))), message -> {}, 30000L);

                // Now go back
                getFragmentManager().popBackStack();
            }
        }, 0);
    }

    /**
     * Matches by tour unique id and ignores events with no tour, as well as all events while mTour
     * is null.
     */
    public void onEventMainThread(TourEvent event) {
        if (event.getTour() == null
                || mTour == null
                || !mTour.getUniqueId().equals(event.getTour().getUniqueId())) {
            return;
        }

        // With status 999, everything up to and including the "tourstop" entry is popped, but only
        // when the back stack is not empty.
        if (event.getTour().getStatus() == 999) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                // 1 = POP_BACK_STACK_INCLUSIVE
                getFragmentManager().popBackStack("tourstop", 1);
            }

            return;
        }

        TourStop updatedStop = null;
        // The loop needs mTourStop to be non-null, because it compares each stop's id with
        // mTourStop's id.
        for (TourStop stop : eu.ralvara.common.helper.Common.nonNullIterable(event.getTour().getStops())) {
            if (stop.getUniqueId().equals(mTourStop.getUniqueId())) {
                updatedStop = stop;
                break;
            }
        }

        // When the stop is found, both fields are replaced, so later edits and submits use the new
        // objects. When it is missing, the fragment pops to "tourstop" without checking the back
        // stack count.
        if (updatedStop != null) {
            mTour = event.getTour();
            mTourStop = updatedStop;
            updateUI();
        } else {
            // 1 = POP_BACK_STACK_INCLUSIVE
            getFragmentManager().popBackStack("tourstop", 1);
        }
    }

    /**
     * Walks from the focused view up through its parents until it reaches a view with id root,
     * then returns that view's tag as a string. For example, focus in a field inside a row whose
     * root tag is "A7" yields "A7". It returns null when nothing has focus or no ancestor has that
     * id, and it assumes every root view carries a tag.
     */
    private String findFocusedChecklistItemId(View v) {
        if (v == null) {
            return null;
        } else if (v.getId() == R.id.root) {
            return v.getTag().toString();
        }
        return findFocusedChecklistItemId(v.getParent() instanceof View ? (View) v.getParent() : null);
    }

    /**
     * Each call replaces the adapter, which recreates the row views, so the focused item id is
     * read first and handed to the new adapter.
     */
    private void updateUI() {
        if (mTourStop == null) {
            return;
        }
        mStopDetailLabelName.setText(mTourStop.getItemNo());

        String focusedId = findFocusedChecklistItemId(mProblemsRecyclerView.findFocus());
        mProblemsRecyclerView.setAdapter(new ChecklistAdapter(null, mTourStop.getProblemChecklist(), true, new ChecklistAdapter.OnValuesChangedListener() {
            @Override
            public void onValueChanged(ChecklistItem item, String value) {
                // Forwards with sendToServer false, but the three-argument version below sends a
                // CHECKLIST_ITEM action whatever that flag is.
                onValueChanged(item, value, false);
            }

            @Override
            public void onValueChanged(ChecklistItem item, String value, boolean sendToServer) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), value, null)));
            }

            @Override
            public boolean onValueUpdated(ChecklistItem item, String value) {
                // Only stores the value through the helper and refreshes the submit button and
                // asterisk; nothing is sent. The return value tells the adapter whether the stored
                // value changed.
                boolean isValueModified = eu.ralvara.app.helper.ChecklistItemHelper.setChecklistItemValue(item, value, null);
                mSubmitProblemButton.setVisibility(ButtonHelper.isStopProblemCompleteButtonVisible() ? View.VISIBLE : View.GONE);
                mSubmitProblemButton.setEnabled(ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
                if (mTourStop != null) {
                    mandatoryText.setVisibility(ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(), mTourStop) ? View.VISIBLE : View.GONE);
                }
                return isValueModified;
            }


            @Override
            public void on2ValuesChanged(ChecklistItem item, String value, String value1) {
                // Stores both values, refreshes the same controls, and sends a CHECKLIST_ITEM
                // action with both values only when the helper reports a change.
                boolean isValueModified = eu.ralvara.app.helper.ChecklistItemHelper.setChecklistItemValue(item, value, value1);
                mSubmitProblemButton.setVisibility(eu.ralvara.app.helper.ButtonHelper.isStopProblemCompleteButtonVisible() ? View.VISIBLE : View.GONE);
                mSubmitProblemButton.setEnabled(eu.ralvara.app.helper.ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
                if (mTourStop != null) {
                    mandatoryText.setVisibility(eu.ralvara.app.helper.ButtonHelper.isCompulsoryTextVisible(mTourStop.getProblemChecklist(), mTourStop) ? View.VISIBLE : View.GONE);
                }
                if (isValueModified) {
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHECKLIST_ITEM, item.getUniqueId(), value, value1)));
                }
            }

            @Override
            public void onValuesChanged() {
            }
        }, focusedId, false));

        // Sets the initial button state for the new adapter, since the callbacks above only run
        // after an edit.
        mSubmitProblemButton.setVisibility(eu.ralvara.app.helper.ButtonHelper.isStopProblemCompleteButtonVisible() ? View.VISIBLE : View.GONE);
        mSubmitProblemButton.setEnabled(eu.ralvara.app.helper.ButtonHelper.isStopProblemCompleteButtonEnabled(mTourStop));
    }
}
