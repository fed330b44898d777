/*
 * Shows one tour, chosen by the "id" argument, as a header summary, start, reject, couple and
 * delete controls, optional tour tasks and a RecyclerView of its stops, and turns the driver's
 * taps into DriverAction or RequestData messages sent through the hosting
 * ServiceConnectedActivity. The tour is never loaded here directly: onResume and several event
 * handlers send a TOUR request whose callback does nothing, and mTour is only set when a matching
 * TourEvent arrives, which then calls updateUI. updateUI is the main rendering path; it rebuilds
 * or refreshes the stop adapter and task holders, sets button states and finishes with
 * updateSummary for the header. Views are bound in onCreateView and the layout manager is set in
 * onViewCreated, and both must exist before updateUI renders a tour. When the layout has a
 * container2 pane, a child StopFragment shows the selected stop beside the list, and an item
 * decoration highlights it using the shared fields mLastSelectedTourStop and mTour.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.adapter.TourStopAdapter;
import eu.ralvara.app.event.CollapseTaskEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.NewStopAvailableEvent;
import eu.ralvara.app.event.NewTourAvailableEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.event.TourStopEvent;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ButtonHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * The onEventMainThread methods follow the greenrobot EventBus naming convention for handlers run
 * on the main thread. VehicleCouplingCallback lets the trailer selection dialog opened from the
 * couple dialog report its result back through onSelectTruckTrailer.
 */
public class TourFragment extends EventBusFragment implements VehicleCouplingCallback {
    /**
     * Public view references are filled in onCreateView and are null before it; updateUI and
     * updateSummary dereference most of them, so those methods rely on the view having been
     * created.
     */
    public RecyclerView mStopsRecyclerView;
    public View mContentView;
    public ContentLoadingProgressBar mProgressView;

    /**
     * Tour being shown; null until a TourEvent with this fragment's id arrives, and updateUI
     * treats null as still loading. The TourStopEvent and TaskEvent handlers edit its stop and
     * task lists in place instead of replacing it.
     */
    private Tour mTour;
    public View mStartTourView;
    public View mCoupleTrailer;
    public ViewGroup mStartTourTaskView;
    public ViewGroup mOneTourTaskView;
    public Button mDeleteTourBtn;
    /**
     * Rebuilt on each updateUI that shows the start task or a single add-tour task, with the
     * previous holder deactivated first; mOneTourTaskViewHolder is also the one a
     * CollapseTaskEvent collapses.
     */
    private TaskViewHolder mStartTourTaskViewHolder;
    private TaskViewHolder mOneTourTaskViewHolder;

    public View mNameWrapperView;
    public TextView mNameView;
    public View mDateWrapperView;
    public TextView mPlannedDateView;
    public View mTourStateWrapperView;
    public TextView mTourStateView;
    public View mStopCountWrapperView;
    public TextView mStopCountView;
    public View mRejectTourView;


    public View info_link_wrapper;
    public TextView mInfoLinkLabel;
    private TextView mTourStartDisabledHint;

    public View mInfoText1WrapperView;
    public TextView mInfoText1LabelView;
    public TextView mInfoText1View;

    public View mInfoText2WrapperView;
    public TextView mInfoText2LabelView;
    public TextView mInfoText2View;


    public View mInfoFullWrapperView;
    public View mInfoFullButton;
    public View mStopListMenuView;

    /**
     * Comes from the "readonly" argument; it is only consulted when the tour has no start task,
     * where it forces the plain start button hidden.
     */
    private boolean mForceReadOnly;

    /**
     * Whether the adapter hides completed stops. It is read from the "filter.completed.stops"
     * preference in onResume, toggled by the stop list popup and saved across recreation; because
     * it is passed to TourStopAdapter at construction, a change takes effect only when updateUI
     * rebuilds the adapter.
     */
    private boolean mFilterActiveStops = false;
    /**
     * Stop highlighted in the two-pane layout. It is set when a stop is tapped there and after
     * each two-pane updateUI, and cleared when a TourStopEvent deletes that stop; while null the
     * decoration falls back to Common.getActiveStop.
     */
    private TourStop mLastSelectedTourStop;

    /**
     * Second pane for stop details; a non-null view here switches stop taps, highlighting and the
     * child StopFragment to two-pane behaviour.
     */
    public View mContainer2View;

