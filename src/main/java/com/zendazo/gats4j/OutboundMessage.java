/*
 * Holds what is needed to send one outbound message: addressing (device, pool, sender selector),
 * the content bytes and their type, reply requirements, validity timestamps and optional position
 * data. It is a plain serializable bean, and Mt2Pdu reads its getters to fill the PDU units. Both
 * constructors set the same defaults. The second constructor also fills in identity and content
 * and sets a two-day reply window.
 */
package com.zendazo.gats4j;

import java.io.Serializable;

public class OutboundMessage implements Serializable {

    public static final long serialVersionUID = 1L;

    private String senderSelector;

    public String getSenderSelector() {
        return senderSelector;
    }

    /**
     * Only the exact value "ETFS-NG-OUT" is kept; any other string, or null, stores null.
     */
    public void setSenderSelector(String senderSelector) {
        if (senderSelector != null && senderSelector.equals("ETFS-NG-OUT")) {
            this.senderSelector = senderSelector;
        } else {
            this.senderSelector = null;
        }
    }

    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private long timestamp;
    private long timestampDelivery;
    private int poolId;

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    private String comment = "";
    private long timestampStart;
    private long timestampEnd;

    public String getComment() {
        return comment;
    }

    public void setComment(String _comment) {
        comment = _comment;
    }

    /**
     * Mt2Pdu hands this value to TimeUnit.setUTCTime, which reads it as epoch milliseconds, unlike
     * the reply expiry times that the second constructor sets in seconds.
     */
    public long getTimestampStart() {
        return timestampStart;
    }

    public void setTimestampStart(long timestamp) {
        timestampStart = timestamp;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public void setTimestampEnd(long timestamp) {
        timestampEnd = timestamp;
    }

    private CommunicationChannel communicationChannel = CommunicationChannel.IP;

    public CommunicationChannel getCommunicationChannel() {
        return communicationChannel;
    }
    public void setCommunicationChannel(CommunicationChannel _channel) {
        communicationChannel = _channel;
    }

    private MessageFormat messageFormat = MessageFormat.GATS;

    public MessageFormat getMessageFormat() {
        return messageFormat;
    }
    public void setMessageFormat(MessageFormat _msgFormat) {
        messageFormat = _msgFormat;
    }


    private long sessionId;
    public long getSessionId() { return sessionId; }
    public void setSessionId(long _id) { sessionId = _id; }


    private boolean compress;

    public boolean isCompress() {
        return compress;
    }
    public void setCompress(boolean _compress) { compress = _compress; }

    /**
     * setMessageContent resets contentSize to the array length, or to 0 for null. setContentSize
     * changes only the count, which Mt2Pdu uses as the number of content bytes to copy.
     */
    private int contentSize;
    public int getContentSize() { return contentSize; }
    public void setContentSize(int _size) { contentSize = _size; }


    private byte[] messageContent;

    public byte[] getMessageContent() {
        return messageContent;
    }
    public void setMessageContent(byte[] _c) {
        messageContent = _c;
        if (_c != null) { contentSize = _c.length; }
        else { contentSize = 0; }
    }
    private int contentType;

    public int getContentType() {
        return contentType;
    }
    public void setContentType(int _d) { contentType = _d; }

    /**
     * Mt2Pdu unboxes this Boolean when it builds unit 1, so it must not be null at that point;
     * both constructors start it at false.
     */
    private Boolean update;

    public Boolean getUpdate() {
        return update;
    }
    public void setUpdate(Boolean _d) { update = _d; }

    private int macro;

    public int getMacro() {
        return macro;
    }
    public void setMacro(int _d) { macro = _d; }


    private int status;

    public int getStatus() {
        return status;
    }
    public void setStatus(int _d) { status = _d; }


    private String statusText;

    public String getStatusText() {
        return statusText;
    }
    public void setStatusText(String _d) { statusText = _d; }


    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long _d) { timestamp = _d; }


    // required replies
    private int numberOfRequiredReplies;
    public int getNumberOfRequiredReplies() { return numberOfRequiredReplies; }
    public void setNumberOfRequiredReplies(int _d) { numberOfRequiredReplies=_d; }


