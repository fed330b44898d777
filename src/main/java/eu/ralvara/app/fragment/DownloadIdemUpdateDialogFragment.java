package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;

/**
 * Tells that the update app is missing and offers its store page.
 */
public class DownloadIdemUpdateDialogFragment extends DialogFragment {

    public static DownloadIdemUpdateDialogFragment newInstance() {
        return new DownloadIdemUpdateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_download_idem_update, null);
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.download_update_app, (dialog, which) -> openStorePage())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + Common.getRemoteUpdatePackageName(null)));
        // Starts the store activity in a new task instead of on top of this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws ActivityNotFoundException when no app handles market links; the
        // exception is caught, so the click then does nothing.
        try {
            requireContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }
}
