/*
 * Builds the trailer picker dialog in one of two modes, chosen by a boolean argument. In dashboard
 * mode it lists the driver's trailers, reports the choice to the service, posts a
 * TrailerSelectedEvent and may open a TrailerFragment. In login mode it lists an "automatic" entry
 * followed by trailer names saved in shared preferences, and only posts the event. Two extra
 * buttons hand off to a manual-entry dialog or to a barcode scan instead of the list. Every path
 * reads its flags from the arguments bundle, so instances are created through the static
 * factories, which set that bundle.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.List;

public class SelectTrailerDialogFragment extends DialogFragment {

    /**
     * Argument keys; the same two flags are forwarded unchanged to AddTrailerDialogFragment when
     * the driver chooses manual entry.
     */
    private static final String ARG_OPEN_AFTER_SELECTION = "open-after-selection";
    private static final String ARG_OPENED_FROM_DASHBOARD = "openedFromDashboard";

    /**
     * Defaults to dashboard mode, so callers that pass only one flag get the driver's own trailer
     * list.
     */
    public static SelectTrailerDialogFragment newInstance(boolean openAfterSelection) {
        return newInstance(openAfterSelection, true);
    }

    public static SelectTrailerDialogFragment newInstance(boolean openAfterSelection, boolean openedFromDashboard) {
        SelectTrailerDialogFragment f = new SelectTrailerDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_OPEN_AFTER_SELECTION, openAfterSelection);
        args.putBoolean(ARG_OPENED_FROM_DASHBOARD, openedFromDashboard);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here and captured by the click handlers, so reports go out for the driver that
        // was current when the dialog was built.
        final Driver driver = Application.getInstance().getDriver();
        final View v = View.inflate(getContext(), R.layout.dialog_trailer_selection, null);
        // The positive button has no listener; AlertDialog closes itself on a button press, so
        // this button only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(v)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.back, null)
                .create();

        Button btnInputTrailer = v.findViewById(R.id.inputTrailerName);

        // The null checks let layouts without these buttons reuse this dialog.
        if(btnInputTrailer != null) {
                // Both flags are passed on so the manual-entry dialog continues in the same mode,
                // then this dialog is closed so only one picker is on screen.
                btnInputTrailer.setOnClickListener(view -> {
                AddTrailerDialogFragment newFragment = AddTrailerDialogFragment.newInstance(
                        getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION),
                        getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD)
                );
                newFragment.show(getFragmentManager(), "dialog-add-trailer");
                dialog.dismiss();
            });
        }

        Button btnScanTrailer = v.findViewById(R.id.scanTrailerName);


        if(btnScanTrailer != null) {
            ConfigHelper helper = new ConfigHelper(Application.getInstance().getDriver());
            // INVISIBLE rather than GONE keeps the button's space in the layout when scanning is
            // switched off.
            if(helper.isTrailerScanEnabled()) {
                btnScanTrailer.setVisibility(View.VISIBLE);
                btnScanTrailer.setOnClickListener(view -> {
                    // The scan helper is added as a view-less fragment to the activity's manager,
                    // not to this dialog, which is dismissed right after; the request is tagged
                    // "trailerscan".
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ScanHelper scanHelper = new ScanHelper();
                    ft.add(scanHelper, "scan-helper").commit();
                    scanHelper.requestScancode("trailerscan", getActivity());

                    dialog.dismiss();
                });
            } else
                btnScanTrailer.setVisibility(View.INVISIBLE);
        }


        boolean openedFromDashboard = getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD);
        if(openedFromDashboard)
            bindDashboardTrailerList(v, driver, dialog);
        else {
            bindLoginTrailerList(v, dialog);
        }

        return dialog;
    }

    /**
     * Dashboard mode lists a copy of the driver's trailers. A click reports the choice to the
     * service, posts the event, optionally swaps in the trailer screen, asks for fresh driver data
     * and closes the dialog.
     */
    private void bindDashboardTrailerList(View v, Driver driver, Dialog dialog) {
        ListView lvTrailer = v.findViewById(android.R.id.list);
        lvTrailer.setAdapter(createTrailerListAdapter(new ArrayList<>(driver.getTrailers())));
        lvTrailer.setOnItemClickListener((parent, view, position, id1) -> {

            ListItem item = (ListItem) lvTrailer.getItemAtPosition(position);

            // report the selected trailer
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(
                            driver.getUniqueId(),
                            DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED,
                            driver.getUniqueId(),
                            "trailer",
                            item.getUniqueId()
                    )
            ));

            EventBus.getDefault().post(new TrailerSelectedEvent(
                    item.getUniqueId()
            ));

            // The top back-stack entry is popped synchronously first, so the new TrailerFragment
            // takes its place instead of stacking above it.
            if(getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION, false)) {
                getFragmentManager().popBackStackImmediate();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, TrailerFragment.newInstance(item.getUniqueId()), "trailer")
                        .addToBackStack("trailer")
                        .commit();
            }

            // request driver data
            ((ServiceConnectedActivity) getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, driver.getUniqueId())),
                    message -> {},
                    30000 // long timeout, the response is ignored
            );

            // The dialog is closed only after all messages and the fragment transaction have been
            // issued.
            dialog.dismiss();
        });
    }

    /**
     * Login mode reads a JSON string array stored under PREF_TRAILERS_MRU. A missing value falls
     * back to "[]", which gives only the automatic row. For example, a stored ["T1","T2"] yields
     * the rows automatic, T1 and T2, and clicking position 2 posts TrailerSelectedEvent("T2").
     */
    private void bindLoginTrailerList(View v, Dialog dialog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        List<String> savedTrailers = getGson().fromJson(
                prefs.getString(PREF_TRAILERS_MRU, "[]"),
                new TypeToken<List<String>>() {}.getType()
        );

        List<ListItem> lItems = new ArrayList<>();
        // The automatic row has the id "automatic", so subscribers receive that literal id when it
        // is picked.
        lItems.add(0, ListItem.createDummy("automatic", getString(com.solmetor.lib_string_res.R.string.automatic), null));
        for(String t : savedTrailers)
            lItems.add(ListItem.createDummy(t, t, null));

        ListView lvTrailer = v.findViewById(android.R.id.list);
        lvTrailer.setAdapter(createTrailerListAdapter(lItems));
        lvTrailer.setOnItemClickListener((parent, view, position, id1) -> {
            ListItem item = (ListItem) lvTrailer.getItemAtPosition(position);
            EventBus.getDefault().post(new TrailerSelectedEvent(item.getUniqueId()));
            dialog.dismiss();
        });
    }

    /**
     * Rows use the trailer item layout. getView replaces the default text with the item's
     * description, or leaves it blank when the item has no unique id.
     */
    private ListAdapter createTrailerListAdapter(final List<ListItem> listItems) {
        return new ArrayAdapter<ListItem>(getContext(), R.layout.item_listitem_trailer, R.id.trailerName, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ListItem item = listItems.get(position);

                TextView tv = v.findViewById(R.id.trailerName);
                tv.setText(item.getUniqueId() != null ? item.getDescription() : "");

                return v;
            }
        };
    }

    /**
     * A new Gson is built on each call. It is used here only for parsing, so the pretty-printing
     * and special-float options have no effect on the result.
     */
    private Gson getGson() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create();
    }

    private static final String PREF_TRAILERS_MRU = "p_trailers_mru";

}
