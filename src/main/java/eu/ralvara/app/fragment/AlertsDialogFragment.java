/*
 * Shows a title-less dialog listing alerts for a trailer or vehicle, where swiping an alert to the
 * right confirms it. The arguments packed by newInstance are read back in onCreate into three
 * fields, which the swipe callback and the event handler both use. Each swipe sends a confirmation
 * action and a data request for the trailer, or else the vehicle, through the hosting activity. It
 * then drops that row and closes the dialog once none remain. The fragment is registered on the
 * default EventBus from onCreate to onDestroy, so a revoked alert can be removed while the dialog
 * is alive.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.AlertAdapter;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.DividerItemDecoration;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;
import java.util.Iterator;

public class AlertsDialogFragment extends DialogFragment {
    private ArrayList<Alert> mAlerts;
    private Trailer mTrailer;
    private Vehicle mVehicle;

    /**
     * Packs the alerts and their owner into serializable arguments so the fragment can be rebuilt
     * from its bundle; the swipe code allows either vehicle or trailer to be null.
     */
    public static AlertsDialogFragment newInstance(ArrayList<Alert> alerts, Vehicle vehicle, Trailer trailer) {
        AlertsDialogFragment fragment = new AlertsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("alerts", alerts);
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlerts = (ArrayList<Alert>) getArguments().getSerializable("alerts");
        mTrailer = (Trailer) getArguments().getSerializable("trailer");
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");

        // Pairs with the unregister in onDestroy; while registered, the bus calls
        // onEventMainThread with each AlertRevokedEvent on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_alerts, container, false);

        final RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Swipe only, no drag: the drag flags are zero and the swipe directions are RIGHT or END.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // not implemented
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position is used directly as an index into mAlerts, so the adapter's
                // order must match the list's order.
                int position = recyclerView.getChildAdapterPosition(viewHolder.itemView);
                // The owner sent below prefers the trailer: with a trailer it is "trailer" and the
                // trailer's id, otherwise "vehicle" and the vehicle's id, or null for both if
                // neither is set.
                Alert alert = mAlerts.get(position);

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(
                        Common.getLoggedInDriverId(getActivity()),
                        DriverAction.Type.ALERT_CONFIRMED,
                        alert.getUniqueId(),
                        mTrailer != null ?
                                "trailer" : (mVehicle != null ? "vehicle" : null),
                        mTrailer != null ?
                                mTrailer.getUniqueId() :
                                (mVehicle != null ? mVehicle.getUniqueId() : null))));

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(mTrailer != null ? RequestData.Type.TRAILER : RequestData.Type.VEHICLE, mTrailer != null ? mTrailer.getUniqueId() : (mVehicle != null ? mVehicle.getUniqueId() : null))), message -> {}, 30000L);

                // The entry is removed only after both messages are sent, and before
                // notifyItemRemoved, so the row disappears at the position it was swiped from.
                mAlerts.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
                // Only the swipe path closes the dialog when the list empties; the revoked-event
                // path re-opens it even with zero alerts left.
                if (mAlerts.isEmpty()) {
                    dismiss();
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(new AlertAdapter(mAlerts));

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A plain Dialog with its title bar turned off; its content comes from onCreateView.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onEventMainThread(AlertRevokedEvent event) {
        // Every alert whose id equals the event id is removed, not just the first one.
        Iterator<Alert> alertIterator = eu.ralvara.common.helper.Common.nonNullIterable(mAlerts).iterator();
        // Set once an alert with the revoked id has been removed.
        boolean iterated = false;
        while (alertIterator.hasNext()) {
            Alert alert = alertIterator.next();
            if (alert.getUniqueId().equals(event.getId())) {
                alertIterator.remove();
                iterated = true;
            }
        }
        // Re-open the dialog once with the remaining alerts
        if (iterated) {
            dismiss();
            // The new instance gets the same, already trimmed list, so three alerts with one
            // revoked re-open as two, shown under the tag "dialog-alerts".
            newInstance(mAlerts, mVehicle, mTrailer).show(getFragmentManager(), "dialog-alerts");
        }
    }
}
