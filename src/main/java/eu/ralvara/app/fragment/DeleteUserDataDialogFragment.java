/*
 * The static createDeleteUserDataDialog builds a multi-choice dialog over four kinds of stored
 * user data. The checked flags live in one array that both the choice listener and the delete
 * button capture. On delete, the picked keys are joined into a single DELETE_USER_DATA driver
 * action for the logged-in driver. That action is sent through the activity behind the context,
 * and nothing is sent when no box is checked.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the driver pick the kinds of stored data to delete (tours, alarms, system notifications,
 * messages) and sends DELETE_USER_DATA with the picked kinds as a comma separated list.
 */
public class DeleteUserDataDialogFragment extends DialogFragment {

    /**
     * Keys sent to the service, in the same order as the labels built below; index i of the
     * checked array refers to both.
     */
    private static final String[] DATA_TYPES = {"tours", "alarms", "sysNotes", "messages"};

    /**
     * Null when the context belongs to no activity.
     */
    public static AlertDialog createDeleteUserDataDialog(final Context context) {
        if (Common.getActivityFromContext(context) == null) {
            return null;
        }
        // All entries start false, so the dialog opens with nothing checked; the choice listener
        // writes each toggle back by its position.
        final boolean[] checked = new boolean[DATA_TYPES.length];
        String[] labels = {
                context.getString(com.solmetor.lib_string_res.R.string.tour),
                context.getString(com.solmetor.lib_string_res.R.string.title_alarm),
                context.getString(com.solmetor.lib_string_res.R.string.nav_notifications),
                context.getString(com.solmetor.lib_string_res.R.string.navdrawer_messages)};
        return new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag)
                .setTitle(com.solmetor.lib_string_res.R.string.diagnose_headline_delete_user_data)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.delete, (dialog, which) -> {
                    List<String> types = new ArrayList<>();
                    for (int i = 0; i < DATA_TYPES.length; i++) {
                        if (checked[i]) {
                            types.add(DATA_TYPES[i]);
                        }
                    }
                    if (!types.isEmpty()) {
                        // Example: with tours and messages checked, the payload is
                        // "tours,messages". The activity is looked up again from the context at
                        // click time.
                        ServiceConnectedActivity.sendMessageFromActivity(Common.getActivityFromContext(context),
                                MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(context),
                                        DriverAction.Type.DELETE_USER_DATA, null, TextUtils.join(",", types), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
