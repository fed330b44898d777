/*
 * newInstance sets the shipment and possible states as fields, onSaveInstanceState keeps them, and
 * onCreate restores them. Registration on the default EventBus spans onCreate to onDestroy, so
 * ShipmentEvent updates reach this dialog for its whole life, including while the state dialog it
 * opens is on top. onCreateDialog binds the views and fills them through updateUI, and each
 * matching ShipmentEvent runs updateUI again.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

/**
 * Details of a shipment of a customer without a dialog of its own: product, barcode, reference and
 * state. The state button lets the driver pick another state (ShipmentSetErrorDialogFragment sends
 * it); the dialog follows the shipment's updates.
 */
public class ShipmentDetailDialogFragment extends DialogFragment {

    /**
     * The shipment shown; each matching ShipmentEvent replaces it.
     */
    private Shipment mShipment;
    /**
     * May be null; the state button is then disabled and the raw status number is shown.
     */
    private ShipmentStates mPossibleStates;

    private TextView mDescription;
    private TextView mBarcode;
    private TextView mReference;
    private Button mStatus;

    public static ShipmentDetailDialogFragment newInstance(Shipment shipment, ShipmentStates possibleStates) {
        ShipmentDetailDialogFragment fragment = new ShipmentDetailDialogFragment();
        fragment.mShipment = shipment;
        fragment.mPossibleStates = possibleStates;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets the fields, not arguments, so after recreation they come back from the
        // saved state (the shipment as last updated).
        if (savedInstanceState != null) {
            mShipment = (Shipment) savedInstanceState.getSerializable("shipment");
            mPossibleStates = (ShipmentStates) savedInstanceState.getSerializable("possible-states");
        }
        // This registration pairs with unregister in onDestroy; moving either one would leave the
        // dialog deaf to updates or still registered after it is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("shipment", mShipment);
        outState.putSerializable("possible-states", mPossibleStates);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = View.inflate(getContext(), R.layout.dialog_shipment_details, null);
        mDescription = v.findViewById(R.id.description);
        mBarcode = v.findViewById(R.id.barcode);
        mReference = v.findViewById(R.id.ref01);
        mStatus = v.findViewById(R.id.status);
        mStatus.setOnClickListener(view -> onStatusClick());
        v.findViewById(R.id.cancel).setOnClickListener(view -> dismiss());
        updateUI();
        return new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(v)
                .create();
    }

    private void updateUI() {
        // mStatus is null until onCreateDialog runs. An earlier event only replaces mShipment,
        // which onCreateDialog then shows.
        if (mShipment == null || mStatus == null) {
            return;
        }
        mDescription.setText(mShipment.getProductName());
        mBarcode.setText(mShipment.getProductBarcode());
        mReference.setText(mShipment.getShipmentRef01());
        // The label is looked up by the shipment's type and status. With no match or no string
        // resource the number itself is shown, e.g. status 3 shows "3".
        ShipmentState state = mPossibleStates != null ? mPossibleStates.getState(mShipment.getType(), mShipment.getStatus()) : null;
        if (state != null && state.getStringResId() != 0) {
            mStatus.setText(state.getStringResId());
        } else {
            mStatus.setText(String.valueOf(mShipment.getStatus()));
        }
        // Without possible states there is nothing to pick, so the button is disabled.
        mStatus.setEnabled(mPossibleStates != null);
    }

    private void onStatusClick() {
        // The state dialog is added to the same fragment manager as this one, so it opens beside
        // this dialog rather than inside it; it receives the current status.
        ShipmentSetErrorDialogFragment.newInstance(mShipment, mPossibleStates, null, mShipment.getStatus(), null, false)
                .show(getParentFragmentManager(), "dialog-shipment-seterror");
    }

    /**
     * Takes over the update of the shown shipment (unique id, any case), keeping its type.
     */
    public void onEventMainThread(ShipmentEvent event) {
        if (event != null && mShipment != null && event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
            // The incoming shipment gets the shown one's type before replacing it, so the state
            // lookup in updateUI keeps using the same type.
            event.getShipment().setType(mShipment.getType());
            mShipment = event.getShipment();
            updateUI();
        }
    }
}
