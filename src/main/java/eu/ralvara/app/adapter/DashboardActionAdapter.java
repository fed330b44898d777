/*
 * Builds the dashboard's quick-access tiles from the logged-in driver's state and configuration
 * flags, then binds each one to a card. generateActions runs in the constructor and again in
 * invalidate, reads the driver from the Application instance, and appends Actions in a fixed
 * order. Each Action holds a title, an icon and a click Runnable that usually opens a dialog or
 * replaces the container fragment. With the demo toggle on, several tiles get a null Runnable and
 * cannot be clicked. A null-title Action is a blank placeholder, added so that the tile count is
 * even.
 */
package eu.ralvara.app.adapter;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.ConfirmDecoupleTrailerDialogFragment;
import eu.ralvara.app.fragment.DemoDecoupleDialogFragment;
import eu.ralvara.app.fragment.DriverTaskFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.IGurtFragment;
import eu.ralvara.app.fragment.PoiMgrFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.SelectTrailerDialogFragment;
import eu.ralvara.app.fragment.SelectVehicleDialogFragment;
import eu.ralvara.app.fragment.TailLiftFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingLicenceCheckHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

public class DashboardActionAdapter extends RecyclerView.Adapter<DashboardActionAdapter.ViewHolder> {

    private FragmentActivity mActivity;

    /**
     * These views are looked up once per inflated item and reused whenever the holder is rebound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

		public TextView  mTitleView;
		public ImageView mIconView;
        public View mButtonView;

		public ViewHolder(View itemView) {
			super(itemView);
            mButtonView = itemView.findViewById(R.id.action_button);
            mTitleView = itemView.findViewById(android.R.id.text1);
            mIconView = itemView.findViewById(android.R.id.icon);
		}
	}

    /**
     * A null action means the tile has no click handler, and a null title marks the empty padding
     * tile.
     */
    public static class Action {
        public int iconRes;
        public String title;
        public Runnable action;
        public boolean fullWidth;
        /**
         * Tiles built with this constructor never span the full width.
         */
        public Action(String title, int iconRes, Runnable action) {
            this(title, iconRes, action, false);
        }

