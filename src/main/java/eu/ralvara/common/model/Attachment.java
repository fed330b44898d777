/*
 * Describes an attachment by a reference id, a display name and a payload URL, with an optional
 * kind and file format. Every field except the name is final. Both constructors pass the name
 * through setName, so the length cap applies from creation on.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Defines an attachment with a name and an url containing the payload
 */

@SuppressWarnings("serial")
public class Attachment implements Serializable {

    public static enum attachmentType {
        photo,
        signature,
        document
    }
    
    public static enum attachmentFileType {
        jpg,
        png,
        pdf
    }
    
    private final String refid;
    private String name;
    private final String url;
    private final attachmentType type;
    private final attachmentFileType fileType;


    /**
     * Short form: type and fileType stay null, so callers of getType and getFileType must handle
     * null.
     */
    public Attachment(String refid, String name, String url) {
        this.refid = refid;
        // Limit name to default MAX_LEN_ATTACHMENT_NAME for now...
        setName(name);
        this.url = url;
        this.type = null;
        this.fileType = null;
    }
    
    public Attachment(String refid, String name, String url, attachmentType type, attachmentFileType fileType) {
        this.refid = refid;
        // Limit name to default MAX_LEN_ATTACHMENT_NAME for now...
        setName(name);
        this.url = url;
        this.type = type;
        this.fileType = fileType;
    }
    
    public String getRefId() {
        return refid;
    }

    public String getName() {
        return name;
    }
    
    
    public void setName(String name) {
        // Limit name to default MAX_LEN_ATTACHMENT_NAME for now...
        if ((name != null) && (name.length() > Message.MAX_LEN_ATTACHMENT_NAME)) {
            this.name = name.substring(0, Message.MAX_LEN_ATTACHMENT_NAME);
        } else {
            this.name = name;
        }
    }

    public String getUrl() {
        return url;
    }
    
    
    public attachmentType getType(){
        return type;
    }

    public attachmentFileType getFileType(){
        return fileType;
    }

}
