/*
 * Shows a list of alarms as RecyclerView rows, each with a date, a time, a preview, a state colour
 * and a state icon. The list arrives through updateAlarms, and getItemCount returns 0 until it
 * does. setSelectedAlarm turns an alarm into a row index that onBindViewHolder reads to highlight
 * that row. Each row click passes the alarm bound to that row to the listener given at
 * construction.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> {

    /**
     * Formats only day and month, so 5 March becomes "05.03."; the hour and minute come from a
     * second pattern in onBindViewHolder.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd.MM.", Locale.US);
    private ArrayList<Alarm> mAlarmList;
    private FragmentActivity mActivity;

    /**
     * -1 matches no position, so no row is highlighted until setSelectedAlarm finds a match.
     */
    private int mIdxSelectedAlarm = -1;

    private OnAlarmClickListener mOnAlarmClickListener;

    /**
     * Scans the whole list and compares db ids, so if two entries share an id the later index
     * wins. A null argument only clears the selection. A non-null argument needs updateAlarms to
     * have run first, because the loop reads mAlarmList. No notify call is made, so the highlight
     * changes only when rows are next bound.
     */
    public void setSelectedAlarm(Alarm alarm) {
        mIdxSelectedAlarm = -1;
        if (alarm != null) {
            int idx = 0;
            for (Alarm a : mAlarmList) {
                if (alarm.getDbId().equals(a.getDbId())) {
                    mIdxSelectedAlarm = idx;
                }
                ++idx;
            }
        }
    }

    public interface OnAlarmClickListener {
        void onAlarmClicked(Alarm alarm);
    }

    public AlarmsAdapter(FragmentActivity activity, OnAlarmClickListener clickListener) {
        mActivity = activity;
        mOnAlarmClickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarmlist_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Alarm alarm = mAlarmList.get(position);

        holder.mDateView.setText(mDateFormat.format(alarm.getTimestamp()));
        // Gives the row a 24-hour "HH:mm" time, e.g. 14:05, beside the date from mDateFormat.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        String formattedDate = simpleDateFormat.format(alarm.getTimestamp());
        holder.mTimeView.setText(formattedDate);
        AlarmHelper.setAlarmPreviewView(mActivity, holder.mTitleView, holder.mContentView, holder.mTypeIcon, alarm);

        // Only state 3 gets the grey bar, normal title and checked icon; every other state value
        // gets the alarm colour, a bold title and the plain icon.
        if (alarm.getState() == 3) {
            holder.mStatusBar.setBackgroundColor(mActivity.getResources().getColor(R.color.content_darkgrey));
            Typeface typeFace = holder.mTitleView.getTypeface();
            // Typeface.create derives a non-bold face from the current one, so a recycled row that
            // the other branch made bold loses the bold here.
            holder.mTitleView.setTypeface(Typeface.create(typeFace, Typeface.NORMAL));
            holder.mStateIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_alarm_new_checked));
        } else {
            holder.mStatusBar.setBackgroundColor(mActivity.getResources().getColor(R.color.content_alarm));
            Typeface typeFace = holder.mTitleView.getTypeface();
            holder.mTitleView.setTypeface(typeFace, Typeface.BOLD);
            holder.mStateIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_alarm_new));
        }

        // Both branches set a background, so a recycled row that was highlighted does not keep the
        // highlight at another position.
        if (mIdxSelectedAlarm == position) {
            holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.highlight_selected_item));
        } else {
            holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.label_bg));
        }

        // The lambda captures this position's alarm, so a rebound row reports its new alarm.
        holder.itemView.setOnClickListener(v -> mOnAlarmClickListener.onAlarmClicked(alarm));
    }

    @Override
    public int getItemCount() {
        if (mAlarmList != null) {
            return mAlarmList.size();
        } else {
            return 0;
        }
    }

    /**
     * Swaps in the new list and rebinds every row. mIdxSelectedAlarm is left as it is, so it now
     * highlights whatever alarm sits at that index until setSelectedAlarm runs again.
     */
    public void updateAlarms(Alarms alarms) {
        mAlarmList = alarms.getAlarms();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mTypeIcon;
        ImageView mStateIcon;
        TextView mDateView;
        TextView mTimeView;
        TextView mTitleView;
        TextView AssetName;
        TextView mContentView;
        View mStatusBar;

        public ViewHolder(View view) {
            super(view);
            mTypeIcon = view.findViewById(R.id.alarm_type_icon);
            mTitleView = view.findViewById(R.id.alarm_title);
            AssetName = view.findViewById(R.id.alarm_asset_name);
            mContentView = view.findViewById(R.id.alarm_message);
            mDateView = view.findViewById(R.id.timestamp_date);
            mTimeView = view.findViewById(R.id.timestamp_time);
            mStateIcon = view.findViewById(R.id.alarm_state_icon);
            mStatusBar = view.findViewById(R.id.state_bar);
        }
    }
}
