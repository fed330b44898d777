/*
 * Shows a task's checklist items in ascending sort order, each with a layout and view holder
 * picked by the item's value type. getItemViewType maps the value type to an int code, and
 * onCreateViewHolder inflates the layout and builds the holder for that code. onBindViewHolder
 * sets the separator, then passes the item, the enabled flag and a focus flag to the holder's
 * onBind. Holders report edits through the shared OnValuesChangedListener and keep a reference to
 * this adapter. The barcode holder uses that reference to store which item and text view started a
 * scan.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.Collections;
import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. They only need to be distinct and to match between getItemViewType and
     * onCreateViewHolder; SET_TIME is used the same way as the TYPE_ codes.
     */
    private static final int TYPE_OTHER = 0;
    private static final int TYPE_ACTUAL_QUANTITY = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_DOUBLE = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_DROPDOWN = 5;
    private static final int TYPE_BARCODE = 6;
    private static final int TYPE_PHOTO = 7;
    private static final int TYPE_SIGNATURE = 8;
    private static final int TYPE_DATE_TIME = 9;
    private static final int TYPE_LHM_UP_DWN = 10;
    private static final int TYPE_STRING_ML = 11;
    private static final int TYPE_LECLERC_VEHICLE_NR = 12;
    private static final int TYPE_DATE_PICKER = 13;
    private static final int TYPE_DATE_TIME_PICKER = 14;
    private static final int SET_TIME = 15;
    private static final int TYPE_DROPDOWN_ADVANCED = 16;
    private static final int TYPE_TEXT_VIEW = 17;
    private static final int TYPE_DATE_PICKER_FUTURE = 18;
    private static final int TYPE_STRING_ADVANCED = 19;


    /**
     * When true, dropdown items use the narrow layout. Only TYPE_DROPDOWN reads it.
     */
    private boolean bForceNarrowLayout;
    private List<ChecklistItem> mChecklistItems;
    /**
     * Unique id of the item whose holder is bound with focused=true; if it is null, no item gets
     * focus.
     */
    private String mFocusedChecklistItemId;
    private OnValuesChangedListener mListener;
    private Task mTask;
    private boolean mEnabled;
    /**
     * Written by ChecklistItemBarcodeViewHolder when a scan starts, together with the text view
     * below, so the scan result can be matched to its item and view.
     */
    public ChecklistItem mChecklistItemThatRequestedTheBarcode; // TODO Dirty Hack! Think about a beter way to set this value and get it when the barcode is scanned
    public TextView mTextViewThatRequestedTheBarcode;

    /**
     * The caller's list is sorted in place, so the caller sees the new order too. A null list is
     * kept as is and gives zero rows.
     */
    public ChecklistAdapter(Task task, List<ChecklistItem> checklistItems, boolean enabled, OnValuesChangedListener valuesChangedListener, String focusedChecklistItemId, boolean  bForceNarrowLayout) {
        this.bForceNarrowLayout = bForceNarrowLayout;
        mChecklistItems = checklistItems;
        mTask = task;
        mFocusedChecklistItemId = focusedChecklistItemId;
        mEnabled = enabled;
        if (mChecklistItems != null) {


            // A null sort order counts as 0, so orders 2, null, 1 become null, 1, 2.
            // Collections.sort is stable, so items with equal orders keep their given order.
            Collections.sort(mChecklistItems, (first, second) -> {
                int firstSortOrder = first.getSortOrder() == null ? 0 : first.getSortOrder();
                int secondSortOrder = second.getSortOrder() == null ? 0 : second.getSortOrder();
                return firstSortOrder - secondSortOrder;
            });
        }
        mListener = valuesChangedListener;
    }

    /**
     * onValueUpdated returns a boolean; the checkbox holder sends its onValuesChanged and
     * onValueChanged calls only when it returns true.
     */
    public interface OnValuesChangedListener {
        void onValueChanged(ChecklistItem checklistItem, String value);
        void onValuesChanged();
        void on2ValuesChanged(ChecklistItem checklistItem, String value1, String value2);
        boolean onValueUpdated(ChecklistItem checklistItem, String value);
        void onValueChanged(ChecklistItem checklistItem, String value, boolean bFromEditText);
    }

    /**
     * Any value type not listed here falls to TYPE_OTHER and is shown with the checkbox holder.
     */
    @Override
    public int getItemViewType(int position) {
        final ChecklistItem ci = mChecklistItems.get(position);

        switch(ci.getValueType()) {
            case QUANTITY_ACTUAL:
                return TYPE_ACTUAL_QUANTITY;

            case INTEGER:
                return TYPE_INTEGER;

            case DOUBLE:
                return TYPE_DOUBLE;

            case STRING:
                return TYPE_STRING;

            case STRING_ADVANCED:
                return TYPE_STRING_ADVANCED;

            case STRING_ML:
                return TYPE_STRING_ML;

            case DROPDOWN:
                return TYPE_DROPDOWN;

            case DROPDOWN_ADVANCED:
                return TYPE_DROPDOWN_ADVANCED;

            case BARCODE:
                return TYPE_BARCODE;

            case PICTURE:
                return TYPE_PHOTO;

            case SIGNATURE:
                return TYPE_SIGNATURE;

            case DATE_TIME:
                return TYPE_DATE_TIME;

            case LHM_UP_DWN:
                return TYPE_LHM_UP_DWN;

            case LECLERC_VEHICLE_NR:
                return TYPE_LECLERC_VEHICLE_NR;

            case DATE_PICKER:
                return TYPE_DATE_PICKER;

            case DATE_TIME_PICKER:
                return TYPE_DATE_TIME_PICKER;

            case SET_TIME:
                return SET_TIME;

            case TEXT_VIEW:
                return TYPE_TEXT_VIEW;

            case DATE_PICKER_FUTURE:
                return TYPE_DATE_PICKER_FUTURE;

            default:
                return TYPE_OTHER;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Application.getInstance().getDriver();
        RecyclerView.ViewHolder viewHolder;

        switch(viewType) {
            case TYPE_ACTUAL_QUANTITY:
                viewHolder = new ChecklistItemActualQuantityViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_actual_quantity, parent, false), mListener, this);
                break;

            // These four types share one edit-text layout and holder. The last argument is false
            // here and true only for TYPE_STRING_ADVANCED.
            case TYPE_INTEGER:
            case TYPE_DOUBLE:
            case TYPE_STRING:
            case TYPE_STRING_ML:
                viewHolder = new ChecklistItemEditTextViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_edittext, parent, false), mListener, this, false);
                break;

            case TYPE_STRING_ADVANCED:
                viewHolder = new ChecklistItemEditTextViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_edittext_advanced, parent, false), mListener, this, true);
                break;

            // Both layouts are bound by the same holder class; only the inflated layout differs.
            case TYPE_DROPDOWN:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(bForceNarrowLayout ? R.layout.item_checklist_dropdown_narrow : R.layout.item_checklist_dropdown, parent, false);
                viewHolder = new ChecklistItemDropdownViewHolder(view, mListener, this);
                break;

            case TYPE_DROPDOWN_ADVANCED:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_dropdown_advanced, parent, false);
                viewHolder = new ChecklistItemDropdownAdvancedViewHolder(v, mListener, this);
                break;

            case TYPE_BARCODE:
                viewHolder = new ChecklistItemBarcodeViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_barcode, parent, false), mListener, this);
                break;

            case TYPE_SIGNATURE:
                viewHolder = new ChecklistItemSignatureViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_signature, parent, false), mListener, this);
                break;

            // DATE_TIME items get the same plain edit-text layout and holder as the string and
            // number types.
            case TYPE_DATE_TIME:
                viewHolder = new ChecklistItemEditTextViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_edittext, parent, false), mListener, this, false);
                break;

            case TYPE_LHM_UP_DWN:
                viewHolder = new ChecklistItemLhmUpDwnViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_lhm, parent, false), mListener, this);
                break;

            case TYPE_LECLERC_VEHICLE_NR:
                viewHolder = new ChecklistItemLeclercVehicleNrViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_editvehicle_nr, parent, false), mListener, this);
                break;

            case TYPE_DATE_PICKER:
                viewHolder = new ChecklistItemDatePickerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_datepicker, parent, false), mListener, this, false);
                break;

            case TYPE_DATE_TIME_PICKER:
                viewHolder = new ChecklistItemDateTimePickerViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_datetimepicker, parent, false), mListener, this);
                break;

            case SET_TIME:
                viewHolder = new ChecklistItemSetTimeViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_settime, parent, false), mListener, this);
                break;

            case TYPE_TEXT_VIEW:
                viewHolder = new ChecklistItemTextViewViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_textview, parent, false), mListener, this);
                break;

            // Uses the same layout and holder class as TYPE_DATE_PICKER; only the last constructor
            // argument differs, true here and false there.
            case TYPE_DATE_PICKER_FUTURE:
                View vDatePickerFuture = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_datepicker, parent, false);
                viewHolder = new ChecklistItemDatePickerViewHolder(vDatePickerFuture, mListener, this, true);
                break;
            case TYPE_PHOTO:
                viewHolder = new ChecklistItemPhotoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_photo, parent, false), mListener, this);
                break;

            case TYPE_OTHER:
                viewHolder = new ChecklistItemCheckboxViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_other, parent, false), mListener, this);
                break;

            // getItemViewType returns only codes that have a case above, so a null holder comes
            // back only for a code outside that set.
            default:
                viewHolder = null;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ChecklistItem ci = mChecklistItems.get(position);
        // Row 0 compares against itself, while row 3 compares against row 2; the helper picks the
        // separator's visibility from the item and the one before it.
        int prevIdx = position > 0 ? position - 1 : 0;
        final ChecklistItem prev = mChecklistItems.get(prevIdx);
        // The cast needs every holder built in onCreateViewHolder to extend
        // ChecklistItemViewHolder.
        ChecklistItemViewHolder viewHolder = (ChecklistItemViewHolder)holder;

        // The separator view is looked up by id in the base class and is null in layouts that lack
        // it, so only rows that have one get its visibility set.
        if (viewHolder.cli_separator != null) {
            viewHolder.cli_separator.setVisibility(ChecklistItemHelper.getSeparatorVisibility(ci, prev));
        }
        // getUniqueId must not be null, since equals is called on it; a null
        // mFocusedChecklistItemId simply makes every comparison false.
        viewHolder.onBind(ci, mEnabled, ci.getUniqueId().equals(mFocusedChecklistItemId));
        // The row view gets the same enabled flag as the holder's own controls.
        holder.itemView.setEnabled(mEnabled);
    }

    @Override
    public int getItemCount() {
        if (mChecklistItems == null) return 0;
        return mChecklistItems.size();
    }

    /*
    * Base class for all ChecklistItem-ViewHolders
    */
    public static abstract class ChecklistItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared by every item holder: the listener for reporting edits, the optional separator,
         * and the adapter, which the barcode holder writes back into.
         */
        protected OnValuesChangedListener mListener;
        protected View cli_separator;
        protected ChecklistAdapter mAdapter;

        public abstract void onBind(ChecklistItem checklistItem, boolean enabled, boolean focused);

        public ChecklistItemViewHolder(View itemView, OnValuesChangedListener listener, ChecklistAdapter adapter) {
            super(itemView);
            mListener = listener;
            mAdapter = adapter;
            cli_separator = itemView.findViewById(R.id.cli_separator);
        }
    }
}
