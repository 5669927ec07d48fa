/*
 * Streams a remote detailed spectrum log over SSH into a live log reader, so the viewer can follow
 * the log as it grows. setLogSource or setHistoryNumber supply the settings before start, which
 * runs execRemoteLogPipe on its own thread. That method opens a password session, runs tail -F
 * remotely and pipes the command's stdout into a LiveLogReader on a second thread. The playback
 * methods delegate to that reader, and dispose stops the client, which ends the session and lets
 * the pipe thread finish.
 */
package de.zalveto.flyspy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.io.output.NoCloseOutputStream;

/**
 * Uses the Java (Apache) SSH client to open a remote "live" access to the Flyspy
 * logging stream.
 */
public class LiveLogJavaSshReader extends LogReader {
	
	private static final Logger ourLogger = Logger.getLogger(LiveLogJavaSshReader.class.getName());


	private FlySpyViewer myViewer;
	private Process myProc;
	private SshClient myClient;
	Thread myThread;
	StreamGobbler myErrorReader;
    LiveLogReader myInputReader ;
    Thread myInputReaderThread;
    
    String myFlySpyRemoteHost;
    String myFlySpyRemoteUser;
    String myFlySpyRemotePW;
    
    /**
     * Number of past log lines tail replays before it starts following; a value of 0 or less keeps
     * the plain tail -F command.
     */
    int myHistoryNumber;
    
    public LiveLogJavaSshReader(FlySpyViewer aFlySpyViewer) {
    	
    	myViewer = aFlySpyViewer;
    	
    }
    

    
    @Override
    public void setLogSource(String aHost, String aUser, String aPW, int aHistoryNum) {
    	myFlySpyRemoteHost = aHost;
    	myFlySpyRemoteUser = aUser;
    	myFlySpyRemotePW = aPW;
    	myHistoryNumber = aHistoryNum;
	};
	
	@Override
	public void start() {
			
		// The SSH session blocks until the remote channel closes, so it runs off the caller's
		// thread and start returns at once.
		Runnable executor = new Runnable() {
			
			@Override
			public void run() {
				ourLogger.info("start thread "+ Thread.currentThread().getName()+" ...");

				execRemoteLogPipe(myFlySpyRemoteHost, myFlySpyRemoteUser, myFlySpyRemotePW );
				
				ourLogger. info("... end of thread "+ Thread.currentThread().getName());
			}

		};
			
		myThread = new Thread(executor, "LiveLogFileReader");
		myThread.start();
			
	}

	
	/**
	 * this keeps executing the tail ... -F command on the remote host and
	 * pipes its output into the live log reader
	 * @param aRemoteHost the remote host
	 * @param aUser the user name
	 * @param aPW the password
	 * @return always 0
	 */
    public int execRemoteLogPipe(String aRemoteHost, String aUser, String aPW) {

    	ourLogger.info("executing remote log pipe :" + aRemoteHost+"/"+aUser);

    	// A new client is created on each call and kept in a field, so dispose can stop it from
    	// another thread.
    	myClient = SshClient.setUpDefaultClient();
        // only a host whose key is in ~/.ssh/known_hosts gets the password
        myClient.setServerKeyVerifier(new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE,
                Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts")));
        myClient.start();
        String command = "tail -F dev/spy/spectools/log/ScannerDataDetailed.log.0";

        // With 500, for example, the command becomes tail -n 500 -F ..., which replays the last
        // 500 lines before following new ones.
        if (myHistoryNumber>0) {
         	command = String.format("tail -n %d -F dev/spy/spectools/log/ScannerDataDetailed.log.0", myHistoryNumber);
        }
        // If connecting or the password check does not finish within 7 or 5 seconds, verify
        // throws, the catch below logs it, and the finally block stops the client.
        try (ClientSession session = myClient.connect(aUser, aRemoteHost, 22)
                .verify(7L, TimeUnit.SECONDS).getSession()) {
            session.addPasswordIdentity(aPW);
            session.auth().verify(5L, TimeUnit.SECONDS);
            
            ChannelExec channel = session.createExecChannel(command);
	        // Piped streams need the writer and the reader on different threads: sshd writes the
	        // channel output into cmdOutput, while the LiveLogReader thread consumes inStream.
	        PipedInputStream inStream = new PipedInputStream();
            PipedOutputStream cmdOutput = new PipedOutputStream(inStream);
            myInputReader = new LiveLogReader(inStream, myViewer);
            myInputReaderThread = new Thread(myInputReader, "LiveLogReader");
            myInputReaderThread.start();
            myInputReader.go();
            
            // discards the remote stderr output
            OutputStream outStream = new OutputStream() {	
           	 @Override
             public void write(int b) throws IOException {
           	 }
           };

            try (OutputStream stdout = new NoCloseOutputStream(System.out)) {
                try (OutputStream stderr = new NoCloseOutputStream(System.err)) {
                    channel.setOut(cmdOutput);
                    channel.setErr(outStream);
                    channel.open().await();
                    // A timeout of 0 waits without limit, so this returns only when the remote
                    // tail ends or dispose stops the client.
                    channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
                }
            } finally {
                channel.close();
            }
            session.close(false);
        } catch (IOException e) {
        	ourLogger.log( Level.SEVERE, "problems executing remote tail :", e );
            e.printStackTrace();

        } finally {
            myClient.stop();
        }
    	
        return 0;
    }

    @Override
    public void setPosition(double aTime) {
	};


	@Override
	public boolean isRunning() {
		// Until execRemoteLogPipe has created the reader, the source reports itself as running.
		if (myInputReader!=null) {
			ourLogger.info("test running");
			return myInputReader.isRunning();
		}
		else
			return true;
	};

	@Override
	public void halt() {
		// halt, back, next, go(aSpeed) and setPostition call the reader directly, so
		// execRemoteLogPipe must have created it first.
		myInputReader.halt();
	};

	
	@Override
	public void back() {
		myInputReader.back();
	};

	@Override
	public void next() {
		myInputReader.next();
	};

	@Override
	public boolean go(int aSpeed) {
		return myInputReader.go(aSpeed);
	};

	public void setPostition(double aPos) {
		myInputReader.setPosition(aPos);
	}

	@Override
	public boolean go() {
		// Unlike the other playback methods, this one returns false instead of failing when no
		// reader exists yet.
		ourLogger.info("go "+myInputReader);
		if (myInputReader!=null)
			return myInputReader.go();
		else return false;
	}

	@Override
	public void dispose() {

		ourLogger.info("stop executed");

		if (myProc!=null)
			myProc.destroy();
		// closes the session and its channel, so the pipe thread ends
		if (myClient!=null)
			myClient.stop();
		
		if (myErrorReader!=null)
			myErrorReader.kill();
		
		if (myInputReader!=null) {
			myInputReader.kill();
			myInputReader.dispose();
		}
	}

	@Override
	public void setHistoryNumber(int aNumHistory) {
		myHistoryNumber = aNumHistory;
	}


}