    public TourFragment() {
        // Without this the options menu callbacks below, which add the menu and prune the
        // dispatcher call item, would not be invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Same as the two-argument factory with the read-only flag off.
     */
    public static TourFragment newInstance(String tourId) {
        return newInstance(tourId, false);
    }

    public static TourFragment newInstance(String tourId, boolean forceReadOnly) {
        // Both values go into the arguments Bundle so they survive recreation; "id" is read again
        // in onCreate, onResume and several event handlers, which call getArguments without a null
        // check, so the fragment is expected to be created through these factories.
        TourFragment fragment = new TourFragment();
        Bundle args = new Bundle();
        args.putString("id", tourId);
        args.putBoolean("readonly", forceReadOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager has to be set here because updateUI saves and restores its state
        // around every adapter rebuild.
        mStopsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        if (mContainer2View != null) {
            mContainer2View.setVisibility(View.VISIBLE);
            // The highlight decoration is only added in the two-pane layout, where the selected
            // stop is shown beside the list.
            addFrameItemDecorator();
        }
        // When the view is recreated while the fragment still holds a tour, render it at once
        // instead of waiting for another TourEvent.
        if (mTour != null) {
            updateUI(true, null);
        }

        mStopListMenuView.setOnClickListener((View v) -> {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.inflate(R.menu.overflow_stoplist);

            Menu menu = popup.getMenu();
            ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
            // The map entry is always removed from this popup, whatever the configuration.
            menu.removeItem(R.id.show_stops_in_map);

            // If the driver configuration enables hiding completed stops, the manual filter option
            // is removed; otherwise its checkbox reflects the stored preference.
            if (configHelper.hideCompletedStopsEnabled()) {
                menu.removeItem(R.id.show_only_active_stops);
            }
            else {
                MenuItem filterMenuItem = menu.findItem(R.id.show_only_active_stops);
                filterMenuItem.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("filter.completed.stops", false));
            }

            popup.setOnMenuItemClickListener((MenuItem item) -> {
                if (item.getItemId() == R.id.show_stops_in_map) {
                    onShowTourJobsClick();
                }
                else if (item.getItemId() == R.id.show_only_active_stops) {
                    // Toggles the check mark, copies it to mFilterActiveStops and to the
                    // preference read in onResume, then calls updateUI with a full rebuild because
                    // the adapter only receives the filter at construction.
                    item.setChecked(!item.isChecked());
                    mFilterActiveStops = item.isChecked();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("filter.completed.stops", item.isChecked())
                        .apply();
                    updateUI(true, null);
                    return true;
                }
                // Items not handled here are reported as not consumed.
                return false;
            });

            popup.show();
        });
    }

    private void addFrameItemDecorator() {
        // A new Paint has stroke width 0, so the half-stroke insets below are zero and the
        // rectangle covers the whole child; FILL style paints its inside in the selected_stop
        // colour.
        final Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.selected_stop));
        paint.setStyle(Paint.Style.FILL);

        mStopsRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
                // Runs after the children are drawn, so the rectangle lies over each matching
                // row's content.
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    RecyclerView.Adapter adapter = parent.getAdapter();
                    // Rows are matched by item id against the hash code of the stop's unique id,
                    // so the adapter's item ids must be built the same way for a row to be
                    // highlighted.
                    long childId = adapter.getItemId(parent.getChildAdapterPosition(child));

                    // The explicitly selected stop wins; without one, the stop returned by
                    // Common.getActiveStop for the current tour is highlighted.
                    TourStop tourStop = mLastSelectedTourStop;
                    if (mLastSelectedTourStop == null) {
                        tourStop = Common.getActiveStop(mTour);
                    }

