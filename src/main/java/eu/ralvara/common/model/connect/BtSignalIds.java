package eu.ralvara.common.model.connect;

import java.io.Serializable;

/**
 * Address of one OBU signal: group id and signal id. Two ids are equal when both bytes are equal,
 * so they serve as map keys.
 */
public class BtSignalIds implements Serializable
{
    private static final long serialVersionUID = 1L;

    public byte groupId;
    public byte signalId;

    public BtSignalIds(byte groupId, byte signalId)
    {
        this.groupId = groupId;
        this.signalId = signalId;
    }

    public BtSignalIds getCopy()
    {
        return new BtSignalIds(groupId, signalId);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof BtSignalIds))
            return false;
        BtSignalIds other = (BtSignalIds) o;
        return groupId == other.groupId && signalId == other.signalId;
    }

    @Override
    public int hashCode()
    {
        return ((groupId & 0xFF) << 8) | (signalId & 0xFF);
    }
}
