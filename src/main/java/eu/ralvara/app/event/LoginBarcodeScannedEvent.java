package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a code scanned on the login screen.
 */
public class LoginBarcodeScannedEvent {

    private final String barcode;

    public LoginBarcodeScannedEvent(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
