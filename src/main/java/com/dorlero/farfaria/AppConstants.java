package com.dorlero.farfaria;

/**
 * Application level constants
 * */
public final class AppConstants {
    /**
     * All three are null: no app credentials are sent, and the flavor goes out as "base".
     */
    public static final String APP_ID = null;
    public static final String APP_SECRET = null;
    public static final String FLAVOR = null;

}