        public Action(String title, int iconRes, Runnable action, boolean fullwidth) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
            this.fullWidth = fullwidth;
        }
    }

    /**
     * The action list is built once here; invalidate must be called to rebuild it after driver or
     * configuration changes.
     */
    public DashboardActionAdapter(FragmentActivity activity) {
        mActivity = activity;
        generateActions();
    }


    @Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_action, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// A non-null title means a real tile, and a null title means the padding placeholder.
		final Action action = mActions.get(position);
        if (action.title != null) {
            holder.mTitleView.setText(action.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(action.iconRes);
            // A null Runnable clears the listener, so a recycled card cannot keep the previous
            // tile's handler.
            holder.itemView.setOnClickListener(action.action != null ? (v) -> action.action.run() : null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        }
        else {
            // Every field is reset because this holder may last have shown a real tile.
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
	}

    /**
     * CardView paints its colour through the card background, so it needs setCardBackgroundColor;
     * any other view gets a plain background colour.
     */
    private void setCardViewAwareBackgroundColor(View view, int color) {
        if (view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(color);
        }
        else {
            view.setBackgroundColor(color);
        }
    }


    @Override
	public int getItemCount() {
		return mActions.size();
	}

    public Action getItem(int pos) {
        return mActions.get(pos);
    }

    /**
     * Returns true only when the list holds exactly one action and that action asks for full
     * width, and false for a position out of range. With two tiles, even a full-width tile returns
     * false.
     */
    public boolean isFullWidth(int position) {
        if (position < 0 || position >= mActions.size()) {
            return false;
        }
        if (mActions.size() == 1) {
            Action action = mActions.get(position);
            if (action != null && action.fullWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole list from the current driver and configuration, then redraws every card.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
    }

    /**
     * A new list is created by each generateActions call and is non-null after the constructor.
     */
    private List<Action> mActions;
    private void generateActions() {
        // The driver must be non-null, since its methods are called on it below without a check.
        Driver loggedInDriver = Application.getInstance().getDriver();
        final Driver driver = loggedInDriver;
        final ConfigHelper configHelper = new ConfigHelper(loggedInDriver);
        // Read once per build and captured by the lambdas, so a change to the toggle takes effect
        // only after invalidate.
        final boolean demoToggleEnabled = configHelper.isDemoToggleEnabled();
        mActions = new ArrayList<>();

        // Offered only when no vehicle is selected and the driver has at least one; in demo mode
        // the tile is shown but does nothing.
        if (driver.getActualVehicle() == null && driver.getVehicles() != null && !driver.getVehicles().isEmpty()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.select_vehicle), R.drawable.ic_quickaccess_vehicle, demoToggleEnabled ? null : () -> {
                SelectVehicleDialogFragment selectVehicleDialogFragment = SelectVehicleDialogFragment.newInstance(true);
                selectVehicleDialogFragment.show(mActivity.getSupportFragmentManager(), "dialog-select-vehicle");
            }));
        }

        if (configHelper.scanWifiEnabledQuickLaunch()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.action_scan_wifi), R.drawable.ic_dashboard_qr, demoToggleEnabled ? null : () -> {
                // An existing helper fragment is reused by its tag so that repeated taps add no
                // duplicates. requestScancode is called on the instance right away, without
                // waiting for the asynchronous commit.
                ScanHelper scanHelper = (ScanHelper) mActivity.getSupportFragmentManager().findFragmentByTag("scan-helper");
                if (scanHelper == null) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    scanHelper = new ScanHelper();
                    transaction.add(scanHelper, "scan-helper").commit();
                }
                scanHelper.requestScancode("truckscan", mActivity);
            }));
        }

        // Needs both tour flags and at least one tour.
        if (configHelper.viewToursEnabled() && configHelper.viewTourSelectActBtnEnabled() && driver.getTours() != null && !driver.getTours().isEmpty()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.select_tour), R.drawable.ic_quickaccess_tour, () -> {
                // The permission is checked again when tapped, and a snackbar is shown if it now
                // returns false.
                if (!configHelper.viewToursEnabled()) {
                    Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(com.solmetor.lib_string_res.R.string.toast_no_permission), -1);
                    return;
                }
                SelectTourDialogFragment selectTourDialogFragment = SelectTourDialogFragment.newInstance();
                selectTourDialogFragment.show(mActivity.getSupportFragmentManager(), "dialog-select-tour");
            }));
        }
        if (configHelper.viewToursEnabled() && driver.getActualTour() != null && driver.getActualTour().getStatus() < 100 && driver.getActualTour().getStartEarliest() != null) {
            final long now = System.currentTimeMillis();
            final long startEarliestMs = driver.getActualTour().getStartEarliest().getTime();
        }


        // Tour continue action
        if (configHelper.viewToursEnabled() && driver.getActualTour() != null && driver.getActualTour().getStatus() > 100 && driver.getActualTour().getStatus() < 300) {
            // Shown only for a status strictly between 100 and 300, e.g. 200. A tap sends a
            // CHANGE_OF_STATUS action for the tour with values "Tour" and "100" and then opens the
            // tour screen, so the activity must be a ServiceConnectedActivity.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.continue_tour), R.drawable.ic_quickaccess_tour, () -> {
                DriverAction driverAction = new DriverAction();
                driverAction.setId(driver.getActualTour().getUniqueId());
                driverAction.setType(DriverAction.Type.CHANGE_OF_STATUS);
                driverAction.setValue1("Tour");
                driverAction.setValue2("100");
                ((ServiceConnectedActivity)mActivity).sendMessage(MessageHelper.createMessage(driverAction));
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TourFragment.newInstance(driver.getActualTour().getUniqueId()), "tour").addToBackStack("tour").commit();
            }));
        }
        // Tour action
        if (configHelper.viewToursEnabled() && driver.getActualTour() != null && driver.getActualTour().getStartEarliest() != null && System.currentTimeMillis() > driver.getActualTour().getStartEarliest().getTime()) {
            // Shown once the current time is past the tour's earliest start. This check is
            // separate from the continue tile, so both tiles can appear together.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.view_tour), R.drawable.ic_quickaccess_tour, () ->
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TourFragment.newInstance(driver.getActualTour().getUniqueId()), "tour").addToBackStack("tour").commit()
            ));
        }

        // POI list action
        if (configHelper.isPoiMgrEnabled()) {
            // One exact app-flavor string selects the alternate title; every other flavor, or a
            // null flavor, gets the default title.
            String title = "bartels".equals(driver.getAppFlavor())
                ?   mActivity.getString(com.solmetor.lib_string_res.R.string.poi_list_title_bela)
                :   mActivity.getString(com.solmetor.lib_string_res.R.string.poi_list_title);
            mActions.add(new Action(title, R.drawable.ic_quickaccess_poi, () -> {
                PoiMgrFragment.show(mActivity.getSupportFragmentManager(), driver.getAppFlavor());
            }));
        }

        // Navigation action
        if (configHelper.showNaviActionButton() && Common.isNaviInstalledOnDevice(mActivity)) {
            // Needs both the config flag and a navigation app installed on the device.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.navdrawer_navigation), R.drawable.ic_quickaccess_navigation, () -> Common.launchNavigation(mActivity)));
        }

        // Tasks action if available
        if (driver.getTasks() != null) {
            // Adds one tile per task in list order; a task without its own icon or highlight name
            // falls back to the default icon and the task name.
            for (final Task task : driver.getTasks()) {
                int taskIconRes = task.getIconRes() != null ? task.getIconRes() : R.drawable.ic_quickaccess_task;
                String taskHighlightName = task.getTaskHighlightName() != null ? task.getTaskHighlightName() : task.getName();
                mActions.add(new Action(taskHighlightName, taskIconRes, () -> mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, DriverTaskFragment.newInstance(task), "driver-task").addToBackStack("driver-task").commit()));
            }
        }

        // TempMonitor action
        final Trailer trailer = driver.getActualTrailer();
        // hasBizTrailer means the trailer uses coupling control; isAutomaticTrailer means it does
        // not, and its unique id is "automatic".
        boolean hasBizTrailer = trailer != null && trailer.getUseCouplingCtrl();
        boolean isAutomaticTrailer = !hasBizTrailer && trailer != null && trailer.getUniqueId() != null && trailer.getUniqueId().equals("automatic");

        if (configHelper.viewTempMonitorActBtnEnabled()) {
            // The temperature tile and the vehicle-data tile both open TrailerFragment, differing
            // only in the boolean passed (true here, false there); the trailer id is null when no
            // trailer is set.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.label_tempmonitor), R.drawable.ic_temperature_icon, () ->
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(trailer != null ? trailer.getUniqueId() : null, true), "trailer").addToBackStack("trailer").commit()
            ));
        }

        // vehicle data action
        if (configHelper.viewTrailerActBtnEnabled()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.label_vehicledata), R.drawable.ic_quickaccess_vehicle, () ->
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(trailer != null ? trailer.getUniqueId() : null, false), "trailer").addToBackStack("trailer").commit()
            ));
        }

        // Offered when no trailer is coupled, or when only the automatic one is and it is not
        // coupling-controlled.
        if (configHelper.viewTrailerSelectBtnEnabled() && !hasBizTrailer && (trailer == null || isAutomaticTrailer)) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.select_trailer), R.drawable.ic_quickaccess_coupling, demoToggleEnabled ? null : () -> {
                SelectTrailerDialogFragment selectTrailerDialogFragment = SelectTrailerDialogFragment.newInstance(false, true);
                selectTrailerDialogFragment.show(mActivity.getSupportFragmentManager(), "dialog-select-trailer");
            }));
        }
        // Trailer decouple action
        if (!hasBizTrailer && trailer != null && !isAutomaticTrailer) {
            // Needs a real trailer, one that is non-null, not coupling-controlled and not
            // automatic. This makes it exclusive with the select-trailer tile. Demo mode swaps in
            // a demo dialog instead of disabling the tile.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.decouple_trailer), R.drawable.ic_quickaccess_coupling,
                demoToggleEnabled                 ?   () -> DemoDecoupleDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "demo-decouple-trailer")
                                                  :   () -> ConfirmDecoupleTrailerDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "confirm-decouple-trailer")
                                                  ));
        }

        // Alarms action
        if (configHelper.showAlarmsActionButton() && configHelper.viewAlarmsEnabled()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.alarms_menu_label), R.drawable.ic_quickaccess_alarms, () ->
                AlarmsFragment.show(mActivity.getSupportFragmentManager())
            ));
        }

        // Messages action
        if (configHelper.showMessagesActionButton() && configHelper.isMessagingEnabled()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.navdrawer_messages), R.drawable.ic_quickaccess_messages, () -> {
                // Reopens the chat partner last stored in the default shared preferences, or
                // passes null when none is stored.
                String lastPartnerId = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("last.chat.partner.id", null);
                CommunicationFragment.show(mActivity.getSupportFragmentManager(), lastPartnerId);
            }));
        }

        // iGurt action
        if (configHelper.viewIGurtEnabled()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.igurt_label), R.drawable.ic_drawer_igurt, () -> mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, IGurtFragment.newInstance(), "igurt").addToBackStack("igurt").commit()));
        }

        // Tail lift action
        if (configHelper.viewTailLiftEnabled()) {
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.tail_lift_title), R.drawable.ic_drawer_tail_lift, () ->
                mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TailLiftFragment.newInstance(), "ladebordwand").addToBackStack("ladebordwand").commit()
            ));
        }

        if (configHelper.isDriverLicenceCheckEnabled()) {
            StringBuilder title = new StringBuilder();
            // The helper writes the title into the StringBuilder and returns the icon resource;
            // this is the only tile created with fullWidth set to true.
            int dlcBtnIcon = DrivingLicenceCheckHelper.getDLCButtonIconAndText(driver.getDateNextDLCheck(), mActivity, title);
            mActions.add(new Action(title.toString(), dlcBtnIcon, () -> DrivingLicenceCheckFragment.show(mActivity.getSupportFragmentManager()), true));
        }

        if (configHelper.isVehicleCouplingEnabled()) {
            // As with the other selection tiles, demo mode leaves this tile without a click
            // handler.
            mActions.add(new Action(mActivity.getString(com.solmetor.lib_string_res.R.string.vehicle_coupling), R.drawable.ic_quickaccess_coupling, demoToggleEnabled ? null : () -> VehicleCouplingFragment.show(mActivity.getSupportFragmentManager())));
        }

        // pad to an even number of tiles with an empty placeholder
        if (mActions.size() != 1 && mActions.size() % 2 != 0) {
            // With 5 tiles a placeholder makes 6, and 3 becomes 4. A single tile stays alone, so
            // isFullWidth can apply to it, and an empty list stays empty.
            mActions.add(new Action(null, 0, null));
        }
    }
}
