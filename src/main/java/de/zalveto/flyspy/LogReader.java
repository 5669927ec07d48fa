/*
 * Base class for log readers. setLogSource with host details, setPosition, go(int), halt and
 * isRunning throw RuntimeException unless a subclass overrides them. The navigation methods,
 * dispose, setHistoryNumber and start do nothing, go() returns false and getRunSpeed returns 1.
 */
package de.zalveto.flyspy;

import java.io.File;

/**
 * Superclass for log file readers
 * 
 */
public abstract class LogReader {

    public void setSignalCountNumber(int aNumber) {
        // Writes a static setting of FlySpyDetailData, so it affects every reader, not just this
        // one.
        FlySpyDetailData.setNumSignalCountValues(aNumber);
    }

    public void setLogSource(File[] aSelectedFiles) {
    }

    public void setLogSource(String aLiveAddress, String aUser, String aPW, int aHistoryNum) {
        throw new RuntimeException("not implemented ");
    }

    public void setPosition(double aMidPosition) {
        throw new RuntimeException("not implemented ");
    }

    public boolean go() {
        return false;
    }

    public boolean go(int aSpeed) {
        throw new RuntimeException("not implemented ");
    }

    public void halt() {
        throw new RuntimeException("not implemented");
    }

    public void next() {
    }

    public void back() {
    }

    public void next(int aSteps) {
    }

    public void back(int aSteps) {
    }

    public void dispose() {
    }

    public void setHistoryNumber(int aNumHistory) {
    }

    public int getRunSpeed() {
        return 1;
    }

    public boolean isRunning() {
        throw new RuntimeException("not implemented ");
    }

    /**
     * for overwrite, default does nothing.
     */
    public void start() {
        // nop default
    }
}
