/*
 * Serializable alert record with an id, a numeric type, a message, a picture link, a critical flag
 * and an optional chamber number, plus a factory that builds sample alerts.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.UUID;

public class Alert implements Serializable {
    private static final long serialVersionUID = 9;

    private String uniqueId;
    /**
     * The type codes that createDummy knows are 1 to 7 and 99.
     */
    private int type;
    private String message;
    private String pictureUrl;
    private boolean critical;
    private Integer chamber;

    /**
     * Builds an alert with a fresh random UUID; critical stays false and chamber stays null.
     */
    public static Alert createDummy(int type, String pictureUrl){
        Alert alert = new Alert();
        alert.setUniqueId(UUID.randomUUID().toString());
        alert.setType(type);
        alert.setPictureUrl(pictureUrl);
        // The type picks a fixed German message. Types 3 and 4 share the same text, and any type
        // not listed here, such as 0 or 8, leaves the message null.
        switch (type){
            case 99: alert.setMessage("Dummy Alert");break;
            case 1: alert.setMessage("Glühkerzen oder Einlassluftheizung überprüfen (TK15)");break;
            case 2: alert.setMessage("Bremsdruck zu tief");break;
            case 3: alert.setMessage("Reifentemperatur zu hoch. Bitte überprüfen.");break;
            case 4: alert.setMessage("Reifentemperatur zu hoch. Bitte überprüfen.");break;
            case 5: alert.setMessage("Türe offen!");break;
            case 6: alert.setMessage("Sofort Diesel nachfüllen!");break;
            case 7: alert.setMessage("Restdicke ungenügend");break;
        }
        return alert;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public Integer getChamber() {
        return chamber;
    }

    public void setChamber(Integer chamber) {
        this.chamber = chamber;
    }
}
