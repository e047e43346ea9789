/*
 * Shows one story. onCreate picks the story ID: the first preloaded story on free-trial builds,
 * otherwise the intent extra, and a saved ID when state is restored. It then sends that ID through
 * onNewIntent, which shows the loading overlay and, after 100 ms, dispatches a StoryLoader keyed
 * by the ID. onSuccess keeps the story and calls showStory, or sets storyPending so that onResume
 * calls it if the activity is paused. showStory sets the orientation, replaces the
 * ReadingController with one built from savedState, resumes sync at the current entry and shows a
 * ReadingPagingFragment. Load errors either finish the activity or offer a retry.
 */
package com.dorlero.farfaria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import crash.report.log.Logger;
import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.ReadingController;
import com.dorlero.farfaria.loader.LoadListener;
import com.dorlero.farfaria.loader.StoryLoader;
import com.dorlero.farfaria.bookshelf.ReadingPagingFragment;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.LayoutHelper;
import com.dorlero.farfaria.support.LayoutUtils;
import com.dorlero.farfaria.support.LevelBadges;
import com.dorlero.farfaria.views.StoryInfoDialog;
import com.dorlero.farfaria.views.TakeoverDialog;

import java.util.Set;

public class ReaderActivity extends BaseFarFariaActivity
    implements ReadingController.ReaderHost, LoadListener<StoryLoader, Story>, View.OnClickListener {
    private String storyId;
    private Story story;

    private ReadingController readerController;

    /**
     * Starts true, so a story that loads before the first onResume is held back until the activity
     * is resumed.
     */
    private boolean paused = true;
    private boolean storyPending = false;
    /**
     * The restored instance state, handed to the ReadingController in showStory. It is dropped in
     * onNewIntent when its story_id differs from the story being opened.
     */
    private Bundle savedState;
    private View tipOverlay;

    private void purgeImageCacheIfLowMemory() {
        // Heap in use is the total heap minus its free part. For example, 100 MB used of a 192 MB
        // maximum gives about 0.52, which purges the cache; 96 MB gives exactly 0.5, which does
        // not.
        double usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double memFrac = usedMemory / Runtime.getRuntime().maxMemory();

        if (memFrac > .5) {
            Log.w("RA", "Memory low - purging image cache.");
            getFarFariaApp().getSettings().clearBitmapCache();
        }
    }

    private void finishToEscapeActivity() {
        String escapeActivity = getString(R.string.escape_activity);
        // Only a configured class name inside the app's package is launched; in every case the
        // reader then finishes.
        if (escapeActivity.startsWith("com.dorlero.farfaria"))
        {
            Intent intent = new Intent();
            intent.setClassName(this, escapeActivity);
            startActivity(intent);
        }

        finish();
    }

    private String getFixedStoryId() {
        // Free-trial builds always read the first element the preload set yields, so which story
        // that is depends on the set's iteration order. An empty set is a fatal error.
        if (BuildFlags.freeTrialBuild) {
            // onebook flavor, have one free story
            Set<Story> stories = getFarFariaApp().getAnalytics().loadPreloadStories();

            if (stories.size() == 0)
                throw new RuntimeException("Onebook flavor doesn't have any preloaded stories.");

            return stories.iterator().next().getId();
        }
        else
            return null;
    }

    @Override
    public ReadingController getController() {
        return readerController;
    }

    @Override
    public void onClick(View v) {
        if (v == tipOverlay) {
            // close
            tipOverlay.setVisibility(View.GONE);
        }

        // A tap on the badge or its hitbox closes the tip and opens the badge dialogs.
        if (v.getId() == R.id.cover_badge_layout || v.getId() == R.id.cover_badge_hitbox) {
            // ok, close
            tipOverlay.setVisibility(View.GONE);

            showCoverBadge();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cache is purged before any layout or bitmaps for the new story are created.
        purgeImageCacheIfLowMemory();
        super.onCreate(null); // saved state is handed to the reading controller instead
        Bundle bundle = getIntent().getExtras();

        // A fixed story ID takes precedence, and the intent's extras are read only when there is
        // none. A missing bundle or ID finishes the activity.
        String storyId = getFixedStoryId();
        if (storyId == null) {
            if (bundle == null) {
                Logger.log("(!) ReaderActivity onCreate() no bundle or fixed story ID");
                finishToEscapeActivity();
                return;
            }
            storyId = bundle.getString("com.dorlero.farfaria.StoryId");
            if (storyId == null) {
                Logger.log("(!) ReaderActivity onCreate() no BUNDLE_KEY_STORY_ID");
                finishToEscapeActivity();
                return;
            }
        }

        // The return value is ignored. If sign-in is needed it opens on top of the reader, and a
        // cancel finishes the reader through onActivityResult.
        ensureAuthenticated();

        // Stored before onNewIntent runs so that onNewIntent can check its story_id and showStory
        // can pass it to the controller.
        savedState = savedInstanceState;
        setContentView(R.layout.activity_reader);

        if (savedInstanceState != null) {
            // saved state takes precedence over the intent's story ID
            storyId = savedInstanceState.getString("story_id");
            if (storyId == null) {
                Logger.log("(!) ReaderActivity onNewIntent() no STATE_STORY_ID");
                finishToEscapeActivity();
                return;
            }
        }

        // Startup takes the same path as later intents. FROM_ONCREATE stops debug builds from
        // discarding the saved state that was just stored.
        onNewIntent(new Intent().putExtra("com.dorlero.farfaria.StoryId", storyId).putExtra("FROM_ONCREATE", true));

        // apply a gradient sized to the display to the overlays
        Point displaySize = LayoutHelper.getDisplaySize(this);
        tipOverlay = findViewById(R.id.faz_tip_overlay);
        tipOverlay.setOnClickListener(this);
        // One gradient, sized to the display at 0.75 opacity, is shared as the background of all
        // three overlays.
        GradientDrawable drawable = LayoutHelper.createGradientWithOpacity(
                displaySize.x, displaySize.y, .75f);
        LayoutUtils.setBackground(findViewById(R.id.reading_mode_overlay), drawable);
        LayoutUtils.setBackground(findViewById(R.id.loading_overlay), drawable);
        LayoutUtils.setBackground(tipOverlay, drawable);

        // Must stay inside onCreate, because initBillingService throws once the activity has been
        // resumed.
        initBillingService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as a listener for the loads that loadStory dispatched through the
        // preferences object.
        getFarFariaApp().getPreferences().removeListenerFromAll(this);
        // A configuration change also destroys the activity: the old controller then only leaves
        // the audio player, and the controller and sync state are released when really finishing.
        if (isFinishing()) {
            if (readerController != null)
                readerController.release();
            getFarFariaApp().getSyncManager().stop();
        } else if (readerController != null) {
            getFarFariaApp().getSyncManager().removeListener(readerController);
        }
    }

    public void onExitTouched(View view) {
        // Only the takeover's close button sets result 13107 before finishing; every other exit
        // finishes with the default result.
        if (view.getId() == R.id.button_close_takeover) {
            AnalyticsTracker.instance.trackClickedClosePromo();
            setResult(13107);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key mapping applies only to free-trial builds. In all cases the key is then passed on to
        // super.
        if (!BuildFlags.freeTrialBuild)
        return super.onKeyDown(keyCode, event);


        Log.e("KEY","Code:"+keyCode);
        // DPAD left and comma both call onAutoPlayStarted; DPAD right and period both call
        // onPlayStarted. Numpad 0 and 1 report preload progress as 1 or 0, and numpad 1 also
        // dismisses the overlay.
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            readerController.getListener().onAutoPlayStarted();
            break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            readerController.getListener().onPlayStarted();
            break;

        case KeyEvent.KEYCODE_COMMA:
            readerController.getListener().onAutoPlayStarted();
            break;

        case KeyEvent.KEYCODE_PERIOD:
            readerController.getListener().onPlayStarted();
            break;

        case KeyEvent.KEYCODE_SPACE://play/pause
            readerController.onPlayClicked(false);
            break;

        case KeyEvent.KEYCODE_NUMPAD_0:
            readerController.getListener().onPreloadProgress(1);
            break;

        case KeyEvent.KEYCODE_NUMPAD_1:
            readerController.getListener().onPreloadProgress(0);
            readerController.onOverlayDismissed();
            break;

        case KeyEvent.KEYCODE_NUMPAD_2:
            readerController.onOverlayDismissed();
            // Uses the loaded story field, which is still null if no load has succeeded yet.
            StoryInfoDialog dialog = new StoryInfoDialog(this, story, getFarFariaApp().getContentManager());
            dialog.show();

            break;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onNewIntent(Intent originalIntent) {
        super.onNewIntent(originalIntent);
        // Replacing the stored intent makes getIntent return the newest intent from now on.
        setIntent(originalIntent);

        // show the loading overlay
        findViewById(R.id.toolbar).setY(-getResources().getDimension(R.dimen.reader_toolbar_height));
        // The toolbar is moved above the screen by its own height, and the loading overlay stays
        // visible until showStory replaces the paging content.
        findViewById(R.id.reading_mode_overlay).setVisibility(View.GONE);
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.loading_text)).setText(getString(R.string.loading_story));

        Bundle bundle = originalIntent.getExtras();

        String storyId = null;
        if (bundle != null)
            storyId = bundle.getString("com.dorlero.farfaria.StoryId");

        // When there is no ID in the extras, the fixed ID is the fallback; with neither, the
        // activity cannot open anything and throws.
        if (storyId == null) {
            if (getFixedStoryId() == null)
                throw new RuntimeException("ReaderActivity intent doesn't contain a story ID and the app has no fixed story ID");
            else
                storyId = getFixedStoryId();
        }

        String fixedStoryId = getFixedStoryId();
        if (fixedStoryId != null) {
            // We always use the embedded story, not what the user selected in the bookshelf.
            storyId = fixedStoryId;
        }

        // Attached to crash reports so that a failure can be tied to the story that was open.
        Logger.putString("Story ID", storyId);

        // Saved state is reused only for the same story. For example, with state saved for "a" and
        // an intent for "b", the state is discarded and the controller starts fresh.
        if (savedState != null && !storyId.equals(savedState.getString("story_id")))
            savedState = null;

        // debug builds drop the saved story state unless called from onCreate
        if (BuildFlags.debugBuild && !originalIntent.getBooleanExtra("FROM_ONCREATE", false)) {
            savedState = null;
            // Debug builds also stop syncing when a new story arrives this way.
            getFarFariaApp().getSyncManager().stop();
        }

        // The delayed runnable reads this field when it runs, so if two intents arrive within 100
        // ms, both runnables load the newer ID.
        this.storyId = storyId;
        // The Handler is bound to the main thread's looper, so loadStory runs on the UI thread
        // after 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadStory(ReaderActivity.this.storyId);
            }
        }, 100);

    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Sync is not paused during a configuration change or while finishing; onDestroy deals
        // with those cases.
        if (isChangingConfigurations() || isFinishing())
            return;
        getFarFariaApp().getSyncManager().pause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A story that loaded while the activity was paused is shown now. Otherwise sync resumes
        // at the controller's current entry, if a controller exists.
        if (storyPending) {
            storyPending = false;
            showStory();
        }
        else {
            if (getController()!=null) {
                getFarFariaApp().getSyncManager().resumePage(getController().getCurrentEntry());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key is read back by onCreate and compared in onNewIntent.
        if (storyId != null)
            outState.putString("story_id", storyId);

        // The controller writes its own state. Before it exists, the previous saved state is
        // copied over so it survives another recreation before the story loads.
        if (readerController != null)
            readerController.saveState(outState);
        else if (savedState != null) {
            outState.putAll(savedState);
            Log.w("RA", "State rescued from SIS");
        }
    }

    public void showCoverBadge() {
        // Audio is stopped before any dialog covers the reader.
        getController().stopAudioPlayback();

        // With the badge unlocked, the takeover is shown first and the info dialog opens when the
        // takeover is dismissed; otherwise the info dialog opens directly. Either way the tip is
        // then marked as shown.
        if (LevelBadges.isBadgeUnlocked(getFarFariaApp())) {
            Dialog dialog = new TakeoverDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    new StoryInfoDialog(
                            ReaderActivity.this,
                            story, getFarFariaApp().getContentManager()).show();
                }
            });
            dialog.show();
        }
        else {
            new StoryInfoDialog(
                    this,
                    story, getFarFariaApp().getContentManager()).show();
        }

        LevelBadges.markBadgeTipShown(this);
    }

    public void showStory() {
        purgeImageCacheIfLowMemory();

        // story is set only by onSuccess, so showStory must follow a successful load.
        if (story == null)
            throw new RuntimeException("Story must not be null when showStory is called.");

        Logger.putBoolean("Is Spread", story.isSpreadLayout());
        Logger.putString("Title", story.getTitle());

        // configure orientation
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        // Spread layouts are forced to sensor landscape and small screens to portrait; all other
        // cases are left unspecified.
        if (story.isSpreadLayout())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if (LayoutHelper.isSmallScreen(this))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // A new orientation is requested only when it differs from the current one, since a change
        // can recreate the activity.
        if (requestedOrientation != getRequestedOrientation())
            setRequestedOrientation(requestedOrientation);

        // create reading controller
        if (readerController != null)
            readerController.release();
        // The previous controller is released before a new one is built, and savedState restores
        // reading position only for the matching story.
        readerController = new ReadingController(this, story, findViewById(R.id.layout), savedState);

        // When sync resumes at the controller's current page, the audio button is refreshed to
        // match.
        if (getFarFariaApp().getSyncManager().resumePage(getController().getCurrentEntry())) {
            readerController.refreshAudioButton();
        }

        // show book
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fast_fade_in, R.animator.fast_fade_out)
                .replace(R.id.paging_container, new ReadingPagingFragment())
                .commit();

        // show the cover badge tip, if applicable
        View coverBadgeLayout = findViewById(R.id.cover_badge_layout);
        // The tip overlay appears only in portrait, when the layout contains the badge view and
        // LevelBadges says the tip is due.
        if (coverBadgeLayout != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && LevelBadges.shouldShowBadgeTip(getFarFariaApp())) {
            tipOverlay.setVisibility(View.VISIBLE);
            coverBadgeLayout.setOnClickListener(this);
            LevelBadges.applyLevelBadge(coverBadgeLayout, story.getLevel(), getResources());
        }

        // hitbox over the cover badge
        View coverBadgeHitbox = findViewById(R.id.cover_badge_hitbox);
        if (coverBadgeHitbox != null)
            coverBadgeHitbox.setOnClickListener(this);
    }

    private void loadStory(String id) {
        // The load is keyed by story ID, and this activity, as the LoadListener, receives
        // onSuccess or onError.
        getFarFariaApp().getPreferences().dispatch(StoryLoader.class, StoryLoader.keyFor(id), this);
    }

    @Override
    public void onSuccess(StoryLoader loader, Story story) {
        this.story = story;

        // A story that loads while the activity is paused waits for onResume, so showStory never
        // runs while paused.
        if (paused) {
            storyPending = true;
        }
        else {
            showStory();
        }
    }

    @Override
    public void onError(StoryLoader req, Exception ex) {
        // While paused, no dialog is shown and the reader simply finishes; otherwise the user can
        // retry the same ID or cancel, which finishes the activity.
        if (isActivityPaused()) {
            if (!isFinishing()) {
                finish();
            }
        }
        else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_loading_story_message))
                    .setPositiveButton(getString(R.string.button_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ID onNewIntent chose, which a fixed story ID overrides.
                                    loadStory(storyId);
                                }
                            })
                    .setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .show();
        }
    }
}