                    if (tourStop != null &&
                            (tourStop.getUniqueId() != null && childId == tourStop.getUniqueId().hashCode())) {
                        final float left = child.getLeft() + paint.getStrokeWidth()/2;
                        final float right = child.getRight() - paint.getStrokeWidth()/2;
                        final float top = child.getTop();
                        final float bottom = child.getBottom();
                        c.drawRect(left, top, right, bottom, paint);
                    }
                }
            }
        });
    }

    /**
     * Fills the header from mTour, which must be non-null; it is only called at the end of
     * updateUI's tour branch. The date and state rows are always made visible, while the name,
     * link and info rows are hidden when their value is empty.
     */
    private void updateSummary() {
        mNameView.setText(mTour.getName());
        mNameWrapperView.setVisibility(TextUtils.isEmpty(mTour.getName())? View.GONE : View.VISIBLE);

        String txt = "-";

        // If only one planned date exists, both calendars take that value, so they compare equal
        // and the single-value branch runs; the range branch is therefore only reached when both
        // dates are set.
        if (mTour.getEndPlanned() != null || mTour.getStartPlanned() != null) {
            mDateWrapperView.setVisibility(View.VISIBLE);
            Calendar cal_start = Calendar.getInstance();
            cal_start.setTime(mTour.getStartPlanned() != null ? mTour.getStartPlanned() : mTour.getEndPlanned());
            Calendar cal_end = Calendar.getInstance();
            cal_end.setTime(mTour.getEndPlanned() != null ? mTour.getEndPlanned() : mTour.getStartPlanned());

            // Both formats use the device's default locale and time zone.
            SimpleDateFormat shortFormat = new SimpleDateFormat("dd.MM.yy");
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");

            // Times are compared only when the tour says its planned values include a time;
            // otherwise timeIsSame stays true and only the calendar day matters. For example,
            // start 08:00 and end 17:00 on the same day give a range when includeTimePlanned is
            // true and a single value when it is false.
            boolean timeIsSame = true;
            if (mTour.getIncludeTimePlanned())
            {
                timeIsSame = cal_start.get(Calendar.HOUR_OF_DAY) == cal_end.get(Calendar.HOUR_OF_DAY) &&
                        cal_start.get(Calendar.MINUTE) == cal_end.get(Calendar.MINUTE);
            }

            if (cal_start.get(Calendar.YEAR) != cal_end.get(Calendar.YEAR) ||
                    cal_start.get(Calendar.MONTH) != cal_end.get(Calendar.MONTH) ||
                    cal_start.get(Calendar.DAY_OF_MONTH) != cal_end.get(Calendar.DAY_OF_MONTH) ||
                    !timeIsSame) {
                txt = format.format((mTour.getStartPlanned())) + " - " + format.format(mTour.getEndPlanned());
                mPlannedDateView.setText(txt);

            }
            else {
                // For a single day, showPlannedDateAndTime selects date plus time; otherwise the
                // date alone is prefixed with the planned-abbreviation label.
                if(mTour.getShowPlannedDateAndTime()){
                    mPlannedDateView.setText(format.format(cal_start.getTime()));
                }else {
                    mPlannedDateView.setText(getString(com.solmetor.lib_string_res.R.string.tourdetials_label_planned_abbrev) + " " + shortFormat.format(cal_start.getTime()));
                }
            }
        } else {
            // With no planned date at all the row stays visible and shows "-".
            mDateWrapperView.setVisibility(View.VISIBLE);
            mPlannedDateView.setText(txt);
        }

        // The link row appears only for a URL accepted by Common.isValidURL; tapping it opens the
        // link with an ACTION_VIEW intent, and an empty custom label falls back to the default
        // link label.
        if (Common.isValidURL(mTour.getInfoLink())) {
            info_link_wrapper.setVisibility(View.VISIBLE);
            info_link_wrapper.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTour.getInfoLink()));
                startActivity(intent);
            });
            mInfoLinkLabel.setText(!StringUtils.isEmpty(mTour.getInfoLinkLabel()) ? mTour.getInfoLinkLabel() : getString(com.solmetor.lib_string_res.R.string.leclerc_stop_info_link));
        } else
            info_link_wrapper.setVisibility(View.GONE);

        // The info views may be absent from the layout, so each block runs only when its wrapper
        // and value views were found; a label resource of 0 from the tour means the default label
        // resource is used.
        if(mInfoText1WrapperView != null && mInfoText1View != null) {
            String infoText1 = mTour.getInfoText1();
            if (StringUtils.isEmpty(infoText1)) {
                mInfoText1WrapperView.setVisibility(View.GONE);
            } else {
                mInfoText1WrapperView.setVisibility(View.VISIBLE);
                if ( mInfoText1LabelView != null)
                    mInfoText1LabelView.setText(getResources().getString((mTour.getInfoText1StringRes() != 0) ? mTour.getInfoText1StringRes() : com.solmetor.lib_string_res.R.string.haecker_info1));
                mInfoText1View.setText(infoText1);
            }
        }

        if(mInfoText2WrapperView != null && mInfoText2View != null) {
            String infoText2 = mTour.getInfoText2();
            if (StringUtils.isEmpty(infoText2)) {
                mInfoText2WrapperView.setVisibility(View.GONE);
            } else {
                mInfoText2WrapperView.setVisibility(View.VISIBLE);
                if (mInfoText2LabelView != null)
                    mInfoText2LabelView.setText(getResources().getString((mTour.getInfoText2StringRes() != 0) ? mTour.getInfoText2StringRes() : com.solmetor.lib_string_res.R.string.haecker_info2));
                mInfoText2View.setText(infoText2);
            }
        }

        // The full text is captured when the header is filled, so a later tour update only reaches
        // the dialog after updateSummary runs again and replaces the listener.
        if(mInfoFullWrapperView != null && mInfoFullButton != null) {
            final String infoTextFull = mTour.getInfoTextFull();
            if (StringUtils.isEmpty(infoTextFull)) {
                mInfoFullWrapperView.setVisibility(View.GONE);
            } else {
                mInfoFullWrapperView.setVisibility(View.VISIBLE);
                mInfoFullButton.setOnClickListener(v -> {
                    // Title and body views are looked up inside the inflated dialog layout and set
                    // only when found; the dialog has a single accept button with no action.
                    View view = View.inflate(getActivity(), R.layout.dialog_info, null);
                    if (view != null) {
                        TextView textView = view.findViewById(R.id.title);
                        if (textView != null) {
                            textView.setText(getString(com.solmetor.lib_string_res.R.string.haecker_infotext));
                        }
                        textView = view.findViewById(R.id.infotext);
                        if (textView != null) {
                            textView.setText(infoTextFull);
                        }
                    }
                    new AlertDialog.Builder(getActivity())
                            .setView(view)
                            .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                            .show();
                });
            }
        }


        // Anzahl Tourstops
        int stopCount = 0;
        // A null stop list throws here, and the catch leaves the count at 0.
        try {
            stopCount = mTour.getStops().size();
        } catch (Exception ignored) {

        }

        // The count is appended after the total label with String.format in the default locale,
        // for example the label followed by " 7" for seven stops.
        mStopCountView.setText(getString(com.solmetor.lib_string_res.R.string.tourdetails_label_total) + String.format(" %d", stopCount));

        // The acknowledgement state text falls back to "-" when the tour has none.
        txt = mTour.getAckStateText();
        if (txt == null)
            txt = "-";

        mTourStateView.setText(txt);
        mTourStateWrapperView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any view exists; the message below reports the shown tour to the service
        // with the logged-in driver's unique id, so a driver must be present and the host must be
        // a ServiceConnectedActivity.
        super.onCreate(savedInstanceState);
        // The filter flag restored here is overwritten by the preference read in onResume, which
        // always follows onCreate.
        if (savedInstanceState != null) {
            mFilterActiveStops = savedInstanceState.getBoolean("only-active-stops", false);
        }
        // getArguments must be non-null here, which holds for fragments made through newInstance.
        mForceReadOnly = getArguments().getBoolean("readonly", false);

        // tell service which tour is currently shown
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, Application.getInstance().getDriver().getUniqueId(), "tour",
                this.getArguments().getString("id"))));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the filter flag under "only-active-stops", the key onCreate reads back.
        outState.putBoolean("only-active-stops", mFilterActiveStops);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view field and wires the button listeners. Until a tour is loaded, updateUI
        // keeps the content view hidden, so the buttons whose handlers read mTour cannot be tapped
        // before then.
        View view = inflater.inflate(R.layout.fragment_tour, container, false);

        mStopsRecyclerView = view.findViewById(android.R.id.list);

        mContentView = view.findViewById(R.id.content);
        mProgressView = view.findViewById(R.id.progress);
        mRejectTourView = view.findViewById(R.id.reject_tour);
        mRejectTourView.setOnClickListener(v -> onRejectTourClick(v));
        mTourStartDisabledHint = view.findViewById(R.id.tourStartDisabledHint);
        // Hidden until updateUI finds starting disabled and the tour supplies a hint resource.
        mTourStartDisabledHint.setVisibility(View.GONE);
        mStartTourView = view.findViewById(R.id.start_tour);
        mStartTourView.setOnClickListener(v -> {
            onStartTourClick();
            // The start button disables itself after one tap so the start message is not sent
            // twice; it is enabled again only when updateUI applies ButtonHelper's state in the
            // no-start-task branch.
            v.setEnabled(false);
        });
        mCoupleTrailer = view.findViewById(R.id.start_coupling);
        mCoupleTrailer.setOnClickListener(v -> {
            // The fragment root view is passed only as the source of the dialog's context.
            onCoupleTrailerClick(view);
        });

        mStartTourTaskView = view.findViewById(R.id.start_tour_task);
        mOneTourTaskView = view.findViewById(R.id.one_tour_task);
        mDeleteTourBtn = view.findViewById(R.id.delete_tour);
        mDeleteTourBtn.setOnClickListener(v -> {
            onDeleteTourClick();
        });

        mNameWrapperView = view.findViewById(R.id.name_wrapper);
        mNameView = view.findViewById(R.id.name);
        mDateWrapperView = view.findViewById(R.id.date_wrapper);
        mPlannedDateView = view.findViewById(R.id.planned_date);
        mStopCountWrapperView = view.findViewById(R.id.stopcount_wrapper);
        mStopCountView = view.findViewById(R.id.stopcount);
        mTourStateWrapperView = view.findViewById(R.id.tourstate_wrapper);
        mTourStateView = view.findViewById(R.id.tourstate);

        info_link_wrapper = view.findViewById(R.id.info_link_wrapper);
        mInfoLinkLabel = view.findViewById(R.id.info_link_label);

        mInfoText1WrapperView = view.findViewById(R.id.info1_wrapper);
        mInfoText1LabelView = view.findViewById(R.id.info1label);
        mInfoText1View = view.findViewById(R.id.info1);

        mInfoText2WrapperView = view.findViewById(R.id.info2_wrapper);
        mInfoText2LabelView = view.findViewById(R.id.info2label);
        mInfoText2View = view.findViewById(R.id.info2);

        mInfoFullWrapperView = view.findViewById(R.id.infofull_wrapper);
        mInfoFullButton = view.findViewById(R.id.infofull);

        mContainer2View = view.findViewById(R.id.container2);
        mStopListMenuView = view.findViewById(R.id.stoplist_menu);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the tour menu; onPrepareOptionsMenu then removes the call item when it cannot be
        // used.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tour, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The call item is removed when there is no driver, no dispatcher phone, or a child
        // fragment on the back stack, so it is only shown with a phone number to dial.
        Driver driver = Application.getInstance().getDriver();
        if (driver == null || TextUtils.isEmpty(driver.getDispatcherPhone())) {
            menu.removeItem(R.id.call);
        }
        // hide the call button while a child fragment is on the back stack
        if (getChildFragmentManager() != null && getChildFragmentManager().getBackStackEntryCount() > 0) {
            menu.removeItem(R.id.call);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Driver driver = Application.getInstance().getDriver();
        // Dials the dispatcher phone; any other item goes to the default handling.
        if (item.getItemId() == R.id.call) {
            Common.call(getActivity(), driver.getDispatcherPhone());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        // Every resume disables the drawer indicator and, if no tour has arrived yet, shows the
        // progress view through updateUI and asks the service for the tour by argument id with a
        // 30000 timeout. The callback ignores the reply; the screen is filled when the TourEvent
        // arrives.
        super.onResume();
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);

        if (mTour == null) {
            updateUI(true, null);
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id", null))),
                    message -> {
                    }, 30000);
        } else {
            // With a loaded tour, status 999 removes this screen from the parent back stack when
            // there is an entry to pop.
            if (mTour.getStatus() == 999) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            } else if (ShipmentsHelperFT.bNeedTourRefresh) {
                ShipmentsHelperFT.bNeedTourRefresh = false;
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())),
                        message -> {
                        }, 30000);
            }
        }
        // The preference is read after the blocks above, so a changed value only applies at the
        // next full updateUI, when the adapter is rebuilt.
        mFilterActiveStops = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("filter.completed.stops", false);
    }

    /**
     * Sends a status change with value "100" for this tour and then asks for fresh driver data,
     * both without waiting for a reply; mTour must be non-null, which holds because the button is
     * only shown by updateUI after a tour is loaded.
     */
    public void onStartTourClick() {
        // tell service that we started the tour
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()),
                DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "100")));
        // request updated driver data
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER,
                Common.getLoggedInDriverId(getActivity()))));
    }

    public void onRejectTourClick(View v) {
        // Only the positive button has this listener; confirming hides the reject button at once
        // and sends a status change with value "400" for the tour.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    v.setVisibility(View.GONE);
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()),
                            DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "400")));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        new AlertDialog.Builder(getContext()).setMessage(com.solmetor.lib_string_res.R.string.tour_reject_confirm)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void onCoupleTrailerClick(View v) {
        // Shows a dialog with the driver's current trailer and the tour's planned trailer; either
        // may be missing and is then shown as "-".
        final Driver driver = Application.getInstance().getDriver();
        Trailer actualTrailer = (driver != null && driver.getActualTrailer() != null) ? driver.getActualTrailer() : null;
        final String plannedTrailer = (mTour != null && mTour.getPlannedTrailer() != null) ? mTour.getPlannedTrailer() : null;

        View view = View.inflate(v.getContext(), R.layout.dialog_couple_planned_trailer, null);

        TextView actual_trailer = view.findViewById(R.id.actual_trailer);
        TextView planned_trailer = view.findViewById(R.id.planned_trailer);
        Button couplePlannedButton = view.findViewById(R.id.couplePlannedTrailer);
        Button coupleOtherButton = view.findViewById(R.id.coupleOtherTrailer);

        if (actual_trailer != null) {
            // A current trailer counts only with a non-empty name and a unique id; the unique id
            // "automatic" is shown as the localized automatic label instead of the name.
            if (actualTrailer != null && actualTrailer.getName() != null && !actualTrailer.getName().equals("") && actualTrailer.getUniqueId() != null) {
                actual_trailer.setText(actualTrailer.getUniqueId().equals("automatic") ? getContext().getResources().getString(com.solmetor.lib_string_res.R.string.automatic) : actualTrailer.getName());
            }
            else
                actual_trailer.setText("-");
        }

        if (planned_trailer != null) {
            // Coupling the planned trailer is only possible when the tour names a non-empty one.
            if (plannedTrailer != null && !plannedTrailer.equals("")) {
                planned_trailer.setText(plannedTrailer);
                couplePlannedButton.setEnabled(true);
            } else {
                planned_trailer.setText("-");
                couplePlannedButton.setEnabled(false);
            }
        }

        // The dialog is shown before the button listeners are attached; both listeners dismiss it
        // first.
        final Dialog dialog = new android.app.AlertDialog.Builder(v.getContext(), R.style.AlertDialogStyleDiag)
                .setCancelable(true)
                .setView(view)
                .show();

        if (couplePlannedButton != null) {
            couplePlannedButton.setOnClickListener(v1 -> {
                // Sends a COUPLING_REQ whose first value joins the NONE and COUPLE actions with an
                // underscore and whose last value is the planned trailer, using an empty driver id
                // when no driver is logged in. A TrailerSelectedEvent is then posted, and this
                // fragment's own handler for it requests the tour again.
                dialog.dismiss();
                ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction( (driver != null ? driver.getUniqueId() : ""),
                        DriverAction.Type.COUPLING_REQ,
                        CouplingRequest.CouplingAction.NONE + "_" + CouplingRequest.CouplingAction.COUPLE,
                        null, plannedTrailer)));

                // Update current trailer
                EventBus.getDefault().post(new TrailerSelectedEvent(plannedTrailer));
            });
        }
        if (coupleOtherButton != null) {
            coupleOtherButton.setOnClickListener(v1 -> {
                dialog.dismiss();
                // Hands the choice over to VehicleCouplingFragment's select dialog, with this
                // fragment as the callback that receives the result.
                VehicleCouplingFragment.openSelectDialog(getActivity(), driver, false, this);
            });
        }
    }

    @Override
    public void onSelectTruckTrailer(boolean canceled, CouplingRequest.CouplingAction action, String selectedTrailer) {
        // A cancelled selection, or one without an action, trailer or host activity, sends
        // nothing. Otherwise the request has the same form as the planned-trailer path, with the
        // chosen action after the underscore; no TrailerSelectedEvent is posted here.
        if (!canceled) {
            ServiceConnectedActivity eventSinkActivity = (ServiceConnectedActivity) getActivity();
            if (action != null && selectedTrailer != null && eventSinkActivity != null) {
                Driver driver = Application.getInstance().getDriver();
                eventSinkActivity.sendMessage(MessageHelper.createMessage(new DriverAction(driver != null ? driver.getUniqueId() : "",
                        DriverAction.Type.COUPLING_REQ,
                        CouplingRequest.CouplingAction.NONE + "_" + action.toString(),
                        null, selectedTrailer)));
            }
        }
    }

    public void onDeleteTourClick() {
        // After confirmation, asks the service to archive the tour with ARCHIVE_FINISHED_TOUR;
        // nothing is removed locally.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()),
                            DriverAction.Type.ARCHIVE_FINISHED_TOUR, mTour.getUniqueId(), "Tour", null)));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        new AlertDialog.Builder(getContext()).setMessage(com.solmetor.lib_string_res.R.string.delete_tour_confirm)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, null).show();
    }

    public void onShowTourJobsClick() {
        // Passes the stop list to Common.showJobsInNavi only when a tour with at least one stop is
        // loaded.
        if (mTour != null) {
            if (mTour.getStops() != null) {
                ArrayList<TourStop> tourStops = mTour.getStops();
                if (tourStops.size() > 0) {
                    Common.showJobsInNavi(getActivity(), tourStops);
                }
            }
        }
    }

    /**
     * Receives the requested tour and is the only place mTour is assigned; events for other ids
     * are ignored, and event.getTour() must be non-null. Status 999 closes the screen by popping
     * the parent back stack; any other status below 12 sends a status change with value "12", for
     * example status 5 is reported as 12 while 12 or higher sends nothing. The menu is then
     * rebuilt so the call item is re-checked, followed by a full UI rebuild.
     */
    public void onEventMainThread(TourEvent event) {
        //refresh tour if event is about this tour:
        if (event.getTour().getUniqueId().equals(this.getArguments().getString("id"))) {
            mTour = event.getTour();
            if (mTour.getStatus() == 999) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            } else {
                if (mTour.getStatus() < 12) {
                    // raise the tour status to 12 if it is lower
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                            DriverAction.Type.CHANGE_OF_STATUS, mTour.getUniqueId(), "Tour", "12")));
                }
                getActivity().supportInvalidateOptionsMenu(); // Re-create the options menu
                this.updateUI(true, null);
            }
        }
    }

    /**
     * A deleted stop is removed locally without contacting the service: the selection is cleared
     * if it was that stop, the first stop whose id matches ignoring case is removed, and the UI is
     * rebuilt. Any other stop state asks for the whole tour again and shows the progress view
     * until it arrives.
     */
    public void onEventMainThread(TourStopEvent event) {
        TourStop tourStop = event.getTourStop();
        if (mTour != null) {
            if (tourStop.getState() == TourStop.State.DELETED) {
                if (mLastSelectedTourStop != null && mLastSelectedTourStop.getUniqueId().equals(tourStop.getUniqueId())) {
                    mLastSelectedTourStop = null;
                }
                int index = 0;
                // The index tracks the for-each position so the match can be removed by index; the
                // loop stops at the first match, so only one stop is removed.
                for (TourStop oneStop : eu.ralvara.common.helper.Common.nonNullIterable(mTour.getStops())) {
                    if (oneStop.getUniqueId().equalsIgnoreCase(tourStop.getUniqueId())) {
                        mTour.getStops().remove(index);
                        break;
                    }
                    index++;
                }
                updateUI(true, null);
            } else {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())),
                        message -> {}, 30000);
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty job id reloads unconditionally, even before any tour is loaded. Otherwise
     * the reload happens only if the id equals the tour id, the selected stop id or the id of any
     * stop in the tour; for example, an id matching the third stop sets update and ends the
     * search. Other ids, or a missing tour, leave the screen as it is.
     */
    public void onEventMainThread(TourOrJobCancelledEvent event) {
        String jobId = event.getJobId();
        boolean update = StringUtils.isEmpty(jobId);
        if (!update) {
            if (mTour == null) {
                return;
            }
            if (jobId.equals(mTour.getUniqueId())) {
                update = true;
            }
            else if (mLastSelectedTourStop != null && jobId.equals(mLastSelectedTourStop.getUniqueId())) {
                update = true;
            }
            else {
                // Ids of current tour's stops
                ArrayList<TourStop> tourStops = mTour.getStops();
                if (tourStops != null && tourStops.size() > 0) {
                    for (TourStop oneStop : tourStops) {
                        if (jobId.equals(oneStop.getUniqueId())) {
                            update = true;
                            break;
                        }
                    }
                }
            }
        }
        // The reload uses the argument id, and the progress view replaces the content until the
        // TourEvent arrives.
        if (update) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id"))),
                    message -> {
                    }, 30000);
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * The event's tour id is compared with the tour item number, not the tour's unique id, and a
     * null on either side becomes "", so two missing values match. On a match the tour is reloaded
     * with a short toast, and for a tour with status 100 a system note is requested as well.
     */
    public void onEventMainThread(NewStopAvailableEvent event) {
        if (mTour != null) {
            String id = event.getTourId() != null ? event.getTourId() : "";
            String currentTourId = mTour.getTourItemNo() != null ? mTour.getTourItemNo() : "";
            if (id.equals(currentTourId)) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, getArguments().getString("id"))),
                        message -> {}, 30000);
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
                Toast.makeText(getContext(), getString(com.solmetor.lib_string_res.R.string.tour_refresh), Toast.LENGTH_SHORT).show();

                if (mTour.getStatus() == 100) {
                    createSysNote();
                }
            }
        }
    }

    /**
     * Requests a system note with a random UUID as its id, fixed first and second values and the
     * localized new-stop text; it needs a logged-in driver.
     */
    private void createSysNote() {
        DriverAction driverAction = new DriverAction.Builder()
                .uniqueIdDriver(Application.getInstance().getDriver().getUniqueId())
                .type(DriverAction.Type.SYSNOTE_REQ)
                .id(UUID.randomUUID().toString())
                .value1("newTourStoppSysNote")
                .value2("critical")
                .value3(getString(com.solmetor.lib_string_res.R.string.sys_note_text_new_tour_stop)).build();
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));
    }

    /**
     * Reloads only when the announced tour is this fragment's; the event's tour id must be
     * non-null.
     */
    public void onEventMainThread(NewTourAvailableEvent event) {
        if (event.getTourId().equals(this.getArguments().getString("id"))) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, event.getTourId())),
                    message -> {}, 30000);
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * The event's task is matched by unique id against every additional tour task, but only the
     * single task holder exists to collapse; a holder that was never built is skipped.
     */
    public void onEventMainThread(CollapseTaskEvent event) {
        if (event != null && mTour != null) {
            Task task = event.getTask();
            // Compare with the additional tour tasks
            if (mTour.getAddTourTasks() != null && mTour.getAddTourTasks().size() > 0) {
                for (Task addTourTask : mTour.getAddTourTasks()) {
                    if (addTourTask.getUniqueId().equals(task.getUniqueId())) {
                        if (mOneTourTaskViewHolder != null) {
                            mOneTourTaskViewHolder.collapse();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The task is searched first as the tour start task, then among the tour tasks, then among
     * each stop's tasks, and the first match is replaced in place. Start and tour task matches
     * call updateUI without a full rebuild, so with an adapter present only notifyDataSetChanged
     * runs and the focus id is not used; a stop task match rebuilds the adapter. A task found
     * nowhere changes nothing.
     */
    public void onEventMainThread(TaskEvent event) {
        if (mTour != null) {
            String id;
            if (mTour.getTourStartTask() != null) {
                id = mTour.getTourStartTask().getUniqueId();
                if (id.equals(event.getTask().getUniqueId())) {
                    mTour.setTourStartTask(event.getTask());
                    updateUI(false, null);
                    return;
                }
            }
            for (int i=0; i < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getTasks()).size(); i++) {
                id = mTour.getTasks().get(i).getUniqueId();
                if (id.equals(event.getTask().getUniqueId())) {
                    mTour.getTasks().set(i, event.getTask());
                    updateUI(false, event.getTask().getUniqueId());
                    return;
                }
            }
            for (int i=0; i < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getStops()).size(); i++) {
                for (int j=0; j < eu.ralvara.common.helper.Common.nonNullCollection(mTour.getStops().get(i).getTasks()).size(); j++) {
                    id = mTour.getStops().get(i).getTasks().get(j).getUniqueId();
                    if (id.equals(event.getTask().getUniqueId())) {
                        mTour.getStops().get(i).getTasks().set(j, event.getTask());
                        updateUI(true, null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reloads the current tour after a trailer is selected; mTour must already be loaded.
     */
    public void onEventMainThread(TrailerSelectedEvent event) {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())),
                message -> {}, 30000);
    }

    /**
     * Any driver update reloads the tour, but only once one is loaded.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        if (mTour != null) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, mTour.getUniqueId())),
                    message -> {}, 30000);
        }
    }

    /**
     * Update the view according to state of mTour
     */
    private void updateUI(boolean checkForCompleteUI, String taskIdToFocus) {
        // With a tour, hides the progress view and renders; without one, shows progress and hides
        // the content. checkForCompleteUI false with an existing adapter only refreshes its rows;
        // otherwise a new TourStopAdapter is built around the current tour, the filter flag and
        // taskIdToFocus.
        if (mTour != null) {
            if (isVisible()) {
                // The title is changed only while the fragment is visible, so a hidden instance
                // leaves the current action bar title alone.
                Common.updateActionbarTitle(getActivity(), getString(com.solmetor.lib_string_res.R.string.ab_title_tour, mTour.getName()));
            }

            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
            // When rebuilding, the layout manager state is saved before and restored after
            // swapping adapters, so the list keeps its scroll position.
            if (!checkForCompleteUI && mStopsRecyclerView.getAdapter() != null) {
                mStopsRecyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Save recyclerview state
                Parcelable state = mStopsRecyclerView.getLayoutManager().onSaveInstanceState();
                // Create a new adapter
                mStopsRecyclerView.setAdapter(new TourStopAdapter(mTour, (TourStop tourStop) -> {
                    // In two-pane mode a tap selects the stop, pops the child back stack
                    // immediately, shows a StopFragment for the tour object in container2 and
                    // refreshes the rows so the highlight moves. In single-pane mode the
                    // StopFragment is created from ids and replaces the activity container under
                    // the back stack name "tourstop".
                    if (mContainer2View != null && mContainer2View.getVisibility() == View.VISIBLE) {
                        mLastSelectedTourStop = tourStop;
                        getChildFragmentManager().popBackStackImmediate();
                        getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container2, StopFragment.newInstance(mTour, tourStop), "stop")
                                .commit();
                        mStopsRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                    else {
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, StopFragment.newInstance(mTour.getUniqueId(), tourStop.getUniqueId()), "tourstop")
                                .addToBackStack("tourstop")
                                .commit();
                    }
                }, 0, mFilterActiveStops, taskIdToFocus));
                // Restore the scroll position of the recyclerview
                mStopsRecyclerView.getLayoutManager().onRestoreInstanceState(state);
            }

            // Only used by the two-pane block at the end, which picks the stop shown beside the
            // list.
            TourStop activeStop = null;

            // Task for tour start process
            if (mTour.getTourStartTask() != null) {
                // With a start task, the task row replaces the plain start button.
                mStartTourTaskView.setVisibility(View.VISIBLE);
                mStartTourView.setVisibility(View.GONE);

                // The state is fixed to AGNOSTIC, so the rebuilt holder is expanded again exactly
                // when the old one showed its details view. The focused checklist item and the
                // expansion are read before removeAllViews, while the old views still exist.
                DriverTaskFragment.ExpansionState expansionState = DriverTaskFragment.ExpansionState.AGNOSTIC;
                String expandId = findFocusedChecklistItemId(mStartTourTaskView.findFocus());
                boolean taskExpanded = checkExpandedState(mStartTourTaskView);
                if (mStartTourTaskViewHolder != null) {
                    mStartTourTaskViewHolder.deactivate();
                }
                // The arguments match those of the single add-tour task holder below, apart from
                // the task itself; the focused item id lets the new holder reopen that item.
                mStartTourTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(), mStartTourTaskView, mTour.getTourStartTask(), null, null, true, false, false, expandId, false, null, true);
                if (expansionState == DriverTaskFragment.ExpansionState.EXPAND || (expansionState == DriverTaskFragment.ExpansionState.AGNOSTIC && taskExpanded)) {
                    mStartTourTaskViewHolder.onHeaderClick();
                }
                mStartTourTaskView.removeAllViews();
                mStartTourTaskView.addView(mStartTourTaskViewHolder.getView());
                // The start task row is enabled unless the tour disables starting.
                if (mTour.getStartDisabled()) {
                    mStartTourTaskView.setEnabled(false);
                } else {
                    mStartTourTaskView.setEnabled(true);
                }
            } else {
                // Button for tour start process
                mStartTourTaskView.setVisibility(View.GONE);
                // Without a start task, ButtonHelper decides the plain button's visibility and
                // enabled state, and a read-only fragment hides it regardless.
                mStartTourView.setVisibility(ButtonHelper.isTourStartButtonVisible(mTour) ? View.VISIBLE : View.GONE);
                mStartTourView.setEnabled(ButtonHelper.isTourStartButtonEnabled(mTour, null));
                if (mForceReadOnly) {
                    mStartTourView.setVisibility(View.GONE);
                }
            }
            // The hint shows only when starting is disabled and the tour supplies a message
            // resource for it.
            if (mTour.getStartDisabled() && mTour.getStartDisabledStrRes() != 0) {
                mTourStartDisabledHint.setText(mTour.getStartDisabledStrRes());
                mTourStartDisabledHint.setVisibility(View.VISIBLE);
            } else {
                mTourStartDisabledHint.setVisibility(View.GONE);
            }
            // The reject and couple buttons appear when the tour supplies a non-zero string
            // resource for them; only their visibility is set from these values here.
            if (mTour.getTourRejectButtonStringRes() != 0) {
                mRejectTourView.setVisibility(View.VISIBLE);
            } else {
                mRejectTourView.setVisibility(View.GONE);
            }
            if (mTour.getTourCoupleTrailerStringRes() != 0) {
                mCoupleTrailer.setVisibility(View.VISIBLE);
            } else {
                mCoupleTrailer.setVisibility(View.GONE);
            }
            // Delete button for status 300 or 400, or when a delete label is set
            if (mTour.getStatus() == 300 || mTour.getStatus() == 400 ||
                    mTour.getTourDeleteButtonStringRes() != 0) {
                mDeleteTourBtn.setVisibility(View.VISIBLE);
            } else {
                mDeleteTourBtn.setVisibility(View.GONE);
            }

            // The delete button text is the tour's own label when set, else the default delete
            // text; the test above shows the button for status 300 or 400 or whenever such a label
            // exists, so status 300 without a label shows the default text.
            if (mTour.getTourDeleteButtonStringRes() != 0) {
                mDeleteTourBtn.setText(mTour.getTourDeleteButtonStringRes());
            } else {
                mDeleteTourBtn.setText(com.solmetor.lib_string_res.R.string.delete_tour);
            }

            // Only a list with exactly one task is rendered, using the same rebuild steps as the
            // start task; a null list hides the row.
            if (mTour.getAddTourTasks() != null) {
                ArrayList<Task> tasks = mTour.getAddTourTasks();
                if (tasks.size() == 1) {
                    mOneTourTaskView.setVisibility(View.VISIBLE);

                    DriverTaskFragment.ExpansionState expansionState = DriverTaskFragment.ExpansionState.AGNOSTIC;
                    String expandId = findFocusedChecklistItemId(mOneTourTaskView.findFocus());
                    boolean taskExpanded = checkExpandedState(mOneTourTaskView);
                    if (mOneTourTaskViewHolder != null) {
                        mOneTourTaskViewHolder.deactivate();
                    }
                    mOneTourTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(), mOneTourTaskView, tasks.get(0), null, null, true, false, false, expandId, false, null, true);
                    if (expansionState == DriverTaskFragment.ExpansionState.EXPAND || (expansionState == DriverTaskFragment.ExpansionState.AGNOSTIC && taskExpanded)) {
                        mOneTourTaskViewHolder.onHeaderClick();
                    }
                    mOneTourTaskView.removeAllViews();
                    mOneTourTaskView.addView(mOneTourTaskViewHolder.getView());

                }
            } else {
                mOneTourTaskView.setVisibility(View.GONE);
            }

            // The header is refreshed on every rendering, including partial ones.
            updateSummary();

            // In two-pane mode the stop currently shown by the child StopFragment or
            // ShipmentsFragment is looked up by id in the fresh tour. If no stop is shown or it is
            // no longer in the tour, a StopFragment for the stop from Common.getActiveStop
            // replaces the pane. The found or chosen stop becomes mLastSelectedTourStop, so the
            // highlight refers to the object from the latest tour.
            if (mContainer2View != null && mContainer2View.getVisibility() == View.VISIBLE) {
                String activeStopId = null;
                Fragment containerFragment = getChildFragmentManager().findFragmentById(R.id.container2);
                if (containerFragment instanceof StopFragment) {
                    StopFragment stopFragment = (StopFragment) containerFragment;
                    activeStopId = stopFragment.getStopUniqueId();
                }
                else if (containerFragment instanceof ShipmentsFragment) {
                    ShipmentsFragment shipmentsFragment = (ShipmentsFragment) containerFragment;
                    activeStopId = shipmentsFragment.getStopUniqueId();
                }
                if (activeStopId != null) {
                    // Needs a non-null stop list whenever a child fragment reports a stop id.
                    for (TourStop stop : mTour.getStops()) {
                        if (stop.getUniqueId().equals(activeStopId)) {
                            activeStop = stop;
                            break;
                        }
                    }
                }
                if (activeStop == null) {
                    activeStop = Common.getActiveStop(mTour);
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container2, StopFragment.newInstance(mTour, activeStop), "stop")
                            .commit();
                }
                if (activeStop != null) {
                    mLastSelectedTourStop = activeStop;
                }
            }

        } else {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }
    }

    /**
     * Walks up from the focused view through its parents until one has the id root and returns
     * that view's tag as a string, or null when nothing has focus or no such ancestor exists. For
     * example, focus in a text field inside a checklist row whose root is tagged "a1" yields "a1".
     * The root view's tag must be non-null.
     */
    private String findFocusedChecklistItemId(View v) {
        if (v == null) {
            return null;
        }
        if (v.getId() == R.id.root) {
            return v.getTag().toString();
        } else if (v.getParent() instanceof View) {
            return findFocusedChecklistItemId((View) v.getParent());
        }
        return null;
    }

    /**
     * True when the group contains a visible view with the id details, which updateUI takes as the
     * old task holder having been expanded; a null group or a missing details view gives false.
     */
    private boolean checkExpandedState(ViewGroup viewGroup) {
        if (viewGroup != null) {
            View details = viewGroup.findViewById(R.id.details);
            if (details != null && details.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
