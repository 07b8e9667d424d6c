// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.ex.CustomComponentAction;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Timer;

public final class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>(Map.of("RegisterPlugins", new RegisterPluginsAction()));

    private ActionManager() {
    }

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String actionId) {
        return actions.get(actionId);
    }

    public void replaceAction(String actionId, AnAction newAction) {
        actions.put(actionId, newAction);
    }

    /**
     * The horizontal flag is ignored, so this stub always builds a left-aligned row, whereas the
     * platform lays the toolbar out vertically when the flag is false.
     */
    public ActionToolbar createActionToolbar(String place, DefaultActionGroup group, boolean horizontal) {
        return new Toolbar(place, group);
    }

    /** A row of buttons whose enabled and selected states follow each action's update while shown. */
    private static final class Toolbar extends JPanel implements ActionToolbar {
        private final Map<AbstractButton, AnAction> buttons = new LinkedHashMap<>();
        private final Timer updater = new Timer(200, event -> updateButtons());
        private final String place;

        Toolbar(String place, DefaultActionGroup group) {
            super(new FlowLayout(FlowLayout.LEFT, 2, 2));
            this.place = place;
            for (var action : group.getChildActionsOrStubs()) {
                if (action instanceof Separator) {
                    add(Box.createRigidArea(new Dimension(8, 8)));
                } else if (action instanceof CustomComponentAction custom) {
                    add(custom.createCustomComponent(new Presentation(), place));
                } else {
                    // Buttons carry the action's text and no icon, unlike the platform's toolbar,
                    // which shows each action's icon.
                    AbstractButton button = action instanceof ToggleAction
                        ? new JToggleButton(action.getTemplateText())
                        : new JButton(action.getTemplateText());
                    button.setMargin(new Insets(1, 3, 1, 3));
                    button.addActionListener(event -> {
                        action.actionPerformed(newEvent());
                        updateButtons();
                    });
                    buttons.put(button, action);
                    add(button);
                }
            }
        }

        private AnActionEvent newEvent() {
            return AnActionEvent.createFromDataContext(place, null, dataId -> null);
        }

        private void updateButtons() {
            buttons.forEach((button, action) -> {
                var event = newEvent();
                action.update(event);
                button.setEnabled(event.getPresentation().isEnabled());
                if (action instanceof ToggleAction toggle) {
                    button.setSelected(toggle.isSelected(event));
                }
            });
        }

        /** As tall as the rows the buttons wrap into at the width the toolbar is given. */
        @Override
        public Dimension getPreferredSize() {
            var size = super.getPreferredSize();
            int available = getParent() == null ? 0 : getParent().getWidth();
            int rowWidth = 0;
            int rows = 1;
            for (var component : getComponents()) {
                int width = component.getPreferredSize().width + 2;
                if (available > 0 && rowWidth > 0 && rowWidth + width > available) {
                    rows++;
                    rowWidth = 0;
                }
                rowWidth += width;
            }
            return new Dimension(Math.min(size.width, Math.max(available, 1)), (size.height - 4) * rows + 4);
        }

        @Override
        public void addNotify() {
            super.addNotify();
            updateButtons();
            updater.start();
        }

        @Override
        public void removeNotify() {
            updater.stop();
            super.removeNotify();
        }

        /**
         * Empty here, so toolbar actions never see data from the given component, whereas the
         * platform takes the toolbar's data context from it.
         */
        @Override
        public void setTargetComponent(JComponent component) {
        }

        @Override
        public JComponent getComponent() {
            return this;
        }
    }

    /** The licence registration: shows the plug-in's message and grants nothing. */
    private static final class RegisterPluginsAction extends AnAction {
        private JDialog dialog;

        @Override
        public void actionPerformed(AnActionEvent event) {
            var text = event.getDataContext().getData("register.message") + "\n\nThe stand-in IDE cannot register "
                + event.getDataContext().getData("register.product-descriptor.code") + ": no licence is granted.";
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println(text);
            } else if (dialog == null || !dialog.isVisible()) {
                dialog = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog("Licenses");
                dialog.setModal(false);
                dialog.setVisible(true);
            }
        }
    }
}
