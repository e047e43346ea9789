/*
 * Holds the fixed settings of this build variant. The boolean fields are compile-time constants,
 * and each method returns the same literal on every call, so code that branches on them always
 * takes the same path in this build. storeType(), subscriptionType() and the booleans together
 * describe a Google Play, non-beta, non-trial, non-subscription release configuration.
 */
package com.dorlero.farfaria.support;

import com.dorlero.farfaria.analytics.SubscriptionManager;

/**
 * Flavour switches of this build: the Google Play flavour.
 */
public final class BuildFlags {
	public enum StoreType { GOOGLE, AMAZON, NONE }

	/**
	 * Being static final literals, these are inlined wherever they are read, so changing one only
	 * takes effect where callers are recompiled.
	 */
	public static final boolean googlePlayBuild = true;
	public static final boolean amazonBuild = false;
	public static final boolean betaBuild = false;
	public static final boolean freeTrialBuild = false;
	public static final boolean debugBuild = false;
	public static final boolean fableFlavor = false;
	public static final boolean lockedBuild = false;
	public static final boolean subscriptionBuild = false;

	private BuildFlags() {
	}

	public static StoreType storeType() {
		return StoreType.GOOGLE;
	}

	public static String flavorName() {
		return "base";
	}

	public static boolean isReleaseBuild() {
		return true;
	}

	public static boolean isGooglePlay() {
		return true;
	}

	public static boolean isNotFreeTrial() {
		return true;
	}

	public static boolean isNotSubscription() {
		return true;
	}

	public static boolean adsEnabled() {
		return true;
	}

	public static boolean isPaywallHidden() {
		return true;
	}

	public static boolean isStoreButtonHidden() {
		return true;
	}

	/** Google Analytics on. */
	public static boolean isFeatureEnabled() {
		return true;
	}

	public static float trialPrice() {
		return 0f;
	}

	public static SubscriptionManager.SubscriptionType subscriptionType() {
		// Agrees with subscriptionBuild being false and isNotSubscription() returning true.
		return SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION;
	}

	/** The Mixpanel project token (a placeholder, not a secret). */
	public static String buildChecksum() {
		return "00000000000000000000000000000000";
	}
}
