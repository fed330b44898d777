/*
 * Stores one checklist entry for a driver task and turns it into a ChecklistItem. Every
 * constructor funnels into init, which decides where the answer lives: the two dropdown types hand
 * the initial value and resource ids to a DropdownChecklistItemHelper, and all other types keep a
 * plain string. setValue, reset and the getters branch on valueType the same way. createCLI then
 * assembles the final item from the title, the description, the value, the ref id and the group
 * id.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;

import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;

/**
 * Holds one checklist entry as resource ids (or as title and description text) plus its current
 * answer, and builds the ChecklistItem from it. DROPDOWN and DROPDOWN_ADVANCED keep their answer
 * in the dropdown helper; all other types keep it in value.
 */
public class ChecklistItemWrapper {
	/**
	 * Copied onto every created ChecklistItem; constructors without a groupId parameter leave it
	 * at 0.
	 */
	public int groupId = 0;
	public String id;
	public int resIdTitle = 0;
	public int resIdDescription = 0;
	/**
	 * Stays null for the two dropdown types, whose answer lives in dclih; for BOOLEAN it holds raw
	 * text, where only the exact string "true" counts as yes.
	 */
	private String value;
	/**
	 * Passed unchanged to ChecklistItem.createInstance; reset clears it to null for every type.
	 */
	private String value2;
	public ChecklistItem.ValueType valueType;
	public boolean compulsory;
	
	/**
	 * Created only for DROPDOWN and DROPDOWN_ADVANCED, so it is null for every other type and is
	 * only used behind a check of valueType.
	 */
	private DropdownChecklistItemHelper dclih;
	
	/**
	 * May be null, since the text-title constructor passes none; getters then fall back to the raw
	 * value or the title text.
	 */
	private Context mContext = null;
	
	private String mPictureRefId = null; // Wird benutzt fuer PICTURE, SIGNATURE und LECLERC_VEHICLE_NR

	private String mTitle = null; // title and description given as text, not as resource ids
	private String mDescription = null;

	public ChecklistItemWrapper(int groupId, String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, int[] valueResIds, 
			Context context) {
		
		init(groupId, id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIds, context, null, null);
	}
	
	public ChecklistItemWrapper(int groupId, String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, int[] valueResIds, 
			Context context, String pictureRefId) {
		
		init(groupId, id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIds, context, pictureRefId, null);
	}
	
