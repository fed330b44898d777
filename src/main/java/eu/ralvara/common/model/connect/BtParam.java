/*
 * Holds one device parameter: its ids and name, the last value with its type byte, and a BLE
 * request context with an optional offset kept alongside. updateDataWithBleCtx stores the block
 * index before the data. clearData drops the value and type but keeps the ids, name and request
 * context.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;

public class BtParam implements Serializable {

    private BtSignalIds ids;
    private String name;
    private String value = null;
    private byte type = 0;
    private byte bleReqCtx = 0;
    private Integer bleReqOffset = null;

    public BtParam(BtSignalIds ids, String name) {
        this.ids = ids;
        this.name = name;
    }

    public BtParam(BtSignalIds ids, String name, String value, byte type) {
        this.ids = ids;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public void updateData(final String value, final byte type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The offset is not touched here; it is set separately through setBleReqOffset.
     */
    public void updateDataWithBleCtx(final String value, final byte type, byte bleBlockIndex) {
        this.bleReqCtx = bleBlockIndex;
        updateData(value, type);
    }

    public void clearData() {
        value = null;
        type = 0;
    }

    public BtSignalIds getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setBleReqCtx(byte bleReqCtx) {
        this.bleReqCtx = bleReqCtx;
    }

    public void setBleReqOffset(Integer bleReqOffset) {
        this.bleReqOffset = bleReqOffset;
    }

    public byte getBleReqCtx() {
        return this.bleReqCtx;
    }

    public Integer getBleReqOffset() {
        return this.bleReqOffset;
    }

    public byte getType() {
        return type;
    }

    /**
     * The copy gets copied ids, name, value and type; its request context and offset start at 0
     * and null.
     */
    public BtParam getCopy() {
        BtParam newParam = new BtParam((ids != null ? ids.getCopy() : null), name);
        newParam.updateData(this.value, this.type);
        return newParam;
    }

}
