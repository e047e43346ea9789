// The host's part of a run under Robolectric (the app's host here), shared by the start command and the tests:
// the stand-in API server and billing service, activities started and their results handed back the way Android
// does it, and the main looper run until the app's requests settle. Every class it runs is the app's own.
package com.dorlero.farfaria.standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorlero.farfaria.FarFariaApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    public static FarFariaApplication app() {
        return (FarFariaApplication) RuntimeEnvironment.getApplication();
    }

    /** Number of the app's Volley requests not finished yet. */
    public static int requestsInFlight() {
        final int[] count = {0};
        app().getSettings().getRequestQueue().cancelAll(request -> {
            count[0]++;
            return false;
        });
        return count[0];
    }

    /** Lets 50 ms of the main looper's time pass, running what falls due, and gives other threads a moment. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds; false when 20 s pass first. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            step();
        }
        return true;
    }

    /** Runs the main looper until the app's requests settle: none in flight for a quarter of a second. */
    public static void settle() {
        int quiet = 0;
        long end = System.nanoTime() + 20_000_000_000L;
        while (quiet < 5 && System.nanoTime() < end) {
            step();
            quiet = requestsInFlight() == 0 ? quiet + 1 : 0;
        }
    }

    /** Creates, starts and resumes an activity from an intent, then lets its requests settle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the activity that the caller started for a result (after pausing the caller), until it finishes; then
     * hands its result to the caller and resumes it. Returns the finished activity's controller.
     */
    public static ActivityController<? extends Activity> runStartedForResult(ActivityController<? extends Activity> caller)
            throws ClassNotFoundException {
        ShadowActivity shadow = shadowOf(caller.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("nothing was started for a result");
        caller.pause().stop();
        Class<? extends Activity> type =
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> callee = launch(type, started.intent);
        runUntil(() -> callee.get().isFinishing());
        ShadowActivity result = shadowOf(callee.get());
        callee.pause().stop().destroy();
        shadow.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        caller.restart().resume();
        settle();
        return callee;
    }

    /** Draws the activity's window, and the dialog showing over it, into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
