/*
 * Maps a nullable license flag to a three-way decision: null gives UNKNOWN, true gives ALLOW, and
 * false gives DENY.
 */
package com.rendalin.pysar.rider.designer.license;

public final class LicenseGate {
    public enum Decision {
        ALLOW,
        DENY,
        UNKNOWN
    }

    private LicenseGate() {
    }

    static Decision from(Boolean licensed) {
        if (licensed == null) {
            return Decision.UNKNOWN;
        }

        return licensed ? Decision.ALLOW : Decision.DENY;
    }
}
