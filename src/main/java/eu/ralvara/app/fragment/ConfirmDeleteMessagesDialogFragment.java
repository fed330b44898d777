/*
 * Confirmation dialog for deleting all messages: yes only posts a DeleteMessagesEvent on the
 * default EventBus and leaves the deletion to its subscribers, while no closes the dialog without
 * effect.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.event.DeleteMessagesEvent;

/**
 * Asks before all messages of the conversation are deleted; yes posts a DeleteMessagesEvent.
 */
public class ConfirmDeleteMessagesDialogFragment extends DialogFragment {

    public static ConfirmDeleteMessagesDialogFragment newInstance() {
        return new ConfirmDeleteMessagesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the framework AlertDialog with the app's AlertDialogStyleDiag theme, unlike the
        // appcompat builder of the decouple confirmation.
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setMessage(com.solmetor.lib_string_res.R.string.messaging_delete_all_confirm)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, which) -> EventBus.getDefault().post(new DeleteMessagesEvent()))
                .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                .create();
    }
}
