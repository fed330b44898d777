package eu.ralvara.common.helper;

import eu.ralvara.common.model.Message;

import java.util.List;

/**
 * Collects messages that the user marked for deletion until the deletion is sent or undone.
 */
public interface IMessageDeletable
{
    void markMessageForDeletion(Message message);

    int getNumberOfMessagesToDelete();

    /**
     * The message list as it was before any message was marked (for undo).
     */
    List<Message> getMessageList();

    List<String> getUniqueMessageIdsOfMessagesToDelete();
}
