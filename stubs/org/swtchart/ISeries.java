/*
 * Stand-in for the SWTChart charting library: only the members FlySpyViewer calls.
 */
package org.swtchart;

import java.util.Date;

public interface ISeries {
    enum SeriesType {
        LINE
    }

    void setXSeries(double[] aSeries);

    void setYSeries(double[] aSeries);

    void setXDateSeries(Date[] aSeries);
}
