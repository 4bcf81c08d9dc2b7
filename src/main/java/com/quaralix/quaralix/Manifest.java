/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.quaralix.quaralix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quaralix.quaralix.permission.C2D_MESSAGE";
    }
}
