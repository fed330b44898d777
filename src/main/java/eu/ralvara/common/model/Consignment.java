/*
 * Serializable value object for one consignment. The id and reference data come from the
 * constructor, while the shipment list and the highest position number are added later through
 * setters. The list is stored and returned as the same reference, so changes a caller makes to it
 * show through.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * Consignment of a stop: its shipments, reference data and highest position number.
 */
public class Consignment implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String consRefData;
    /**
     * Stays 0 until setMaxPosNr is called, because the constructor does not set it.
     */
    private int maxPosNr;
    private List<Shipment> shipments;
    /**
     * Has no setter, so it is fixed once the object is constructed.
     */
    private String uniqueId;

    public Consignment(String uniqueId, String consRefData)
    {
        this.uniqueId = uniqueId;
        this.consRefData = consRefData;
    }

    public String getConsRefData()
    {
        return consRefData;
    }

    public void setConsRefData(String consRefData)
    {
        this.consRefData = consRefData;
    }

    public int getMaxPosNr()
    {
        return maxPosNr;
    }

    public void setMaxPosNr(int maxPosNr)
    {
        this.maxPosNr = maxPosNr;
    }

    public List<Shipment> getShipments()
    {
        return shipments;
    }

    public void setShipments(List<Shipment> shipments)
    {
        this.shipments = shipments;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }
}
