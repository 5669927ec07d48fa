/*
 * Reads a stream line by line on its own thread, prints each line with the type and '>' as a
 * prefix to standard output, and passes the same text to the viewer as a LiveScan status update.
 * kill clears the running flag and closes the reader, which ends a blocked readLine or lets the
 * loop stop before the next line.
 */
package de.zalveto.flyspy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

class StreamGobbler extends Thread
{
	private static final Logger ourLogger = Logger.getLogger(StreamGobbler.class.getName());
	
	InputStream is;
	String type;
	FlySpyViewer myViewer;
	private volatile boolean isRunning = true;
	private BufferedReader myBufferedReader;
	
	StreamGobbler(InputStream is, String type, FlySpyViewer aViewer)
	{
		this.is = is;
		this.type = type;
		this.myViewer = aViewer;
		this.setName("StreamGobbler");
	}

	public void run()
	{
		try
		{
			ourLogger.info("start thread " + Thread.currentThread().getName() + " ..." );
			InputStreamReader isr = new InputStreamReader(is);
			myBufferedReader = new BufferedReader(isr);
			String line=null;
			// readLine runs before the flag is checked, so a line read after kill is dropped
			// without being printed.
			while ( (line = myBufferedReader.readLine()) != null && isRunning)
			{
				System.out.println(type + ">" + line);    
				myViewer.updateControls(FlySpyViewer.StatusType.LiveScan, type + ">" + line);
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();  
		}
		ourLogger.info("... end of thread " + Thread.currentThread().getName() );
	}

	public void kill() {
		isRunning = false;
		try {
			myBufferedReader.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
