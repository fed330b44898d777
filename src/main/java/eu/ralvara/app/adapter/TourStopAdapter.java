/*
 * Shows a tour's stops, and optionally its tasks, as one vertical list under a blank spacer row of
 * fixed height. The constructor sorts the tour's stops in place by sort order and builds a flat
 * list of stops and tasks, filtered and merged by sort order. Adapter position 0 is always the
 * spacer, and every later position p reads element p - 1 of that flat list, so getItemViewType,
 * onBindViewHolder and getItemId all apply the same offset. Taps on stop rows go to the supplied
 * OnStopClickListener, while task rows delegate their binding to TaskViewHolder.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourStopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null when the tour has no stop list; getItemCount then reports 0, so no other method reads
     * it.
     */
    private final Tour mTour;

    private OnStopClickListener mOnStopClickListener;
    private int mHeaderHeight;
    private boolean mOnlyShowActiveStops;
    /**
     * Mixed list of TourStop and Task objects in display order, excluding the header; null under
     * the same condition as mTour.
     */
    private final List<Object> mCombinedList; // Combined list to handle both stops and tasks
    private String mLastUpdatedTask = null;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_STOP = 1;
    private static final int VIEW_TYPE_TASK = 2;

    /**
     * The stop list is sorted before generateCombinedItemList runs, and mOnlyShowActiveStops is
     * set before that call, because the filter reads it.
     */
    public TourStopAdapter(Tour tour, OnStopClickListener listener, int headerHeight, boolean showActiveChecked, String lastUpdatedTaskId) {
        if (tour.getStops() != null) {
            mTour = tour;
            // Sort stops based on sortOrder
            Collections.sort(mTour.getStops(), (lhs, rhs) -> {
                // A missing sort order counts as 0, so unnumbered stops sort ahead of any stop
                // with a positive order.
                int lS = (lhs.getSortOrder() == null) ? 0 : lhs.getSortOrder();
                int rS = (rhs.getSortOrder() == null) ? 0 : rhs.getSortOrder();

                return Integer.valueOf(lS).compareTo(rS);
            });

            mOnStopClickListener = listener;
            mHeaderHeight = headerHeight;
            mOnlyShowActiveStops = showActiveChecked;

            // Generate combined list of stops and tasks
            mCombinedList = generateCombinedItemList(lastUpdatedTaskId);
            mLastUpdatedTask = lastUpdatedTaskId;
        } else {
            mTour = null;
            mCombinedList = null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any item other than a TourStop is treated as a task, since the combined list holds only
        // those two kinds.
        if (position == 0) {
            // Return header type for the special header view
            return VIEW_TYPE_HEADER;
        } else if (mCombinedList.get(position - 1) instanceof TourStop) {
            // Return stop type
            return VIEW_TYPE_STOP;
        } else {
            // Return task type
            return VIEW_TYPE_TASK;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // The header is a bare View with no content, acting as a spacer whose height comes
            // from the constructor.
            View headerView = new View(parent.getContext());
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
            return new HeaderViewHolder(headerView);
        } else if (viewType == VIEW_TYPE_STOP) {
            View stopView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tour_stop, parent, false);
            return new StopViewHolder(stopView);
        } else if (viewType == VIEW_TYPE_TASK) {
            View taskView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
            return new TaskViewHolderRV(taskView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StopViewHolder) {
            // For example, adapter position 3 binds element 2 of the combined list.
            TourStop stop = (TourStop) mCombinedList.get(position - 1); // Adjust position to account for header
            StopViewHolder stopHolder = (StopViewHolder) holder;

            if (stop != null) {
                stopHolder.titleView.setText(stop.getStopLabelName());
                stopHolder.nameView.setText(stop.getName());
                stopHolder.locationView.setText(StringUtils.formatAddress2(stop.getCountry(), stop.getPostcode(), stop.getCity(), stop.getStreet()));
                // Optional views are null when the inflated layout lacks that id, so each one is
                // checked before use.
                if (stopHolder.timePlannedInfoTextView != null) {
                    if (!StringUtils.isEmpty(stop.getTimePlannedInfoText())) {
                        stopHolder.timePlannedInfoTextView.setVisibility(View.VISIBLE);
                        stopHolder.timePlannedInfoTextView.setText(stop.getTimePlannedInfoText());
                    } else {
                        stopHolder.timePlannedInfoTextView.setVisibility(View.GONE);
                    }
                }
                stopHolder.stopTypeView.setText(stop.getStopType());
                if (stopHolder.stopSubTypeView != null) {
                    if (stop.getStopSubType() != null) {
                        stopHolder.stopSubTypeView.setVisibility(View.VISIBLE);
                        stopHolder.stopSubTypeView.setText(stop.getStopSubType());
                    } else {
                        stopHolder.stopSubTypeView.setVisibility(View.GONE);
                    }
                }
                if (stopHolder.mPriorityIconView != null) {
                    // A resource id of 0 means the stop has no icon, and the view is hidden rather
                    // than left showing a recycled image.
                    if (stop.getPriorityIconResId() != 0) {
                        stopHolder.mPriorityIconView.setVisibility(View.VISIBLE);
                        stopHolder.mPriorityIconView.setImageDrawable(holder.itemView.getResources().getDrawable(stop.getPriorityIconResId()));
                    } else {
                        stopHolder.mPriorityIconView.setVisibility(View.GONE);
                    }
                }
                if (stopHolder.mPriorityIconView2 != null) {
                    if (stop.getPriorityIcon2ResId() != 0) {
                        stopHolder.mPriorityIconView2.setVisibility(View.VISIBLE);
                        stopHolder.mPriorityIconView2.setImageDrawable(holder.itemView.getResources().getDrawable(stop.getPriorityIcon2ResId()));
                    } else {
                        stopHolder.mPriorityIconView2.setVisibility(View.GONE);
                    }
                }
                stopHolder.stopStatusView.setText(stop.getStateText());
                stopHolder.stopStatusView.setTextColor(getStatusColorLight(holder.itemView.getContext(), stop));
                if (stop.getState() == TourStop.State.PAUSED) {
                    stopHolder.stopPausedView.setVisibility(View.VISIBLE);
                    // Uses the stop's own pause text resource when one is set, otherwise the
                    // generic paused label.
                    stopHolder.stopPausedView.setText((stop.getPauseStatusTxtStrRes() != 0) ? stop.getPauseStatusTxtStrRes() : com.solmetor.lib_string_res.R.string.label_stop_paused);
                } else {
                    stopHolder.stopPausedView.setVisibility(View.GONE);
                }
                // The listener is reattached on every bind so that a recycled row reports the stop
                // it currently shows.
                holder.itemView.setOnClickListener((v) -> mOnStopClickListener.onStopClicked(stop));

                stopHolder.mIndicatorView.setBackgroundColor(getStatusColorDark(holder.itemView.getContext(), stop));
            }
        } else if (holder instanceof TaskViewHolderRV) {
            Task task = (Task) mCombinedList.get(position - 1); // Adjust position
            TaskViewHolderRV taskHolder = (TaskViewHolderRV) holder;
            // The expanded flag passed in is the inverse of the holder's current collapsed state,
            // keeping the row's existing expansion across rebinds.
            taskHolder.taskViewHolder.updateTaskViewholder(mTour.getTasks(),
                    (ViewGroup) holder.itemView,
                    task, mTour,
                    null,
                    mTour.getStatus() == 100,
                    !taskHolder.taskViewHolder.isCollapsed(),
                    false,
                    null,
                    false,
                    () -> {
                        // Lets the task view request a rebind of its own row by calling
                        // notifyItemChanged on the captured position.
                        notifyItemChanged(position);
                    },
                    true
            );
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class StopViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView nameView;
        public TextView locationView;
        public TextView timePlannedInfoTextView;
        public View mIndicatorView;

        public TextView stopTypeView;
        public TextView stopSubTypeView;
        public ImageView mIconView;
        public ImageView mPriorityIconView;
        public ImageView mPriorityIconView2;
        public TextView stopStatusView;
        public TextView stopPausedView;

        public StopViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            nameView = itemView.findViewById(R.id.name);
            locationView = itemView.findViewById(R.id.location);
            mIndicatorView = itemView.findViewById(R.id.indicator);
            stopTypeView = itemView.findViewById(R.id.stop_type);
            stopSubTypeView = itemView.findViewById(R.id.stop_subtype);
            mPriorityIconView = itemView.findViewById(R.id.stop_priority_icon);
            mPriorityIconView2 = itemView.findViewById(R.id.stop_priority_icon_2);
            stopStatusView = itemView.findViewById(R.id.stop_status);
            stopPausedView = itemView.findViewById(R.id.stop_paused_status);
            timePlannedInfoTextView = itemView.findViewById(R.id.timeInfoText);
        }
    }

    /**
     * Wraps the shared TaskViewHolder, which does the actual task row binding, inside a
     * RecyclerView holder.
     */
    public class TaskViewHolderRV extends RecyclerView.ViewHolder {
        public TaskViewHolderRV(@NonNull View itemView) {
            super(itemView);

            taskViewHolder = new TaskViewHolder(itemView);
        }

        public TaskViewHolder taskViewHolder;
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row, for example 3 stops and tasks give 4 items, and an unset
        // list gives 0 with no header.
        return mCombinedList != null ? mCombinedList.size() + 1 : 0;
    }

    public interface OnStopClickListener {
        void onStopClicked(TourStop stop);
    }

    /**
     * Maps the stop state to the colour of the indicator strip; REJECTED and ERRORS share orange,
     * and any other state falls back to grey.
     */
    private int getStatusColorDark(Context ctx, TourStop stop) {
        switch (stop.getState()) {
            case STARTED:
                return ctx.getResources().getColor(R.color.stop_state_blue_dark);

            case COMPLETED:
                return ctx.getResources().getColor(R.color.stop_state_green_dark);

            case REJECTED:
            case ERRORS:
                return ctx.getResources().getColor(R.color.stop_state_orange_dark);

            default:
                return ctx.getResources().getColor(R.color.stop_state_grey_dark);
        }
    }

    /**
     * Colour for the status text, using the same mapping except that unlisted states use the
     * default text colour.
     */
    private int getStatusColorLight(Context ctx, TourStop stop) {
        switch (stop.getState()) {
            case STARTED:
                return ctx.getResources().getColor(R.color.stop_state_blue_dark);

            case COMPLETED:
                return ctx.getResources().getColor(R.color.stop_state_green_dark);

            case REJECTED:
            case ERRORS:
                return ctx.getResources().getColor(R.color.stop_state_orange_dark);

            default:
                return ctx.getResources().getColor(R.color.text_default);
        }
    }

    /**
     * Stops are added before tasks, and Collections.sort is stable, so a stop and a task with
     * equal sort order keep the stop first.
     */
    private List<Object> generateCombinedItemList(String lastUpdatedTaskId) {
        List<Object> combinedList = new ArrayList<>();

        // Filter and add stops
        for (TourStop stop : Common.nonNullIterable(mTour.getStops())) {
            // With the active-only option on, stops in a final state are dropped.
            if (mOnlyShowActiveStops && stop.isInFinalState()) {
                continue;
            }

            combinedList.add(stop);
        }

        // Filter and add tasks (if enabled)
        boolean showTasks = new ConfigHelper(Application.getInstance().getDriver()).showTasksInStopEnabled();
        if (showTasks) {
            for (Task task : Common.nonNullIterable(mTour.getTasks())) {
                // With the active-only option on, only tasks that are open or started are kept.
                if (mOnlyShowActiveStops && !task.isStateOpenOrStarted()) {
                    continue;
                }

                combinedList.add(task);
            }
        }

        // Sort the combined list based on sortOrder
        Collections.sort(combinedList, (lhs, rhs) -> {
            int sortValLhs = 0;
            int sortValRhs = 0;

            if (lhs instanceof TourStop) {
                sortValLhs = ((TourStop) lhs).getSortOrder() != null ? ((TourStop) lhs).getSortOrder() : 0;
            } else {
                sortValLhs = ((Task) lhs).getSortOrder() != null ? ((Task) lhs).getSortOrder() : 0;
            }
            if (rhs instanceof TourStop) {
                sortValRhs = ((TourStop) rhs).getSortOrder() != null ? ((TourStop) rhs).getSortOrder() : 0;
            } else {
                sortValRhs = ((Task) rhs).getSortOrder() != null ? ((Task) rhs).getSortOrder() : 0;
            }

            return Integer.valueOf(sortValLhs).compareTo(sortValRhs);
        });

        return combinedList;
    }

    @Override
    public long getItemId(int position) {
        // The header row has no backing object and gets -1.
        if (position <= 0)
            return -1;
        if (mCombinedList.get(position - 1) instanceof Task) {
            // Ids are hash codes of the unique id strings, so two different items could share an
            // id if their hashes collide.
            return ((Task) mCombinedList.get(position - 1)).getUniqueId().hashCode();
        } else if (mCombinedList.get(position - 1) instanceof TourStop) {
            return ((TourStop) mCombinedList.get(position - 1)).getUniqueId().hashCode();
        }
        return -1;
    }
}
