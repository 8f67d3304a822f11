/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package io.vrp.intelligentrouting;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="io.vrp.intelligentrouting.admin.permission.C2D_MESSAGE";
    }
}
