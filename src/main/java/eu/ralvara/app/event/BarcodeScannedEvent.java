package eu.ralvara.app.event;

/**
 * Posted on the EventBus: one scanned barcode.
 */
public class BarcodeScannedEvent {

    private final String barcode;

    public BarcodeScannedEvent(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
