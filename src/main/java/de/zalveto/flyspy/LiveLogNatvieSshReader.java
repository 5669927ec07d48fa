/*
 * Runs a remote tail of a log file through the system ssh command and feeds its output into the
 * viewer. A background thread builds and starts the command, sends its error stream to a
 * StreamGobbler and its standard output to a LiveLogReader on a thread of its own, then blocks
 * until the process ends. Host and history count have to be set before start, because the command
 * is built from them at that point. The playback controls pass through to the LiveLogReader made
 * inside that thread; isRunning and go() return false while it does not exist yet.
 */
package de.zalveto.flyspy;

import java.util.logging.Logger;

/**
 * provides live mode via native ssh (executes system command ssh ...)
 */
public class LiveLogNatvieSshReader extends LogReader {
    private static final Logger ourLogger =
            Logger.getLogger(LiveLogNatvieSshReader.class.getName());

    /**
     * Both readers get this viewer: the error reader for stream errors and the live reader for
     * parsed data.
     */
    private FlySpyViewer myViewer;

    private Process myProc;
    /**
     * Runs execRemoteLogPipe, which stays blocked in waitFor for as long as the ssh process lives.
     */
    Thread myThread;

    StreamGobbler myErrorReader;
    LiveLogReader myInputReader; // myProc.getInputStream is connected to it...
    Thread myInputReaderThread;
    String myFlySpyRemoteHost;
    String myFlySpyRemoteUser;
    String myFlySpyRemotePW;
    /**
     * A value above 0 makes tail print that many earlier lines before it follows the file; 0 or
     * less keeps tail's default.
     */
    int myHistoryNumber;

    public LiveLogNatvieSshReader(FlySpyViewer aFlySpyViewer) {
        super();
        myViewer = aFlySpyViewer;
    }

    @Override
    public void setLogSource(String aHost, String aUser, String aPW, int aHistoryNum) {
        // Only stores the values; they are read when start builds the command, so changes made
        // after start do not reach a running process.
        myFlySpyRemoteHost = aHost;
        myFlySpyRemoteUser = aUser;
        myFlySpyRemotePW = aPW;
        myHistoryNumber = aHistoryNum;
    }

    @Override
    public void start() {
        // The work goes to its own thread because execRemoteLogPipe blocks until ssh exits.
        Runnable executor = new Runnable() {
            public void run() {
                ourLogger.info("start thread " + Thread.currentThread().getName() + " ...");
                execRemoteLogPipe(myFlySpyRemoteHost);
                ourLogger.info("... end of thread " + Thread.currentThread().getName());
            }
        };
        myThread = new Thread(executor, "LiveLogFileReader");
        myThread.start();

    }


    /**
     * Returns 0 in every case; exceptions are printed and not thrown, and a nonzero exit code is
     * only logged.
     */
    public int execRemoteLogPipe(String aRemoteHost) {
        try {
            Runtime rt = Runtime.getRuntime();
            String remoteCall =
                    String
                            .format("ssh pi@%s tail -F dev/spy/spectools/log/ScannerDataDetailed.log.0",
                                    aRemoteHost);
            // Example: host "h" and history 50 give "ssh pi@h tail -n 50 -F
            // dev/spy/spectools/log/ScannerDataDetailed.log.0"; with -F, tail keeps following the
            // file by name when it is rotated or recreated.
            if (myHistoryNumber > 0) {
                remoteCall =
                        String
                        .format("ssh pi@%s tail -n %d -F dev/spy/spectools/log/ScannerDataDetailed.log.0",
                                aRemoteHost, myHistoryNumber);
            }
            // follows the remote log file via ssh without password prompt
            myProc = rt.exec(remoteCall);

            // any error message?
            myErrorReader = new StreamGobbler(myProc.getErrorStream(), "ERROR", myViewer);

            // any output?
            myInputReader = new LiveLogReader(myProc.getInputStream(), myViewer);
            // Each call makes a new reader and thread, and these replace the fields that dispose
            // and the controls act on.
            myInputReaderThread = new Thread(myInputReader, "LiveLogReader");

            // kick off in extra thread ...
            myErrorReader.start();
            myInputReaderThread.start();
            // Clears the reader's pause flag and notifies it, so the reading loop does not wait
            // after its first line.
            myInputReader.go();

            // any error???
            int exitVal = myProc.waitFor();

            if (exitVal != 0) {
                ourLogger.warning("execution of live command returned: " + exitVal);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setPosition(double aTime) {
        // nop
    }

    @Override
    public boolean isRunning() {
        if (myInputReader != null) {
            return myInputReader.isRunning();
        }
        return false;
    }

    @Override
    public void halt() {
        myInputReader.halt();
    }

    @Override
    public void back() {
        myInputReader.back();
    }

    @Override
    public void next() {
        myInputReader.next();
    }

    @Override
    public boolean go(int aSpeed) {
        return myInputReader.go(aSpeed);
    }

    /**
     * Passes on to the reader's setPosition, which only pauses it, since a live stream cannot
     * seek.
     */
    public void setPostition(double aPos) {
        myInputReader.setPosition(aPos);
    }

    @Override
    public boolean go() {
        ourLogger.info("go " + myInputReader);
        if (myInputReader != null) {
            return myInputReader.go();
        }
        return false;
    }

    @Override
    public void dispose() {
        ourLogger.info("stop executed");
        // Destroying the process first ends the stream, which lets waitFor in the executor thread
        // return; then both readers are told to stop.
        if (myProc != null) {
            myProc.destroy();
        }

        // set dead...
        if (myErrorReader != null) {
            myErrorReader.kill();
        }
        if (myInputReader != null) {
            myInputReader.kill();
            myInputReader.dispose();
        }
    }

    /**
     * Takes effect at the next start, when the command is built again.
     */
    @Override
    public void setHistoryNumber(int aNumHistory) {
        myHistoryNumber = aNumHistory;
    }
}
