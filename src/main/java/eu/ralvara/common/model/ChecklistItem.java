/*
 * Models one checklist entry whose answer is stored as text whatever its value type, together with
 * a second text value, a compulsory flag, grouping, sort order and an entry limit. The static
 * factories build items in one call. The value type then decides how callers read the answer, and
 * getBooleanValue is the only accessor here that converts it.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ChecklistItem implements Serializable{

    public static enum ValueType {
        BOOLEAN, INTEGER, DOUBLE, STRING, STRING_ADVANCED, // <- 3 items for the same type
        QUANTITY_ACTUAL, // <- used for trip/delivery/ckl items shared between monitor and assist app to show a quantity without expected value
        DROPDOWN, DROPDOWN_ADVANCED, BARCODE, // <- 2 items for the same type
        PICTURE,  SIGNATURE, DATE_TIME, LHM_UP_DWN, STRING_ML,  LECLERC_VEHICLE_NR,  // <- 5 items for the same type
        DATE_PICKER, DATE_PICKER_FUTURE, DATE_TIME_PICKER, SET_TIME, // <- 4 items for the same date time picker
        TEXT_VIEW
    }

    /**
     * Changing this number makes previously serialized items unreadable by Java deserialization.
     */
    private static final long serialVersionUID = 9L;
    private String uniqueId;
    private int number;
    private String name;
    private ValueType valueType;
    private String value;
    private String value2;
    private boolean compulsory;
    /**
     * Boxed so that an item without a sort position can hold null.
     */
    private Integer sortOrder;
    private int iResIdDisabled = 0; // For required but not-requested Checklistitems, the resID of a text can be submitted if value should not be deactivated
    private int groupId;
    //Original getRefId for EnterValueActivity
    private String strRefId = null;

    /**
     * Stays 0 unless set, since neither factory sets it.
     */
    private int maxEntries = 0;


    /**
     * Delegates with iResIdDisabled 0, the same value the field has by default.
     */
    public static ChecklistItem createDummy(String id, int number, String name, ValueType valueType, String value, boolean compulsory) {
        return createDummy(id, number, name, valueType, value, compulsory, 0);
    }

    /**
     * Sets value2 but leaves iResIdDisabled at 0; sortOrder, groupId and maxEntries keep their
     * defaults, and refId is null.
     */
    public static ChecklistItem createInstance(String id, int number, String name, ValueType valueType, String value, boolean compulsory, String value2) {
        ChecklistItem i = new ChecklistItem();
        i.setUniqueId(id);
        i.setNumber(number);
        i.setName(name);
        i.setValueType(valueType);
        i.setValue(value);
        i.setValue2(value2);
        i.setCompulsory(compulsory);
        i.setRefId(null);
        return i;
    }

    /**
     * Unlike createInstance, this leaves value2 null and sets iResIdDisabled instead.
     */
    public static ChecklistItem createDummy(String id, int number, String name, ValueType valueType, String value, boolean compulsory, int iResIdDisabled) {
        ChecklistItem i = new ChecklistItem();
        i.setUniqueId(id);
        i.setNumber(number);
        i.setName(name);
        i.setValueType(valueType);
        i.setValue(value);
        i.setCompulsory(compulsory);
        i.setiResIdDisabled(iResIdDisabled);
        i.setRefId(null);
        return i;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for any non-BOOLEAN type. For BOOLEAN only the exact text "true" gives true, so
     * null, "TRUE" or "1" all give false.
     */
    public Boolean getBooleanValue() {
        if(valueType == ValueType.BOOLEAN) {
            return "true".equals(value) ? true : false;
        } else {
            return null;
        }
    }

    /**
     * The text is stored as given, with no check against the value type; a BOOLEAN item set to
     * "yes" reads back as false.
     */
    public void setValue(String value) {
        this.value = value;
    }


    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public void setCompulsory(boolean compulsory) {
        this.compulsory = compulsory;
    }

    public int getiResIdDisabled() { return iResIdDisabled; }

    public void setiResIdDisabled(int iResIdDisabled) { this.iResIdDisabled = iResIdDisabled; }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getRefId() { return strRefId; }

    public void setRefId(String refId) { strRefId = refId; }

    public int getMaxEntries() {
        return this.maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public int getGroupId() { return groupId; }

    public void setGroupId(int groupId) { this.groupId = groupId; }

}
