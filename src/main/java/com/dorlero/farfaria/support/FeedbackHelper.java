/*
 * Builds support diagnostics and opens an email chooser that carries them. The constructor reads
 * the package version once into static fields, and getVersionDetails formats those fields with the
 * build flavor. getDiagnosticInfo joins the user, version, device, plan and install-date pieces
 * with " | ", and getSupportMessage places them under a blank-line header that becomes the email
 * body.
 */
package com.dorlero.farfaria.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.analytics.AuthenticationManager;
import com.dorlero.farfaria.analytics.SubscriptionManager;

import java.util.Locale;

public class FeedbackHelper {

    private final FarFariaApplication app;

    /**
     * Static and overwritten by every constructor call; before the first construction they hold
     * null and 0.
     */
    public static String appVersionName;
    public static int appVersionCode;

    public FeedbackHelper(FarFariaApplication app) {
        this.app = app;


        try {
            // Flag 0 asks for no extra package details; a lookup failure becomes an unchecked
            // exception.
            PackageInfo info = requirePackageManager().getPackageInfo(app.getPackageName(),
                    0);

            appVersionName = info.versionName;
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private PackageManager requirePackageManager() {
        PackageManager manager = app.getPackageManager();
        if(manager == null) {
            throw new RuntimeException("Cannot get package manager from application object - it returned null!");
        }

        return manager;
    }

    public void sendFeedbackEmail(Context context, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        String email = "feedback@mail.example";
        // Beta builds send feedback to a different address.
        if(BuildFlags.betaBuild) {
            email = "schoolfeedback@mail.example";
        }

        // Both subject and body are percent-encoded so that spaces, newlines, '&' and '?' cannot
        // break the mailto query.
        subject = Uri.encode(subject);
        String body = Uri.encode(getSupportMessage());

        intent.setData(Uri.parse(String.format(Locale.getDefault(), "mailto:%s?subject=%s&body=%s", email, subject, body)));

        context.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    public String getVersionLabel() {
        // The label is the formatted install date with "(*)" appended.
        return DateUtils.formatDate(app.getInstallDate()) + "(*)";
    }

    public String getDeviceInfo() {
        return "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    public String getPlanDescription() {
        SubscriptionManager subs = app.getCrashReporter();
        SubscriptionManager.SubscriptionType type = subs.getSubscriptionType();
        // Each known plan type gets its own wording; any other type falls back to its label.
        switch(type) {
            case NO_SUBSCRIPTION:
                return "Plan: story/day";
            case TEMPORARY_SUBSCRIPTION:
                return "Pass (exp: " + DateUtils.formatDate(subs.getPassExpiry());
            case PROMO_SUBSCRIPTION:
                return "Promo (" + subs.getOrderId() + "), exp: " + DateUtils.formatDate(subs.getPurchaseTime());
            case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
                return "Subscribed (Lifetime)";
            case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
            case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
                return "Subscribed (IAP)";
            case WEB_SUBSCRIPTION:
                AuthenticationManager.Credentials creds = app.getAccountManager().loadCredentials();
                // Missing credentials show as "unknown" rather than failing.
                return "Web (" + (creds != null ? creds.username : "unknown") + "), exp: " + DateUtils.formatDate(subs.getWebExpiry());
            default:
                return "Plan: " + type.getLabel();
        }
    }

    public String getSupportMessage() {
        return "\n\n\nThe following information is to help us support you better:\n" + getDiagnosticInfo();
    }

    public String getDiagnosticInfo() {
        AuthenticationManager authentication = app.getAccountManager();

        // The user id is shown only when authenticated.
        String user = authentication.isAuthenticated() ? authentication.getUserId() : "NOT AUTHENTICATED";

        return String.format(Locale.getDefault(), "%s | %s | %s | %s | Installed: %s",
                user,
                getVersionDetails(),
                getDeviceInfo(),
                getPlanDescription(),
                getVersionLabel());
    }

    public String getVersionName() {
        try {
            return requirePackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String getVersionDetails() {
        // Locale.US keeps the digits ASCII; for example name "2.1", code 45 and a Play build give
        // "2.1 (45) BASE".
        return String.format(Locale.US, "%s (%d) %s", appVersionName, appVersionCode, getBuildFlavor());
    }

    public String getBuildFlavor() {
        // Flags are tested in this fixed order and the first one set wins, so a build with several
        // flags reports the earliest; with none set it reports "FL?".
        if (BuildFlags.googlePlayBuild) {
            return "BASE";
        }

        if (BuildFlags.betaBuild) {
            return "EDU";
        }

        if (BuildFlags.amazonBuild) {
            return "KINDLE";
        }

        if (BuildFlags.debugBuild) {
            return "FP";
        }

        if (BuildFlags.freeTrialBuild) {
            return "OB";
        }

        if (BuildFlags.fableFlavor) {
            return "FABLE";
        }

        if (BuildFlags.lockedBuild) {
            return "CHROME";
        }

        if (BuildFlags.subscriptionBuild) {
            return "MILK";
        }

        return "FL?";
    }
}
