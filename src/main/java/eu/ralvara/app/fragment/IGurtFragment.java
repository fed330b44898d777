/*
 * Shows the status of iGurt devices and lets the user switch their alarms on or off. On start it
 * asks the connected activity's service for the full list. Two event handlers feed the result into
 * mIGurts: a full-list event replaces it, and a single-device event merges one entry. updateUI
 * then draws counters, a title bar, an all-devices grid and an alarm-only grid, or an error text.
 * checkBT writes mBtleErrorMsg, which updateUI reads, so on each full list it runs first. Each
 * full list also schedules the next list request.
 */
package eu.ralvara.app.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.adapter.IGurtAdapter;
import eu.ralvara.app.event.IGurtUpdateEvent;
import eu.ralvara.app.event.IGurtsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's click callback so that a tap on a device in either grid opens its
 * detail dialog.
 */
public class IGurtFragment extends EventBusFragment implements IGurtAdapter.ClickCallback {
	/**
	 * Request code passed with the runtime permission request in checkBtPermissions.
	 */
	public static final int REQUEST_BT_PERMISSIONS = 0;

	public ContentLoadingProgressBar mProgressView;
	public RecyclerView mRecyclerView = null;
	public RecyclerView mRecyclerViewAlarms = null;

	public View miGurtGenErrorWrapper;
	private TextView miGurtGenErrorView;
	/**
	 * Last full status received; null until the first IGurtsEvent, and null makes updateUI show
	 * only the progress bar.
	 */
	private IGurts mIGurts = null;
	private IGurts mIGurtsAlarms = null;
	private IGurtAdapter mIGurtAdapter = null;
	private IGurtAdapter mIGurtAdapterAlarms = null;
	private Switch btnAlarmsToggle;
	private TextView igurtMonitorLabelSmartphone;
	private TextView numberiGurtsLabel, numberiGurtAlarmsLabel, numberiGurtsActiveLabel;
	private View titleWrapper, title1stIcon;
	private TextView title1stLabel, title2ndLabel;
	/**
	 * Both counters are reset and recounted on every updateUI call.
	 */
	private int mNumberIGurt = 0;
	private int mCountAlarms = 0;
	/**
	 * Non-null switches updateUI to the error layout; set by checkBT, or by updateUI when the list
	 * is empty.
	 */
	private String mBtleErrorMsg = null;

	private BluetoothAdapter mBluetoothAdapter = null;
	private boolean mBtPermissionsRequested = false;

	public static IGurtFragment newInstance() {
		return new IGurtFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_igurt, container, false);

