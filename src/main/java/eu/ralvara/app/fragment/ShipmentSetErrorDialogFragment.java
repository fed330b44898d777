/*
 * Lists the shipment states allowed for a shipment's type in sort order, and lets the user mark
 * one and confirm it. onCreateDialog collects the states and sorts them into an array. The adapter
 * colours the marker of the marked row. The list and the confirm button are wired there too. On
 * confirm, the marked real state goes to the IShipmentStatusCallback if one was given. Otherwise
 * it goes to the service as a CHANGE_SHIPMENT_DATA driver action, with chamber extData when
 * requested.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShipmentSetErrorDialogFragment extends DialogFragment {
	private Shipment 		mShipment 		= null;
	private ShipmentStates  mPossibleStates = null;
	/**
	 * Used as SeqNo in extData, but only when addExtData is set and the product unit is empty.
	 */
	private String			mDefaultShipmentChamber = null;
	
	private boolean			mAddExtData		= false;
	
	/**
	 * Real state of the marked row; it starts as the caller's preselected state and changes with
	 * each row click.
	 */
	private int				mSelectedState 	= 0;
	private Button 			mBtnConfirm;
	
	private IShipmentStatusCallback mStatusCallback = null;
	
	/**
	 * When a callback is given, it receives the confirmed state, and the dialog sends no driver
	 * action itself.
	 */
	public interface IShipmentStatusCallback {
		void setStatus(int status);
	}
	
	public static ShipmentSetErrorDialogFragment newInstance() {
		return newInstance(null, null, null, 0, null, false);
	}
	
	public static ShipmentSetErrorDialogFragment newInstance(Shipment shipment, ShipmentStates possibleStates, String defaultShipmentChamber,
															 int selectedState, IShipmentStatusCallback statusCallback, boolean addExtData) {
		ShipmentSetErrorDialogFragment shipmentSetErrorDialogFragment = new ShipmentSetErrorDialogFragment();
		shipmentSetErrorDialogFragment.setShipment(shipment, possibleStates, defaultShipmentChamber, selectedState, statusCallback, addExtData);
		return shipmentSetErrorDialogFragment;
	}
	
	public void setShipment(Shipment shipment, ShipmentStates possibleStates, String defaultShipmentChamber,
							int selectedState, IShipmentStatusCallback statusCallback, boolean addExtData) {
		mStatusCallback = statusCallback;
		mShipment = shipment;
		mPossibleStates = possibleStates;
		mSelectedState  = selectedState;
		mDefaultShipmentChamber = defaultShipmentChamber;
		mAddExtData			= addExtData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/////////////////////////////////////////////////////
	// Standard dialog methods
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// load list of shipment states
		List<ShipmentState> shipmentStates = new ArrayList<>();
		// Without a shipment or a state table, the list stays empty and the dialog opens with no
		// rows.
		if (mShipment != null && mPossibleStates!=null) {
			Map<Integer, ShipmentState> 	possibleStates = mPossibleStates.getPossibleStates(mShipment.getType());
			if(possibleStates != null) {
				// Keys come in the map's own order, and null entries are skipped; the sort below
				// sets the final order.
				for(Object statekey : possibleStates.keySet()) {
					ShipmentState shpState = possibleStates.get(statekey);
					if(shpState != null) {
						shipmentStates.add(shpState);
					}
				}
			}
		}
		
		// sort list by sortorder
		final ShipmentStateListItem[] list = new ShipmentStateListItem[shipmentStates.size()];
		int i = 0;
		// Selection sort. Each pass scans the remaining states, takes the first one with the
		// lowest sort order, removes it and appends it to the array. Equal sort orders keep their
		// collected order; e.g. sort orders 3, 1, 2 end as 1, 2, 3.
		while(shipmentStates.size() > 0) {
			// Find state with least sort order
			ShipmentState minState 	= null;
			int pos 				= 0;
			int minPos 				= 0;
			for(Object state : shipmentStates) {
				ShipmentState currentState 	= (ShipmentState)state;
				if(minState != null){
					if(currentState.getSortOrder() < minState.getSortOrder()) {
						minPos 	= pos;
						minState = currentState;
					}
				} else {
					minState 	= currentState;
				}
				pos++;
			}
			
			// Remove it from the list
			shipmentStates.remove(minPos);
			
			// Add it to the sorted list
			list[i++] = new ShipmentStateListItem(minState, getContext().getString(minState.getStringResId()));
		}
		
		// create the adapter
		final ArrayAdapter shipmentStateListAdapter = new ArrayAdapter<ShipmentStateListItem>(getContext(), R.layout.item_shipment_state, R.id.label, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows whose real state equals mSelectedState get the color of their uiState, and
				// all others get grey. After a click, notifyDataSetChanged redraws every row with
				// the new marking.
				View v = super.getView(position, convertView, parent);
				
				// get data for this line
				ShipmentStateListItem item = list[position];
				if (v != null) {
					// get ui-refs, init and return
					View 	stateMarker = v.findViewById(R.id.stateMarker);
					TextView label = v.findViewById(R.id.label);
					if (label != null) label.setText(item.label);
					
					if (stateMarker != null) {
						if(item.state.getRealState() == mSelectedState) {
							stateMarker.setBackgroundColor(getContext().getResources().getColor(getStatusColor(item.state.getUiState())));
						} else {
							stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_greyed_out));
						}
					}
				}
				return v;
			}
		};
		
		
		View view = null;
		View contentView = View.inflate(getActivity(), R.layout.dialog_shipment_seterror, null);
		// The "back" button has no listener, so it only closes the dialog without reporting or
		// sending anything.
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(contentView)
				.setPositiveButton(com.solmetor.lib_string_res.R.string.back, null)
				.create();
		
		view = contentView;
		
		// if we have a view, configure it
		if (view != null) {
			// init the list
			final ListView listView = view.findViewById(R.id.errorstates);
			listView.setAdapter(shipmentStateListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// A click only marks the state and refreshes the rows and the confirm button;
				// nothing is reported or sent until confirm.
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// get clicked item
					ShipmentStateListItem item = (ShipmentStateListItem) listView.getItemAtPosition(position);
					
					// save last selected status
					mSelectedState = item.state.getRealState();
					
					// update listview
					shipmentStateListAdapter.notifyDataSetChanged();
					
					// update ui
					updateUI();
				}
			});
			
			// get confirm button
			mBtnConfirm = view.findViewById(R.id.confirm);
			if (mBtnConfirm != null) {
				mBtnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The callback takes precedence. With neither a callback nor a shipment,
						// the button only closes the dialog.
						if(mStatusCallback!= null) {
							mStatusCallback.setStatus(mSelectedState);
						} else if (mShipment != null) {
						
							// update shipment status
							String extData= null;
							// extData can stay null even with addExtData set; see
							// buildDefaultChamberExtData.
							if(mAddExtData) {
								extData = buildDefaultChamberExtData(mShipment.getProductUnit());
							}

							Driver driver = Application.getInstance().getDriver();

							ServiceConnectedActivity activity = (ServiceConnectedActivity)getActivity();
							// Sends the marked real state as a decimal string, e.g. 4 as "4", with
							// no tour id.
							activity.sendMessage(MessageHelper.createMessage(new DriverAction(
									driver.getUniqueId(),
									DriverAction.Type.CHANGE_SHIPMENT_DATA,
									mShipment.getUniqueId(),
									Integer.toString(mSelectedState),
									null,
									null,
									extData)));
						}
						
						// close dialog
						dialog.dismiss();
					}
				});
			}
			// Sets the confirm button's first enabled state for the preselected state.
			updateUI();
			return dialog;
		}
		return null;
	}

	/**
	 * Returns the streamed form of an "extData" list with one SeqNo entry holding the default
	 * chamber. This happens only when the product unit is empty and a default chamber is set;
	 * otherwise it returns null and the action carries no extData.
	 */
	private String buildDefaultChamberExtData(String productUnit) {

		if(StringUtils.isEmpty(productUnit) && !StringUtils.isEmpty(mDefaultShipmentChamber)) {
			FvDataList extData = new FvDataList.Builder("extData")
					.insertString("SeqNo", mDefaultShipmentChamber)
					.toFvList();

			return FvDataXmlStreamer.streamLight(extData);
		}

		return null;
	}

	@ColorRes
	private int getStatusColor(int uiState) {
		// Same mapping as in the detail dialog: 1 gives ok, 2 gives alarm, and every other value
		// gives dark grey.
		switch(uiState) {
			case 1:
				return R.color.content_ok;
			
			case 2:
				return R.color.content_alarm;
			
			default:
				return R.color.content_darkgrey;
		}
	}
	
	private void updateUI() {
		if(mShipment != null) {
			// Compares with the shipment's stored status, not a status pending in the caller. E.g.
			// stored 3 and marked 3 disables confirm, and marking 5 enables it. With no shipment,
			// the button is left unchanged.
			mBtnConfirm.setEnabled(mShipment.getStatus() != mSelectedState);
		}
	}
	
	private void onConfirm(View v) {
	}
	
	// helper class representing a status in a list
	
	public static class ShipmentStateListItem {
		/**
		 * Pairs a state with its resolved text. ArrayAdapter shows toString, the label, in
		 * R.id.label before getView sets the same text again.
		 */
		public  ShipmentState	state;
		public  String			label;
		
		public ShipmentStateListItem(ShipmentState state, String label) {
			this.state = state;
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
}