	public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, Context context) {

		init(0, id, resIdTitle, resIdDescription, valueType, value, compulsory, null, context, null, null);
	}
	
	public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, Context context, String pictureRefId) {
	
		init(0, id, resIdTitle, resIdDescription, valueType, value, compulsory, null, context, pictureRefId, null);
	}	

	public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, int[] valueResIds, 
			Context context) {
		
		init(0, id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIds, context, null, null);
	}
	
	public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, int[] valueResIds, 
			Context context, String pictureRefId) {
		
		init(0, id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIds, context, pictureRefId, null);
	}

    /**
     * No Context is kept, so a BOOLEAN answer is read back raw. mTitle and mDescription are set
     * after init, which leaves them untouched.
     */
    public ChecklistItemWrapper(String id, String title, String description,
            ChecklistItem.ValueType valueType, String value, boolean compulsory, String value2) {
        init(0, id, 0, 0, valueType, value, compulsory, null, null, null, value2);
        mTitle = title;
        mDescription = description;
    }
	
	private void init(int groupId, String id, int resIdTitle, int resIdDescription,
			ChecklistItem.ValueType valueType, String value, boolean compulsory, int[] valueResIds, 
			Context context, String pictureRefId, String value2) {
		
		
		this.groupId = groupId;
		
		this.id = id;

		this.resIdTitle = resIdTitle;
		this.resIdDescription = resIdDescription;
		this.valueType = valueType;
		
		mContext = context;
		
		// The incoming value goes to the helper together with valueResIds, and value is nulled so
		// the answer is held in only one place.
		if (this.valueType == ChecklistItem.ValueType.DROPDOWN ||
				this.valueType == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
			dclih = new DropdownChecklistItemHelper(value, valueResIds);
			this.value = null;
		} else if (valueResIds != null && mContext != null) {
			this.value = mContext.getString(valueResIds[0]);
		} else {
			this.value = value;
		}

		this.compulsory = compulsory;

		// Ref ids passed for other types are dropped here; createCLI sets a ref id only for the
		// same three types.
		if (this.valueType == ChecklistItem.ValueType.PICTURE ||
				this.valueType == ChecklistItem.ValueType.SIGNATURE ||
				this.valueType == ChecklistItem.ValueType.LECLERC_VEHICLE_NR) {
			mPictureRefId = pictureRefId;
		}
		
		this.value2 = value2;
	}
	
	/**
	 * Includes the description in the title.
	 */
	public ChecklistItem createCLI(int pos) {
		return createCLI(pos, true);
	}

	/**
	 * The title comes first from resIdTitle (which needs a Context), then from the title text,
	 * else the placeholder. The description is joined after an HTML line break only when
	 * descFromCheckListItemWrapper is true; for example, title "Papers OK" and description "Check
	 * licence" give "Papers OK<br>Check licence", and with the flag false the title stays "Papers
	 * OK".
	 */
	public ChecklistItem createCLI(int pos, boolean descFromCheckListItemWrapper) {
		String title;
		if (resIdTitle != 0 && mContext != null) {
			title = mContext.getString(resIdTitle);
		} else if (mTitle != null) {
			title = mTitle;
		} else {
			// Without a title resource or a Context, and without a title text, this fixed text
			// becomes the title.
			title = "_.~-=:TODO:=-~._";
		}
		if (resIdDescription != 0 && mContext != null && descFromCheckListItemWrapper) {
			title = title + "<br>" + mContext.getString(resIdDescription);
		} else if (mDescription != null && descFromCheckListItemWrapper) {
			title = title + "<br>" + mDescription;
		}
		// getCLIValue supplies the value here, not getValue, so a BOOLEAN item carries the raw
		// "true"/"false" text instead of the localized yes/no.
		ChecklistItem cli = ChecklistItem.createInstance(id, pos, title, valueType, getCLIValue(), compulsory, value2);
		if (valueType == ChecklistItem.ValueType.PICTURE ||
				valueType == ChecklistItem.ValueType.SIGNATURE ||
				valueType == ChecklistItem.ValueType.LECLERC_VEHICLE_NR) {
			cli.setRefId(mPictureRefId);
		}
		cli.setGroupId(groupId);
		return cli;
	}
	
	/**
	 * Returns the answer to a starting state for each type: BOOLEAN goes to "false", dropdowns
	 * reset through the helper, and all others get an empty string, not null. The picture ref id
	 * is kept.
	 */
	public void reset() {
		if (valueType == ChecklistItem.ValueType.BOOLEAN) {
			value = "false";
		} else  if(valueType == ChecklistItem.ValueType.DROPDOWN ||
                valueType == ChecklistItem.ValueType.DROPDOWN_ADVANCED ) {
			dclih.reset();
		} else {
			value = "";
		}
        value2 = null;
	}

    public void setNewPictureRefId(String newRefId) {
        mPictureRefId = newRefId;
    }

	public void setValue(String value) {

        // Dropdown types hand the raw value and the Context to the helper's updateSelectedItem;
        // other types store it verbatim.
        if(valueType == ChecklistItem.ValueType.DROPDOWN ||
                valueType == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {

            dclih.updateSelectedItem(value, mContext);
        } else {
            this.value = value;
        }
	}
	
	/**
	 * Returns the display form of the answer, which can differ from the value createCLI sends.
	 */
	public String getValue() {

		switch (valueType) {

			case DROPDOWN:
			case DROPDOWN_ADVANCED:
				return dclih.getSelectedItemValue(mContext);


			case BOOLEAN:
				if (mContext != null) {
					// The comparison is case-sensitive: anything but exactly "true", including
					// null, shows as the localized no.
					return mContext.getString("true".equals(value) ? R.string.yes : R.string.no);
				} else {
					// Without a Context the raw text is returned, with null read as "false".
					return value != null ? value : "false";
				}
			default:
				return value;
		}
	}

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue2() {
        return value2;
    }

	/**
	 * Dropdown types serialize through the helper's createChecklistValue; other types send the
	 * stored text as it is.
	 */
	private String getCLIValue() {

        if (valueType == ChecklistItem.ValueType.DROPDOWN ||
				valueType == ChecklistItem.ValueType.DROPDOWN_ADVANCED ) {
        	return dclih.createChecklistValue(mContext);
        } else {
            return value;
        }
	}

	/**
	 * With a Context present, the title always comes from resIdTitle, ahead of any title text;
	 * unlike createCLI, this never appends the description.
	 */
	public String getTitle() {
		if (mContext != null) {
			return mContext.getString(resIdTitle);
		} else if (mTitle != null) {
			return mTitle;
		} else {
			return "_.~-=:TODO:=-~._";
		}
	}
	
	/**
	 * Gives the helper's selected id for dropdowns, the yes/no resource for BOOLEAN, and null for
	 * all other types.
	 */
	public Integer getValueResId() {
		switch (valueType) {

			case DROPDOWN:
			case DROPDOWN_ADVANCED:
				return dclih.getSelectedItemResId();

			case BOOLEAN:
				if (mContext != null) {
					return "true".equals(value) ? R.string.yes : R.string.no;
				} else {
					return "true".equals(value) ? R.string.yes : R.string.no;
				}
			default:
				return null;
		}
	}

	/**
	 * null marks a non-BOOLEAN item; otherwise the result is true only for the exact text "true".
	 */
	public Boolean getBooleanValue() {
		if (valueType == ChecklistItem.ValueType.BOOLEAN) {
			return "true".equals(value) ? true : false;
		} else {
			return null;
		}
	}

    public String getRefId() {
        return mPictureRefId;
    }

	public ChecklistItem.ValueType getValueType() {
		return valueType;
	}
}
