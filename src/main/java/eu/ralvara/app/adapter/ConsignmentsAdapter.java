/*
 * Shows consignments through data binding. Each row is inflated from the layout passed in, and the
 * consignment is set as the binding's viewModel variable. The reference and two shipment counts
 * are then written into the row's views directly. updateConsignments replaces the list and redraws
 * everything; rows get a click listener only when a listener was supplied.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.app.databinding.BindingViews;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

/**
 * One row per consignment of a stop: its reference, the number of its shipments and of its open
 * shipments (status 0). A tap hands the consignment's unique id to the listener.
 */
public class ConsignmentsAdapter extends RecyclerView.Adapter<ConsignmentsAdapter.ViewHolder> {

    public interface Listener {
        void onConsignmentSelected(String consignmentUniqueId);
    }

    private final int mItemLayout;
    private final Listener mListener;
    /**
     * Filled only by updateConsignments; until then it is empty and no rows show.
     */
    private final List<Consignment> mConsignments = new ArrayList<>();

    /**
     * listener may be null: the rows are then not clickable. The item layout already fits the
     * customer's shipment type.
     */
    public ConsignmentsAdapter(int itemLayout, Listener listener, Shipment.CustomerShipmentType shipmentType) {
        mItemLayout = itemLayout;
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        ViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The binding class comes from mItemLayout, so that layout must declare a viewModel
        // variable for the setVariable call below to have any effect.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), mItemLayout, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Consignment consignment = mConsignments.get(position);
        holder.binding.setVariable(BR.viewModel, consignment);
        // The bindings run now rather than on a later frame, so a binding expression on the same
        // views cannot later overwrite the texts set directly below.
        holder.binding.executePendingBindings();

        // Example: shipments with statuses 0, 2 and 0 give all 3 and open 2; a null shipment list
        // gives 0 and 0.
        int all = 0;
        int open = 0;
        if (consignment.getShipments() != null) {
            for (Shipment shipment : consignment.getShipments()) {
                all++;
                if (shipment.getStatus() == 0) {
                    open++;
                }
            }
        }
        BindingViews.text(holder.itemView, R.id.label_consignments, consignment.getConsRefData());
        BindingViews.text(holder.itemView, R.id.sum_all, String.valueOf(all));
        BindingViews.text(holder.itemView, R.id.sum_open, String.valueOf(open));
        // There is no else branch. With a null listener no click listener is ever set, so no
        // recycled row carries one either.
        if (mListener != null) {
            holder.itemView.setOnClickListener(v -> mListener.onConsignmentSelected(consignment.getUniqueId()));
        }
    }

    @Override
    public int getItemCount() {
        return mConsignments.size();
    }

    /**
     * The adapter keeps a copy of the list.
     */
    public void updateConsignments(List<Consignment> consignments) {
        // Copying into the adapter's own list means later changes to the caller's list do not show
        // until the next update. A null list clears all rows.
        mConsignments.clear();
        if (consignments != null) {
            mConsignments.addAll(consignments);
        }
        notifyDataSetChanged();
    }
}
