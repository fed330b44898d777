package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;

import java.util.List;

/**
 * Hilfsklasse für Items, die eine Dropdown-Auswahl darstellen. Liest einen String mit dem Format "value1,value2*,value3" ein
 * und liest ihn im selben Format wieder (value2 ist dann selektiert).
 *
 */
public class DropdownChecklistItemHelper {
	/**
	 * Index into values, or into resIdsValues when resource ids are in use. Both are expected to
	 * line up position by position.
	 */
	private int selectedItem = 0;
	private List<String> values;
	private String initialValues;
	private int resIdsValues[] = null;

	/***
	 * Gets string separated by commas. Marks selected item with character &#42; (Asterisk)
	 * @param s String of string values separated by commas.
	 */
	public DropdownChecklistItemHelper(String s) {
		init(s, null);
	}

	/***
	 * Gets string separated by commas. Marks selected item with character &#42; (Asterisk)
	 * @param s String of string values separated by commas.
	 */
	public DropdownChecklistItemHelper(String s, int resIds[]) {
		init(s, resIds);
	}

	/**
	 * inits item helper with initial string of values (format for example is "on,off,unknown*") and resource ids
	 * @param initialValuesp list of values given in a string and separated by commas (Format: Default1,Default2,Default3*)
	 * @param resIds array of resource ids to be displayed
	 */
	private void init(String initialValuesp, int resIds[]) {
		initialValues = initialValuesp;
		resIdsValues = resIds;
		reset();
	}

	/**
	 * Reset Helper to initial state.
	 */
	public void reset() {
		selectedItem = 0;
		values = StringUtils.splitAtChar(initialValues, ',', 0);
		// Only the first item ending in "*" is taken as selected; the loop returns at once, so
		// later stars stay in their values. set() replaces an element without changing the list's
		// size. For example, "on,off*,unknown" gives [on, off, unknown] with selectedItem 1.
		for (String item:values) {
			if (item.endsWith("*")) { // entferne Stern von ausgewähltem Element
				values.set(selectedItem, item.substring(0,item.length()-1));
				return;
			}
			++selectedItem;
		}
		selectedItem = 0;
	}

	/**
	 * Creates CheckList conform (format for example is "AA,BB*,CC")string of values and marks selected.
	 * Returns returns string constructed from resource texts using supplied context or string value. 
	 * @param ctx Context. If null supplied, raw values are used to read text strings from. Else localized texts are used.
	 * @return checklist conform string of values (ie. "AA,BB*,CC")
	 */
	public String createChecklistValue(Context ctx) {
		int i;
		String returnValue = "";
		
		// Raw values are used whenever there are no resource ids or no context. Otherwise the
		// resource texts are listed, and their count, not values.size(), decides the length.
		if (resIdsValues == null || ctx == null) {
		for (i=0; i<values.size(); /*auto-increment at end of loop*/) {
			returnValue += values.get(i);
			if (i == selectedItem) {
				returnValue += "*";
			}
			// The index is increased before the comma test so no comma trails the last item. [AA,
			// BB, CC] with selection 1 gives "AA,BB*,CC"; an empty list gives "".
			++i;
			if (i < values.size()) {
				returnValue += ",";
			}
		}
	}
		else { // use resIds
			for (i=0; i<resIdsValues.length; /*auto-increment at end of loop*/) {
				returnValue += ctx.getString(resIdsValues[i]);
				if (i == selectedItem) {
					returnValue += "*";
				}
				++i;
				if (i < resIdsValues.length) {
					returnValue += ",";
				}
			}
		}
		return returnValue;
	}

	/**
	 * Selects item whose text/value is equal to the value string. The text/value is looked up in resIds array,
	 * if the resource id array was submitted and a context was supplied (ctx != null).
	 * @param value Value to select.
	 * @param ctx supply Context to lookup resource texts. Can be null. 
	 */
	public void updateSelectedItem(String value, Context ctx ) {
		int i;
		if (resIdsValues == null || ctx == null) {
			// There is no break, so with duplicate texts the last match wins. If nothing matches,
			// the previous selection is kept.
			for (i=0; i<values.size(); ++i) {
				if (values.get(i).equals(value)) {
					selectedItem = i;
				}
			}
		}
		else { // use resIds
			for (i=0; i<resIdsValues.length; ++i) {
				if (ctx.getString(resIdsValues[i]).equals(value)) {
					selectedItem = i;
				}
			}
		}
	}

	/**
	 * Returns text belonging to selected item (either from string values or, if resIds are there, from Context ctx).
	 * @param ctx supply Context to lookup resource texts. Can be null.
	 * @return text of selected item
	 */
	public String getSelectedItemValue(Context ctx) {
		if (resIdsValues == null || ctx == null) {
			return values.get(selectedItem);
		} else { // use resIds
			return ctx.getString(resIdsValues[selectedItem]);
		}
	}

	/**
	 * Returns resId of postion of selected item.
	 * @return resource id of selected item
	 */
	public Integer getSelectedItemResId() {
		// This depends only on whether resource ids were supplied; no context is needed.
		if (resIdsValues == null ) {
			return null;
	} else { // use resIds
			return resIdsValues[selectedItem];
		}
	}
}
