package io.vrp.intelligentrouting.common;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import io.vrp.intelligentrouting.R;

/**
 * One Volley request queue for the whole app, on the application context. The services' hosts
 * are replaced by the base URL that res/values/settings.xml names; the path and query stay.
 */
public class MyVolleySingleton {

    private static MyVolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private MyVolleySingleton(Context context) {
        final Uri base = Uri.parse(context.getString(R.string.api_base_url));
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return Uri.parse(originalUrl).buildUpon()
                        .scheme(base.getScheme())
                        .encodedAuthority(base.getEncodedAuthority())
                        .build().toString();
            }
        }));
    }

    public static synchronized MyVolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyVolleySingleton(context.getApplicationContext());
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
