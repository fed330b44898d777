package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * One entry of the driver's recent events (message, job, alarm or system notification): when it
 * happened, its type, the text, whether it is highlighted (new), and the item number and state of
 * a job.
 */
public class HistoryItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Date dateTime;
    private final int type;
    private final String content;
    private final boolean highlight;
    private final String itemNo;
    private final String state;

    public HistoryItem(Date dateTime, int type, String content, boolean highlight, String itemNo, String state)
    {
        this.dateTime = dateTime;
        this.type = type;
        this.content = content;
        this.highlight = highlight;
        this.itemNo = itemNo;
        this.state = state;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public int getType()
    {
        return type;
    }

    public String getContent()
    {
        return content;
    }

    public boolean isHighlight()
    {
        return highlight;
    }

    /**
     * Newest first; items without a date come last.
     */
    public static class DateComparator implements Comparator<HistoryItem>, Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(HistoryItem a, HistoryItem b)
        {
            if (a.dateTime == null)
                return b.dateTime == null ? 0 : 1;
            if (b.dateTime == null)
                return -1;
            return b.dateTime.compareTo(a.dateTime);
        }
    }
}
