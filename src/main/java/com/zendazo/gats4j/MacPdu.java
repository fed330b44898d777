package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Base of every GATS PDU: the MAC level fields that a transport PDU carries in its header
 * (application id, context number, initiative and mailbox flag).
 */
public abstract class MacPdu {

    protected short applicationId;
    protected short contextNumber;
    protected boolean initiativeFlag;
    protected boolean mailboxFlag;

    public abstract ArrayList<Short> getHeader();

    public abstract short getApplicationId();

    public abstract void setApplicationId(short aId);

    public abstract short getContextNumber();

    public abstract void setContextNumber(short cntxt);

    public abstract void setInitiativeFlag(boolean iFlag);

    public abstract void setMailboxFlag(boolean mbxFlag);

    public abstract int getType();
}
