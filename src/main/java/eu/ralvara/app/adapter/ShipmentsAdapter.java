/*
 * Holds the sorted shipment list behind a RecyclerView and inflates one row layout per adapter,
 * chosen by the shipment type given at construction. updateShipments replaces the list and the
 * status table, sorts the list and redraws. onBindViewHolder then hands each shipment, the
 * listener, that status table and the context to ShipmentViewHolder.bind. Until updateShipments is
 * first called the list is empty, so no row is bound while the status table is still null.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays shipments
 */
public class ShipmentsAdapter extends RecyclerView.Adapter<ShipmentViewHolder> {
    private final Listener listener;
    private List<Shipment> shipments = new ArrayList<>();
    private ShipmentStates possibleStates;
    private Context context;
    /**
     * Decides both the layout inflated here and the view-model class the holder creates, so the
     * two always agree.
     */
    private Shipment.CustomerShipmentType shipmentType;

    public interface Listener {
        void onShipmentSelected(String uniqueId);
    }

    public ShipmentsAdapter(Listener listener, Shipment.CustomerShipmentType shipmentType, Context context) {

        this.listener = listener;
        this.shipmentType = shipmentType;
        this.context = context;
    }

    @Override
    public ShipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewDataBinding binding;
        // One layout for all rows of an adapter, since viewType is ignored. This chain mirrors the
        // one in ShipmentViewHolder.bind, including the default fallback.
        if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS ) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_ft, parent, false);
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN ) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_lc, parent, false);
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN ) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_hm, parent, false);
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_BODE ) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_bo, parent, false);
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL ) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_nagel, parent, false);
        }
        else {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment, parent, false);
        }
        return new ShipmentViewHolder(binding,shipmentType);
    }

    @Override
    public void onBindViewHolder(final ShipmentViewHolder holder, int position) {
        Shipment shipment = shipments.get(position);
        holder.bind(shipment, listener, possibleStates, context);
    }
    @Override
    public int getItemCount() {
        return shipments.size();
    }

    /**
     * Copies the given items into the adapter's own list, so the sort never reorders the caller's
     * list.
     */
    public void updateShipments(List<Shipment> shipments, ShipmentStates shipmentStates) {
        this.possibleStates = shipmentStates;
        this.shipments.clear();
        this.shipments.addAll(shipments);
        // Sorts by status group first (see mapStatus), then by ShipmentRef01 descending with null
        // references last, then by the note read as an integer, descending. For example, notes 10
        // and 2 give 2 - 10 = -8, so 10 comes first. A null or non-numeric note makes the pair
        // compare equal, and because Collections.sort is stable such pairs keep their incoming
        // order.
        Collections.sort(this.shipments, (shipment1, shipment2) -> {
            if(shipment1 == shipment2) { return 0; }
            if(mapStatus(shipment1.getStatus()) != mapStatus(shipment2.getStatus())) {
                return mapStatus(shipment1.getStatus()) - mapStatus(shipment2.getStatus());
            }
            int comp = compare(shipment2.getShipmentRef01(), shipment1.getShipmentRef01());
            if(comp != 0) return comp;
            try {
                int note1 = Integer.valueOf(shipment1.getNote());
                int note2 = Integer.valueOf(shipment2.getNote());
                return note2 - note1;
            }
            catch(Exception ex){
                return 0;
            }
        });
        // Redraws the whole list, because sorting may have moved any item.
        notifyDataSetChanged();
    }

    /**
     * String comparison in which null sorts before any string. The comparator above passes the
     * arguments swapped, which makes the order descending with nulls last.
     */
    private int compare(String s1, String s2) {
        if(s1 == null && s2 == null) return 0;
        if(s1 == null) return -1;
        if(s2 == null) return +1;
        return s1.compareTo(s2);
    }

    // sort order by status: 0 first, then all others, 1 last
    private int mapStatus(int status){
        switch (status) {
            case 0:
                return 0;
            case 1:
                return 2;
            default:
                return 1;
        }
    }

}
