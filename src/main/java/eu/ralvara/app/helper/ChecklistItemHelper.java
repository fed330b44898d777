/*
 * Reads and writes checklist item values. A dropdown value is a comma-separated option list in
 * which a trailing '*' marks the selected option, and an LHM_UP_DWN item carries a second value.
 * setChecklistItemValue moves that marker and reports whether anything changed, and
 * areAllCompulsoryItemsValid checks a whole list for completeness. The other methods find an item
 * by id suffix, give the selected dropdown index and decide a group separator's visibility.
 */
package eu.ralvara.app.helper;

import android.text.TextUtils;
import android.view.View;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;
import java.util.List;

import static eu.ralvara.common.helper.Common.nonNullIterable;

public final class ChecklistItemHelper {

    /**
     * Returns true only when a stored value differs from its old one; a null item returns false
     * and nothing is written.
     */
    public static boolean setChecklistItemValue(ChecklistItem ci, String nValue, String nValue2 ) {
        boolean changed;

        if (ci != null) {
            String oValue = ci.getValue();
            String oValue2 = ci.getValue2();

            Trace.d("CLIH", "setChecklistItemValue: nV:" + nValue + " nV2:" + nValue2 + " oV:" + oValue + " oV2:" + oValue2);

            switch (ci.getValueType()) {
                case DROPDOWN:
                case DROPDOWN_ADVANCED:
                    // only for DD the "*" is allowed as indication of a selection
                    if (nValue != null && nValue.endsWith("*")) {
                        Trace.d("CLIH", "setChecklistItemValue: newvalue is already selected -> no change!");

                        nValue = oValue;
                    } else {
                        // Rebuilds the option list: every star is stripped and the option equal to
                        // nValue gets one. For example, old "a*,b,c" with nValue "b" gives
                        // "a,b*,c". An nValue that matches no option leaves none selected, and
                        // duplicate matching options are all starred.
                        List<String> oldValues = StringUtils.splitAtChar(oValue, ',', 0);
                        List<String> newValues = new ArrayList<>(oldValues.size());

                        for (String s : oldValues) {
                            if (s.endsWith("*")) {
                                // remove selection
                                s = s.substring(0, s.length() - 1);
                            }
                            if (s.equals(nValue)) {
                                // set new selection
                                s += "*";
                            }
                            newValues.add(s);
                        }
                        // assemble the new values
                        nValue = TextUtils.join(",", newValues);
                    }

                    ci.setValue(nValue);
                    changed = StringUtils.isDifferent(oValue, nValue);
                    break;
                case LHM_UP_DWN:
                    ci.setValue(nValue);
                    ci.setValue2(nValue2);
                    // A change in either of the two values counts as a change.
                    changed = StringUtils.isDifferent(oValue, nValue) || StringUtils.isDifferent(oValue2, nValue2);
                    break;
                default:
                    ci.setValue(nValue);
                    changed = StringUtils.isDifferent(oValue, nValue);
                    break;
            }
        } else {
            // item is null, exit here
            Trace.d("CLIH", "setChecklistItemValue: nV:" + nValue + " nV2:" + nValue2 + " item is NULL!!!1one");
            return false;
        }

        return changed;
    }

    /**
     * A null or empty list passes. Otherwise the first compulsory item that fails ends the scan
     * with false; items that are not compulsory are not checked.
     */
    public static boolean areAllCompulsoryItemsValid(ArrayList<ChecklistItem> list) {
        if(list != null && list.size() > 0) {
            for (ChecklistItem item : nonNullIterable(list)) {
                if (item.isCompulsory() && !isCompulsoryItemValid(item)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean isCompulsoryItemValid(ChecklistItem item) {

        //compulsory item cannot have empty value
        if(TextUtils.isEmpty(item.getValue())
            //compulsory item cannot be false
                || "false".equalsIgnoreCase(item.getValue())) {
            return false;
        }

        if((item.getValueType() == ChecklistItem.ValueType.DROPDOWN
                || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED)) {

            if (!isDropdownChecklistItemValid(item.getValue())) {
                return false;
            }
        }

        if(item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
            if(!isLhmChecklistItemValid(item.getValue(), item.getValue2())) {
                return false;
            }
        }


        return true;
    }

    private static boolean isDropdownChecklistItemValid(String value) {
        return value.indexOf('*') > value.indexOf(','); //compulsory item cannot have dropdown without selected value
    }

    /**
     * Both values of an LHM item must be non-empty; their contents are not compared.
     */
    private static boolean isLhmChecklistItemValid(String upMinimum, String belowMaximum) {
        return !TextUtils.isEmpty(upMinimum) && !TextUtils.isEmpty(belowMaximum);
    }

    /**
     * Returns the first item whose unique id ends with idSuffix, or null when the list is null or
     * empty or has no match.
     */
    public static ChecklistItem getItemFromList(ArrayList<ChecklistItem> items, String idSuffix) {
        if(items != null && items.size() > 0) {
            for(ChecklistItem item : nonNullIterable(items)) {
                if (item.getUniqueId().endsWith(idSuffix)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Zero-based position of the first starred option, e.g. "a,b*,c" gives 1. Returns -1 for a
     * null item, an item that is not a dropdown, or no selection.
     */
    public static int getSelectedItemIdxFromDropdown(ChecklistItem item) {
        String indexedValue;
        int index;

        if(item != null
                && (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED)) {

            indexedValue = item.getValue();
            List<String> indexedValues = StringUtils.splitAtChar(indexedValue, ',', 0);
            index=0;
            for (String current : indexedValues) {
                if (current.endsWith("*")) {
                    return index;
                }
                index ++;
            }
        }

        return -1;
    }

    public static int getSeparatorVisibility(ChecklistItem thisItem, ChecklistItem otherItem) {
        // No separator when thisItem has group id 0 or shares otherItem's group; it shows only
        // when thisItem's non-zero group differs from otherItem's.
        if(thisItem.getGroupId() == 0 || thisItem.getGroupId() == otherItem.getGroupId()) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

}
