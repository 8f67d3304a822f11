/*
 * Stand-in for the Intercom messenger (no registry serves it): it reaches no server, has no
 * unread conversations, and opening the messenger only logs.
 */
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;

public final class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();

    public enum Visibility { GONE, VISIBLE }

    private Intercom() {
    }

    public static Intercom client() {
        return INSTANCE;
    }

    /**
     * Ignored here; the real Intercom shows or hides its launcher.
     */
    public void setLauncherVisibility(Visibility visibility) {
    }

    public int getUnreadConversationCount() {
        return 0;
    }

    public void displayMessenger() {
        Log.i(TAG, "messenger opened");
    }

    /**
     * Kept but never notified; the real SDK calls onCountUpdate when the unread count changes.
     */
    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.i(TAG, "identified user " + registration);
    }

    public void registerUnidentifiedUser() {
        Log.i(TAG, "unidentified user");
    }

    public void updateUser(UserAttributes attributes) {
        Log.i(TAG, "user " + attributes);
    }

    public void reset() {
        Log.i(TAG, "reset");
    }
}
