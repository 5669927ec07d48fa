/*
 * Stand-in for the SWTChart charting library (no served build has what FlySpyViewer calls):
 * only the members the viewer uses. It draws each line series through the ranges of the first
 * x and y axis, fills its area when enabled, and writes the titles.
 */
package org.swtchart;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class Chart extends Composite {
    private static final int TOP = 40, SIDE = 10, BOTTOM = 25;

    private final Title myTitle = new Title();

    private final AxisSet myAxisSet = new AxisSet();

    private final SeriesSet mySeriesSet = new SeriesSet();

    private final Canvas myPlotArea;

    public Chart(Composite aParent, int aStyle) {
        super(aParent, aStyle);
        myPlotArea = new Canvas(this, SWT.DOUBLE_BUFFERED);
        addListener(SWT.Resize, e -> {
            Rectangle area = getClientArea();
            myPlotArea.setBounds(SIDE, TOP, Math.max(0, area.width - 2 * SIDE),
                    Math.max(0, area.height - TOP - BOTTOM));
        });
        addPaintListener(e -> {
            Rectangle area = getClientArea();
            Point size = e.gc.textExtent(myTitle.myText);
            e.gc.drawText(myTitle.myText, (area.width - size.x) / 2, 2, true);
            e.gc.drawText(myAxisSet.myYAxis.myTitle.myText, SIDE, 20, true);
            size = e.gc.textExtent(myAxisSet.myXAxis.myTitle.myText);
            e.gc.drawText(myAxisSet.myXAxis.myTitle.myText, (area.width - size.x) / 2, area.height - BOTTOM + 4, true);
        });
        myPlotArea.addPaintListener(e -> paintSeries(e.gc));
    }

    public Title getTitle() {
        return myTitle;
    }

    public AxisSet getAxisSet() {
        return myAxisSet;
    }

    public Composite getPlotArea() {
        return myPlotArea;
    }

    public SeriesSet getSeriesSet() {
        return mySeriesSet;
    }

    @Override
    public void redraw() {
        super.redraw();
        myPlotArea.redraw();
    }

    private static int toPixel(double aValue, double aMin, double aMax, int aSize) {
        double pixel = (aValue - aMin) / (aMax - aMin) * aSize;
        return (int) Math.max(-100000, Math.min(100000, pixel));
    }

    private void paintSeries(GC aGc) {
        Rectangle area = myPlotArea.getClientArea();
        Range x = myAxisSet.myXAxis.myRange;
        Range y = myAxisSet.myYAxis.myRange;
        double xMin = Math.min(x.lower, x.upper), xMax = Math.max(x.lower, x.upper);
        double yMin = Math.min(y.lower, y.upper), yMax = Math.max(y.lower, y.upper);
        for (LineSeries series : mySeriesSet.mySeries.values()) {
            double[] values = series.myYSeries;
            if (values == null || values.length == 0)
                continue;
            int[] points = new int[values.length * 2 + 4];
            for (int i = 0; i < values.length; i++) {
                double xValue = i;
                if (series.myXDates != null && series.myXDates.length == values.length)
                    xValue = series.myXDates[i].getTime();
                else if (series.myXSeries != null && series.myXSeries.length == values.length)
                    xValue = series.myXSeries[i];
                points[2 * i] = toPixel(xValue, xMin, xMax, area.width);
                points[2 * i + 1] = area.height - toPixel(values[i], yMin, yMax, area.height);
            }
            aGc.setForeground(series.myColor);
            if (series.myArea) {
                int base = series.myAreaInverted ? area.height
                        : area.height - toPixel(Math.max(yMin, Math.min(yMax, 0)), yMin, yMax, area.height);
                points[points.length - 4] = points[points.length - 6];
                points[points.length - 3] = base;
                points[points.length - 2] = points[0];
                points[points.length - 1] = base;
                aGc.setBackground(series.myColor);
                aGc.setAlpha(series.myAlpha);
                aGc.fillPolygon(points);
                aGc.setAlpha(255);
            }
            int[] line = new int[values.length * 2];
            System.arraycopy(points, 0, line, 0, line.length);
            aGc.drawPolyline(line);
        }
    }

    public static class Title {
        private String myText = "";

        public void setText(String aText) {
            myText = aText;
        }
    }

    public static class AxisSet {
        private final Axis myXAxis = new Axis();

        private final Axis myYAxis = new Axis();

        /**
         * The id is ignored and the one x axis is returned; SWTChart looks up the axis with that
         * id and gives null for an id it doesn't know.
         */
        public IAxis getXAxis(int aId) {
            return myXAxis;
        }

        public IAxis getYAxis(int aId) {
            return myYAxis;
        }

        public IAxis[] getXAxes() {
            return new IAxis[] { myXAxis };
        }

        public IAxis[] getYAxes() {
            return new IAxis[] { myYAxis };
        }
    }

    private static class Axis implements IAxis {
        private final Title myTitle = new Title();

        private Range myRange = new Range(0, 1);

        public Title getTitle() {
            return myTitle;
        }

        public void setRange(Range aRange) {
            myRange = new Range(aRange.lower, aRange.upper);
        }

        public Range getRange() {
            return new Range(myRange.lower, myRange.upper);
        }

        public void zoomIn(double aCoordinate) {
            zoom(aCoordinate, 0.8);
        }

        public void zoomOut(double aCoordinate) {
            zoom(aCoordinate, 1.25);
        }

        private void zoom(double aCoordinate, double aFactor) {
            myRange = new Range(aCoordinate - (aCoordinate - myRange.lower) * aFactor,
                    aCoordinate + (myRange.upper - aCoordinate) * aFactor);
        }
    }

    public class SeriesSet {
        private final Map<String, LineSeries> mySeries = new LinkedHashMap<String, LineSeries>();

        /**
         * The type is ignored and every series is a line series; SWTChart creates a bar series for
         * SeriesType.BAR.
         */
        public ISeries createSeries(ISeries.SeriesType aType, String aName) {
            LineSeries series = new LineSeries();
            series.myColor = getDisplay().getSystemColor(SWT.COLOR_BLACK);
            mySeries.put(aName, series);
            return series;
        }

        public ISeries getSeries(String aName) {
            return mySeries.get(aName);
        }
    }

    private static class LineSeries implements ILineSeries {
        private double[] myXSeries;

        private double[] myYSeries;

        private Date[] myXDates;

        private Color myColor;

        private boolean myArea;

        private boolean myAreaInverted;

        private int myAlpha = 60;

        public void setXSeries(double[] aSeries) {
            myXSeries = aSeries;
        }

        public void setYSeries(double[] aSeries) {
            myYSeries = aSeries;
        }

        public void setXDateSeries(Date[] aSeries) {
            myXDates = aSeries;
        }

        public void setLineColor(Color aColor) {
            myColor = aColor;
        }

        /**
         * Empty here, so no symbols are ever drawn; SWTChart marks each data point with a symbol,
         * a circle by default, unless the type is NONE.
         */
        public void setSymbolType(PlotSymbolType aType) {
        }

        public void enableArea(boolean aEnabled) {
            myArea = aEnabled;
        }

        public void enableAreaInversion(boolean aEnabled) {
            myAreaInverted = aEnabled;
        }

        public void setAlphaAreaChannel(int aAlpha) {
            myAlpha = aAlpha;
        }
    }
}
