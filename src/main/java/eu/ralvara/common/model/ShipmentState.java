package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * One state a shipment of a type (Shipment.SHIPMENT_TYPE_*) can take: the state code the backend
 * knows (real state), how the UI shows it (0 open, 1 ok, 2 error), its text and its place in
 * lists.
 */
public class ShipmentState implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int shipmentType;
    private final int realState;
    private final int uiState;
    private final int stringResId;
    private final int sortOrder;

    public ShipmentState(int shipmentType, int realState, int uiState, int stringResId, int sortOrder)
    {
        this.shipmentType = shipmentType;
        this.realState = realState;
        this.uiState = uiState;
        this.stringResId = stringResId;
        this.sortOrder = sortOrder;
    }

    public int getShipmentType()
    {
        return shipmentType;
    }

    public int getRealState()
    {
        return realState;
    }

    public int getUiState()
    {
        return uiState;
    }

    public int getStringResId()
    {
        return stringResId;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }
}
