/*
 * Describes one device parameter by group and parameter id, its value type and a set of names.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.OBUParam;

import java.io.Serializable;

public class ParamSpec implements Serializable {


    public byte groupId;
    public byte paramId;
    public OBUParam.fv_type fvType;
    public String[] names;

    public ParamSpec(byte groupId, byte paramId, OBUParam.fv_type fvType, String[] names) {
        this.groupId = groupId;
        this.paramId = paramId;
        this.fvType = fvType;
        this.names = names;
    }

    /**
     * The copy refers to the same names array.
     */
    public ParamSpec getCopy() {
        return new ParamSpec(groupId, paramId, fvType, names);
    }

    /**
     * Packs the group id above the parameter id: group 3 with parameter 5 gives 3*256+5 = 773.
     */
    public long getLongId() {
        long id = 0;
        id = ((long) groupId)<<8;
        id = id + (long) paramId;
        return id;
    }

}
