/*
 * Flat serializable record of a stop's customer. The constructor fills the consignment data, the
 * address, the names and three references. The stop id, the connected stop id, the connected
 * customer's id, item number and order id, and both maximum position numbers are set afterwards
 * through setters. Until their setters run, those String fields are null and the two int fields
 * are 0, so 0 cannot be told apart from a value that was never set. Getters return stored values
 * unchanged; nothing is derived or validated.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Customer of a stop (consignment address and references) and the customer it is connected to.
 */
public class Customer implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Set only through its setter, never by the constructor.
     */
    private String connStopUniqueId;
    private String connectedCustomerConsItemNo;
    private String connectedCustomerConsOrderId;
    private String connectedCustomerId;
    /**
     * An int that stays 0 until set, the same as maxAufPosNr.
     */
    private int connectedMaxAufPosNr;
    private String consignmentItemNo;
    private String consignmentName;
    private String consignmentOrderId;
    private String consignmentUniqueId;
    private String country;
    private String customerRef02;
    private int maxAufPosNr;
    private String name1;
    private String name2;
    /**
     * Null until setStopUniqueId is called.
     */
    private String stopUniqueId;
    private String streetAndNumber;
    private String town;
    private String zip;
    private String customerRef01;
    private String customerRef03;

    /**
     * All thirteen parameters are Strings, and their order differs from the field order
     * (customerRef02 comes before customerRef01, and name2 comes last). A call with two arguments
     * swapped still compiles, so callers must match arguments to parameters by name.
     */
    public Customer(String consignmentName, String consignmentUniqueId, String consignmentItemNo,
                    String consignmentOrderId, String streetAndNumber, String customerRef02, String customerRef01,
                    String name1, String customerRef03, String country, String zip, String town, String name2)
    {
        this.consignmentName = consignmentName;
        this.consignmentUniqueId = consignmentUniqueId;
        this.consignmentItemNo = consignmentItemNo;
        this.consignmentOrderId = consignmentOrderId;
        this.streetAndNumber = streetAndNumber;
        this.customerRef02 = customerRef02;
        this.customerRef01 = customerRef01;
        this.name1 = name1;
        this.customerRef03 = customerRef03;
        this.country = country;
        this.zip = zip;
        this.town = town;
        this.name2 = name2;
    }

    public String getConnStopUniqueId()
    {
        return connStopUniqueId;
    }

    public void setConnStopUniqueId(String connStopUniqueId)
    {
        this.connStopUniqueId = connStopUniqueId;
    }

    public String getConnectedCustomerConsItemNo()
    {
        return connectedCustomerConsItemNo;
    }

    public void setConnectedCustomerConsItemNo(String connectedCustomerConsItemNo)
    {
        this.connectedCustomerConsItemNo = connectedCustomerConsItemNo;
    }

    public String getConnectedCustomerConsOrderId()
    {
        return connectedCustomerConsOrderId;
    }

    public void setConnectedCustomerConsOrderId(String connectedCustomerConsOrderId)
    {
        this.connectedCustomerConsOrderId = connectedCustomerConsOrderId;
    }

    public String getConnectedCustomerId()
    {
        return connectedCustomerId;
    }

    public void setConnectedCustomerId(String connectedCustomerId)
    {
        this.connectedCustomerId = connectedCustomerId;
    }

    public int getConnectedMaxAufPosNr()
    {
        return connectedMaxAufPosNr;
    }

    public void setConnectedMaxAufPosNr(int connectedMaxAufPosNr)
    {
        this.connectedMaxAufPosNr = connectedMaxAufPosNr;
    }

    public String getConsignmentItemNo()
    {
        return consignmentItemNo;
    }

    public String getConsignmentName()
    {
        return consignmentName;
    }

    public String getConsignmentOrderId()
    {
        return consignmentOrderId;
    }

    public String getConsignmentUniqueId()
    {
        return consignmentUniqueId;
    }

    public String getCountry()
    {
        return country;
    }

    public String getCustomerRef02()
    {
        return customerRef02;
    }

    public int getMaxAufPosNr()
    {
        return maxAufPosNr;
    }

    public void setMaxAufPosNr(int maxAufPosNr)
    {
        this.maxAufPosNr = maxAufPosNr;
    }

    public String getName1()
    {
        return name1;
    }

    public String getName2()
    {
        return name2;
    }

    public String getStopUniqueId()
    {
        return stopUniqueId;
    }

    public void setStopUniqueId(String stopUniqueId)
    {
        this.stopUniqueId = stopUniqueId;
    }

    public String getStreetAndNumber()
    {
        return streetAndNumber;
    }

    public String getTown()
    {
        return town;
    }

    public String getZip()
    {
        return zip;
    }
}
