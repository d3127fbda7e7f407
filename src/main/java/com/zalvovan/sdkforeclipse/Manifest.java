/*
 * Declares the same permission constant, with an identical string value, under a second package.
 */
package com.zalvovan.sdkforeclipse;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.zalvovan.destiny.permission.C2D_MESSAGE";
    }
}
