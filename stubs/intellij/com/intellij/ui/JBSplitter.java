// Stand-in for the IntelliJ Platform (the IDE that loads the plug-in), written for the stand-in IDE; not the platform.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class JBSplitter extends JSplitPane {
    private final float proportion;
    private boolean honorComponentsMinimumSize = true;
    private boolean proportionApplied;

    public JBSplitter(boolean vertical, float proportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        this.proportion = proportion;
        setResizeWeight(proportion);
    }

    /** The divider starts at the proportion once there is a size to take it from. */
    @Override
    public void doLayout() {
        if (!proportionApplied && getWidth() > 0) {
            proportionApplied = true;
            setDividerLocation(proportion);
        }
        super.doLayout();
    }

    public void setFirstComponent(JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        setRightComponent(component);
    }

    /** When false, the divider may move past the components' minimum sizes. */
    public void setHonorComponentsMinimumSize(boolean honor) {
        honorComponentsMinimumSize = honor;
    }

    @Override
    protected void addImpl(Component component, Object constraints, int index) {
        // Only later-added components lose their minimum size here; the platform's setting applies
        // at layout.
        if (!honorComponentsMinimumSize) {
            component.setMinimumSize(new Dimension(0, 0));
        }
        super.addImpl(component, constraints, index);
    }
}
