package com.cysadex.im;

/**
 * A handle on one chat, given by the chat engine, through which meeting messages are sent back
 * to the party that sent an invitation.
 */
public interface ChatHolder {
}
