/*
 * Decides whether the preview may render. The skip system property or unit-test mode allows it
 * outright; otherwise the license check result is mapped through LicenseGate, where a null result
 * becomes UNKNOWN.
 */
package com.rendalin.pysar.rider.designer.license;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

public final class DesignerLicense {
    static final String SKIP_PROPERTY = "pysar.designer.skipLicense";
    public static final String UNLICENSED_MESSAGE =
        "Pysar Designer requires a license to render the preview.";

    private DesignerLicense() {
    }

    public static LicenseGate.Decision decision() {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case.
        if (Boolean.getBoolean(SKIP_PROPERTY)) {
            return LicenseGate.Decision.ALLOW;
        }

        Application application = ApplicationManager.getApplication();
        if (application != null && application.isUnitTestMode()) {
            return LicenseGate.Decision.ALLOW;
        }

        return LicenseGate.from(CheckLicense.isLicensed());
    }
}
