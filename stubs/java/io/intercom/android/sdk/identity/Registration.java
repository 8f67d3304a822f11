/*
 * Stand-in for Intercom's user registration (no registry serves the SDK).
 */
package io.intercom.android.sdk.identity;

public final class Registration {
    private String userId;
    private String email;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    public String toString() {
        return "Registration{" + userId + ", " + email + "}";
    }
}
