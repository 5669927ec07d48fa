package de.zalveto.flyspy;

import de.zalveto.utils.config.GenericConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replays the first selected log file on a worker thread. All lines are pre-parsed once for
 * average data, then stepped through via next, back, go and halt.
 */
public class FileLogReader extends LogReader
{
	private static final Logger ourLogger  = Logger.getLogger(FileLogReader.class.getName());
	GenericConfig               myConfig   = GenericConfig.getInstance();

	File[]                      myDataFiles;

	FlySpyDetailData            myData;

	Thread                      myThread   = null;
	int                         myStep     = 0;
	int                         myDoSteps  = 0;

	FlySpyViewer                myViewer;
	
	/**
	 * all lines of a file
	 */
	private List<String>        myLogLineList;

	/**
	 * current line to parse
	 */
	private int                 myLogLineNum    = 0;

	/**
	 * if more then 1 step is given, just load data if not is this the case
	 */
	private boolean             isSingleStep    = false;

	private int                 myRunSpeed      = 0;
	private boolean             myStopRunning   = true;
	
	/**
	 * all selected files to parse / show
	 */
	private File[]              myLogFiles;

	
	public FileLogReader(FlySpyViewer aViewer, File[] aFiles)
	{
		myViewer = aViewer;
		myLogFiles = aFiles;
	}

	@Override
	public void start()
	{
		Runnable runner = new Runnable()
		{
			@Override
			public void run()
			{
				load();
				// nothing to replay when the file could not be read
				if (myLogLineList != null)
					runReader();
			}
		};

		// set before the thread starts, so a dispose while loading ends it
		myStopRunning = false;
		myThread = new Thread(runner);
		myThread.start();
	}

	public void load()
	{
		System.out.println("file is being read : " + myLogFiles[0]);
		myDataFiles = myLogFiles;

		try
		{
			myData = new FlySpyDetailData();
			FlySpyDetailData.setSignalThreshold(myConfig.getIntValue(FlySpyViewer.CFG_CHART_CHANNEL_COUNT_THRESHOLD));
			myLogLineNum = 0;
			Path path = FileSystems.getDefault().getPath(myDataFiles[0].toString());

			// pre parse things
			// ================

			if (myViewer == null)
			{
				throw new RuntimeException("no viewer is set");
			}
			myViewer.setFileLoadProgress(0);
			// read
			// estimated number of lines, used for the progress only
			int fileNumLines = Math.max(1, (int) path.toFile().length() / 563);
			ourLogger.log(Level.INFO, String.format("readAllLines %d", fileNumLines));
			myLogLineList = Files.readAllLines(path);
			int cnt = 0;
			myViewer.setFileLoadProgress(10);

			// parse avg data
			ourLogger.info("preParse");

			int lprogress = 0;
			for (String line : myLogLineList)
			{
				cnt++;
				// Reading counts as 0..10 % and pre-parsing as 10..100 %. The viewer is only
				// called when the percentage changes.
				int progress = 90 * cnt / fileNumLines;
				if (lprogress != progress)
				{
					myViewer.setFileLoadProgress(10 + progress);
					lprogress = progress;
				}

				myData.preParse(line);
			}

			myData.postPrepare();

			// cleanup and finalize
			// always set progress to 100%
			myViewer.setFileLoadProgress(100);
			myViewer.updateControls(FlySpyViewer.StatusType.Status, "viewing : " + path);

			ourLogger.info("finished with avg Value #: " + myData.myAvgDataTimeMap.size());

			// reset all indices
			myLogLineNum = 0;

			// Leaves the reader stopped at line 0, so replay waits for next or go.
			halt();

			myViewer.initCCCXRange(myData);
		}
		catch (IOException e)
		{
			ourLogger.log(Level.SEVERE, "Error reading or parsing file: " + myDataFiles[0], e);
			myViewer.setFileLoadProgress(100);
			myViewer.updateControls(FlySpyViewer.StatusType.Status, "error reading : " + myDataFiles[0]);
		}
	}

	/**
	 * go to next data to show
	 */
	@Override
	public void next()
	{
		next(1);
	}

	@Override
	public void next(int aSteps)
	{
		synchronized (this)
		{
			isSingleStep = true;
			myStep = aSteps;
			// Steps accumulate, so two quick next() calls queue two steps. notify wakes the reader
			// thread waiting in runReader.
			myDoSteps += aSteps;
		    notify();
	   }
	}
								
