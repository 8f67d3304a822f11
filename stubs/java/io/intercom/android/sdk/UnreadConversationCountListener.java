/*
 * Stand-in for Intercom's unread count listener (no registry serves the SDK).
 */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}
