/*
 * Holds the app's two custom permission names as string constants for code to use.
 */
package com.quaveza.seamsi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quaveza.seamsi.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.quaveza.seamsi.permission.MAPS_RECEIVE";
    }
}
