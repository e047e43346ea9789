// The host's Back key: Robolectric's own shadow of Activity.onBackPressed only finishes the activity, while Android
// first pops the fragment back stack (the app closes its shelves, sort sheet and menus that way). This shadow runs
// Android's own onBackPressed and keeps the rest of ShadowActivity. Registered in robolectric.properties.
package com.dorlero.farfaria.standin;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(ActivityReflector.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
