/*
 * Gives tests direct HTTP access to the local back end. call sends one request with the Parse
 * application id and master key headers and returns the response body as text. find, create,
 * update and pointer build Parse REST paths and JSON on top of call. signIn and invite use the
 * sign-in and team services on the same host, and invite first signs in as the seeded
 * administrator to get its team id and session token. outbox reads the mails the back end recorded
 * in a local file.
 */
package io.vrp.intelligentrouting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in back end as the tests see it: Parse's REST API with the master key. */
public final class Backend {
    public static final String BASE = "http://127.0.0.1:1337";
    private static final String PARSE = BASE + "/parse";

    private Backend() {
    }

    /**
     * A body is written only when one is given, so GET requests send none.
     */
    public static String call(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "intelligentrouting");
        c.setRequestProperty("X-Parse-Master-Key", "intelligentrouting-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream on error statuses, so for codes 400 and
        // above the body is read from the error stream and the caller receives the error JSON as
        // text.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Decoded as UTF-8, the same encoding the request body was written in.
        return out.toString("UTF-8");
    }

    /** The objects of a class that match a Parse where clause. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where clause is JSON, URL-encoded into the query string, and limit=1000 asks for up
        // to 1000 matches in one response.
        String url = PARSE + "/classes/" + className + "?limit=1000&where=" + URLEncoder.encode(where.toString(), "UTF-8");
        // Parse returns the matches under "results"; an error reply has no such key, so
        // getJSONArray throws a JSONException.
        return new JSONObject(call("GET", url, null)).getJSONArray("results");
    }

    public static JSONObject create(String className, JSONObject fields) throws Exception {
        // The returned reply is Parse's answer to the create, which carries the new objectId.
        return new JSONObject(call("POST", PARSE + "/classes/" + className, fields.toString()));
    }

    public static void update(String className, String id, JSONObject fields) throws Exception {
        call("PUT", PARSE + "/classes/" + className + "/" + id, fields.toString());
    }

    /** Signs in through the stand-in's sign-in service; answers the user's details with a session token. */
    public static JSONObject signIn(String user, String password) throws Exception {
        // The reply is parsed whatever its status, so a refused sign-in yields the error object
        // rather than an exception.
        return new JSONObject(call("POST", BASE + "/api/v1/auth/login_email_or_username",
                new JSONObject().put("email_or_username", user).put("password", password).toString()));
    }

    /** The seeded administrator invites an email to the team through the stand-in's team service. */
    public static void invite(String email) throws Exception {
        JSONObject admin = signIn("admin", "adminpass");
        // The team id comes from the administrator's sign-in reply, and its session token
        // authorises the request in the header below.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/v1/teams/" + admin.getString("teamId") + "/users/").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-VRPS-Token", admin.getString("sessionToken"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("email", email).toString().getBytes("UTF-8"));
        // Only status 200 counts as accepted; any other status fails the calling test.
        if (c.getResponseCode() != 200) {
            throw new AssertionError("invitation refused: " + c.getResponseCode());
        }
    }

    /** The mails the stand-in sent, one JSON object a line. */
    public static java.util.List<String> outbox() throws Exception {
        // The path is relative to the working directory; if no mail has been sent yet the file is
        // absent and an empty list is returned.
        java.nio.file.Path file = java.nio.file.Paths.get("stubs/backend/.run/outbox.jsonl");
        return java.nio.file.Files.exists(file) ? java.nio.file.Files.readAllLines(file) : new java.util.ArrayList<>();
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        // Builds Parse's pointer form, which refers to an object by class and id and can be used
        // as a field value or inside a where clause.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }
}
