/*
 * Reads text lines from a stream, here the output of a remote tail, and parses each one into a
 * single FlySpyDetailData using a running line counter. After the first average entry appears, it
 * sets the viewer range once. When no further input is buffered, it sends the data to the viewer
 * on every n-th such pause, or whenever busy channels are set. Pausing works through the
 * myStopRunning flag and wait/notify on this object: halt sets the flag, the reading thread blocks
 * after its next line, and go clears the flag and notifies. kill ends the loop by clearing
 * isRunning and closing the reader.
 */
package de.zalveto.flyspy;

import de.zalveto.utils.config.GenericConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** reads live log lines from an input stream */
class LiveLogReader extends LogReader implements Runnable {
    private static final Logger ourLogger = Logger.getLogger(LiveLogReader.class.getName());
    static GenericConfig ourConfig = GenericConfig.getInstance();
    InputStream is;
    int myIndex = 0;
    FlySpyDetailData myData = null;
    /**
     * Loop flag that kill clears. The pause state is myStopRunning, and isRunning() reports that
     * one, not this field.
     */
    private volatile boolean isRunning = true;
    LiveLogReader ourOne;
    volatile boolean myStopRunning = false;
    File[] myDataFiles;
    FlySpyViewer myViewer;
    private BufferedReader myBufferedReader;
    /**
     * Keeps every raw line received until dispose clears the list.
     */
    private List<String> myLogLineList = new ArrayList<String>();
    /**
     * Counts the moments when no further input is buffered, and drives the refresh throttle.
     */
    int logCnt = 0;

    LiveLogReader(InputStream is, FlySpyViewer aViewer) {
        super();
        if (ourOne != null) {
            throw new RuntimeException("second instance");
        }
        this.is = is;
        myViewer = aViewer;
        ourOne = this;
    }

    public void run() {
        try {
            ourLogger.info("starting thread " + Thread.currentThread().getName());
            InputStreamReader isr = new InputStreamReader(is);
            myBufferedReader = new BufferedReader(isr);
            String line = null;
            int cnt = 0;
            myData = new FlySpyDetailData();
            // The threshold is read from config once for each run.
            FlySpyDetailData.setSignalThreshold(ourConfig
                                                .getIntValue(FlySpyViewer.CFG_CHART_CHANNEL_COUNT_THRESHOLD));
            boolean done = false;
            // The flag is checked only after readLine has returned a line.
            while ((line = myBufferedReader.readLine()) != null && isRunning) {

                // sets the viewer range once the first data is available
                if (myData.myAvgDataList.size() == 1 && !done) {
                    myViewer.setRange(myData.myAvgDataList.get(0).getTime(), 100);
                    done = true;
                }
                myLogLineList.add(line);
                myData.parseLine(cnt++, line);

                // output if no further line is buffered ...
                if (!myBufferedReader.ready() && myViewer != null) {
                    // refresh by second
                    int refreshPerSecond =
                        ourConfig.getIntValue(FlySpyViewer.CFG_CHART_SPECTRAL_REFRESH);
                    // Example: refresh 5 gives 35/5+1 = 8, so one pause in 8 redraws; refresh 1
                    // gives 36; any value above 35 gives 1; a value of 0 throws
                    // ArithmeticException, which the catch below does not handle.
                    int modVal = 35 / refreshPerSecond + 1;
                    // logCnt++ is the left operand, so it counts on every pause; set busy channels
                    // force a redraw whatever the counter shows.
                    if ((logCnt++ % modVal == 0) || myData.myBusyChannels != null) {
                        myViewer.displayFlySpyData(myData);
                    }
                }
                // pause while halted ...
                synchronized (this) {
                    try {
                        // The loop guards against spurious wakeups; the pause happens after a line
                        // is processed, so one more line is consumed after halt.
                        while (myStopRunning) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        System.err.printf("Exception %s", e.toString());
                    }
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        ourLogger.info("... end of thread " + Thread.currentThread().getName());
    }

    public void kill() {
        isRunning = false;
        try {
            myBufferedReader.close();
        } catch (IOException e) {

        }
    }

    public void halt() {
        myStopRunning = true;
    }

    /**
     * A live stream cannot seek, so a position request only pauses.
     */
    public void setPosition(double aPos) {
        halt();
    }

    public synchronized boolean go() {
        return go(1);
    }

    /**
     * The speed is ignored. The method is synchronized because notify must hold this object's
     * monitor; it wakes the reading thread waiting in run.
     */
    public synchronized boolean go(int aSpeed) {
        myStopRunning = false;
        notify();
        return true;
    }

    /**
     * Reports the pause state, not whether the reading thread is alive.
     */
    public boolean isRunning() {
        return !myStopRunning;
    }

    /**
     * Pauses, ends the loop and closes the stream, then drops the stored lines and releases the
     * parsed data.
     */
    public void dispose() {
        halt();
        kill();
        myLogLineList.clear();
        myData.dispose();
    }

}
