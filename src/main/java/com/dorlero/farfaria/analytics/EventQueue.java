/*
 * Keeps a persistent first-in, first-out queue of analytics events and sends them to the server
 * one at a time as PurchaseUpdateRequests through the app's Volley queue. The deque is mirrored to
 * session SharedPreferences: it is loaded once at construction and rewritten on each send attempt
 * and on each failure. The sending flag allows only one request in flight. sendNext raises it, and
 * the success listener lowers it and chains the next send. The error listener puts the event back
 * at the head and stops until sendNext is called again, for instance by enqueue.
 */
package com.dorlero.farfaria.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics2.AnalyticsEvent;
import com.dorlero.farfaria.data.json.model.EmptyModel;
import com.dorlero.farfaria.request.PurchaseUpdateRequest;
import com.dorlero.farfaria.support.BuildFlags;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class EventQueue {

    private final FarFariaApplication app;
    private Deque<AnalyticsEvent> queue = new LinkedList<AnalyticsEvent>();
    private boolean sending = false;

    public EventQueue(FarFariaApplication app) {
        this.app = app;
        // Restores events left from an earlier run before the first send attempt, so they go out
        // ahead of anything enqueued later.
        loadQueue();
        sendNext();
    }

    // requires a logged-in account and an active connection
    private boolean isOnline() {
        boolean hasAuth = app.getAccountManager().isAuthenticated();
        // Without an authenticated account there is no token to put on the request, so the queue
        // just waits.
        if (!hasAuth) return false;

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    // load the serialized queue from shared prefs
    private void loadQueue() {
        SharedPreferences sp = SessionManager.openSessionPrefs(app);
        String serialized = sp.getString("iG", "");
        List<AnalyticsEvent> listFromPrefs = AnalyticsEvent.parseAll(serialized);
        queue.addAll(listFromPrefs);
    }

    // serialize the queue to shared prefs
    private void saveQueue() {
        SharedPreferences sp = SessionManager.openSessionPrefs(app);
        sp.edit().putString("iG", AnalyticsEvent.serializeAll(queue)).apply();
    }

    public void enqueue(AnalyticsEvent event) {
        // Events are dropped, not queued, unless BuildFlags.isNotFreeTrial() returns true.
        if (!BuildFlags.isNotFreeTrial()) return;
        queue.add(event);
        Log.d("TM", "Queued event " + event.getTimestamp() + " for " + event.getName());
        sendNext();
    }

    public void sendNext() {
        if (isSending()) {
            Log.d("TM", "Cannot send events: there is already an event in flight.");
            return;
        }

        Log.d("TM", "Sending events... (" + queue.size() + " to send)");
        // The flag is raised before the checks and lowered on each path that sends nothing, so it
        // stays true only while a request is in flight.
        setSending(true);
        // Saved before the head is removed, so the stored copy still holds the in-flight event
        // until the next save; if the process ends mid-request, that event is loaded again on the
        // next start.
        saveQueue();

        if (queue.size() > 0) {
            if (isOnline()) {
                // remove takes the oldest event, so events are sent in the order they were
                // enqueued.
                sendEvent(queue.remove());
            } else {
                Log.d("TM", "Cannot send events: no authentication or connectivity.");
                setSending(false);
            }
        } else {
            Log.d("TM", "Cannot send events: no events to send.");
            setSending(false);
        }
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    // try to actually send the given event
    private void sendEvent(final AnalyticsEvent event) {
        final RequestManager settings = app.getSettings();

        final PurchaseUpdateRequest request =
                new PurchaseUpdateRequest(event,
                        app.getAccountManager().getToken(),
                        app.getCrashReporter().getSubscriptionType(),

                        new Response.Listener<EmptyModel>() {
                            @Override
                            public void onResponse(EmptyModel emptyModel) {
                                Log.d("TM", "Reported event " + event.getTimestamp() + " to " + event.getName());
                                setSending(false);
                                // The next event is sent only after this one succeeded, which
                                // keeps sends strictly sequential.
                                sendNext();
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // addFirst restores the failed event at the head so order is kept;
                                // no retry is scheduled here, so the queue stays idle until
                                // sendNext runs again.
                                queue.addFirst(event);
                                saveQueue();
                                Log.d("TM", "Error sending event: " + volleyError);
                                setSending(false);
                            }
                        });

        settings.getRequestQueue().add(request);
    }
}