    /**
     * Indexed by reply slot. Mt2Pdu reads indices 0 to 14, so an array passed to setReplyTypes
     * needs at least 15 entries.
     */
    private boolean[] replyTypes;
    public boolean[] getReplyTypes() { return replyTypes; }
    public void setReplyTypes(boolean[] _d) { replyTypes=_d; }

    public long getTimestampDelivery() {
        return timestampDelivery;
    }

    public void setTimestampDelivery(long _timestampDelivery) {
        timestampDelivery = _timestampDelivery;
    }

    private long timestampExpiration;
    public long getTimestampExpiration() { return timestampExpiration; }
    public void setTimestampExpiration(long _d) { timestampExpiration = _d; }


    private long timestampFirstReplyExpires;
    public long getTimestampFirstReplyExpires() { return timestampFirstReplyExpires; }
    public void setTimestampFirstReplyExpires(long _t) { timestampFirstReplyExpires = _t; }

    private long timestampLastReplyExpires;
    public long getTimestampLastReplyExpires() { return timestampLastReplyExpires; }
    public void setTimestampLastReplyExpires(long _t) { timestampLastReplyExpires = _t; }


    private Integer orderId;
	public Integer getOrderId() {
		return orderId;
	}
	/**
	 * A null order id is stored as 0, so getOrderId returns null only when nothing has assigned
	 * the field, as after the no-arg constructor.
	 */
	public void setOrderId(Integer orderId) {
        if(orderId == null){
            this.orderId = 0;
        }else {
            this.orderId = orderId;
        }
	}


    // LBS-stuff
    private long positionTimestamp;
    public long getPositionTimestamp() {
        return positionTimestamp;
    }
    public void setPositionTimestamp(long _d) { positionTimestamp = _d; }


    private double positionLat;
    public double getPositionLat() {
        return positionLat;
    }
    public void setPositionLat(double _d) { positionLat = _d; }


    private double positionLon;
    public double getPositionLon() {
        return positionLon;
    }
    public void setPositionLon(double _d) { positionLon = _d; }


    // Initialization
    public OutboundMessage() {
        compress = false;
        contentType = 2;
        update = false;
        macro = 0;
        status = 0;
        statusText = "";
        numberOfRequiredReplies = 0;
        // Fifteen slots match the 15 acknowledge types that Mt2Pdu copies.
        replyTypes = new boolean[15];
        timestampFirstReplyExpires = 0;
        timestampLastReplyExpires = 0;
        poolId = 1;
        positionTimestamp = 0;
        positionLat = 0.0;
        positionLon = 0.0;
    }

    public OutboundMessage(String deviceId, long orderId, long sessionId, int macro, byte[] _content) {
        compress = false;
        contentType = 2;
        update = false;
        this.macro = 0;
        status = 0;
        statusText = "";
        numberOfRequiredReplies = 0;
        replyTypes = new boolean[15];
        timestampFirstReplyExpires = 0;
        timestampLastReplyExpires = 0;
        poolId = 1;
        positionTimestamp = 0;
        positionLat = 0.0;
        positionLon = 0.0;

        this.deviceId = deviceId;
        // Casting long to int keeps only the low 32 bits, so 4294967297 becomes 1 and 2147483648
        // becomes -2147483648.
        this.orderId = (int)orderId;
        this.sessionId = sessionId;
        comment = "";

        compress = false;
        this.messageContent = _content;
        if (_content != null){
            contentSize = _content.length;
        }else{
            contentSize = 0;
        }
        // Assigned last, so the default reset of macro above does not overwrite the argument.
        this.macro = macro;

        // Both reply expiry times are set in epoch seconds, 86400*2 = 172800 seconds (two days)
        // after construction; the no-arg constructor leaves them at 0.
        setTimestampFirstReplyExpires(System.currentTimeMillis()/1000 + 86400*2);
        setTimestampLastReplyExpires(System.currentTimeMillis()/1000 + 86400*2);
    }

}
