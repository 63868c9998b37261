/*
 * Lazily builds one Volley RequestQueue on first getInstance call and reuses it afterwards.
 * Callers queue HTTP requests on it through addToRequestQueue.
 */
package com.cynero.fakelocation.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class Controller {

    private static Controller mInstance;
    private final RequestQueue mRequestQueue;

    private Controller(Context context) {
        // Using the application context keeps the long-lived queue from holding on to whichever
        // Activity first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Controller getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Controller(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
