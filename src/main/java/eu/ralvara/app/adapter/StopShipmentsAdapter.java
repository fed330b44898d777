/*
 * Shows a shipment list owned by the caller, using one of two row layouts: view type 1 for
 * shipments of the VIEW_TYPE_FRIEDSPED customer type and 0 for all others. Each row's state button
 * shows the text paired with the shipment's state code. The button is enabled only while the stop
 * is STARTED and both status arrays are present. A choice in its dialog passes the shipment and
 * the chosen code to the view model's onShipmentStateSelected; the adapter does not change the
 * shipment itself.
 */
package eu.ralvara.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import eu.ralvara.app.R;
import eu.ralvara.app.viewmodel.ShipmentsViewModel;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

/**
 * One row per shipment of a stop: its name, barcode and state. While the stop is started, a tap on
 * the state offers the state choices; the chosen code goes to the view model.
 */
public class StopShipmentsAdapter extends RecyclerView.Adapter<StopShipmentsAdapter.ViewHolder> {

    /**
     * Held as given, not copied, so the caller's changes show after a notify call; a null list
     * means no rows.
     */
    private final List<Shipment> mShipments;
    private final ShipmentsViewModel mViewModel;
    private final Context mContext;
    private final List<String> mStatusStrings;
    private final int[] mStatusCodes;
    /**
     * Fixed at construction, so the buttons cannot follow a change in the stop's state while this
     * adapter is in use.
     */
    private final TourStop.State mStopState;

    /**
     * statusStrings and statusCodes are index-aligned: the i-th text sends the i-th code.
     */
    public StopShipmentsAdapter(List<Shipment> shipments, ShipmentsViewModel viewModel, Context context,
                                List<String> statusStrings, int[] statusCodes, TourStop.State stopState) {
        mShipments = shipments;
        mViewModel = viewModel;
        mContext = context;
        mStatusStrings = statusStrings;
        mStatusCodes = statusCodes;
        mStopState = stopState;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView barcode;
        final Button status;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            barcode = itemView.findViewById(R.id.barcode);
            status = itemView.findViewById(R.id.status);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The returned number must match the layout choice in onCreateViewHolder.
        return mShipments.get(position).getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_shipment_friedsped : R.layout.item_shipment_leclerc;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Shipment shipment = mShipments.get(position);
        holder.name.setText(shipment.getProductName());
        holder.barcode.setText(shipment.getProductBarcode());
        holder.status.setText(getStatusText(shipment.getStatus()));
        // Example: when the stop is not STARTED, every state button is disabled and its click
        // listener cleared, though the state text still shows.
        boolean enabled = mStopState == TourStop.State.STARTED && mStatusStrings != null && mStatusCodes != null;
        holder.status.setEnabled(enabled);
        // which is the index of the tapped text, so statusCodes must be at least as long as
        // statusStrings, or the array lookup throws.
        holder.status.setOnClickListener(enabled ? v -> new AlertDialog.Builder(mContext, eu.ralvara.app.R.style.AlertDialogStyleDiag)
                .setItems(mStatusStrings.toArray(new String[0]), (dialog, which) -> mViewModel.onShipmentStateSelected(shipment, mStatusCodes[which]))
                .show() : null);
    }

    /**
     * The text of the state code, or an empty text for a state that is not among the choices
     * (open).
     */
    private String getStatusText(int status) {
        if (mStatusCodes != null && mStatusStrings != null) {
            // The loop stops at the shorter of the two lists, and the first matching code wins.
            // Example: codes {1, 2} with texts {a, b} turn state 2 into b and state 0 into an
            // empty text.
            for (int i = 0; i < mStatusCodes.length && i < mStatusStrings.size(); i++) {
                if (mStatusCodes[i] == status) {
                    return mStatusStrings.get(i);
                }
            }
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return mShipments != null ? mShipments.size() : 0;
    }
}
