package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;

/**
 * Shown instead of the decouple confirmation while the demo is on: the demo's trailer stays
 * coupled, nothing is sent.
 */
public class DemoDecoupleDialogFragment extends DialogFragment {

    public static DemoDecoupleDialogFragment newInstance() {
        return new DemoDecoupleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(com.solmetor.lib_string_res.R.string.decouple_trailer)
                .setMessage(R.string.decouple_trailer_demo)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                .create();
    }
}
