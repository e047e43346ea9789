/*
 * Maps a numeric connection error code to localized strings for dialogs and notifications. The two
 * title lookups share one switch, logging an error for most codes and returning null for codes
 * without a title. The two body lookups always return text and fall back to the unknown-issue
 * string. Code 1 chooses between tablet and phone wording through DeviceProperties.isTablet. The
 * paired dialog and notification methods repeat each other's mapping and differ only in code 42's
 * body text.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.R;
import com.google.android.gms.common.util.DeviceProperties;

public final class ConnectionErrorMessages {

    /** Returns the dialog title for an error code, or null when the code has none. */
    public static final String getErrorTitle(Context context, int errorCode) {
        // Resources are fetched before the switch, even for the codes that return null.
        Resources resources = context.getResources();
        // Holds a resource id, not text; it is only assigned in the cases that break out of the
        // switch.
        int message;
        // Codes 4, 6, 8, 10, 11, 16 and any unlisted code have no title and return null. Of these,
        // 4 and 6 return silently; the others log first.
        switch (errorCode) {
            case 1:
                message = R.string.common_google_play_services_install_title;
                break;
            case 2:
                message = R.string.common_google_play_services_update_title;
                break;
            case 3:
                message = R.string.common_google_play_services_enable_title;
                break;
            case 4:
            case 6:
                return null;
            case 5:
                // Codes 5, 7, 9 and 17 log the problem and still return a title, unlike 8, 10, 11
                // and 16, which log and return null.
                Log.e("GooglePlayServicesUtil", "An invalid account was specified when connecting. Please provide a valid account.");
                message = R.string.common_google_play_services_invalid_account_title;
                break;
            case 7:
                Log.e("GooglePlayServicesUtil", "Network error occurred. Please retry request later.");
                message = R.string.common_google_play_services_network_error_title;
                break;
            case 8:
                Log.e("GooglePlayServicesUtil", "Internal error occurred. Please see logs for detailed information");
                return null;
            case 9:
                Log.e("GooglePlayServicesUtil", "Google Play services is invalid. Cannot recover.");
                message = R.string.common_google_play_services_unsupported_title;
                break;
            case 10:
                Log.e("GooglePlayServicesUtil", "Developer error occurred. Please see logs for detailed information");
                return null;
            case 11:
                Log.e("GooglePlayServicesUtil", "The application is not licensed to the user.");
                return null;
            case 16:
                Log.e("GooglePlayServicesUtil", "One of the API components you attempted to connect to is not available.");
                return null;
            case 17:
                Log.e("GooglePlayServicesUtil", "The specified account could not be signed in.");
                message = R.string.common_google_play_services_sign_in_failed_title;
                break;
            // Codes 18 and 42, like 1 to 3, return a title without logging.
            case 18:
                message = R.string.common_google_play_services_updating_title;
                break;
            case 42:
                message = R.string.common_android_wear_update_title;
                break;
            default:
                // "Unexpected error code " is 22 characters and an int prints in at most 11
                // ("-2147483648"), so 33 characters always fit in 39.
                StringBuilder stringBuilder = new StringBuilder(39);
                stringBuilder.append("Unexpected error code ");
                stringBuilder.append(errorCode);
                Log.e("GooglePlayServicesUtil", stringBuilder.toString());
                return null;
        }
        // Reached only by the cases that set a resource id; every null case has already returned.
        return resources.getString(message);
    }

    /**
     * Body text for an error code. Unlike the title lookup this never returns null: unknown codes
     * get the generic unknown-issue text. Codes 1, 2, 3, 9, 16, 18 and 42 put packageName into the
     * format; 5, 7, 17 and unknown codes ignore it.
     */
    public static String getErrorMessage(Context context, int errorCode, String packageName) {
        Resources resources = context.getResources();
        // The nested checks peel off codes 1, 2 and 3 from the outside in: 3 returns the enable
        // text at the innermost level, 2 the update text one level out, and 1 reaches the tablet
        // or phone branch.
        if (errorCode != 1) {
            if (errorCode != 2) {
                if (errorCode != 3) {
                    if (errorCode == 5) {
                        return resources.getString(R.string.common_google_play_services_invalid_account_text);
                    }
                    if (errorCode == 7) {
                        return resources.getString(R.string.common_google_play_services_network_error_text);
                    }
                    // Codes 9 and 42 pass packageName into the format, while 5 and 7 use fixed
                    // text.
                    if (errorCode == 9) {
                        return resources.getString(R.string.common_google_play_services_unsupported_text, packageName);
                    }
                    if (errorCode == 42) {
                        return resources.getString(R.string.common_android_wear_update_text, packageName);
                    }
                    // Codes with no branch above, such as 4, 6, 8, 10 and 11, fall through to the
                    // unknown-issue text here.
                    switch (errorCode) {
                        // Code 16 gets body text here, even though the title lookup returns null
                        // for it.
                        case 16:
                            return resources.getString(R.string.common_google_play_services_api_unavailable_text, packageName);
                        case 17:
                            return resources.getString(R.string.common_google_play_services_sign_in_failed_text);
                        case 18:
                            return resources.getString(R.string.common_google_play_services_updating_text, packageName);
                        default:
                            return resources.getString(R.string.common_google_play_services_unknown_issue);
                    }
                }
                return resources.getString(R.string.common_google_play_services_enable_text, packageName);
            }
            return resources.getString(R.string.common_google_play_services_update_text, packageName);
        } else if (DeviceProperties.isTablet(resources)) {
            return resources.getString(R.string.common_google_play_services_install_text_tablet, packageName);
        } else {
            return resources.getString(R.string.common_google_play_services_install_text_phone, packageName);
        }
    }

    /**
     * Button label for an error code, never null. Code 42 reuses the update label of code 2; every
     * other code gets the platform OK label.
     */
    public static String getErrorDialogButtonMessage(Context context, int errorCode) {
        Resources resources = context.getResources();
        // Only 1, 2, 3 and 42 get an action label; everything else, including unknown and negative
        // codes, falls to the platform OK text.
        switch (errorCode) {
            case 1:
                return resources.getString(R.string.common_google_play_services_install_button);
            case 2:
                return resources.getString(R.string.common_google_play_services_update_button);
            case 3:
                return resources.getString(R.string.common_google_play_services_enable_button);
            case 42:
                // Code 42 shares code 2's update label.
                return resources.getString(R.string.common_google_play_services_update_button);
            default:
                return resources.getString(android.R.string.ok);
        }
    }

    /**
     * Same mapping as getErrorMessage(Context, int, String) except that code 42 uses the notification wording.
     * Keep the two in step when codes are added or changed.
     */
    public static String getErrorNotificationMessage(Context context, int errorCode, String packageName) {
        // Each branch matches getErrorMessage, so a code gets the same text in a dialog and in a
        // notification, except for 42.
        Resources resources = context.getResources();
        if (errorCode != 1) {
            if (errorCode != 2) {
                if (errorCode != 3) {
                    if (errorCode == 5) {
                        return resources.getString(R.string.common_google_play_services_invalid_account_text);
                    }
                    if (errorCode == 7) {
                        return resources.getString(R.string.common_google_play_services_network_error_text);
                    }
                    if (errorCode == 9) {
                        return resources.getString(R.string.common_google_play_services_unsupported_text, packageName);
                    }
                    if (errorCode == 42) {
                        // The one difference from the dialog body: code 42 uses the
                        // notification-specific update wording.
                        return resources.getString(R.string.common_android_wear_notification_needs_update_text, packageName);
                    }
                    // As in the dialog version, 4, 6, 8, 10, 11 and unknown codes end in the
                    // unknown-issue text.
                    switch (errorCode) {
                        case 16:
                            return resources.getString(R.string.common_google_play_services_api_unavailable_text, packageName);
                        case 17:
                            return resources.getString(R.string.common_google_play_services_sign_in_failed_text);
                        case 18:
                            return resources.getString(R.string.common_google_play_services_updating_text, packageName);
                        default:
                            return resources.getString(R.string.common_google_play_services_unknown_issue);
                    }
                }
                return resources.getString(R.string.common_google_play_services_enable_text, packageName);
            }
            return resources.getString(R.string.common_google_play_services_update_text, packageName);
        } else if (DeviceProperties.isTablet(resources)) {
            return resources.getString(R.string.common_google_play_services_install_text_tablet, packageName);
        } else {
            return resources.getString(R.string.common_google_play_services_install_text_phone, packageName);
        }
    }

    /**
     * Same mapping as getErrorTitle(Context, int), including the logging and null returns; a change to one
     * should be mirrored in the other.
     */
    public static final String getErrorNotificationTitle(Context context, int errorCode) {
        // As in getErrorTitle, resources are fetched even when the code returns null.
        Resources resources = context.getResources();
        int message;
        // Case by case identical to getErrorTitle, including which codes log before returning.
        switch (errorCode) {
            case 1:
                message = R.string.common_google_play_services_install_title;
                break;
            case 2:
                message = R.string.common_google_play_services_update_title;
                break;
            case 3:
                message = R.string.common_google_play_services_enable_title;
                break;
            case 4:
            case 6:
                return null;
            case 5:
                Log.e("GooglePlayServicesUtil", "An invalid account was specified when connecting. Please provide a valid account.");
                message = R.string.common_google_play_services_invalid_account_title;
                break;
            case 7:
                Log.e("GooglePlayServicesUtil", "Network error occurred. Please retry request later.");
                message = R.string.common_google_play_services_network_error_title;
                break;
            case 8:
                Log.e("GooglePlayServicesUtil", "Internal error occurred. Please see logs for detailed information");
                return null;
            case 9:
                Log.e("GooglePlayServicesUtil", "Google Play services is invalid. Cannot recover.");
                message = R.string.common_google_play_services_unsupported_title;
                break;
            case 10:
                Log.e("GooglePlayServicesUtil", "Developer error occurred. Please see logs for detailed information");
                return null;
            case 11:
                Log.e("GooglePlayServicesUtil", "The application is not licensed to the user.");
                return null;
            case 16:
                Log.e("GooglePlayServicesUtil", "One of the API components you attempted to connect to is not available.");
                return null;
            case 17:
                Log.e("GooglePlayServicesUtil", "The specified account could not be signed in.");
                message = R.string.common_google_play_services_sign_in_failed_title;
                break;
            case 18:
                message = R.string.common_google_play_services_updating_title;
                break;
            case 42:
                message = R.string.common_android_wear_update_title;
                break;
            default:
                // The capacity is 39 for the same reason as in getErrorTitle: 22 characters of
                // prefix plus at most 11 for the int.
                StringBuilder stringBuilder = new StringBuilder(39);
                stringBuilder.append("Unexpected error code ");
                stringBuilder.append(errorCode);
                Log.e("GooglePlayServicesUtil", stringBuilder.toString());
                return null;
        }
        // Only the cases that assign message get here.
        return resources.getString(message);
    }
}
