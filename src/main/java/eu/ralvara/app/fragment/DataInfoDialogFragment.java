/*
 * Builds the companion's data privacy dialog from the dialog_data_info_companion layout, with a
 * single OK button that only closes it. The noImages flag travels in the fragment arguments, so it
 * is still there when Android re-creates the fragment.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;

/**
 * The data privacy information of the companion app; noImages hides its pictures (the flavoured
 * companion has none).
 */
public class DataInfoDialogFragment extends DialogFragment {

    public static DataInfoDialogFragment newInstance(boolean noImages) {
        DataInfoDialogFragment fragment = new DataInfoDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("noImages", noImages);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_data_info_companion, null);
        // Missing arguments count as false, so a fragment built without newInstance keeps the
        // pictures visible.
        boolean noImages = getArguments() != null && getArguments().getBoolean("noImages");
        // GONE rather than INVISIBLE, so the hidden pictures take up no space in the dialog.
        view.findViewById(R.id.images).setVisibility(noImages ? View.GONE : View.VISIBLE);
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
