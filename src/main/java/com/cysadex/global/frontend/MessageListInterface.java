package com.cysadex.global.frontend;

/**
 * A message list that is told whether a mailbox's messages are on screen.
 */
public interface MessageListInterface
{
    void setVisibleMailbox(long mailboxId, int messageType, boolean visible);
}
