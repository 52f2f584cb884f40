/*
 * Application subclass that stores itself in a static field on create and builds one shared Volley
 * request queue, with a URL-rewriting HurlStack, on the first addToRequestQueue call; that method
 * tags each request before queueing it.
 */
package com.privevan.dr.App;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/*********************
 * Application: holds the app's one Volley request queue
 ******************/

public class AppController extends Application {
    // The backend's base in the app's URLs; the system property "backend.base" maps it onto another base
    private static final String BACKEND_BASE = "https://backend.example/";
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance gives null until this has run.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Read once, when the queue is built; later changes to the property don't reach this
            // queue.
            final String base = System.getProperty("backend.base");
            HurlStack.UrlRewriter rewriter = new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    if (base == null || !originalUrl.startsWith(BACKEND_BASE))
                        return originalUrl;
                    // The rest after BACKEND_BASE is appended to base as is, so base needs a
                    // trailing slash, as BACKEND_BASE has.
                    return base + originalUrl.substring(BACKEND_BASE.length());
                }
            };
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(rewriter));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
