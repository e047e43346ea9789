/*
 * Keeps a billing-paused flag in step with the account's sign-in state, launches the sign-in
 * activity, sets up the store-specific billing helper and opens stories in ReaderActivity.
 * onResume compares isSubscribed() with the flag and calls the onBillingResumed/onBillingSuspended
 * hooks only when the state flips; the account listener callbacks do the same while this activity
 * is registered, which is from the end of onResume until onPause. initBillingService must run
 * before the first onResume, because that is where the creating flag is cleared. A cancelled
 * sign-in comes back through onActivityResult and finishes the activity.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.bookshelf.BaseBookshelfFragment;
import com.dorlero.farfaria.data.internal.StoryInfo;
import com.dorlero.farfaria.support.AmazonPurchaseManager;
import com.dorlero.farfaria.support.AngryModePanel;
import com.dorlero.farfaria.support.AuthGate;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.GoogleBillingHelper;
import com.dorlero.farfaria.support.PurchaseManager;

public abstract class BaseFarFariaActivity extends Activity
    implements BaseBookshelfFragment.BookClickListener,
		AuthenticationManager.AuthenticationListener {
    private GoogleBillingHelper billingHelper;
    private AmazonPurchaseManager amazonBilling;
    private AngryModePanel subscriptionHelper;
    /**
     * True once loss of subscription has been reported, so each hook fires once per transition
     * rather than on every resume or callback.
     */
    private boolean billingPaused = false;
    private boolean activityPaused = true;
    /**
     * Cleared in the first onResume and never set again, so it is true only while the activity has
     * not yet been resumed.
     */
    private boolean creating = true;

    @Override
    public void onAuthenticated() {
        // Acts only on a paused-to-active transition; a repeated callback while already active
        // does nothing.
        if (billingPaused) {
            billingPaused = false;
            onBillingResumed();
        }
    }

    @Override
    public void onReset() {
        // Mirror of onAuthenticated: suspends only if billing was not already suspended.
        if (!billingPaused) {
            billingPaused = true;
            onBillingSuspended();
        }
    }

    @Override
    public void onAuthenticationFailed(AuthenticationManager.AuthenticationError error) {

    }

    // if we're not authenticated, we'll launch an authentication activity
    protected boolean ensureAuthenticated() {
        // if authenticated, return early
        if (getFarFariaApp().getAccountManager().isAuthenticated() &&
                (!BuildFlags.betaBuild || !getFarFariaApp().getApiClient().isTutorialShown())) {
            // On non-beta builds, being authenticated is enough. On beta builds the sign-in screen
            // is also shown when the tutorial has already been shown, even for an authenticated
            // account.
            return true;
        }

        Intent intent = new Intent(this, AuthenticationActivity.class);

        // The result comes back to onActivityResult under this request code, where a cancel
        // finishes the activity; the false return tells the caller that sign-in is under way.
        startActivityForResult(intent, 61455);
        return false;
    }

    public PurchaseManager getBillingHelper() {

        // Amazon builds get amazonBilling and every other store gets the Google helper; both
        // fields stay null until initBillingService has run.
        if(BuildFlags.storeType() == BuildFlags.StoreType.AMAZON) {


        //   return Amazon Billing Helper
            return amazonBilling;
        }
        //else return Google Billing Helper
        return billingHelper;
    }

   
    public FarFariaApplication getFarFariaApp() {
        return (FarFariaApplication) getApplication();
    }

    public void markSignInRequired() {
        getFarFariaApp().getAccountManager().reset(true);
    }

    public void reauthenticate() {
        // Clearing the flag first means that, if the account is still not subscribed at the next
        // onResume, onBillingSuspended is called again.
        billingPaused = false;
        getFarFariaApp().getAccountManager().start();
        Intent i = new Intent(this, AuthenticationActivity.class);
        // Uses the same request code as ensureAuthenticated, so cancelling this sign-in also
        // finishes the activity.
        startActivityForResult(i, 61455);
    }

    
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    protected void initBillingService() {
        // Because creating is cleared in onResume, this has to be called from onCreate; any later
        // call throws.
        if (!creating)
            throw new RuntimeException("initialiseBillingServiceConnection() must be called while activity is being created.");
        
        // The Google helper is created for every store type. Only Google builds bind it to the
        // Play billing service; other builds call onServiceConnected with nulls so the helper
        // proceeds without a connection.
        this.billingHelper = new GoogleBillingHelper(this);
        if (BuildFlags.storeType() == BuildFlags.StoreType.GOOGLE) {
            // bind to the IAB service
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the intent explicit, which bindService requires on newer
            // Android versions.
            intent.setPackage("com.android.vending");
            bindService(intent, billingHelper, BIND_AUTO_CREATE);
        }
        else {
            // trigger the billing helper without a service connection
            billingHelper.onServiceConnected(null, null);
        }
        // Amazon builds additionally register their own purchase listener with the application
        // context.
        if(BuildFlags.storeType() == BuildFlags.StoreType.AMAZON) {
            amazonBilling = new AmazonPurchaseManager(this);
            Log.d("FarFariaActivity", "Billing helper registered");
            PurchasingService.registerListener(this.getApplicationContext(),
                    amazonBilling);
        }
    }

    public boolean isSubscribed() {
        // Subscription is judged from the account's authentication state alone.
        return getFarFariaApp().getAccountManager().isAuthenticated();
    }

    // whether the activity has not been resumed yet
    protected boolean isCreating() {
        return creating;
    }

    /**
     * Returns true when the caller should treat sign-in as needed: either there is no network (and
     * sign-in is then marked required) or billing is currently paused.
     */
    public boolean checkNetworkAndSignIn() {
        if (!isNetworkAvailable()) {
            markSignInRequired();
            return true;
        }
        return billingPaused;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == 22405 && billingHelper != null) {
            billingHelper.onActivityResult(resultCode, data);
            return;
        }
        // Sign-in results are consumed here and never reach super; only a cancel acts, by closing
        // this activity.
        if (requestCode == 61455) {
            if (resultCode == RESULT_CANCELED)
                finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unbinding a connection that is not bound throws, so the connection state is checked
        // first.
        if (billingHelper != null && billingHelper.isConnected())
            unbindService(billingHelper);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        activityPaused = true;
        Log.d("FarFariaActivity", "[session] onPause(): " + this);
        super.onPause();

        // Each pause ends the API session and flushes analytics; onResume starts a new session.
        getFarFariaApp().getApiClient().endSession();
        AnalyticsTracker.instance.flush();

        if (subscriptionHelper != null) {
            subscriptionHelper.onHostPaused();
            throw null;
        }

        // Pairs with addListener in onResume, so authentication callbacks arrive only while the
        // activity is resumed.
        getFarFariaApp().getAccountManager().removeListener(this);
    }

    @Override
    protected void onResume() {
        activityPaused = false;
        creating = false;
        Log.d("FarFariaActivity", "[session] onResume(): " + this);
        super.onResume();

        getFarFariaApp().getApiClient().startSession();

        if (subscriptionHelper != null) {
            subscriptionHelper.onHostResumed();
            throw null;
        }

        if(amazonBilling != null) {

            Log.d("FarFariaActivity", "Querying purchasing service");
            amazonBilling.refresh();
        }

        // if we have regained subscription
        if (isSubscribed() && billingPaused) {
            billingPaused = false;
            onBillingResumed();
        }
        // if we have lost subscripton
        else if (!isSubscribed() && !billingPaused) {
            billingPaused = true;
            onBillingSuspended();
        }

        // Registered only after the flag has been synced, so callbacks start from the current
        // state.
        getFarFariaApp().getAccountManager().addListener(this);
    }

    public boolean isActivityPaused() {
        return activityPaused;
    }

    // clicked on a book: open it in ReaderActivity
    @Override
    public void onBookClick(StoryInfo storyInfo, AnalyticsTracker.SelectLocation location, String secondsWaited) {
        openStoryReader(storyInfo.getId(), storyInfo.getTitle(), location, secondsWaited);
    }

    public void openStoryReader(final String storyId, final String title, final AnalyticsTracker.SelectLocation location, final String secondsWaited) {
        // The launch is wrapped in a Runnable so the AuthGate can run it later, after its own
        // screen, instead of right away.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.instance.trackStorySelected(storyId, title, location, secondsWaited);

                Intent intent = new Intent(BaseFarFariaActivity.this, ReaderActivity.class);
                Bundle arguments = new Bundle();
                arguments.putString("com.dorlero.farfaria.StoryId", storyId);
                intent.putExtras(arguments);
                // If a ReaderActivity already exists in the task, the activities above it are
                // closed instead of a second reader being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // onActivityResult does not handle this request code itself and hands it on to
                // super.
                startActivityForResult(intent, 8840);
            }
        };

        AuthGate gate = getFarFariaApp().getTaskRunner();
        // The gate decides whether its screen must come first; if it does, the gate is given the
        // runnable to run afterwards.
        if (gate.shouldShow()) {
            gate.show(this, r);
        }
        else {
            r.run();
        }
    }

    // Called when billing becomes available again; subclasses may override.
    protected void onBillingResumed() {
    }

    // Called when billing becomes unavailable; subclasses may override.
    protected void onBillingSuspended() {
    }
}