		btnAlarmsToggle = view.findViewById(R.id.toggleBtn);
		btnAlarmsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sends only when the switch differs from the state reported in mIGurts, so the
				// programmatic setChecked in updateUI, which passes that same state, never
				// triggers a request.
				if (mIGurts != null) {
					if (isChecked != mIGurts.isAlarmsEnabled()) {
						((ServiceConnectedActivity) getActivity()).sendMessage(
								MessageHelper.createMessage(
										new DriverAction(
												Common.getLoggedInDriverId(getActivity()),
												DriverAction.Type.TOGGLE_IGURT_ALARMS,
												Application.getInstance().getDriver().getUniqueId(),
												isChecked ? "request_alarms_on" : "request_alarms_off",
												null
										)
								)
						);
					}
				}
			}
		});
		// Enabled only once updateUI has a non-null status to reflect.
		btnAlarmsToggle.setEnabled(false);

		mIGurtAdapter = new IGurtAdapter(null, this);
		mRecyclerView = view.findViewById(R.id.grid_layout);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.igurt_columns)));
		// One decoration instance is shared by both grids, with the same column count and spacing.
		final GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(getResources().getInteger(R.integer.igurt_columns), (int) getResources().getDimension(R.dimen.space_4), true);
		mRecyclerView.addItemDecoration(gridSpacingItemDecoration);
		mRecyclerView.setAdapter(mIGurtAdapter);
		// Nested scrolling is off for both grids.
		mRecyclerView.setNestedScrollingEnabled(false);

		mIGurtAdapterAlarms = new IGurtAdapter(null, this);
		mRecyclerViewAlarms = view.findViewById(R.id.grid_layout_alarms);
		mRecyclerViewAlarms.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.igurt_columns)));
		mRecyclerViewAlarms.addItemDecoration(gridSpacingItemDecoration);
		mRecyclerViewAlarms.setAdapter(mIGurtAdapterAlarms);
		mRecyclerViewAlarms.setNestedScrollingEnabled(false);

		mProgressView = view.findViewById(R.id.progress);
		miGurtGenErrorWrapper = view.findViewById(R.id.igurt_general_error_wrapper);
		miGurtGenErrorView = view.findViewById(R.id.igurt_general_error);
		// findViewById returns null rather than throwing when the layout lacks this view; a
		// non-null label later selects the short "active" text.
		try {
			igurtMonitorLabelSmartphone = view.findViewById(R.id.igurt_page_label);
		} catch (Exception e) {
			e.printStackTrace();
		}

		titleWrapper = view.findViewById(R.id.igurt_title_wrapper);
		title1stLabel = view.findViewById(R.id.igurt_title_1st);
		title2ndLabel = view.findViewById(R.id.igurt_title_2nd);
		title1stIcon = view.findViewById(R.id.igurt_title_1st_icon);

		numberiGurtsLabel = view.findViewById(R.id.label_number_igurts_ok);
		numberiGurtAlarmsLabel = view.findViewById(R.id.label_number_igurt_alarms);
		numberiGurtsActiveLabel = view.findViewById(R.id.label_number_igurts_active);

		// The main grid stays hidden until updateUI has data.
		mProgressView.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onStart() {
		// The callback is empty, so the screen is filled only through the event handlers below.
		super.onStart();
		((ServiceConnectedActivity) getActivity()).sendMessage(
				MessageHelper.createMessage(
						new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId())
				),
				msg -> {
				},
				30000L
		);  // request current iGurt status, timeout after 30 seconds
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar gets the page title and the drawer indicator is turned off while this
		// page is shown.
		Common.updateActionbarTitle(getActivity(), getString(com.solmetor.lib_string_res.R.string.igurt_label));
		((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onClick(IGurt iGurt, String busCode) {
		// The tapped device is passed together with the list-wide timeout interval from the last
		// full status.
		IGurtDetailDialogFragment iGurtDetailDialogFragment = IGurtDetailDialogFragment.newInstance(iGurt, mIGurts.getTimeoutInterval());
		iGurtDetailDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Merges one device by Bluetooth address, e.g. list [A, B] plus an update for B gives [A, B'],
	 * with B' moved to the end; without a full list yet it requests one instead.
	 */
	public void onEventMainThread(IGurtUpdateEvent iGurtUpdateEvent) {
		IGurt iGurt = iGurtUpdateEvent.getIGurt();

		if (iGurt != null) {
			if (mIGurts != null) {
				List<IGurt> iGurtList = mIGurts.getIGurts();
				if (iGurtList != null) {
					if (iGurtList.size() > 0) {
						// check if iGurt already in list and remove
						for (IGurt g : iGurtList) {
							// Removing during the for-each is followed at once by break, so
							// iteration never continues over the modified list.
							if (g.getBtAdr().equals(iGurt.getBtAdr())) {
								iGurtList.remove(g);
								break;
							}
						}
					}
				} else {
					iGurtList = new ArrayList<>();
				}
				// add new iGurt to updated list
				iGurtList.add(iGurt);
				// Writing the list back matters when a new ArrayList was created because the
				// status held none.
				mIGurts.setIGurts(iGurtList);
				updateUI();
			} else {
				// request full iGurt status
				((ServiceConnectedActivity) getActivity()).sendMessage(
						MessageHelper.createMessage(
								new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId())
						),
						msg -> {
						},
						30000L
				);
			}
		}
	}

	/**
	 * checkBT runs before updateUI so the error message reflects the current Bluetooth state; the
	 * next request uses the server's update interval, or 30 when absent.
	 */
	public void onEventMainThread(IGurtsEvent iGurtsEvent) {
		checkBT();
		mIGurts = iGurtsEvent.getIGurts();
		updateUI();
		Common.postDelayedUpdate(
				getView(),
				new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId()),
				mIGurts != null && mIGurts.getUpdateInterval() != null ? mIGurts.getUpdateInterval() : 30
		);
	}

	/**
	 * Recounts devices and alarms from mIGurts and picks one of three layouts: progress only,
	 * error text, or counters with grids.
	 */
	private void updateUI() {
		mNumberIGurt = 0;
		mCountAlarms = 0;

		if (mIGurts == null) {
			mProgressView.setVisibility(View.VISIBLE);
			return;
		}

		titleWrapper.setBackgroundColor(getResources().getColor(R.color.background));

		// Example: 5 devices with 2 in alarm give "3" ok, "2" alarms and "5" followed by the
		// active label.
		mNumberIGurt = (mIGurts.getIGurts() != null ? mIGurts.getIGurts().size() : 0);
		for (int i = 0; i < mNumberIGurt; i++) {
			IGurt igurt = mIGurts.getIGurts().get(i);
			if (igurt.isAlarmActive()) {
				mCountAlarms++;
			}
		}

		// An empty list with no Bluetooth error shows the no-data text; it stays set until the
		// next checkBT call clears it.
		if (mNumberIGurt == 0 && mBtleErrorMsg == null) {
			mBtleErrorMsg = getContext().getString(com.solmetor.lib_string_res.R.string.igurt_nodata);
		}

		if (null != btnAlarmsToggle) {
			btnAlarmsToggle.setEnabled(true);
			btnAlarmsToggle.setChecked(mIGurts.isAlarmsEnabled());
		}

		// Error layout: both grids and the title texts are hidden and every counter shows "-".
		if (mBtleErrorMsg != null) {
			miGurtGenErrorWrapper.setVisibility(View.VISIBLE);
			miGurtGenErrorView.setText(mBtleErrorMsg);
			mRecyclerView.setVisibility(View.GONE);
			mRecyclerViewAlarms.setVisibility(View.GONE);

			title1stLabel.setVisibility(View.INVISIBLE);
			title1stIcon.setVisibility(View.GONE);
			title2ndLabel.setVisibility(View.GONE);

			numberiGurtsLabel.setText("-");
			numberiGurtAlarmsLabel.setText("-");
			// The short active label is used when the layout has the page label view.
			if (null != igurtMonitorLabelSmartphone) {
				numberiGurtsActiveLabel.setText("- " + getString(com.solmetor.lib_string_res.R.string.igurt_label_active_short));
			} else {
				numberiGurtsActiveLabel.setText("- " + getString(com.solmetor.lib_string_res.R.string.igurt_label_active));
			}

		} else {
			numberiGurtsLabel.setText(Integer.toString(mNumberIGurt - mCountAlarms));
			numberiGurtAlarmsLabel.setText(Integer.toString(mCountAlarms));
			if (null != igurtMonitorLabelSmartphone) {
				numberiGurtsActiveLabel.setText(Integer.toString(mNumberIGurt) + " " + getString(com.solmetor.lib_string_res.R.string.igurt_label_active_short));
			} else {
				numberiGurtsActiveLabel.setText(Integer.toString(mNumberIGurt) + " " + getString(com.solmetor.lib_string_res.R.string.igurt_label_active));
			}

			// With alarms, the title turns primary_dark and the alarm grid is filled from
			// getAlarmsOnlyIGurts.
			if (mCountAlarms > 0) {
				title1stLabel.setText(getString(com.solmetor.lib_string_res.R.string.igurt_title_alarm));
				title2ndLabel.setText(getString(com.solmetor.lib_string_res.R.string.igurt_title_all));
				titleWrapper.setBackgroundColor(getResources().getColor(R.color.primary_dark));

				title1stIcon.setVisibility(View.VISIBLE);
				title1stLabel.setVisibility(View.VISIBLE);
				title2ndLabel.setVisibility(View.VISIBLE);
				mRecyclerViewAlarms.setVisibility(View.VISIBLE);

				mIGurtsAlarms = mIGurts.getAlarmsOnlyIGurts();
				mIGurtAdapterAlarms.setData(mIGurtsAlarms);
			} else {
				title1stLabel.setText(getString(com.solmetor.lib_string_res.R.string.igurt_title_all));
				title1stLabel.setVisibility(View.VISIBLE);
				title1stIcon.setVisibility(View.GONE);
				title2ndLabel.setVisibility(View.GONE);
				mRecyclerViewAlarms.setVisibility(View.GONE);
			}

			mRecyclerView.setVisibility(View.VISIBLE);
			miGurtGenErrorWrapper.setVisibility(View.GONE);
			mProgressView.setVisibility(View.GONE);

			// The main grid always receives the whole status, alarm devices included.
			mIGurtAdapter.setData(mIGurts);
			numberiGurtsLabel.setVisibility(View.VISIBLE);
			numberiGurtAlarmsLabel.setVisibility(View.VISIBLE);
			numberiGurtsActiveLabel.setVisibility(View.VISIBLE);
		}
	}

	public void checkBtPermissions() {
		// On API 23 and above the request is made once per fragment instance; below that, nothing
		// is requested at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mBtPermissionsRequested) {
			// Requested once per fragment instance, on the first checkBT call. Below API 23 nothing
			// is requested at runtime.
			mBtPermissionsRequested = true;
			getActivity().requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_BT_PERMISSIONS);
		}
	}

	/**
	 * Runs the checks in order, and the first failure sets its message and returns: missing
	 * permissions, no adapter, Bluetooth off, no BLE feature. Only when all pass is the message
	 * cleared. The permission request is asynchronous, so these checks see the state from before
	 * the user answers.
	 */
	public void checkBT() {
		checkBtPermissions();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		int hasBTPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH);
		int hasBTAdminPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN);
		int hasLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

		// Resets the title background, which updateUI may later set to primary_dark when alarms
		// are active.
		titleWrapper.setBackgroundColor(getResources().getColor(R.color.background));
		if (hasBTPermission != PackageManager.PERMISSION_GRANTED
				|| hasBTAdminPermission != PackageManager.PERMISSION_GRANTED
				|| hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
			mBtleErrorMsg = getContext().getString(com.solmetor.lib_string_res.R.string.igurt_noperm);
			return;
		}

		if (null == mBluetoothAdapter) {
			mBtleErrorMsg = getContext().getString(com.solmetor.lib_string_res.R.string.igurt_no_bt);
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			mBtleErrorMsg = getContext().getString(com.solmetor.lib_string_res.R.string.igurt_enable_bt);
			return;
		}

		if (!isBLECompatible()) {
			mBtleErrorMsg = getContext().getString(com.solmetor.lib_string_res.R.string.igurt_no_btle);
			return;
		}

		mBtleErrorMsg = null;
	}

	/**
	 * Asks the package manager whether the device reports Bluetooth Low Energy support.
	 */
	public boolean isBLECompatible() {
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
