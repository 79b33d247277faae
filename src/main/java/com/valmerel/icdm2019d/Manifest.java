/*
 * Exposes the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.valmerel.icdm2019d;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valmerel.icdm2019d.permission.C2D_MESSAGE";
    }
}
