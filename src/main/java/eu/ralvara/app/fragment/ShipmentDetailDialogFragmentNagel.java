/*
 * Shows one shipment in a dialog where the driver can choose a new status, save it, cancel, or
 * delete an added shipment that has not been scanned yet. The factory stores the shipment, the
 * state table, the readiness flag, tour data and an optional preselected status in fields.
 * onCreateDialog looks up the views and calls updateUI, which fills them from those fields.
 * Choosing a status opens ShipmentSetErrorDialogFragment with this fragment as callback; its
 * setStatus stores the pending status and redraws. Between onCreate and onDestroy the fragment
 * listens on the EventBus, so updates to the same shipment replace the shown data.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.ShipmentsHelperLc;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

public class ShipmentDetailDialogFragmentNagel extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {
	
	public static final String TAG = "ShipmentDetailDialogFragmentNagel";
	/**
	 * Status chosen in the status dialog but not yet saved; while null, the shipment's own status
	 * is shown and saved.
	 */
	private Integer                     mStatus2Set 			= null;
	
	private Shipment					mShipment				= null;
	private TourStop 					mTourStop				= null;
	private String 						mTourUniqueId			= null;
	private ShipmentStates 				mPossibleStates			= null;
	/**
	 * Enables the barcode, state and save buttons, and is one of the conditions onDelete checks
	 * before sending a delete.
	 */
	private boolean						mAreConsigmentsReady	= false;
	
	private View 						details_wrapper 		= null;
	private View 						mDeleteShipment 		= null;
	
	private TextView 					mTv_value_customer		= null;
	private TextView 					mLabelNVE				= null;
	private Button 						mShipmentBarcode		= null;
	private TextView					mShipmentVpe			= null;
	private TextView					mShipmentDescription	= null;
	private Button 						mBtnState				= null;
	private Button 						mBtnSave 				= null;
	private Button 						mBtnCancel 				= null;
	
	/**
	 * Receives (false, false) on cancel and (false, true) after a save; it may be null, and every
	 * call checks for that.
	 */
	private ISelectedShipmentResultCallback	mCallBackOnResult;
	
	/**
	 * With no shipment or state table, updateUI returns at once, so the views stay as inflated.
	 */
	public static ShipmentDetailDialogFragmentNagel newInstance() {
		return newInstance(null, null, false, null, null, null, null);
	}
	
	/**
	 * setShipment takes status2Set before tourUniqueId, the reverse of this factory's parameter
	 * order.
	 */
	public static ShipmentDetailDialogFragmentNagel newInstance(Shipment shipment, ShipmentStates possibleStates, boolean areConsigmentsReady, TourStop tourStop, String tourUniqueId, Integer status2Set, ISelectedShipmentResultCallback callbackWhenDone) {
		ShipmentDetailDialogFragmentNagel shipmentDetailDialogFragmentNagel = new ShipmentDetailDialogFragmentNagel();
		shipmentDetailDialogFragmentNagel.setShipment(shipment, possibleStates, areConsigmentsReady, tourStop, status2Set, tourUniqueId);
		shipmentDetailDialogFragmentNagel.setOnResultCallback(callbackWhenDone);
		
		return shipmentDetailDialogFragmentNagel;
	}
	
	public void setOnResultCallback(ISelectedShipmentResultCallback callbackOnResult) {
		mCallBackOnResult = callbackOnResult;
	}
	
	public void setShipment(Shipment shipment, ShipmentStates possibleStates, boolean areConsigmentsReady, TourStop tourStop, Integer status2Set, String tourUniqueId) {
		mStatus2Set				= status2Set;
		mShipment				= shipment;
		mTourStop				= tourStop;
		mTourUniqueId			= tourUniqueId;
		mPossibleStates			= possibleStates;
		mAreConsigmentsReady	= areConsigmentsReady;
	}
	
	/////////////////////////////////////////////////////
	// ShipmentSetErrorDialogFragment.IShipmentStatusCallback
	
	@Override
	public void setStatus(int status) {
		// Called when the status dialog's confirm button is pressed; the value stays here until
		// onSave sends it or another choice replaces it.
		mStatus2Set = status;
		updateUI();
	}
	
	/////////////////////////////////////////////////////
	// Standard dialog methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets onEventMainThread receive ShipmentEvents until onDestroy unregisters
		// this fragment.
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
		// A cancelled dialog takes the same path as the cancel button, so the result callback
		// hears (false, false) here too.
		onCancelBtn(null);
	}
	
	/**
	 * Builds the AlertDialog around the inflated layout and caches the view references; any lookup
	 * may give null, and updateUI checks each one before use.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = null;
		View contentView = View.inflate(getActivity(), R.layout.dialog_shipment_details_nagel, null);
		AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
				.setView(contentView)
				.setCancelable(false)
				.create();
		
		view = contentView;
		
		// if we have a view, configure it
		if (view != null) {
			// get ui-refs and register click-listeners
			
			details_wrapper = view.findViewById(R.id.details_wrapper);
			mTv_value_customer = view.findViewById(R.id.value_customer);
			
			mShipmentDescription = view.findViewById(R.id.description);
			mLabelNVE = view.findViewById(R.id.barcode_label);
			mShipmentBarcode = view.findViewById(R.id.barcode);
			mShipmentVpe = view.findViewById(R.id.vpe);
			
			mDeleteShipment = view.findViewById(R.id.delete_wrapper);
			
			mBtnState = view.findViewById(R.id.status);
			mBtnSave = view.findViewById(R.id.save);
			mBtnCancel = view.findViewById(R.id.cancel);
			
			// update the UI
			updateUI();
		}
		return dialog;
	}
	
	////////////////////////////////////////////////////
	// private methods
	
	private void updateUI() {
		final Context ctx = getContext();
		// Nothing is drawn until a shipment, a state table and a context exist. The shown state is
		// looked up by the shipment type and by the pending status, or by the stored status if
		// nothing is pending.
		if (mShipment == null) return;
		if (mPossibleStates == null) return;
		if (ctx == null) return;
		
		// Details
		ShipmentState state = mPossibleStates.getState(mShipment.getType(), (mStatus2Set != null) ? mStatus2Set : mShipment.getStatus());
		
		// Details
		if ("addship".equals(mShipment.getProductName())
				&& mShipment.getSendungNr1().endsWith("_bc_" + mShipment.getProductBarcode())) {
			// If an added shipment was not scanned yet,
			// Set specific hint for this shipment state and hide details (don't configure details here)
			if (mShipmentDescription != null) {
				// Reached when the product name is "addship" and SendungNr1 ends with "_bc_" plus
				// the product barcode, e.g. barcode 4711 and SendungNr1 "X_bc_4711". The
				// description then shows the added-shipment label instead of the product name.
				mShipmentDescription.setText(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.lc_added_shipment_label));
			}
			if (details_wrapper != null) details_wrapper.setVisibility(View.GONE);
			if (mDeleteShipment != null) {
				mDeleteShipment.setVisibility(View.VISIBLE);
				// A new listener replaces the old one on every updateUI. The delete must be
				// confirmed in a second dialog before onDelete runs.
				mDeleteShipment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getContext())
								.setMessage(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.leclerc_delete_shipment_hint))
								.setPositiveButton(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onDelete();
										// This dismiss runs whether onDelete sent the action or
										// only showed its hint toast.
										dismiss();
									}
								})
								.setNegativeButton(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.no), null)
								.show();
					}
				});
			}
		} else {
			// mDeleteShipment
			if(mDeleteShipment != null) {
				// Hides the delete action in case an earlier updateUI showed it for this dialog.
				mDeleteShipment.setVisibility(View.GONE);
			}
			
			// Set name of the products in the list
			if (mShipmentDescription != null) {
				mShipmentDescription.setText(mShipment.getProductName());
			}
			
			// Set the location where the shipment should be deliverd to
			if (mTv_value_customer != null) {
				
				// Joins only the non-null parts. A space separates the name parts and ZIP from
				// town, and a line break comes before the country. A separator is added only after
				// existing text, e.g. name1 "North Depot", name2 null, country "DE", ZIP "10115",
				// town "Berlin" gives "North Depot\nDE 10115 Berlin".
				String str = "";
				if (mShipment.getName1() != null) {
					str += mShipment.getName1();
				}
				if (mShipment.getName2() != null) {
					str += (str.length() > 0 ? " " : "") + mShipment.getName2();
				}
				if (mShipment.getCountry() != null) {
					str += (str.length() > 0 ? "\n" : "") + mShipment.getCountry();
				}
				if (mShipment.getZIP() != null) {
					str += (str.length() > 0 ? " " : "") + mShipment.getZIP();
				}
				if (mShipment.getTown() != null) {
					str += (str.length() > 0 ? " " : "") + mShipment.getTown();
				}
				
				mTv_value_customer.setText(str);
			}
			
			if (mShipmentVpe != null) {
				// Pallet count and type joined by a space, e.g. 3 and "EUR" give "3 EUR".
				mShipmentVpe.setText(mShipment.getNumberPallets() + " " + mShipment.getPalletType());
			}
			
			// details
			if (details_wrapper != null)
				details_wrapper.setVisibility(View.VISIBLE);
		}
		
		if (mLabelNVE != null) {
			mLabelNVE.setHint(ctx.getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve) + ":");
		}
		
		// Barcode
		if (mShipmentBarcode != null) {
			// An empty barcode is shown as "0" instead of blank text.
			if(StringUtils.isEmpty(mShipment.getProductBarcode()))
				mShipmentBarcode.setText("0");
			else
				mShipmentBarcode.setText(mShipment.getProductBarcode());
			mShipmentBarcode.setEnabled(mAreConsigmentsReady);
			// The barcode button gets no click action, even while enabled.
			mShipmentBarcode.setOnClickListener(null);
		}
		
		// State
		if (mBtnState != null) {
			// If there is no state, or its string id is 0, the text falls back to the
			// unknown-state string. A missing state uses uiState 0, which getStatusColor maps to
			// dark grey.
			int stringId = state != null ? state.getStringResId() : 0;
			mBtnState.setText(ctx.getString(stringId != 0 ? stringId : com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown));
			mBtnState.setTextColor(getResources().getColor(getStatusColor(state != null ? state.getUiState() : 0)));
			mBtnState.setEnabled(mAreConsigmentsReady);
			// The status dialog opened from here reports its choice through this fragment's
			// setStatus.
			mBtnState.setOnClickListener(this::onSetStatus);
		}
		
		// Save button
		if (mBtnSave != null) {
			mBtnSave.setEnabled(mAreConsigmentsReady);
			mBtnSave.setOnClickListener(this::onSave);
		}
		
		// Cancel button
		if (mBtnCancel != null) {
			mBtnCancel.setOnClickListener(this::onCancelBtn);
		}
	}
	
	// helper
	
	@ColorRes
	private int getStatusColor(int uiState) {
		// Returns a color resource id, not a color. uiState 1 gives ok, 2 gives alarm, and every
		// other value gives dark grey.
		switch (uiState) {
			case 1:
				return R.color.content_ok;
			
			case 2:
				return R.color.content_alarm;
			
			default:
				return R.color.content_darkgrey;
		}
	}
	
	// click handling
	
	private void onSetStatus(View v) {
		
		// Passes no default chamber, addExtData false and this fragment as callback. The status
		// dialog therefore only reports the choice back and sends nothing itself. The preselected
		// state is the pending status if there is one.
		ShipmentSetErrorDialogFragment errorStateDlg = ShipmentSetErrorDialogFragment.newInstance(
				mShipment, mPossibleStates, null, (mStatus2Set != null) ? mStatus2Set : mShipment.getStatus(), this, false
		);
		
		errorStateDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
	}
	
	private void onCancelBtn(View v) {
		// (false, false) tells the caller that nothing was saved.
		if(mCallBackOnResult != null)
			mCallBackOnResult.onResultSelectedShipment(false, false);
		dismiss();
	}
	
	private void onSave(View v) {
		// With no shipment the click does nothing and the dialog stays open.
		if(mShipment != null) {
			// Sends the pending status if one was chosen, otherwise the current status, as a
			// decimal string; e.g. pending 5 sends "5".
			int status			= mShipment.getStatus();
			if(mStatus2Set != null) {
				status = mStatus2Set;
			}
			
			ShipmentsHelperLc.changeShipment(getActivity(), mShipment.getUniqueId(), Integer.toString(status));
			if(mCallBackOnResult != null) {
				// (false, true) reports a save, made only after changeShipment has returned.
				mCallBackOnResult.onResultSelectedShipment(false, true);
			}
			dismiss();
		}
	}
	
	// event-processing
	
	public void onEventMainThread(ShipmentEvent event) {
		// EventBus delivers this on the main thread because of the method name, so updateUI may
		// touch the views directly.
		if (event==null || mShipment == null)
			return;
		
		// If the shown shipment was updated, take over the new data (keeping the current type) and refresh the UI.
		if(event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
			// IDs are matched ignoring case. The shown type is written into the event's shipment
			// before it is taken over, so state lookups keep using the original type.
			if(event.getShipment().getType() != mShipment.getType()) {
				event.getShipment().setType(mShipment.getType());
			}
			
			// A pending status in mStatus2Set stays in effect over the new data.
			mShipment = event.getShipment();
			updateUI();
		}
	}
	
	private void onDelete() {
		// Deleting needs ready consignments, a non-empty product barcode and a status other than
		// 0. Otherwise only a hint toast appears and nothing is sent.
		if((mAreConsigmentsReady == true) && (!StringUtils.isEmpty(mShipment.getProductBarcode())) && (mShipment.getStatus() != 0)) {
			try {
				Driver driver 				= Application.getInstance().getDriver();
				String uniqueShipmentId 	= mShipment.getUniqueId();
				
				// A DELETE_SHIPMENT action for the current driver, shipment and tour; the other
				// fields stay null.
				DriverAction action = new DriverAction(
						driver.getUniqueId(),
						DriverAction.Type.DELETE_SHIPMENT,
						uniqueShipmentId,
						null,
						mTourUniqueId,
						null,
						null);
				
				// The host activity is cast to ServiceConnectedActivity. Any exception on this
				// path, such as from this cast or a null driver, is only logged, and no success
				// toast is shown.
				ServiceConnectedActivity activity = (ServiceConnectedActivity)getActivity();
				activity.sendMessage(MessageHelper.createMessage(action));
				
				Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.leclerc_delete_shipment_success), Toast.LENGTH_LONG).show();
				dismiss();
			} catch (Exception e) {
				Trace.e(TAG, "Exception trying to delete shipment", e);
			}
		} else {
			Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.leclerc_delete_shipment), Toast.LENGTH_LONG).show();
		}
	}
}
