package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One chat message between driver and dispatcher, with its attachments. Type and state take the
 * values of the message store (type 1 chat, 3 with attachments; state 1 received, 10..12
 * initial, queued, sent, 99 failed), but a read message has state 4 (the store's 2), as the
 * screens mark it.
 */
public class Message implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Longest message text the driver can send. */
    public static final int MAX_TEXT_LENGTH = 1000;
    /** Most attachments one message may carry. */
    public static final int MAX_NUM_ATTACHMENTS = 5;
    /** Longest attachment name; longer names are cut. */
    public static final int MAX_LEN_ATTACHMENT_NAME = 64;

    private String uniqueId;
    private String sender;
    private String recipient;
    private int type;
    private int state;
    private Date createTime;
    private Date modificationTime;
    private Date readTime;
    private String content;
    private int orderId;
    private ArrayList<Attachment> attachments;

    public static Message createInstance(String uniqueId, String sender, String recipient, int type, int state,
                                         Date createTime, Date modificationTime, Date readTime, String content,
                                         int orderId)
    {
        Message message = new Message();
        message.uniqueId = uniqueId;
        message.sender = sender;
        message.recipient = recipient;
        message.type = type;
        message.state = state;
        message.createTime = createTime;
        message.modificationTime = modificationTime;
        message.readTime = readTime;
        message.content = content;
        message.orderId = orderId;
        return message;
    }

    /**
     * Cuts the text to MAX_TEXT_LENGTH characters; null stays null.
     */
    public static String limitMessageTextLength(String text)
    {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public String getSender()
    {
        return sender;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public int getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setAttachments(ArrayList<Attachment> attachments)
    {
        this.attachments = attachments;
    }
}
