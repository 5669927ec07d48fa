/*
 * Stand-in for the SWTChart charting library: only the members FlySpyViewer calls.
 */
package org.swtchart;

public interface IAxis {
    Chart.Title getTitle();

    void setRange(Range aRange);

    /**
     * @return a copy of the range
     */
    Range getRange();

    void zoomIn(double aCoordinate);

    void zoomOut(double aCoordinate);
}
