package com.parse;

/** Reaches Parse's package-private reset, so each test starts a new Parse client. */
public final class ParseTestSupport {
    private ParseTestSupport() {
    }

    public static void reset() {
        ParseUser.logOut();
        Parse.destroy();
    }
}
