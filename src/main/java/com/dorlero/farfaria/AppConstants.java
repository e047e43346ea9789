package com.dorlero.farfaria;

/**
 * Application level constants
 * */
public final class AppConstants {
    /**
     * All three are null; they name the absence of a value.
     */
    public static final String NULL_VALUE = null;
    public static final String NO_VALUE = null;
    public static final String UNSET_VALUE = null;

}
