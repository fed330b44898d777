/*
 * Holds a snapshot of the message list plus the messages marked so far. Marking only adds to the
 * second list and leaves the snapshot unchanged.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a copy of the message list shown when the first message was swiped away, and the messages
 * marked for deletion since then.
 */
public class MessageAdapterPositionHelper implements IMessageDeletable
{
    private final List<Message> mMessageList;
    private final List<Message> mMessagesToDelete = new ArrayList<>();

    public MessageAdapterPositionHelper(List<Message> messages)
    {
        // Copying means later changes to the caller's list do not reach the snapshot; a null list
        // gives an empty snapshot.
        mMessageList = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
    }

    @Override
    public void markMessageForDeletion(Message message)
    {
        // Null and already marked messages are skipped, with sameness decided by equals, so the
        // count is of distinct messages.
        if (message != null && !mMessagesToDelete.contains(message))
            mMessagesToDelete.add(message);
    }

    @Override
    public int getNumberOfMessagesToDelete()
    {
        return mMessagesToDelete.size();
    }

    @Override
    public List<Message> getMessageList()
    {
        // Returns the internal list itself, so any change a caller makes alters the snapshot.
        return mMessageList;
    }

    @Override
    public List<String> getUniqueMessageIdsOfMessagesToDelete()
    {
        // The ids come out in marking order.
        List<String> ids = new ArrayList<>();
        for (Message message : mMessagesToDelete)
            ids.add(message.getUniqueId());
        return ids;
    }
}
