/*
 * A read-only detail dialog for one Shipment, showing its references, product name, loading
 * quantity, delivery note number, pallets and an optional info link. The factory stores the
 * shipment, its possible states and a result callback in fields. onCreateDialog inflates the
 * layout and caches its views, and updateUI fills them in. ShipmentEvent updates for the same
 * shipment arrive through the default EventBus and trigger a redraw. Any close reports (false,
 * false) to the callback.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentStates;

public class ShipmentDetailDialogFragmentHM extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {

    public static final String TAG = "ShipmentDetailDialogFragmentHM";

    /**
     * May be null, in which case closing only dismisses the dialog.
     */
    private ISelectedShipmentResultCallback mCallBackOnResult;

    private Shipment mShipment = null;
    /**
     * Only tested for null in updateUI; without it nothing is filled in.
     */
    private ShipmentStates mPossibleStates = null;

    private TextView mTvRef01;
    private TextView mTvRef02;

    private TextView mShipmentType;
    private TextView mLoadingMeter;
    private TextView mDelNoteNr;
    private TextView mShipmentVpe;
    private Button mBtnCancel;
    private View details_wrapper;
    private LinearLayout mInfoLinkWrapper;
    private TextView mInfoLinkLabel;

    private View mStatusWrapper;

    public static ShipmentDetailDialogFragmentHM newInstance() {
        // With no shipment the dialog shows the layout as inflated, because updateUI requires
        // mShipment.
        return newInstance(null, null, null);
    }

    public static ShipmentDetailDialogFragmentHM newInstance(Shipment item, ShipmentStates possibleStates, ISelectedShipmentResultCallback callback) {
        ShipmentDetailDialogFragmentHM fragment = new ShipmentDetailDialogFragmentHM();
        fragment.setShipment(item, possibleStates);
        fragment.setOnResultCallback(callback);
        return fragment;
    }

    public void setOnResultCallback(ISelectedShipmentResultCallback callback) {
        mCallBackOnResult = callback;
    }

    public void setShipment(Shipment item,  ShipmentStates possibleStates) {
        mShipment       = item;
        mPossibleStates = possibleStates;
    }

    /**
     * Ignores the status number and redraws from mShipment.
     */
    @Override
    public void setStatus(int status) {
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregistering in onDestroy, so bus updates cover the whole fragment
        // lifetime.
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
        // Routes back presses and outside touches through the cancel path, so the callback is told
        // about every close.
        onCancelBtn( null );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        View v = View.inflate(context, R.layout.dialog_shipment_details_hm, null);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag)
                .setView(v)
                .setCancelable(false)
                .create();

        // The views are kept in fields so later bus events can refresh them through updateUI.
        if( v != null ) {
            this.details_wrapper           = v.findViewById(R.id.details_wrapper);

            this.mTvRef01                  = v.findViewById(R.id.ref01);
            this.mTvRef02                  = v.findViewById(R.id.ref02);
            this.mShipmentType             = v.findViewById(R.id.shipment_type);
            this.mLoadingMeter             = v.findViewById(R.id.loading_meter);
            this.mDelNoteNr                = v.findViewById(R.id.del_note_nr);
            this.mShipmentVpe              = v.findViewById(R.id.vpe);

            this.mInfoLinkWrapper          = v.findViewById(R.id.info_link_wrapper);
            this.mInfoLinkLabel            = v.findViewById(R.id.info_link_label);

            this.mStatusWrapper            = v.findViewById(R.id.status_wrapper);
            this.mBtnCancel                = v.findViewById(R.id.cancel);

            updateUI();
        }

        return dialog;
    }


    /**
     * Does nothing unless the shipment, the states and the context are all set, for example after
     * the fragment detaches. Each view is null-checked, so layouts without some field still show
     * the others.
     */
    private void updateUI() {
        Context context = getContext();
        if (mShipment != null && mPossibleStates != null && context != null) {
            if (this.mTvRef01 != null)
                this.mTvRef01.setText( mShipment.getShipmentRef01() );

            if (this.mTvRef02 != null)
                this.mTvRef02.setText( mShipment.getShipmentRef02() );

            // The quantity is shown through String.valueOf of its double value, so 13 prints as
            // "13.0" and 13.6 as "13.6".
            if( this.mLoadingMeter != null )
                this.mLoadingMeter.setText( String.valueOf( mShipment.getQuantity().doubleValue() ) );

            if( this.mDelNoteNr != null )
                this.mDelNoteNr.setText( mShipment.getDeliveryNoteNumber() );

            if (this.mShipmentType != null)
                this.mShipmentType.setText( mShipment.getProductName() );

            if (this.mShipmentVpe != null)
                this.mShipmentVpe.setText( mShipment.getNumberPallets()+" "+mShipment.getPalletType() );

            if (this.details_wrapper != null)
                this.details_wrapper.setVisibility( View.VISIBLE );

            if (this.mStatusWrapper != null)
                this.mStatusWrapper.setVisibility( View.GONE );

            if (this.mBtnCancel != null)
                this.mBtnCancel.setOnClickListener( this::onCancelBtn );

            // The link row appears only when the link passes Common.isValidURL. Otherwise it is
            // hidden, which also hides it again when an update removes the link.
            if( this.mInfoLinkWrapper != null && Common.isValidURL( mShipment.getInfoLink() ) ) {
                this.mInfoLinkWrapper.setVisibility(View.VISIBLE);
                // The handler reads mShipment at tap time, so a link changed by a later
                // ShipmentEvent opens the new address.
                this.mInfoLinkWrapper.setOnClickListener( view -> {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( mShipment.getInfoLink() ) );
                    startActivity(i);
                });
                // When the shipment has no label of its own, a fixed string resource is used.
                if (this.mInfoLinkLabel != null)
                    this.mInfoLinkLabel.setText( !StringUtils.isEmpty( mShipment.getInfoLinkLabel() ) ? mShipment.getInfoLinkLabel() : getString( com.solmetor.lib_string_res.R.string.leclerc_stop_info_link) );
            } else if( this.mInfoLinkWrapper != null ) {
                this.mInfoLinkWrapper.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The view argument is unused, which lets onCancel pass null. The callback gets (false, false)
     * before the dialog is dismissed.
     */
    private void onCancelBtn (View view ) {
        if( mCallBackOnResult != null )
            mCallBackOnResult.onResultSelectedShipment(false, false);

        dismiss();
    }

    /**
     * EventBus calls this on the main thread because of the method name. Ids are compared without
     * regard to case. The incoming object's type is overwritten in place with the displayed one,
     * and only then does it replace mShipment and trigger a redraw.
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
