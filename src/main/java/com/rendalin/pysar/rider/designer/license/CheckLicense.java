package com.rendalin.pysar.rider.designer.license;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.LicensingFacade;

import javax.swing.SwingUtilities;

public final class CheckLicense {
    /** The code of the product descriptor in plugin.xml. */
    static final String PRODUCT_CODE = "PPYSARDESIGNER";

    private CheckLicense() {
    }

    /**
     * Null while the IDE's licensing facade is not there yet, so the state is not known; otherwise
     * whether the IDE holds a confirmation stamp for this plug-in.
     */
    public static Boolean isLicensed() {
        // Callers must handle null: unboxing it to boolean throws NullPointerException.
        var facade = LicensingFacade.getInstance();
        if (facade == null) {
            return null;
        }

        return facade.getConfirmationStamp(PRODUCT_CODE) != null;
    }

    /** Opens the IDE's licence registration for this plug-in, on the Swing thread, with the message. */
    public static void requestLicense(String message) {
        SwingUtilities.invokeLater(() -> {
            // Looked up on the Swing thread; without the action the request is dropped and no
            // message appears.
            var registration = ActionManager.getInstance().getAction("RegisterPlugins");
            if (registration == null) {
                return;
            }

            // The registration action reads these two data ids; every other id resolves to null.
            registration.actionPerformed(AnActionEvent.createFromDataContext("", null, dataId -> switch (dataId) {
                case "register.product-descriptor.code" -> PRODUCT_CODE;
                case "register.message" -> message;
                default -> null;
            }));
        });
    }
}
