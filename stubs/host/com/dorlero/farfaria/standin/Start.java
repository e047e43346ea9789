// The start command (see README): runs the app in its host, Robolectric, the way a user starts it, against the
// stand-in API server and billing service. -Dlink=<deep link> starts it from a link instead of the launcher.
// It ends with a screenshot of the screen in target/screen.png.
package com.dorlero.farfaria.standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @BeforeClass
    public static void startServer() {
        System.out.println("Stand-in API server: " + ApiServer.shared().baseUri());
    }

    @Test
    public void run() throws Exception {
        BillingService.install(Host.app());
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<? extends Activity> shown = Host.launch(HomeActivity.class, intent);
        ShadowActivity.IntentForResult next = shadowOf(shown.get()).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent().getClassName().equals(AuthenticationActivity.class.getName())) {
            Host.runStartedForResult(shown);
            next = shadowOf(shown.get()).peekNextStartedActivityForResult();
        }
        if (next != null) {
            shown = Host.launch(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    next.intent);
        }
        Host.settle();
        File screen = Host.screenshot(shown.get(), new File("target/screen.png"));
        System.out.println("Showing " + shown.get().getClass().getSimpleName() + "; screenshot: " + screen.getAbsolutePath());
    }
}
