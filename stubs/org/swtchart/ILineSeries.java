/*
 * Stand-in for the SWTChart charting library: only the members FlySpyViewer calls.
 */
package org.swtchart;

import org.eclipse.swt.graphics.Color;

public interface ILineSeries extends ISeries {
    enum PlotSymbolType {
        NONE
    }

    void setLineColor(Color aColor);

    void setSymbolType(PlotSymbolType aType);

    void enableArea(boolean aEnabled);

    /**
     * The area is filled towards the bottom of the plot instead of towards the value 0.
     */
    void enableAreaInversion(boolean aEnabled);

    void setAlphaAreaChannel(int aAlpha);
}
