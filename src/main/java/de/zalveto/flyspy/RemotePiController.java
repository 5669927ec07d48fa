/*
 * Drives a remote host over SSH with a fixed username and password: each of the five action
 * methods maps to one sudo command, three of them on the flyspy init script, and executeCmd runs
 * it on a new thread so the caller returns at once. remoteCmd builds its own SshClient per
 * command, so concurrent commands share only the three credential fields and no call order between
 * them is enforced. isAlive probes reachability without SSH.
 */
package de.zalveto.flyspy;

import de.zalveto.utils.config.GenericConfig;

import java.io.IOException;
import java.net.InetAddress;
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

public class RemotePiController
{
	private static Logger ourLogger = Logger.getLogger(GenericConfig.class.getName());
	String myHostname;
	String myUsername;
	String myPW;
	
	public RemotePiController(String aHostname, String aUsername, String aPW) {
		this.myHostname = aHostname;
		this.myUsername = aUsername;
		this.myPW = aPW;
	}

	public void halt() {
		executeCmd("sudo halt");
	}
	
	public void reboot() {
		executeCmd("sudo reboot");
	}

	public void stopScanner() {
		executeCmd("sudo /etc/init.d/flyspy.init stop");
	}

	public void startScanner() {
		executeCmd("sudo /etc/init.d/flyspy.init start");
	}

	public void cleanupScannerLog() {
		executeCmd("sudo /etc/init.d/flyspy.init cleanup");
	}

	public boolean isAlive() {
		try {
			// Waits at most 100 ms; an unknown host name also ends as false, because
			// UnknownHostException is an IOException.
			return InetAddress.getByName(myHostname).isReachable(100);
		} catch (IOException e) {
			return false;
		}
	}

	private void executeCmd(String aCommand) {
		Runnable executor = new Runnable() {
			@Override
			public void run() {
				ourLogger.info("start thread " + Thread.currentThread().getName() + " ..." );
				remoteCmd(aCommand);
				ourLogger.info("... end of thread " + Thread.currentThread().getName());
			}
		};
		// Each call starts a separate thread and nothing waits for it, so a failure only reaches
		// the log.
		Thread t = new Thread(executor, "RemotePiCmdThread");
		t.start();
	}


	private void remoteCmd(String aCommand)
	{
		ourLogger.info("executing remote command :" + myHostname + "/" + myUsername + "/***: #" + aCommand);
		
		SshClient client = SshClient.setUpDefaultClient();
		// only a host whose key is in ~/.ssh/known_hosts gets the password
		client.setServerKeyVerifier(new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE,
				Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts")));
		client.start();

		try (ClientSession session = client.connect(myUsername, myHostname, 22)
				.verify(7, TimeUnit.SECONDS).getSession()) {
			session.addPasswordIdentity(myPW);
			session.auth().verify(5, TimeUnit.SECONDS);
			ChannelExec clientChannel = session.createExecChannel(aCommand);
			try( NoCloseOutputStream out = new NoCloseOutputStream(System.out);
					NoCloseOutputStream err = new NoCloseOutputStream(System.err))
			{
				// Wrapping System.out and System.err keeps them open when the try-with-resources
				// closes these streams.
				clientChannel.setOut(out);
				clientChannel.setErr(err);
				clientChannel.open().await();
				// sshd treats a non-positive timeout as no limit, so the thread stays here until
				// the remote side closes the channel.
				clientChannel.waitFor( EnumSet.of( ClientChannelEvent.CLOSED), 0L);
			}
			finally {
				clientChannel.close();
			}
			
			session.close(false);
			
		} catch (IOException ex) {
			ourLogger.log(Level.SEVERE, "problems executing command :" , ex);
			ex.printStackTrace();
		} finally {
			client.stop();
		}
		
	}

}
