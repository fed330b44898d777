/*
 * Holds the identity and latest sensor reading of one Bluetooth temperature device, and is
 * serializable so it can be passed between components. The constructor fixes the Bluetooth name
 * and address. updateNameData and the setters fill in asset name, licence plate and serial number,
 * and setData swaps in a whole reading at once. getCopy gives a snapshot whose reading arrays are
 * separate from this object's.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class BleLiveTempAsset implements Serializable {

    private String assetName = null;
    private String licPlate = null;
    private String serialno = null;
    private String btDeviceName;
    private String btAddress;
    private long timestampData = 0;
    // sensor munber (0=1, 1=2, 2=3, 3=4, 4=5 ...)
    private Double[] temperatures = new Double[8];
    // sensor munber (0=1, 1=2, 2=3, 3=4)
    private Integer[] humidity = new Integer[4];


    public BleLiveTempAsset(String btDeviceName, String btAddress, String serialno) {
        this.btDeviceName = btDeviceName;
        this.btAddress = btAddress;
        this.serialno = serialno;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setLicPlate(String licPlate) {
        this.licPlate = licPlate;
    }

    public void setSerialNo(String serialno) {
        this.serialno = serialno;
    }

    /**
     * Keeps the caller's arrays by reference, so later writes into them show up here; the arrays
     * may have any length, replacing the default sizes of 8 and 4.
     */
    public void setData(long dataDate, Double[] temperatures, Integer[] humidity) {
        this.temperatures = temperatures;
        this.humidity = humidity;
        this.timestampData = dataDate;
    }

    public void updateNameData(String nameData)
    {
        // Needs a prefix letter plus at least one more character; null, empty or a lone letter
        // such as "A" leaves every field unchanged.
        if ( (nameData == null) || (nameData.length() <= 1) )
            return;
        // The first letter picks the field and the rest is stored, so "S" followed by text sets
        // serialno to that text; any other first letter is ignored.
        if ( nameData.startsWith("A"))
            assetName = nameData.substring(1);
        else if (nameData.startsWith("L"))
            licPlate = nameData.substring(1);
        else if (nameData.startsWith("S"))
            serialno = nameData.substring(1);
    }

    public String getBtDeviceName() {
        return btDeviceName;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getLicPlate() {
        return licPlate;
    }

    public String getSerialNo() {
        return serialno;
    }

    public long getTimestampData() {
        return timestampData;
    }

    public Double[] getTemperatures() { return temperatures; }

    public Integer[] getHumidity() { return humidity; }

    public BleLiveTempAsset getCopy() {

        BleLiveTempAsset copy = new BleLiveTempAsset(btDeviceName, btAddress, serialno);
        copy.setAssetName(assetName);
        copy.setLicPlate(licPlate);
        // Clones both arrays so the copy's readings are independent of later writes into this
        // object's arrays; both arrays must be non-null at this point.
        copy.setData(timestampData, temperatures.clone(), humidity.clone());
        return copy;
    }
}
