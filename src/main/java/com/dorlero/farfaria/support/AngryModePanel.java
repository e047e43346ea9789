/*
 * Declares a debug panel that takes sensor events, clicks, checkbox changes and subscription
 * changes, and holds a static table of checkbox settings keyed by checkbox view id. The static
 * block fills the table once, when the class is first initialized, so every instance sees the same
 * four entries. The subscription callback and both host hooks have empty bodies.
 */
package com.dorlero.farfaria.support;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.analytics.SubscriptionManager;

/**
 * Angry Mode debug tabs and the checkbox settings, keyed by checkbox view id.
 */

public class AngryModePanel implements SensorEventListener, View.OnClickListener,
        SubscriptionManager.SubscriptionListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Shared by all instances and not final, so any class in this package can read or replace it.
     * Each value pairs a short string with a boolean.
     */
    static SparseArray<Pair<String, Boolean>> checkboxSettings;
    static {
        // Eleven tabs in the order listed, each built from a title and a layout resource id.
        AngryModeTab[] tabs = {
                new AngryModeTab("Authentication",R.layout.angry_mode_tab_authentication),
                new AngryModeTab("Subscription", R.layout.angry_mode_tab_subscription),
                new AngryModeTab("Session", R.layout.angry_mode_tab_session),
                new AngryModeTab("Push notifications", R.layout.angry_mode_tab_push_notifications),
                new AngryModeTab("Email collection", R.layout.angry_mode_tab_email_collection),
                new AngryModeTab("Publishing", R.layout.angry_mode_tab_publishing),
                new AngryModeTab("Memory", R.layout.angry_mode_tab_memory),
                new AngryModeTab("Caches", R.layout.angry_mode_tab_caches),
                new AngryModeTab("Live Data", R.layout.angry_mode_tab_live_data),
                new AngryModeTab("Support", R.layout.angry_mode_tab_support),
                new AngryModeTab("Angry Mode Activation", R.layout.angry_mode_tab_activation)
        };

        // SparseArray maps int keys without boxing them. A second put for the same id would
        // replace the earlier entry.
        checkboxSettings = new SparseArray<>();
        checkboxSettings.put(R.id.checkbox_orientation, new Pair<>("Xn", true));
        checkboxSettings.put(R.id.checkbox_shake, new Pair<>("lO", true));
        // Proximity is the only checkbox whose boolean is false here.
        checkboxSettings.put(R.id.checkbox_proximity, new Pair<>("PP", false));
        checkboxSettings.put(R.id.checkbox_touch_menu, new Pair<>("aD", true));
    }

    static class AngryModeTab {
        public AngryModeTab(String title, int view) { }
    };

    public void showContent() {
        throw null;
    }

    public void hideContent() {
        throw null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        throw null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        throw null;
    }

    @Override
    public void onClick(View view) {
        throw null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        throw null;
    }

    /**
     * With an empty body, a change of subscription type leaves the panel as it is.
     */
    @Override
    public void onSubscriptionChanged(SubscriptionManager.SubscriptionType newType) {
    }

    /**
     * Neither pausing nor resuming the host changes any state here.
     */
    public void onHostPaused() {
    }

    public void onHostResumed() {
    }
}
