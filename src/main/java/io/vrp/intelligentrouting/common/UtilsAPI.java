/*
 * Builds the request headers and Volley retry policy for API calls, taking the session token and
 * object id from the current Parse user.
 */
package io.vrp.intelligentrouting.common;

import com.android.volley.DefaultRetryPolicy;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class UtilsAPI {
    public static Map<String, String> getHeader(String apiName) {
        Map<String, String> params = new HashMap<>();
        if (apiName != null) {
            params.put("X-VRPS-API-Name", apiName);
        }
        // Headers are added only for values that are present, so a missing token or object id
        // leaves its header out.
        if (ParseUser.getCurrentUser().getSessionToken() != null) {
            params.put("X-VRPS-Token", ParseUser.getCurrentUser().getSessionToken());
        }
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            params.put("X-VRPS-ACL", ParseUser.getCurrentUser().getObjectId());
        }
        return params;
    }

    public static DefaultRetryPolicy getRetryPolicy() {
        // Sets a 50,000 ms timeout with one retry. The multiplier of 1.0 keeps the retry at the
        // same timeout.
        return new DefaultRetryPolicy(50000, 1, 1.0f);
    }
}
