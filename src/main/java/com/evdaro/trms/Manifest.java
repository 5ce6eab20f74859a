/*
 * Holds the permission name used by the Getui push service.
 */
package com.evdaro.trms;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
