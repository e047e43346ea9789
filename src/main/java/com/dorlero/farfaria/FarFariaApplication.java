/*
 * Builds the app-wide services once in onCreate and hands them out through plain getters, which
 * return null if read before onCreate runs. The startup order matters. The InstallationIdentifier
 * is created before its id goes to c.b.a.a_2.c. The cache stores come before LegacyDispatcher,
 * which takes the image store, and RequestManager comes before PromoCache, which takes it. Any
 * CacheException during cache setup aborts startup as a RuntimeException.
 */
package com.dorlero.farfaria;

import android.app.Application;
import android.content.pm.PackageManager;

import com.dorlero.farfaria.analytics.AnalyticsTracker;
import com.dorlero.farfaria.analytics.AudioManager;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.analytics.EventQueue;
import com.dorlero.farfaria.analytics.InstallationIdentifier;
import com.dorlero.farfaria.analytics.LandRepository;
import com.dorlero.farfaria.analytics.LegacyDispatcher;
import com.dorlero.farfaria.analytics.LoaderRegistry;
import com.dorlero.farfaria.analytics.PromoCache;
import com.dorlero.farfaria.analytics.RequestManager;
import com.dorlero.farfaria.analytics.SessionManager;
import com.dorlero.farfaria.analytics.StoryManager;
import com.dorlero.farfaria.analytics.SubscriptionManager;
import com.dorlero.farfaria.cache.media.AssetCache;
import com.dorlero.farfaria.cache.media.CacheException;
import com.dorlero.farfaria.cache.media.CacheStore;
import com.dorlero.farfaria.cache.media.DiskBitmapCache;
import com.dorlero.farfaria.cache.media.FileBitmapCache;
import com.dorlero.farfaria.support.AuthGate;
import com.dorlero.farfaria.support.FeedbackHelper;
import com.dorlero.farfaria.support.ImageSelectionHelper;
import com.dorlero.farfaria.support.RunOnceManager;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class FarFariaApplication extends Application {
	public static final Duration sessionDuration = new Duration(1296000000L);
	private LegacyDispatcher contentManager;
	private AuthGate taskRunner;
	private RunOnceManager serviceManager;
	private InstallationIdentifier database;
	private CacheStore imageStore;
	private CacheStore productStore;
	private CacheStore assetStore;
	private SessionManager apiClient;
	private LandRepository landRepository;
	private AudioManager syncManager;
	private StoryManager analytics;
	private AuthenticationManager accountManager;
	private RequestManager settings;
	private LoaderRegistry preferences;
	private PromoCache sessionHelper;
	private SubscriptionManager crashReporter;
	private FeedbackHelper emailHelper;
	private EventQueue timer;

	public LegacyDispatcher getContentManager() {
		return this.contentManager;
	}

	public CacheStore getImageStore() {
		return this.imageStore;
	}

	public CacheStore getProductStore() {
		return this.productStore;
	}

	public AuthenticationManager getAccountManager() {
		return this.accountManager;
	}

	public InstallationIdentifier getDatabase() {
		return this.database;
	}

	public AuthGate getTaskRunner() {
		return this.taskRunner;
	}

	/**
	 * Wraps PackageInfo.firstInstallTime, in milliseconds since the epoch, in a DateTime in the
	 * default zone. A lookup failure for the app's own package is rethrown unchecked instead of
	 * being handled.
	 */
	public DateTime getInstallDate() {
		try {
			return new DateTime(getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public LoaderRegistry getPreferences() {
		return this.preferences;
	}

	public StoryManager getAnalytics() {
		return this.analytics;
	}

	public RunOnceManager getServiceManager() {
		return this.serviceManager;
	}

	public CacheStore getAssetStore() {
		return this.assetStore;
	}

	public PromoCache getSessionHelper() {
		return this.sessionHelper;
	}

	public SessionManager getApiClient() {
		return this.apiClient;
	}

	public LandRepository getLandRepository() {
		return this.landRepository;
	}

	public AudioManager getSyncManager() {
		return this.syncManager;
	}

	public SubscriptionManager getCrashReporter() {
		return this.crashReporter;
	}

	public FeedbackHelper getEmailHelper() {
		return this.emailHelper;
	}

	public EventQueue getTimer() {
		return this.timer;
	}

	public RequestManager getSettings() {
		return this.settings;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fabric is initialised first, with a new c.b.a.a_2 instance as its kit.
		io.fabric.sdk.android.Fabric.with(this, new c.b.a.a_2());
		ImageSelectionHelper.initFromContext(getApplicationContext());
		this.database = new InstallationIdentifier(this);
		// The identifier's id is passed on here, so the InstallationIdentifier must already exist.
		c.b.a.a_2.c(getDatabase().getId());
		this.apiClient = new SessionManager(this);
		this.accountManager = new AuthenticationManager(this);
		this.emailHelper = new FeedbackHelper(this);
		this.crashReporter = new SubscriptionManager(this);
		this.serviceManager = new RunOnceManager(this);
		AnalyticsTracker.instance.init(this);
		// Cache setup failure is fatal for the process. The "audio" disk cache is also emptied on
		// every process start.
		try {
			this.imageStore = new DiskBitmapCache(this, "images");
			this.productStore = new FileBitmapCache(this, "store");
			this.assetStore = new AssetCache(getAssets());
			DiskBitmapCache.clearCache(this, "audio");
		} catch (CacheException e) {
			throw new RuntimeException(e);
		}
		this.landRepository = new LandRepository(this);
		// Takes imageStore, so it must follow the cache block.
		this.contentManager = new LegacyDispatcher(this, this.imageStore);
		this.settings = new RequestManager(this);
		this.preferences = new LoaderRegistry(this);
		this.syncManager = new AudioManager(this);
		// Takes settings, so RequestManager must be built before it.
		this.sessionHelper = new PromoCache(this.settings, this);
		this.timer = new EventQueue(this);
		this.analytics = new StoryManager(this);
		this.taskRunner = new AuthGate(this);
	}
}
