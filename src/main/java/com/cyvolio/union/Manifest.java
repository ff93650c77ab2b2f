/*
 * Holds permission names as string constants in a nested permission class, in the layout of an
 * Android manifest class, for code that checks or requests them.
 */
package com.cyvolio.union;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="com.mozillaonline.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.mozillaonline.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.mozillaonline.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
