package com.welvenex.wildwest.pinball;

/**
 * The manifest for Wild West Pinball
 */

public final class Manifest {
    /**
     * The name is the application id followed by ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        /**
         * Permission used for Google Cloud Messaging (GCM)
         */
        public static final String C2D_MESSAGE = "com.welvenex.wildwest.pinball.permission.C2D_MESSAGE";
    }
}
