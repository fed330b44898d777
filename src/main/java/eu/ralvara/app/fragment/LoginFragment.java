package eu.ralvara.app.fragment;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.LoginBarcodeScannedEvent;
import eu.ralvara.app.event.LoginEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

/**
 * Login of a driver by id: typed in, scanned (the code LoginActivity receives) or read from an NFC
 * tag (the tag id). The service answers with LOGIN_RESULT; on success the session driver is
 * stored, the driver data is requested and LoginActivity moves on like after INIT without login.
 */
public class LoginFragment extends EventBusFragment {

    private EditText mDriverIdView;
    private boolean mLoggedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mDriverIdView = view.findViewById(R.id.login_driver_id);
        view.findViewById(R.id.login_button).setOnClickListener(v -> login());
        view.findViewById(R.id.login_scan).setOnClickListener(v -> new IntentIntegrator(getActivity()).initiateScan());
        return view;
    }

    private void login() {
        String driverId = mDriverIdView.getText().toString().trim();
        if (TextUtils.isEmpty(driverId)) {
            return;
        }
        sendMessage(MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.LOGIN, null, driverId, null)));
    }

    public void onEventMainThread(LoginEvent event) {
        if (!event.isSuccess()) {
            Common.showIdemColoredSnackbar(getView(), getString(com.solmetor.lib_string_res.R.string.login_failed), Snackbar.LENGTH_LONG);
            return;
        }
        mLoggedIn = true;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString(Application.Preferences.SESSION_DRIVER_ID, event.getDriverId())
                .apply();
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, event.getDriverId())), msg -> {
        }, 30000);
    }

    /**
     * After a successful login: the dashboard, or the tour when the driver has exactly one and the
     * dashboard is not the configured start screen.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        Driver driver = Application.getInstance().getDriver();
        if (!mLoggedIn || driver == null || !(getActivity() instanceof LoginActivity)) {
            return;
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (new ConfigHelper(driver).dashboardInitialScreenEnabled() || driver.getTours() == null || driver.getTours().size() != 1) {
            activity.gotoDashboard();
        } else {
            activity.gotoTourScreen(driver, driver.getTours().get(0).getUniqueId());
        }
    }

    public void onEventMainThread(LoginBarcodeScannedEvent event) {
        if (event.getBarcode() != null) {
            mDriverIdView.setText(event.getBarcode());
        }
    }

    /**
     * An NFC tag (the driver card) logs in with its id.
     */
    public void onNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null && mDriverIdView != null) {
            mDriverIdView.setText(DrivingLicenceCheckFragment.bytesToHex(tag.getId()));
            login();
        }
    }
}
