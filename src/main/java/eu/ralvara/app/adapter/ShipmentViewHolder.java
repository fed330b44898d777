/*
 * Turns one Shipment into a row of a data-bound list. The holder keeps the inflated binding and
 * the shipment type it was created for. Each bind call wraps the shipment in the view-model class
 * chosen by that type and hands it to the layout's viewModel variable. The six view-model classes
 * hold only references to the shipment, the listener and the shared ShipmentStates, so their
 * getters read the shipment on every call. They resolve status text and colors by looking up the
 * shipment's type and status in ShipmentStates, and report a selection to the adapter's Listener
 * by unique id.
 */
package eu.ralvara.app.adapter;

import android.content.Context;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.BR;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

public class ShipmentViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;
    /**
     * Fixed per holder and decides which view-model class bind creates; it must equal the type
     * used to pick the inflated layout, or the view model would not offer the getters that layout
     * reads.
     */
    private final Shipment.CustomerShipmentType shipmentType;

    public ShipmentViewHolder(ViewDataBinding binding, Shipment.CustomerShipmentType shipmentType) {
        // The binding's root view becomes the item view, so the RecyclerView recycles the whole
        // inflated layout together with its binding.
        super(binding.getRoot());
        this.shipmentType = shipmentType;
        this.binding = binding;
    }

    /**
     * Runs each time the row is bound or rebound and builds a new view model each time, so nothing
     * from a previously shown shipment stays attached to a recycled row. The type checks run in a
     * fixed order, and any type not matched falls through to the default ViewModel. Only the two
     * view models that may substitute a localized product name receive the context.
     */
    public void bind(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates, Context context) {
        if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            binding.setVariable(BR.viewModel, new ViewModelFT(shipment, listener, possibleStates));
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            binding.setVariable(BR.viewModel, new ViewModelLc(shipment, listener, possibleStates, context));
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN) {
            binding.setVariable(BR.viewModel, new ViewModelHm(shipment, listener, possibleStates));
        }else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_BODE) {
            binding.setVariable(BR.viewModel, new ViewModelBo(shipment, listener, possibleStates));
        }
        else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL) {
            binding.setVariable(BR.viewModel, new ViewModelNagel(shipment, listener, possibleStates, context));
        }
        else {
            binding.setVariable(BR.viewModel, new ViewModel(shipment, listener, possibleStates));
        }
        // Makes the binding evaluate now rather than on the next frame, so a recycled row does not
        // briefly show the previous shipment's values.
        binding.executePendingBindings();
    }

    /**
     * Default row model, used for every type not matched in bind. It shows the note as the
     * position and ShipmentRef01 as the consignment.
     */
    public static class ViewModel {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;

        public ViewModel(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        public String getProductName() {
            return this.shipment.getProductName();
        }

        /**
         * Returns a string resource id, not text. It is the state's own id when the lookup finds a
         * state whose id is non-zero; otherwise it is the fallback unknown-state string, so a
         * status missing from possibleStates still gets a label. The lookup runs on every call, so
         * the result reflects the shipment's current type and status.
         */
        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        /**
         * Maps the state's UI state to a color resource: 1 gives the ok color and 0 gives dark
         * grey. Any other value, or no matching state, gives the alarm color; for example, UI
         * state 2 is shown in the alarm color.
         */
        public int getStatusTextColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if (state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            } else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        /**
         * Same mapping as getStatusTextColor, exposed under a second name so the layout can bind
         * the status indicator and the status text separately.
         */
        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public String getPosition() {
            return shipment.getNote();
        }

        public String getConsignment() {
            return shipment.getShipmentRef01();
        }

        /**
         * Does nothing when the adapter was built without a listener. Otherwise it reports the
         * shipment's unique id rather than a list position, so the receiver can identify the
         * shipment regardless of where sorting placed it.
         */
        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }
    }

    /**
     * Row model that adds barcode, customer address, pallet fields, note and ExtInfo2 to the
     * status getters. It needs the Context only to load the localized label in getProductName.
     */
    public static class ViewModelNagel {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;
        private final Context context;

        public ViewModelNagel(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates, Context context) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
            this.context = context;
        }

        /**
         * Shows a dash when StringUtils.isEmpty judges the barcode empty, so the cell is never
         * blank.
         */
        public String getNve() {
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : "-";
        }

        /**
         * Replaces the product name addship with a localized label, but only when a Context is
         * present and SendungNr1 ends with _bc_ followed by the barcode. For example, barcode 123
         * with SendungNr1 X_bc_123 gives the label, while X_bc_999 keeps addship. Java string
         * concatenation turns a null barcode into the text null inside the suffix.
         */
        public String getProductName() {
            if(context!=null && "addship".equals(this.shipment.getProductName())) {
                if(this.shipment.getSendungNr1().endsWith("_bc_" + this.shipment.getProductBarcode())) {
                    return context.getResources().getString(R.string.lc_added_shipment_label);
                }
            }
            return this.shipment.getProductName();
        }

        /**
         * Both pallet getters pass the shipment's values through unchanged, null included.
         */
        public String getNumLhm() {
            return shipment.getNumberPallets();
        }

        public String getCodeLhm() {
            return shipment.getPalletType();
        }

        /**
         * Same resource-id fallback as ViewModel.getStatusText.
         */
        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        /**
         * Both color getters use the same UI-state mapping as ViewModel: 1 is ok, 0 is dark grey,
         * everything else or a missing state is alarm.
         */
        public int getStatusTextColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if (state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            } else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }

        /**
         * Builds a two-line address. Name1 and Name2 are joined by a space, then a line break,
         * then country, ZIP and town joined by spaces; each separator is added only when text
         * already precedes it, and null parts are skipped. For example, Name1 A, Name2 null,
         * country C, ZIP 123 and town T give A, a line break, then C 123 T. With both names null
         * the result starts directly with C and has no line break.
         */
        public String getCustomer(){
            String result ="";
            if(shipment.getName1()!=null){
                result += shipment.getName1();
            }
            if(shipment.getName2()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getName2();
            }
            if(shipment.getCountry()!=null){
                result += ((result.length()>0)?"\n":"") + shipment.getCountry();
            }
            if(shipment.getZIP()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getZIP();
            }
            if(shipment.getTown()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getTown();
            }
            return result;
        }

        /**
         * This getter and getExtInfo2 give the layout an empty string instead of null.
         */
        public String getNote(){
            return (shipment.getNote()!=null) ? shipment.getNote() : "";
        }

        public String getExtInfo2(){
            return (shipment.getExtInfo2()!=null) ? shipment.getExtInfo2() : "";
        }

    }

    /**
     * Behaves like ViewModelNagel, except that it shows TempMin in place of the two pallet
     * getters.
     */
    public static class ViewModelLc {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;
        private final Context context;

        public ViewModelLc(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates, Context context) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
            this.context = context;
        }

        public String getNve() {
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : "-";
        }

        /**
         * Same addship substitution rule as ViewModelNagel.getProductName, including the need for
         * a non-null Context.
         */
        public String getProductName() {
            if(context!=null && "addship".equals(this.shipment.getProductName())) {
                if(this.shipment.getSendungNr1().endsWith("_bc_" + this.shipment.getProductBarcode())) {
                    return context.getResources().getString(R.string.lc_added_shipment_label);
                }
            }
            return this.shipment.getProductName();
        }

        /**
         * Returns only the TempMin value, unchanged, under the temp-range name the layout binds
         * to.
         */
        public String getTempRange() {
            return shipment.getTempMin();
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public int getStatusTextColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if (state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            } else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }

        /**
         * Same address layout and separator rules as ViewModelNagel.getCustomer.
         */
        public String getCustomer(){
            String result ="";
            if(shipment.getName1()!=null){
                result += shipment.getName1();
            }
            if(shipment.getName2()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getName2();
            }
            if(shipment.getCountry()!=null){
                result += ((result.length()>0)?"\n":"") + shipment.getCountry();
            }
            if(shipment.getZIP()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getZIP();
            }
            if(shipment.getTown()!=null){
                result += ((result.length()>0)?" ":"") + shipment.getTown();
            }
            return result;
        }

        public String getNote(){
            return (shipment.getNote()!=null) ? shipment.getNote() : "";
        }

        public String getExtInfo2(){
            return (shipment.getExtInfo2()!=null) ? shipment.getExtInfo2() : "";
        }

    }

    /**
     * Row model without a Context and without getStatusTextColor, so a layout bound to it can take
     * its status coloring only from getStatusColor.
     */
    public static class ViewModelHm {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;

        public ViewModelHm(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        public String getNve() {
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : "-";
        }

        /**
         * Unlike ViewModel, ViewModelNagel, ViewModelLc and ViewModelFT, this getter turns a null
         * product name into an empty string.
         */
        public String getProductName() {
            return (this.shipment.getProductName()!=null) ? this.shipment.getProductName() : "";
        }

        /**
         * Same UI-state to color mapping as ViewModel, with the alarm color for a missing state.
         */
        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }

        public String getNote(){
            return (shipment.getNote()!=null) ? shipment.getNote() : "";
        }

        /**
         * Joins pallet count and pallet type with a space only when both are present; for example,
         * 3 and X give 3 X. If either is null the cell is empty rather than showing half of the
         * pair.
         */
        public String getLHMInfo(){
            if(shipment.getNumberPallets()!=null && shipment.getPalletType()!=null) {
                return shipment.getNumberPallets() + " " + shipment.getPalletType();
            }
            return "";
        }
    }

    /**
     * Like ViewModelHm but without getNote, and it fills the product-name slot from ExtInfo2.
     */
    public static class ViewModelBo {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;

        public ViewModelBo(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        public String getNve() {
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : "-";
        }

        /**
         * Shows ExtInfo2 in the product-name slot, turning null into an empty string.
         */
        public String getProductName() {
            return (this.shipment.getExtInfo2()!=null) ? this.shipment.getExtInfo2() : "";
        }

        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }

        /**
         * Same both-or-nothing pairing rule as ViewModelHm.getLHMInfo.
         */
        public String getLHMInfo(){
            if(shipment.getNumberPallets()!=null && shipment.getPalletType()!=null) {
                return shipment.getNumberPallets() + " " + shipment.getPalletType();
            }
            return "";
        }
    }

    /**
     * Row model whose first column falls back from barcode to customer name, and whose position
     * column shows the product unit instead of the note used by ViewModel.
     */
    public static class ViewModelFT {
        private final Shipment shipment;
        private final ShipmentStates possibleStates;
        private final ShipmentsAdapter.Listener listener;

        public ViewModelFT(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        /**
         * Returns the first of barcode and Name1 that StringUtils.isEmpty does not judge empty,
         * else a dash. For example, an empty barcode and Name1 A give A.
         */
        public String getNveOrCustomer() {
            if(!StringUtils.isEmpty(this.shipment.getProductBarcode())){
                return this.shipment.getProductBarcode();
            }
            else if(!StringUtils.isEmpty(this.shipment.getName1())){
                return this.shipment.getName1();
            }
            else {
                return "-";
            }
        }

        public String getProductName() {
            return this.shipment.getProductName();
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state!=null && state.getStringResId()!=0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public int getStatusTextColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if (state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            } else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        /**
         * Same color mapping as getStatusTextColor, kept so the indicator and the text can bind
         * separately.
         */
        public int getStatusColor() {
            int color;
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 1:
                        color = eu.ralvara.app.R.color.content_ok;
                        break;
                    case 0:
                        color = eu.ralvara.app.R.color.content_darkgrey;
                        break;
                    default:
                        color = eu.ralvara.app.R.color.content_alarm;
                }
            }
            else {
                color = eu.ralvara.app.R.color.content_alarm;
            }
            return color;
        }

        public String getPosition() {
            return this.shipment.getProductUnit();
        }

        public String getConsignment() {
            return this.shipment.getShipmentRef01();
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(this.shipment.getUniqueId());
            }
        }
    }
}
