package io.vrp.intelligentrouting.common;

import android.content.Context;

import com.parse.ParseException;

import io.vrp.intelligentrouting.R;

public class ParseHelper {

    /**
     * A failed connection gets a localized message; any other exception shows its raw message,
     * which may be null. defaultMessage is returned only when ex is null.
     */
    public static String getFriendlyMessage(Context context, Exception ex, String defaultMessage) {
        String userFriendlyMessage = defaultMessage;
        if (ex != null) {
            if (ex instanceof ParseException) {
                ParseException parseEx = (ParseException) ex;
                switch (parseEx.getCode()) {
                    case ParseException.CONNECTION_FAILED:
                        userFriendlyMessage = context.getString(R.string.parse_error_100);
                        break;
                    default:
                        userFriendlyMessage = ex.getMessage();
                }
            } else {
                userFriendlyMessage = ex.getMessage();
            }
        }
        return userFriendlyMessage;
    }
}
