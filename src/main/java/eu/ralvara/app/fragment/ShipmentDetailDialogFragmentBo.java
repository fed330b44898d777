/*
 * A read-only detail dialog for one Shipment. The factory stores the shipment, its possible states
 * and a result callback in fields. onCreateDialog inflates the layout and caches its views, and
 * updateUI copies the shipment's fields into them. While the fragment exists it listens on the
 * default EventBus for ShipmentEvent updates to the same shipment and redraws. Closing by button
 * or by cancel reports (false, false) to the callback and dismisses the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentStates;

public class ShipmentDetailDialogFragmentBo extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {

    public static final String TAG = "ShipmentDetailDialogFragmentBo";

    /**
     * May be null, in which case closing only dismisses.
     */
    private ISelectedShipmentResultCallback mCallBackOnResult;

    private Shipment mShipment = null;
    /**
     * Only checked for null in updateUI; while it is null nothing is filled in.
     */
    private ShipmentStates mPossibleStates = null;

    private TextView mShipmentType;
    private TextView mShipmentVpe;
    private TextView value_name;
    private TextView value_name2;
    private TextView value_street_and_number;
    private TextView value_county_zip_and_city;
    private TextView value_frachtzahler;
    private Button mBtnCancel;
    private View details_wrapper;
    private View mStatusWrapper;

    public static ShipmentDetailDialogFragmentBo newInstance() {
        // Without a shipment the views stay as inflated, because updateUI does nothing while
        // mShipment is null.
        return newInstance(null, null, null);
    }

    public static ShipmentDetailDialogFragmentBo newInstance(Shipment item,  ShipmentStates possibleStates, ISelectedShipmentResultCallback callback) {
        ShipmentDetailDialogFragmentBo fragment = new ShipmentDetailDialogFragmentBo();
        fragment.setShipment(item, possibleStates);
        fragment.setOnResultCallback(callback);
        return fragment;
    }

    public void setOnResultCallback( ISelectedShipmentResultCallback callback) {
        mCallBackOnResult = callback;
    }

    public void setShipment(Shipment item,  ShipmentStates possibleStates) {
        mShipment       = item;
        mPossibleStates = possibleStates;
    }

    /**
     * The status value is ignored; the dialog just redraws from the current mShipment.
     */
    @Override
    public void setStatus(int status) {
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here pairs with unregistering in onDestroy, so updates arrive for the
        // fragment's whole lifetime and not just while the dialog is showing.
        EventBus.getDefault().register(this);

        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Sends back presses and outside touches through the same path as the cancel button, so
        // the callback hears about every close.
        onCancelBtn( null );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        View v = View.inflate(context, R.layout.dialog_shipment_details_bo, null);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag).setView(v)
                .setCancelable(false)
                .create();

        // The views are kept in fields so updateUI can refresh them later when bus events arrive.
        if( v != null ) {
            this.details_wrapper        = v.findViewById(R.id.details_wrapper);
            this.mShipmentType          = v.findViewById(R.id.shipment_type);
            this.mShipmentVpe           = v.findViewById(R.id.vpe);
            this.value_name             = v.findViewById(R.id.value_name);
            this.value_name2            = v.findViewById(R.id.value_name2);
            this.value_street_and_number= v.findViewById(R.id.value_street_and_number);
            this.value_county_zip_and_city=v.findViewById(R.id.value_county_zip_and_city);
            this.value_frachtzahler     = v.findViewById(R.id.value_frachtzahler);
            this.mStatusWrapper         = v.findViewById(R.id.status_wrapper);
            this.mBtnCancel             = v.findViewById(R.id.cancel);

            updateUI();
        }

        return dialog;
    }


    /**
     * Runs only when the shipment, the states and the context are all present, so a call after the
     * fragment detaches does nothing. Each view is null-checked, so a layout without some field
     * still fills in the rest.
     */
    private void updateUI() {
        Context context = getContext();
        if( mShipment != null && mPossibleStates != null && context != null ) {
            if( this.mShipmentType != null )
                this.mShipmentType.setText( mShipment.getExtInfo2() );

            if( this.mShipmentVpe != null )
                this.mShipmentVpe.setText( mShipment.getNumberPallets()+" "+mShipment.getPalletType() );

            if( this.value_name != null )
                this.value_name.setText( mShipment.getName1() );

            if( this.value_name2 != null )
                this.value_name2.setText( mShipment.getName2() );

            if( this.value_street_and_number != null )
                this.value_street_and_number.setText( mShipment.getStreetAndNumber() );

            if( this.value_county_zip_and_city != null ) {
                // Joins country, ZIP and town with single spaces and drops the empty parts. "DE",
                // "12345" and "Town" give "DE 12345 Town"; with an empty country the result is
                // "12345 Town".
                String cty_ZIP_tmp = !StringUtils.isEmpty(mShipment.getCountry())?mShipment.getCountry()+" ":"";
                cty_ZIP_tmp += !StringUtils.isEmpty(mShipment.getZIP())?mShipment.getZIP()+" ":"";
                cty_ZIP_tmp += mShipment.getTown();
                this.value_county_zip_and_city.setText( cty_ZIP_tmp );
            }

            if( this.value_frachtzahler != null )
                this.value_frachtzahler.setText( mShipment.getExtInfo() );

            if( this.details_wrapper != null )
                this.details_wrapper.setVisibility( View.VISIBLE );

            if( this.mStatusWrapper != null)
                this.mStatusWrapper.setVisibility( View.GONE );

            // Set again on each refresh; the same handler simply replaces itself.
            if ( this.mBtnCancel != null )
                this.mBtnCancel.setOnClickListener( this::onCancelBtn );
        }
    }

    /**
     * Reports "not selected" twice over through (false, false) before dismissing. The view
     * argument is unused, which lets onCancel pass null.
     */
    private void onCancelBtn (View view ) {
        if( mCallBackOnResult != null )
            mCallBackOnResult.onResultSelectedShipment(false, false);

        dismiss();
    }

    /**
     * EventBus calls this method on the main thread because of its name. Ids match without regard
     * to case, so an update for "ab1" refreshes a dialog showing "AB1". The incoming shipment's
     * type is overwritten in place with the shown one before it replaces mShipment.
     */
    public void onEventMainThread(ShipmentEvent event) {
        if(event != null && mShipment != null && event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
            if(event.getShipment().getType() != mShipment.getType()) {
                // keep the type of the currently shown shipment
                event.getShipment().setType(mShipment.getType());
            }
            mShipment = event.getShipment();
            updateUI();
        }
    }

}
