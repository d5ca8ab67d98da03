/*
 * Holds the app's own message permission name as a string constant.
 */
package org.tortavo.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.tortavo.app.permission.C2D_MESSAGE";
    }
}
