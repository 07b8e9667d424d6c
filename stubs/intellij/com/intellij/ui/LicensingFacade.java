// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.ui;

/** Always there, and holds no licence: no product has a confirmation stamp. */
public final class LicensingFacade {
    private static final LicensingFacade INSTANCE = new LicensingFacade();

    private LicensingFacade() {
    }

    /**
     * Never null here, unlike the platform's.
     */
    public static LicensingFacade getInstance() {
        return INSTANCE;
    }

    public String getConfirmationStamp(String productCode) {
        return null;
    }
}
