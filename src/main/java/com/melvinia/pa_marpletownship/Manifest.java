/*
 * Holds this package's custom C2D_MESSAGE permission name.
 */
package com.melvinia.pa_marpletownship;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.melvinia.pa_marpletownship.permission.C2D_MESSAGE";
    }
}