	/**
	 * set current position to a time in mSec
	 * 
	 * @param aTime
	 */
	@Override
	public void setPosition(double aTime)
	{
		ourLogger.log(Level.INFO, "setPosition to " + aTime);
		if (myDoSteps != 0)
		{
			synchronized (this)
			{
				myDoSteps = 0;
			}
		}

		// search the first avg data after the given time
		FlySpyAvgData avgData = null;
		// Takes the first entry in list order whose time is after aTime. next() then advances one
		// line, so replay shows line index + 1.
		for (FlySpyAvgData d : myData.myAvgDataList)
		{
			if (d.getTime() > aTime)
			{
				avgData = d;
				break;
			}
		}
		if (avgData != null)
		{
			ourLogger.log(Level.INFO, "setPosition to idx: " + avgData.getDetailedDataIndex());
			synchronized (this)
			{
				myLogLineNum = avgData.getDetailedDataIndex();
			}

			// display this data
			next();
		}
		else
		{
			ourLogger.log(Level.INFO, "no avgData for time " + aTime);
		}
	}

	/**
	 * go to last data to be showed
	 */
	@Override
	public void back()
	{
		back(1);
	}

	@Override
	public void back(int aSteps)
	{
		synchronized (this)
		{
			// Unlike next, this replaces any pending steps instead of adding to them.
			myStep = aSteps * -1;
			myDoSteps = aSteps * -1;
			isSingleStep = true;
		    notify();
		}
	}

	@Override
	public boolean isRunning()
	{
		boolean retVal = true;
		// Counts as running only during a multi-step run at nonzero speed. A single step counts as
		// stopped.
		if (Math.abs(myDoSteps) < 2)
			retVal = false;
		if (getRunSpeed() == 0)
			retVal = false;
		return retVal;
	}

	@Override
	public boolean go()
	{
		if (getRunSpeed() == 0)
			return go(100);
		else
			return go(getRunSpeed());
	}

	@Override
	public boolean go(int aRunSpeed)
	{
		if (myLogLineList == null || myLogLineList.isEmpty())
			return false;
		ourLogger.info("setRunSpeed: " + aRunSpeed);
		setRunSpeed(aRunSpeed);
		
		// A new run is armed only when no forward steps are pending. A negative speed runs
		// backwards.
		if (myDoSteps <= 0)
		{
			synchronized (this)
			{
				if (getRunSpeed() >= 0)
					myStep = 1;
				else
					myStep = -1;
				// counted down towards 0 in the direction of the run, as back does
				myDoSteps = myStep * Integer.MAX_VALUE;
			   notify();
		   }
		}
		return true;
	}

	@Override
	public void halt()
	{
		synchronized (this)
		{
			setRunSpeed(0);
			myDoSteps = 0;
		}
	}

	@Override
	public void dispose()
	{
		synchronized (this)
		{
			halt();
			myStopRunning = true;
			notify();
			// The woken reader sees myStopRunning and returns without touching the cleared list.
			// While the file is still loading there is no list yet.
			if (myLogLineList != null)
				myLogLineList.clear();
			myData.dispose();
		}
	}

	private void runReader()
	{
		// everything IS mSec
		while (true)
		{
			ourLogger.info("stepping: " + myLogLineNum + "/" + myDoSteps + "/" + myStep);

			// compute how far we are and add one step if running; a halt since the last wait
			// leaves no steps
			synchronized (this)
			{
				if (myDoSteps != 0)
				{
					myLogLineNum += myStep;
					myDoSteps -= myStep;
				}
			}

			// parse the related line if it is inside bounds
			if ((myLogLineNum < myLogLineList.size()) && (myLogLineNum >= 0))
			{
				String line = myLogLineList.get(myLogLineNum);

				boolean ok = myData.parseLine(myLogLineNum, line);
				// Lines are shown when they parse ok or when isSingleStep is set.
				if ((myViewer != null) && (ok || isSingleStep))
					myViewer.displayFlySpyData(myData);
			}
			else
			{
				// reached start or end, so halt
				halt();
				myViewer.setStop();
			}

			// wait between two steps depending on the run speed
			if (getRunSpeed() != 0)
			{
				// speed 1 equals 500ms
				int sleep = 500 / Math.abs(getRunSpeed());
				try
				{
					Thread.sleep(sleep);
				}
				catch (InterruptedException ex)
				{
				}
			}

			// now sleep till reached all doSteps
			// or in loop if not stopped till a wakeup came
			synchronized (this)
			{
				try
				{
					// Waits until steps remain or dispose sets myStopRunning. The loop absorbs
					// wakeups that arrive with no pending steps.
					do
					{
						if (myDoSteps != 0 || myStopRunning)
							break;
						wait();
					}
					while (!myStopRunning);
					if (myStopRunning)
						return;
				}
				catch (InterruptedException ex)
				{
					System.err.printf("Exception %s", ex.toString());
				}
			}
		} // again in loop
	}

	@Override
	public int getRunSpeed()
	{
			return myRunSpeed;
	}

	public void setRunSpeed(int aSpeed)
	{
		// Any nonzero speed also sets isSingleStep, so every line in range is displayed during a
		// run.
		if (aSpeed != 0)
			isSingleStep = true;
		else
			isSingleStep = false;
		myRunSpeed = aSpeed;
	}
}
