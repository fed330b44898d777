/*
 * Screen for entering an activation code, typed or read from a QR scan, and submitting it to the
 * production activation service. State lives in ActivationFragmentViewModel: text changes,
 * connectivity broadcasts and button clicks push input into the model, and updateView then
 * re-reads every flag to set visibility and enabled states. The model calls back through the
 * anonymous View to request a refresh and through the NavigationController to swap in
 * ActivationSuccessFragment after success. The connectivity receiver is registered in onResume and
 * unregistered in onPause, and updateView does nothing unless the fragment is resumed.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solmetor.app.proxy.standalone.R;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.ActivationClientImpl;

import java.util.Arrays;

import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.common.android.helper.PermissionHelper;

public class ActivationFragment extends Fragment implements ScanViewHelper.ScanViewCallback {
    public static final  String  FRAGMENT_ACTIVATION   = "activation_fragment_tag";

    public EditText editTextActivationCode;
    private Button   buttonActivate;

    private View progressLoading;

    private View codeNotValidMessage;
    private View permissionMissingMessage;
    private View requestFailedMessage;
    private View codeNotAcceptedMessage;
    private View codeInUseMessage;
    private View codeHasWrongTypeMessage;
    private View noConnectivityMessage;

    private View scanQRcode;

    private ActivationFragmentViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new model is built in every onCreate, so its flags start from their defaults whenever
        // the fragment is recreated.
        this.viewModel = new ActivationFragmentViewModel(
            new ActivationClientImpl(ActivationApiFactory.createActivationApi(ActivationApiFactory.ActivationEnvironment.PROD)),
            new ActivationFragmentViewModel.View() {
                @Override
                public Context getContext() {
                    return getActivity();
                }
                @Override
                public void onUpdate() {
                    updateView();
                }
                @Override
                public boolean isPermissionMissing() {
                    // On hardware reported by FlavorConfig the permission counts as present;
                    // otherwise it is re-checked on each call, so the answer can change while the
                    // screen is open, and any non-null result from getMissingPermissions counts as
                    // missing.
                    if (!FlavorConfig.isFleetboardHardware()) {
                        return PermissionHelper.getMissingPermissions(getContext(), new String[]{"android.permission.READ_PHONE_STATE"}) != null;
                    } else {
                        return false;
                    }
                }
            },
            new ActivationFragmentViewModel.NavigationController() {
                @Override
                public void showSuccess() {
                    // Replaces whatever sits in the activity's content root, and no back-stack
                    // entry is added, so Back does not return to this screen.
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new ActivationSuccessFragment()).commit();
                }
            }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activation, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View headline = view.findViewById(R.id.headline);
        editTextActivationCode = (EditText) view.findViewById(R.id.editTextActivationCode1);
        buttonActivate = (Button) view.findViewById(R.id.buttonActivate);
        progressLoading = view.findViewById(R.id.loading);
        codeNotValidMessage = view.findViewById(R.id.codeNotValidMessage);
        permissionMissingMessage = view.findViewById(R.id.permissionMissingMessage);
        requestFailedMessage = view.findViewById(R.id.requestFailedMessage);
        codeNotAcceptedMessage = view.findViewById(R.id.codeNotAcceptedMessage);
        codeInUseMessage = view.findViewById(R.id.codeInUseMessage);
        codeHasWrongTypeMessage = view.findViewById(R.id.codeHasWrongTypeMessage);
        noConnectivityMessage = view.findViewById(R.id.noConnectivityMessage);

        // The headline is hidden when the shared is_tablet boolean resource is true.
        headline.setVisibility(getResources().getBoolean(eu.ralvara.app.R.bool.is_tablet) ? View.GONE : View.VISIBLE);

        // Filters are applied before the watcher runs, so the model only ever sees filtered,
        // upper-cased text.
        applyInputFilters(editTextActivationCode);
        editTextActivationCode.addTextChangedListener(new BindingTextWatcher());
        buttonActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activate sets isActivating before the request returns, so the following
                // updateView shows the spinner and disables the button at once; later results
                // arrive through onUpdate.
                viewModel.activate();
                updateView();
            }
        });

        final ActivationFragment fragment = this;
        scanQRcode = view.findViewById(R.id.button_qr_code);
        scanQRcode.setOnClickListener(v -> {
            // The "activation_key" request key must match the check in onScanResult, and this
            // fragment is passed as the callback target.
            ScanViewHelper.openScanView(getActivity(), fragment, "activation_key", ScanViewHelper.ScanMode.CODE);
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is re-read here because broadcasts received while paused were missed after
        // the receiver was unregistered.
        updateConnectivity();
        updateView();
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateConnectivity();
                updateView();
            }
        }
    };

    private void updateConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // If no ConnectivityManager is returned the model keeps its previous value, which starts
        // as connected.
        if(connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting already counts as connected here.
            boolean hasConnectivity = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            viewModel.setConnectivity(hasConnectivity);
        }
    }

    private void applyInputFilters(EditText editTextActivationCode) {
        InputFilter[] inputFilters = editTextActivationCode.getFilters();
        // Appends to the filters already set on the field instead of replacing them; filters run
        // in order, so hex filtering comes first and AllCaps then upper-cases the remaining
        // letters.
        inputFilters = Arrays.copyOf(inputFilters, inputFilters.length + 2);
        inputFilters[inputFilters.length - 2] = new HexDigitInputFilter();
        inputFilters[inputFilters.length - 1] = new InputFilter.AllCaps();
        editTextActivationCode.setFilters(inputFilters);
    }

    @Override
    public void onScanResult(String code, String s1) {
        if ("activation_key".equals(code)) {
            // setText runs the input filters and fires BindingTextWatcher, so scanned text is
            // cleaned of non-hex characters and validated like typed text.
            editTextActivationCode.setText(s1);
        }
    }

    @Override
    public void onScanAborted(String code) {
    }

    /**
     * Lets through digits and the letters a to f in either case and drops every other character.
     */
    private static final class HexDigitInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int destinationStart, int destinationEnd) {
            // Example: typing "1g2" gives source "1g2"; 'g' fails isCharAllowed, isOriginal
            // becomes false, and "12" is returned in its place.
            final StringBuilder filteredChars = new StringBuilder(end - start);
            boolean isOriginal = true;
            for (int i = start; i < end; i++) {
                final char c = source.charAt(i);
                if (isCharAllowed(c)) {
                    filteredChars.append(c);
                } else {
                    isOriginal = false;
                }
            }

            if (isOriginal) {
                // Per the InputFilter contract, null means the source is accepted unchanged.
                return null;
            }
            // For spanned input the spans of the source are copied onto the shortened text so
            // styling such as IME composing marks is kept.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(filteredChars);
                TextUtils.copySpansFrom((Spanned) source, start, start + filteredChars.length(), null, sp, 0);
                return sp;
            } else {
                return filteredChars;
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isDigit(c) || "abcdef".contains(Character.toString(Character.toLowerCase(c)));
        }
    }

    private void updateView() {
        // Views are null before onViewCreated, and model or network callbacks can arrive while
        // paused; onResume calls this again so the screen catches up.
        if (isResumed()) {
            codeNotValidMessage.setVisibility(viewModel.isValid() ? View.GONE : View.VISIBLE);
            permissionMissingMessage.setVisibility(viewModel.isMissingPermission() ? View.VISIBLE : View.GONE);
            editTextActivationCode.setEnabled(!viewModel.isMissingPermission());
            // Tints the field's background grey while input is disabled for a missing permission,
            // and with the light primary colour otherwise.
            editTextActivationCode.getBackground().setColorFilter(viewModel.isMissingPermission() ? getResources().getColor(eu.ralvara.app.R.color.text_secondary) : getResources().getColor(eu.ralvara.app.R.color.primary_light), PorterDuff.Mode.SRC_ATOP);
            scanQRcode.setEnabled(!viewModel.isMissingPermission());
            progressLoading.setVisibility(viewModel.isActivating() ? View.VISIBLE : View.GONE);
            // Enabled only when no request is running, the code is complete and valid, and a
            // network is present; for example an 11-character code keeps isComplete false and the
            // button disabled.
            buttonActivate.setEnabled(!(viewModel.isActivating() || !viewModel.isComplete() || !viewModel.isValid() || !viewModel.hasConnectivity()));
            requestFailedMessage.setVisibility(viewModel.isRequestFailed() ? View.VISIBLE : View.GONE);
            codeNotAcceptedMessage.setVisibility(viewModel.isCodeNotAcceptedError() ? View.VISIBLE : View.GONE);
            codeInUseMessage.setVisibility(viewModel.isCodeInUseError() ? View.VISIBLE : View.GONE);
            codeHasWrongTypeMessage.setVisibility(viewModel.isWrongTypeError() ? View.VISIBLE : View.GONE);
            // This message is driven by connectivity alone, while the model hides the other error
            // flags whenever it is offline.
            noConnectivityMessage.setVisibility(viewModel.hasConnectivity() ? View.GONE : View.VISIBLE);
        }
    }

    private final class BindingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including text set from a scan, updates the model and re-runs validation
            // before the view refreshes.
            viewModel.setActivationCode(s.toString());
            updateView();
        }
    }
}
