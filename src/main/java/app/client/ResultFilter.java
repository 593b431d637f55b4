/*
 * Single test deciding whether a given ChatMessage is wanted.
 */
package app.client;

import message.ChatMessage;

public interface ResultFilter {
    boolean matches(ChatMessage msg);
}
