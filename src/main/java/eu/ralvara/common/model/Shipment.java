/*
 * Carries one shipment's data between the service and the UI as a Java-serialized bean: address,
 * product, quantity, references, temperature limits and ids of a connected shipment and stop.
 * Nearly every field has a plain getter and setter that store values unchanged. The info link and
 * its label are written together by one two-argument setter. The int type field is matched against
 * the three constants declared at the top, and the view type is an enum nested in this class.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * One shipment of a stop or consignment: type (loading/unloading), state, product, quantity,
 * address and references.
 */
public class Shipment implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * These are codes for the type field: 0 none, 1 loading, 2 unloading. Since type is a plain
     * int, a new shipment starts at 0, which is SHIPMENT_TYPE_NONE.
     */
    public static final int SHIPMENT_TYPE_LOADING = 1;
    public static final int SHIPMENT_TYPE_NONE = 0;
    public static final int SHIPMENT_TYPE_UNLOADING = 2;
    /**
     * These three ids are independent text values; nothing in this class keeps them consistent
     * with each other.
     */
    private String connectedShipmentDbId;
    private String connectedShipmentId;
    private String connectedStopId;
    private String country;
    /**
     * Null until a view type is set, because no default is assigned.
     */
    private Shipment.CustomerShipmentType customerShipmentType;
    private String deliveryNoteNumber;
    private String extInfo;
    private String extInfo2;
    private String infoLink;
    private String infoLinkLabel;
    private String name1;
    private String name2;
    private String note;
    /**
     * The pallet count is kept as text, not a number, so it holds whatever string it is given;
     * tempMin and tempMax are text in the same way.
     */
    private String numberPallets;
    private String packageItem;
    private String palletType;
    private String productBarcode;
    private String productName;
    private String productUnit;
    /**
     * Quantity is a boxed Double, so null means no quantity was given, unlike status and type,
     * which default to 0.
     */
    private Double quantity;
    private String sendungNr1;
    private String shipmentRef01;
    private String shipmentRef02;
    private int status;
    private String streetAndNumber;
    private String tempMax;
    private String tempMin;
    private String town;
    private int type;
    private String uniqueId;
    /**
     * uniqueId and uniqueIdDb are two separate ids with their own accessors, and setting one never
     * changes the other.
     */
    private String uniqueIdDb;
    private String zIP;
    /**
     * This is a plain int, 0 until setPositionsNr is called.
     */
    private int positionsNr;

    /**
     * Link to further information and the label to show for it.
     */
    public void setInfoLink(String infoLink, String infoLinkLabel)
    {
        // Both values are replaced together, so passing null for the label clears it even when
        // only the link changes.
        this.infoLink = infoLink;
        this.infoLinkLabel = infoLinkLabel;
    }

    public String getConnectedShipmentDbId()
    {
        return connectedShipmentDbId;
    }

    public void setConnectedShipmentDbId(String connectedShipmentDbId)
    {
        this.connectedShipmentDbId = connectedShipmentDbId;
    }

    public String getConnectedShipmentId()
    {
        return connectedShipmentId;
    }

    public void setConnectedShipmentId(String connectedShipmentId)
    {
        this.connectedShipmentId = connectedShipmentId;
    }

    public String getConnectedStopId()
    {
        return connectedStopId;
    }

    public void setConnectedStopId(String connectedStopId)
    {
        this.connectedStopId = connectedStopId;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public Shipment.CustomerShipmentType getCustomerShipmentType()
    {
        return customerShipmentType;
    }

    public void setCustomerShipmentType(Shipment.CustomerShipmentType customerShipmentType)
    {
        this.customerShipmentType = customerShipmentType;
    }

    public String getDeliveryNoteNumber()
    {
        return deliveryNoteNumber;
    }

    public void setDeliveryNoteNumber(String deliveryNoteNumber)
    {
        this.deliveryNoteNumber = deliveryNoteNumber;
    }

    public String getExtInfo()
    {
        return extInfo;
    }

    public void setExtInfo(String extInfo)
    {
        this.extInfo = extInfo;
    }

    public String getExtInfo2()
    {
        return extInfo2;
    }

    public void setExtInfo2(String extInfo2)
    {
        this.extInfo2 = extInfo2;
    }

    public String getInfoLink()
    {
        return infoLink;
    }

    public String getInfoLinkLabel()
    {
        return infoLinkLabel;
    }

    public String getName1()
    {
        return name1;
    }

    public void setName1(String name1)
    {
        this.name1 = name1;
    }

    public String getName2()
    {
        return name2;
    }

    public void setName2(String name2)
    {
        this.name2 = name2;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getNumberPallets()
    {
        return numberPallets;
    }

    public void setNumberPallets(String numberPallets)
    {
        this.numberPallets = numberPallets;
    }

    public String getPackageItem()
    {
        return packageItem;
    }

    public void setPackageItem(String packageItem)
    {
        this.packageItem = packageItem;
    }

    public String getPalletType()
    {
        return palletType;
    }

    public void setPalletType(String palletType)
    {
        this.palletType = palletType;
    }

    public String getProductBarcode()
    {
        return productBarcode;
    }

    public void setProductBarcode(String productBarcode)
    {
        this.productBarcode = productBarcode;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public String getProductUnit()
    {
        return productUnit;
    }

    public void setProductUnit(String productUnit)
    {
        this.productUnit = productUnit;
    }

    /**
     * Returns null when no quantity was set; unboxing that into a double throws
     * NullPointerException.
     */
    public Double getQuantity()
    {
        return quantity;
    }

    public void setQuantity(Double quantity)
    {
        this.quantity = quantity;
    }

    public String getSendungNr1()
    {
        return sendungNr1;
    }

    public void setSendungNr1(String sendungNr1)
    {
        this.sendungNr1 = sendungNr1;
    }

    public String getShipmentRef01()
    {
        return shipmentRef01;
    }

    public void setShipmentRef01(String shipmentRef01)
    {
        this.shipmentRef01 = shipmentRef01;
    }

    public String getShipmentRef02()
    {
        return shipmentRef02;
    }

    public void setShipmentRef02(String shipmentRef02)
    {
        this.shipmentRef02 = shipmentRef02;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Stores any int unchecked; this class defines no status constants.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getStreetAndNumber()
    {
        return streetAndNumber;
    }

    public void setStreetAndNumber(String streetAndNumber)
    {
        this.streetAndNumber = streetAndNumber;
    }

    public String getTempMax()
    {
        return tempMax;
    }

    public void setTempMax(String tempMax)
    {
        this.tempMax = tempMax;
    }

    public String getTempMin()
    {
        return tempMin;
    }

    public void setTempMin(String tempMin)
    {
        this.tempMin = tempMin;
    }

    public String getTown()
    {
        return town;
    }

    public void setTown(String town)
    {
        this.town = town;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Accepts any int, although only 0, 1 and 2 match the constants above.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getUniqueIdDb()
    {
        return uniqueIdDb;
    }

    public void setUniqueIdDb(String uniqueIdDb)
    {
        this.uniqueIdDb = uniqueIdDb;
    }

    public String getZIP()
    {
        return zIP;
    }

    /**
     * Stores the postcode as text, so leading zeros and letters are kept.
     */
    public void setZIP(String zIP)
    {
        this.zIP = zIP;
    }

    public void setPositionsNr(int positionsNr)
    {
        this.positionsNr = positionsNr;
    }

    /**
     * Enum constants are serialized by name, so renaming or removing one breaks reading shipments
     * written with it.
     */
    public enum CustomerShipmentType
    {
        VIEW_TYPE_BODE, VIEW_TYPE_FRIEDSPED, VIEW_TYPE_FRIGOTRANS, VIEW_TYPE_HARTMANN,
        VIEW_TYPE_LECLERC_SCAN, VIEW_TYPE_NA, VIEW_TYPE_NAGEL
    }
}
