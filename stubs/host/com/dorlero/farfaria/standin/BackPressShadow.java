// The host's Back key: Robolectric's own shadow of Activity.onBackPressed only finishes the activity, while Android
// first pops the fragment back stack (the app closes its shelves, sort sheet and menus that way) and otherwise
// finishes an activity that another one started. Registered in robolectric.properties.
package com.dorlero.farfaria.standin;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
