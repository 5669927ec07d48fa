/*
 * Stand-in for the SWTChart charting library (no served build has what FlySpyViewer calls):
 * only the members the viewer uses. A range of an axis.
 */
package org.swtchart;

public class Range {
    public double lower;

    public double upper;

    public Range(double aLower, double aUpper) {
        lower = aLower;
        upper = aUpper;
    }

    @Override
    public String toString() {
        return "(" + lower + ", " + upper + ")";
    }
}
