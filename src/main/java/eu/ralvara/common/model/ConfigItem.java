/*
 * Pairs an integer key with a boolean setting and an optional text value.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ConfigItem implements Serializable{

    private static final long serialVersionUID = 9L;
    private int key;
    private boolean value;
    private String textValue;


    /**
     * Leaves key 0, value false and textValue null.
     */
    public ConfigItem() {
    }

    public ConfigItem(int key, boolean value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Gives the same result as the two-argument constructor; textValue stays null, unlike
     * createInstance.
     */
    public static ConfigItem createDummy(int key, boolean value) {
        ConfigItem c = new ConfigItem();
        c.setKey(key);
        c.setValue(value);
        return c;
    }

    /**
     * The only factory that sets textValue, which may still be null.
     */
    public static ConfigItem createInstance(int key, boolean value, String textValue) {
        ConfigItem c = new ConfigItem();
        c.setKey(key);
        c.setValue(value);
        c.setTextValue(textValue);
        return c;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getTextValue() {
        return textValue;
    }
}
