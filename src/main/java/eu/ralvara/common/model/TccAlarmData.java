package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * One alarm of a TCC alarm group; gson fills the subclass that its "type" names (temp, tpms, ebs,
 * coolunit).
 */
public class TccAlarmData implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String type;
    protected String timestamp;
}
