/*
 * Shows a text dialog, trims the input and ignores blank entries, then onTrailerEntered branches
 * on the dashboard flag. On the dashboard path the service's reply reaches the static onNewTrailer
 * through the activity's callback. That method checks the message kind and value type, sends a
 * selection action, adds a list item to the driver's trailers, posts TrailerSelectedEvent and can
 * replace the container with TrailerFragment. The login path only touches shared preferences and
 * the EventBus and sends nothing to the service.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual entry of a trailer name. From the dashboard the name goes to the service as a new manual
 * trailer; its reply (the trailer) is selected and, when asked for, opened. At login the name is
 * only posted as the selected trailer and kept at the top of the stored trailer names that
 * SelectTrailerDialogFragment lists.
 */
public class AddTrailerDialogFragment extends DialogFragment {
    /**
     * Argument keys; both are set in newInstance and read in onTrailerEntered.
     */
    private static final String ARG_OPEN_AFTER_SELECTION = "open-after-selection";
    private static final String ARG_OPENED_FROM_DASHBOARD = "openedFromDashboard";
    /**
     * Preference key under which the trailer names are stored as a JSON array of strings, most
     * recent first.
     */
    private static final String PREF_TRAILERS_MRU = "p_trailers_mru";

    /**
     * The flags are kept as fragment arguments so they survive the fragment being re-created by
     * the system.
     */
    public static AddTrailerDialogFragment newInstance(boolean openAfterSelection, boolean openedFromDashboard) {
        AddTrailerDialogFragment f = new AddTrailerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPEN_AFTER_SELECTION, openAfterSelection);
        args.putBoolean(ARG_OPENED_FROM_DASHBOARD, openedFromDashboard);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = View.inflate(getContext(), R.layout.dialog_add_trailer, null);
        final EditText input = v.findViewById(R.id.input);
        return new AlertDialog.Builder(getContext())
                .setTitle(com.solmetor.lib_string_res.R.string.select_trailer)
                .setView(v)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, (d, which) -> {
                    // Trimming turns "  T1 " into "T1"; input that is blank after trimming closes
                    // the dialog with no action.
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty())
                        onTrailerEntered(name);
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.back, null)
                .create();
    }

    private void onTrailerEntered(String name) {
        if (getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD)) {
            // The cast needs the host to be a ServiceConnectedActivity, whose sendMessage takes a
            // reply callback.
            final ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            // Read into locals so the static reply callback needs no reference to this fragment.
            final boolean openAfterSelection = getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION);
            Driver driver = Application.getInstance().getDriver();
            // The action carries no item id, the kind "trailer" and the typed name; the service's
            // reply comes back through the lambda.
            activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(),
                    DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null, "trailer", name)),
                    msg -> onNewTrailer(activity, msg, openAfterSelection));
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A missing preference falls back to an empty JSON array, so the list starts empty
            // rather than null.
            List<String> names = new Gson().fromJson(prefs.getString(PREF_TRAILERS_MRU, "[]"), new TypeToken<List<String>>() {}.getType());
            // Removing before inserting at index 0 keeps each name once: with [A, B, C] and B
            // entered, the list becomes [B, A, C].
            names.remove(name);
            names.add(0, name);
            prefs.edit().putString(PREF_TRAILERS_MRU, new Gson().toJson(names)).apply();
            // On this path the event carries the typed name, not a service id.
            EventBus.getDefault().post(new TrailerSelectedEvent(name));
        }
    }

    /**
     * The service's reply (what 9) carries the new trailer: it becomes the driver's selected
     * trailer and, when asked for, the trailer screen opens.
     */
    private static void onNewTrailer(ServiceConnectedActivity activity, Message msg, boolean openAfterSelection) {
        // Any other message kind or payload is ignored, so a reply without a Trailer selects
        // nothing.
        if (msg.what != MessageHelper.MSG_RESPONSE || !(MessageHelper.extractData(msg) instanceof Response))
            return;
        Object value = ((Response) MessageHelper.extractData(msg)).getValue();
        if (!(value instanceof Trailer))
            return;
        Trailer trailer = (Trailer) value;
        Driver driver = Application.getInstance().getDriver();
        // Tells the service that the driver's selected trailer is now the new trailer's id.
        activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(),
                DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, trailer.getUniqueId(), "trailer", trailer.getUniqueId())));
        // Adds the trailer to the driver's in-memory list; this is skipped when that list is null.
        if (driver.getTrailers() != null)
            driver.getTrailers().add(ListItem.createDummy(trailer.getUniqueId(), trailer.getName(), null));
        // Here the event carries the service's unique id, unlike the login path, which posts the
        // name.
        EventBus.getDefault().post(new TrailerSelectedEvent(trailer.getUniqueId()));
        if (openAfterSelection)
            openTrailer(activity, trailer.getUniqueId());
    }

    private static void openTrailer(FragmentActivity activity, String trailerId) {
        // Replaces the main container and adds a back stack entry, so Back returns to the previous
        // screen.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TrailerFragment.newInstance(trailerId), "trailer")
                .addToBackStack("trailer").commit();
    }
}
