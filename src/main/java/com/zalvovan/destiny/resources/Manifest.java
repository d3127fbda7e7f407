/*
 * Exposes one permission name as a compile-time string constant, nested in a permission class.
 */
package com.zalvovan.destiny.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.zalvovan.destiny.permission.C2D_MESSAGE";
    }
}
