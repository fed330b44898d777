/*
 * Shows the driver's recent event history as dashboard rows in a RecyclerView, optionally capped
 * to a fixed number of rows. The event list is read from the current driver through Application in
 * both constructors and again in invalidate, which also asks the RecyclerView to rebind
 * everything. getItemCount and getItemViewType together set the list's shape: when a cap is set
 * and there are more events than it allows, the last visible row becomes an overflow row. That
 * overflow row counts the highlighted events it stands for and opens the full recent events
 * screen. Normal rows show date, time, a title picked by the event's numeric type and a click
 * handler that mostly checks a ConfigHelper permission before opening the matching fragment.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.NotificationsFragment;
import eu.ralvara.app.fragment.RecentEventsFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.HistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DashboardEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for string lookups, the support fragment manager and finding the R.id.container view
     * for snackbars and fragment replacement.
     */
    private FragmentActivity mActivity;
    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;
    /**
     * Taken from the driver's event history; when null, getItemCount returns 0 and no row is
     * bound.
     */
    private ArrayList<HistoryItem> mRecentEvents;
    /**
     * Maximum number of rows to show, counting the overflow row; null means no cap, so every event
     * gets a normal row.
     */
    private Integer iNumItems2Show = null;

    /**
     * Uncapped adapter: every event in the driver's history is shown as a normal row.
     */
    public DashboardEventsAdapter(final FragmentActivity activity) {
        mDateFormat = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        mActivity = activity;
        iNumItems2Show = null;
        generateActions();
    }

    /**
     * Capped adapter; passing null behaves like the single-argument constructor.
     */
    public DashboardEventsAdapter(final FragmentActivity activity, Integer numItems2Show) {
        mDateFormat = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        mActivity = activity;
        iNumItems2Show = numItems2Show;
        generateActions();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates a normal event row, type 1 the overflow row; these are the only values
        // getItemViewType returns.
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_events, parent, false);
                return new ViewHolder0(v);
            }
            case 1: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_events_overflow, parent, false);
                return new ViewHolder1(v);
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // the last visible row becomes an overflow row when there are more events than can be shown
        if (mRecentEvents != null && iNumItems2Show != null && mRecentEvents.size() > iNumItems2Show &&
                position == iNumItems2Show - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        switch (holder.getItemViewType()) {
            case 0: {
                ViewHolder0 h = (ViewHolder0) holder;

                // position is below getItemCount, which never exceeds the list size, so the index
                // is in range; the overflow position never reaches this branch because it has view
                // type 1.
                HistoryItem item = mRecentEvents.get(position);
                // Both formats read the same timestamp, e.g. one at 14:07 on 5 March shows as
                // "05." "03." style date "05.03." and time "14:07".
                h.mDateView.setText(mDateFormat.format(item.getDateTime()));
                h.mTimeView.setText(mTimeFormat.format(item.getDateTime()));
                // The numeric type selects the title label; each branch appends a colon to the
                // localized string and shows the item's content as the body.
                if (item.getType() == 1) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.message) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 3) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.tour) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 2) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.job) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 4) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.alarms_type_unknown) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 5) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.alarms_type_coolunit) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 6) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.alarms_type_temprange) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 7) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.sysnote_type_unkown) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 11) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.title_driving_licence_check) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 8) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.sysnote_type_orders) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 9) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.igurt_alarm_type_label) + ":");
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 10) {
                    // Uses the resource-id overload of setText, so this title is shown without the
                    // appended colon.
                    h.mTitleView.setText(com.solmetor.lib_string_res.R.string.alarm_tcc_message);
                    h.mContentView.setText(item.getContent());
                } else if (item.getType() == 12) {
                    h.mTitleView.setText(mActivity.getString(com.solmetor.lib_string_res.R.string.tccalarm_sysnote_title) + ":");
                    h.mContentView.setText(item.getContent());
                }
                // Style is set on every bind, bold or normal, so a recycled holder does not keep
                // the bold title of the event it showed before.
                h.mTitleView.setTypeface(Typeface.create(h.mTitleView.getTypeface(), item.isHighlight() ? Typeface.BOLD : Typeface.NORMAL));
                // INVISIBLE keeps the icon's layout space, so rows stay aligned whether or not the
                // event is highlighted.
                h.mIconView.setVisibility(item.isHighlight() ? View.VISIBLE : View.INVISIBLE);

                // Each type group gets its own click target; setting a new listener replaces the
                // one left on a recycled holder.
                if (item.getType() == 1) {
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the chat with the partner id last stored in default shared
                            // preferences; if none was stored, the id passed is null.
                            CommunicationFragment.show(mActivity.getSupportFragmentManager(),
                                    PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext()).getString("last.chat.partner.id", null));
                        }
                    });
                } else if (item.getType() == 3 || item.getType() == 2) {
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Driver and permissions are read at click time, so a permission
                            // change after binding is taken into account.
                            Driver driver = Application.getInstance().getDriver();
                            ConfigHelper cfg = new ConfigHelper(driver);
                            // Without permission the user only sees a short snackbar anchored on
                            // the container view and no screen opens.
                            if(!cfg.viewToursEnabled()) {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(com.solmetor.lib_string_res.R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                                return;
                            }
                            SelectTourDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "dialog-select-tour");
                        }
                    });
                } else if (item.getType() == 4 || item.getType() == 5 || item.getType() == 6 || item.getType() == 9 || item.getType() == 10) {
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Driver driver = Application.getInstance().getDriver();
                            ConfigHelper cfg = new ConfigHelper(driver);
                            if(!cfg.viewAlarmsEnabled()) {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(com.solmetor.lib_string_res.R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                                return;
                            }
                            AlarmsFragment.show(mActivity.getSupportFragmentManager());
                        }
                    });
                } else if (item.getType() == 12) {
                    // Type 12 opens the trailer screen without a permission check.
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Driver driver = Application.getInstance().getDriver();
                            // Pops every back stack entry synchronously, so the trailer fragment
                            // replaces the container on an empty stack.
                            mActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // An empty string is passed as trailer id when the driver has no
                            // actual trailer.
                            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(driver.getActualTrailer() != null ? driver.getActualTrailer().getUniqueId() : "", true), "trailer").addToBackStack("trailer").commit();
                        }
                    });
                } else if (item.getType() == 7 || item.getType() == 8) {
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Driver driver = Application.getInstance().getDriver();
                            ConfigHelper cfg = new ConfigHelper(driver);
                            if(!cfg.viewSysNotificationsEnabled()) {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(com.solmetor.lib_string_res.R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                                return;
                            }
                            NotificationsFragment.show(mActivity.getSupportFragmentManager());
                        }
                    });
                } else if (item.getType() == 11) {
                    // Type 11 is gated by the system notifications permission, the same check used
                    // for types 7 and 8.
                    h.itemView.setOnClickListener((view) -> {
                        Driver driver = Application.getInstance().getDriver();
                        ConfigHelper cfg = new ConfigHelper(driver);
                        if(!cfg.viewSysNotificationsEnabled()) {
                            Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(com.solmetor.lib_string_res.R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                            return;
                        }
                        DrivingLicenceCheckFragment.show(mActivity.getSupportFragmentManager());
                    });
                }
                break;
            }
            case 1: {
                ViewHolder1 h = (ViewHolder1) holder;
                // newItems counts highlighted events among those the overflow row stands for;
                // countLeft is how many events that is.
                int newItems = 0;
                int countLeft = 0;
                if (mRecentEvents != null && iNumItems2Show != null) {
                    // The overflow row takes the last visible slot, so it represents itself plus
                    // the hidden events; e.g. 8 events with a cap of 5 gives 8 - 5 + 1 = 4.
                    countLeft = mRecentEvents.size() - iNumItems2Show + 1;
                    if(countLeft > 0) {
                        // Starts at the overflow row's own index, cap - 1; with the example above
                        // this scans indices 4 to 7.
                        for (int i = iNumItems2Show - 1; i < mRecentEvents.size(); i++) {
                            if (mRecentEvents.get(i).isHighlight()) newItems++;
                        }
                    }
                }
                if (newItems > 0) {
                    // For example, 2 highlighted events among them show as "(2 " followed by the
                    // localized recent_events_new text and ")".
                    h.mContentView.setText(String.format("(%d %s)", newItems, mActivity.getString(com.solmetor.lib_string_res.R.string.recent_events_new)));
                    h.mContentView.setVisibility(View.VISIBLE);
                } else {
                    h.mContentView.setVisibility(View.GONE);
                }
                // Without remaining events the listener is cleared so a recycled holder keeps no
                // stale handler.
                if (countLeft > 0) {
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Adds to the back stack so Back returns to the screen that held this
                            // list.
                            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new RecentEventsFragment(), "recentEvents").addToBackStack(null).commit();
                        }
                    });
                } else {
                    h.itemView.setOnClickListener(null);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mRecentEvents == null) {
            return 0;
        } else {
            // With a cap of 5 and 8 events, 5 rows are shown (4 events plus the overflow row);
            // with 5 or fewer events every event is shown and no overflow row appears.
            if (iNumItems2Show != null && mRecentEvents.size() > iNumItems2Show) {
                return iNumItems2Show;
            } else {
                return mRecentEvents.size();
            }
        }
    }

    /**
     * Call after the driver's history changes; it re-reads the list and then rebinds all rows.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
    }

    /**
     * Requires Application to hold a driver, since the history is read from it without a null
     * check.
     */
    private void generateActions() {
        Driver driver = Application.getInstance().getDriver();
        mRecentEvents = driver.getEventHistory();
    }

    /**
     * Normal event row; its views are looked up once when the row is inflated and reused on every
     * bind.
     */
    public class ViewHolder0 extends RecyclerView.ViewHolder {
        public TextView mDateView;
        public TextView mTimeView;
        public TextView mTitleView;
        public TextView mContentView;
        public ImageView mIconView;

        public ViewHolder0(View view) {
            super(view);
            mDateView = view.findViewById(R.id.timestamp_date);
            mTimeView = view.findViewById(R.id.timestamp_time);
            mTitleView = view.findViewById(android.R.id.text1);
            mContentView = view.findViewById(android.R.id.text2);
            mIconView = view.findViewById(android.R.id.icon);
        }
    }

    /**
     * Overflow row; onBindViewHolder sets text only on mContentView and shows it or hides it with
     * GONE.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder {
        public TextView mContentView;
        public ImageView mIconView;

        public ViewHolder1(View view) {
            super(view);
            mContentView = view.findViewById(android.R.id.text2);
            mIconView = view.findViewById(android.R.id.icon);
        }
    }
}
