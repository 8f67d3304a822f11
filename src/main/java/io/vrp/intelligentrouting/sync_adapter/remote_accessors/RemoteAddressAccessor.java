/*
 * Keeps address records in step with a REST endpoint through Volley, blocking the calling thread
 * on a RequestFuture until each response or error arrives. Every method builds its request with
 * headers from UtilsAPI.getHeader(apiName) and the shared retry policy, then queues it on the
 * application-wide queue from MyVolleySingleton. The download path turns JSON objects into Address
 * models and marks each one deleted or active. The upload paths serialise an Address with Gson,
 * strip its local-only fields, and return the id the server answers with.
 */
package io.vrp.intelligentrouting.sync_adapter.remote_accessors;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;

import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.common.UtilsAPI;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteAddressAccessor {

    /**
     * Base collection URI; single records are addressed by appending their remote id, and the
     * change query appends filter parameters.
     */
    private final String mAddressUri;

    public RemoteAddressAccessor() {
        mAddressUri = "https://routeplanner.example/api/v1/Address/";
    }

    public List<Address> getAddressesChanges(final Context context, final String apiName, Date lastSync) throws Exception {
        String uri = mAddressUri;
        // With a timestamp only records updated after it are asked for, plus status=all; with null
        // the bare collection URI is requested.
        if (lastSync != null) {
            uri += "?updatedAt__gt=" + Utils.getDateFormatForData().format(lastSync);
            uri += "&status=all";
        }

        // The future serves as both success and error listener, so get() either returns the array
        // or throws an ExecutionException wrapping the Volley error.
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET, uri,
                future,
                future) {
            @Override
            public Map<String, String> getHeaders() {
                return UtilsAPI.getHeader(apiName);
            }
        };
        request.setRetryPolicy(UtilsAPI.getRetryPolicy());
        MyVolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);

        // Blocks with no timeout; the retry policy set above decides when Volley gives up and the
        // error surfaces here.
        JSONArray response = future.get();

        List<Address> result = new ArrayList<>();
        Address a;
        JSONObject jsonObj;
        String remoteId;
        String updatedAt;
        for (int i = 0; i < response.length(); i++) {
            jsonObj = response.getJSONObject(i);

            // id and updatedAt are taken out before Gson runs, so the server id becomes remoteId
            // rather than landing in the local id field, and updatedAt is parsed with the app's
            // date format instead.
            remoteId = jsonObj.getString("id");
            jsonObj.remove("id");
            updatedAt = jsonObj.getString("updatedAt");
            jsonObj.remove("updatedAt");
            a = new Gson().fromJson(jsonObj.toString(), Address.class);
            a.setRemoteId(remoteId);
            a.setUpdatedAt(Utils.getDateFormatForData().parse(updatedAt));
            // Android's getString coerces a JSON boolean to text, so both true and "TRUE" mark the
            // record deleted; a missing key leaves it active.
            if (jsonObj.has("toDelete") && jsonObj.getString("toDelete").equalsIgnoreCase("true")) {
                a.setSyncState(Common.SyncState.deleted);
            } else {
                a.setSyncState(Common.SyncState.active);
            }

            result.add(a);
        }

        return result;
    }

    public String addAddress(final Context context, final String apiName, final Address address) throws Exception {
        // Gson output is reduced to server fields by removing local-only keys; the id the server
        // assigns is returned for the caller to store.
        JSONObject jsonObj = new JSONObject(new Gson().toJson(address));
        jsonObj.remove("id");
        jsonObj.remove("syncState");
        jsonObj.remove("isChecked");
        jsonObj.remove("updatedAt");

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                mAddressUri,
                jsonObj,
                future,
                future) {
            @Override
            public Map<String, String> getHeaders() {
                return UtilsAPI.getHeader(apiName);
            }
        };
        request.setRetryPolicy(UtilsAPI.getRetryPolicy());
        MyVolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
        JSONObject response = future.get();

        return response.getString("id");
    }

    public String updateAddresses(final Context context, final String apiName, Address address) throws Exception {

        // The record URI needs the address's remote id, so this is for addresses already known to
        // the server.
        String uri = mAddressUri + address.getRemoteId();

        JSONObject jsonObj = new JSONObject(new Gson().toJson(address));
        jsonObj.remove("id");
        jsonObj.remove("syncState");
        jsonObj.remove("isChecked");
        // Gson omits null fields by default, so an address with no remoteId makes getString throw
        // a JSONException here before any request is sent.
        jsonObj.put("id", jsonObj.getString("remoteId"));
        jsonObj.remove("remoteId");
        jsonObj.remove("updatedAt");

        // getBoolean also accepts the strings "true" and "false"; a true flag sends a DELETE with
        // no body, otherwise the full body is PUT.
        if (jsonObj.has("toDelete") && jsonObj.getBoolean("toDelete")) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.DELETE,
                    uri,
                    future,
                    future) {
                @Override
                public Map<String, String> getHeaders() {
                    return UtilsAPI.getHeader(apiName);
                }
            };
            request.setRetryPolicy(UtilsAPI.getRetryPolicy());
            MyVolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
            JSONObject response = future.get();

            // The delete response must still be a JSON object carrying id, or getString throws.
            return response.getString("id");
        } else {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.PUT,
                    uri,
                    jsonObj,
                    future,
                    future) {
                @Override
                public Map<String, String> getHeaders() {
                    return UtilsAPI.getHeader(apiName);
                }
            };
            request.setRetryPolicy(UtilsAPI.getRetryPolicy());
            MyVolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(request);
            JSONObject response = future.get();

            return response.getString("id");
        }
    }
}
