/*
 * newInstance stores the texts as a string-list argument, so they are read back in onCreateDialog
 * even after recreation. Picking a text posts a CustomMessageEvent with it on the default
 * EventBus; the dialog itself does not touch the input.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.event.CustomMessageEvent;

/**
 * Lists the predefined message texts; the one picked is posted as a CustomMessageEvent, which puts
 * it into the message input.
 */
public class SelectMessageDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGES = "messages";

    public static SelectMessageDialogFragment newInstance(ArrayList<String> customMessages) {
        SelectMessageDialogFragment fragment = new SelectMessageDialogFragment();
        Bundle args = new Bundle();
        // A null list is stored as empty, so onCreateDialog can always call toArray. An empty list
        // gives a dialog with only the title and abort button.
        args.putStringArrayList(ARG_MESSAGES, customMessages != null ? customMessages : new ArrayList<>());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> messages = getArguments().getStringArrayList(ARG_MESSAGES);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setTitle(com.solmetor.lib_string_res.R.string.choose_message)
                .setItems(messages.toArray(new String[0]), (dialog, which) -> EventBus.getDefault().post(new CustomMessageEvent(messages.get(which))))
                .setNegativeButton(com.solmetor.lib_string_res.R.string.dialog_abort, null)
                .create();
    }
}
