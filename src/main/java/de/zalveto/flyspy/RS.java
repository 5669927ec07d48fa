/*
 * Scratch program whose main runs one SSH command against the viewer's configured host and then
 * ends the JVM through System.exit(0); the statements after that call print decibel conversions,
 * TreeMap navigation and a Berlin-time timestamp. Three static methods each build a small SWT
 * window (check boxes, a slider that reports scroll details, a scale) and run its event loop until
 * the shell is closed. doSshCmd creates, starts and stops its own SshClient on each call, so the
 * methods share no state.
 */
package de.zalveto.flyspy;

import de.zalveto.utils.config.GenericConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.io.output.NoCloseOutputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;

public class RS {

	public static void main(String[] args) {
		doSshCmd();
		System.exit(0);

		double busyChannels[][] = new double[5][];

		double d = 1e-11;
		System.out.printf("log val: %.20f\n", d);
		// Round trip between linear and decibel values: 10·log10(1e-11) = -110, and 10^(-110/10)
		// gives 1e-11 back.
		d = 10.0 * Math.log10(d);
		System.out.printf("log val: %f\n", d);
		d = Math.pow(10.0, d / 10.0);
		System.out.printf("log val: %.20f\n", d);
		// i takes the values 0, -1, ..., -110, because the loop stops before -111; each pass
		// prints 10^(i/10), e.g. i = -30 prints 0.001.
		for (double i = 0.0; i > -111.0; i -= 1.0) {
			d = Math.pow(10.0, i / 10.0);
			System.out.printf("log val: %.0f : %.20f\n", i, d);
		}

			double da1[] = new double[2];
		  da1[0] = 0.0;
		  da1[1] = 0.1;
		// Every slot refers to the same two-element array, so a write through one slot shows in
		// all the others.
		busyChannels[0] = da1;
		busyChannels[1] = da1;
		busyChannels[2] = da1;
		busyChannels[3] = da1;
		busyChannels[4] = da1;
		busyChannels[5] = da1;


		TreeMap<Integer, String> rs = new TreeMap<Integer, String>();
		rs.put(7, "one at 7");
		rs.put(11, "two at 11");
		rs.put(19, "two at 19");
		rs.put(121, "two at 121");
		
		// TreeMap iterates its keys in ascending order: 7, 11, 19, 121.
		for (Integer key : rs.keySet()) {
			System.out.println("Key = " + key);
		}

		rs.get(19);
		// lowerEntry returns the entry with the greatest key strictly below 121, here 19, so this
		// prints "two at 19".
		System.out.println("lower of 19 " + rs.lowerEntry(Integer.valueOf(121)).getValue());

		for (String value : rs.values()) {
			System.out.println("Value = " + value);		
		}
		System.out.println("size rs " + rs.size());
		
		long fstime = 1507988715000L;
		Date date = new Date(fstime);
		SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd hh:mm:ss",  Locale.GERMAN);
		// The zone is set before format so the instant is rendered as Berlin local time instead of
		// the JVM default zone.
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		String formattedDate = sdf.format(date);
		System.out.println(formattedDate);
	}


	/**
	 * Shows three check boxes: checked, unchecked, and checked plus grayed, which SWT draws as the
	 * indeterminate state; the loop dispatches events until the shell is closed, then frees the
	 * display.
	 */
	public static void Snippet293() {
		Display display = new Display ();
		Shell shell = new Shell (display);
		shell.setLayout (new GridLayout ());
		Button b1 = new Button (shell, SWT.CHECK);
		b1.setText ("State 1");
		b1.setSelection (true);
		Button b2 = new Button (shell, SWT.CHECK);
		b2.setText ("State 2");
		b2.setSelection (false);
		Button b3 = new Button (shell, SWT.CHECK);
		b3.setText ("State 3");
		b3.setSelection (true);
		b3.setGrayed (true);
		shell.pack ();
		shell.open ();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
		display.dispose ();
	}

	/**
	 * Opens a window with a horizontal slider whose listener prints which kind of move caused each
	 * selection event, read from event.detail; a detail not matched by the switch keeps the label
	 * SWT.NONE.
	 */
	public static void Snippet17 () {
		Display display = new Display ();
		Shell shell = new Shell(display);
		Slider slider = new Slider(shell, SWT.HORIZONTAL);
		Rectangle clientArea = shell.getClientArea();
		slider.setBounds(clientArea.x + 10, clientArea.y + 10, 200, 32);
		slider.addListener(SWT.Selection, event -> {
			String string = "SWT.NONE";
			switch (event.detail) {
			case SWT.ARROW_DOWN: string = "SWT.ARROW_DOWN"; break;
			case SWT.ARROW_UP: string = "SWT.ARROW_UP"; break;
			case SWT.HOME: string = "SWT.HOME"; break;
			case SWT.END: string = "SWT.END"; break;
			case SWT.PAGE_DOWN: string = "SWT.PAGE_DOWN"; break;
			case SWT.PAGE_UP: string = "SWT.PAGE_UP"; break;
			case SWT.DRAG: string = "SWT.DRAG"; break;
			}
			System.out.println("Scroll detail -> " + string);
		});
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep ();
		}
		display.dispose ();
	}

	/**
	 * Opens a window with a bordered scale whose maximum is 40 and which moves by 5 per page step.
	 */
	public static void Snippet45 () {
		Display display = new Display ();
		Shell shell = new Shell(display);
		Scale scale = new Scale(shell, SWT.BORDER);
		Rectangle clientArea = shell.getClientArea();
		scale.setBounds(clientArea.x, clientArea.y, 200, 64);
		scale.setMaximum(40);
		scale.setPageIncrement(5);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
	}



	/**
	 * Runs one remote command as user pi with a password identity, allowing 7 s to connect and 5 s
	 * to authenticate, and sends the remote output to sinks that drop every byte; a failure in
	 * connect, auth or channel open arrives as IOException, which is printed.
	 */
	public static void doSshCmd()
	{
		SshClient client = SshClient.setUpDefaultClient();
		// only a host whose key is in ~/.ssh/known_hosts gets the password
		client.setServerKeyVerifier(new KnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE,
				Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts")));
		// A fresh client is started on every call and stopped at its end.
		client.start();

		String command = "";
		// Only this last assignment is sent to the host. tail -f never ends on its own, so the
		// channel is followed for at most 10 s.
		command = "find dev/spy/spectools";
		command = "tail -f dev/spy/spectools/log/ScannerDataDetailed.log.0";
		String actualResponse = "";
		// the Pi of the viewer's setting RemotePiHost
		try (ClientSession session = client.connect("pi", GenericConfig.getInstance("FlySpy-Viewer")
				.getValue(FlySpyViewer.CFG_RPI_HOST, "192.168.71.174", "", ""), 22)
				.verify(7, TimeUnit.SECONDS).getSession()) {
			session.addPasswordIdentity("<password>");
			session.auth().verify(5, TimeUnit.SECONDS);
			ChannelExec channel = session.createExecChannel(command);
			try(NoCloseOutputStream out = new NoCloseOutputStream(System.out);
				NoCloseOutputStream err = new NoCloseOutputStream(System.err);
				)
				{
				// remote output and error output are discarded
				OutputStream outStream = new OutputStream() {
					@Override
					public void write(int b) throws IOException {
					}
				};
				OutputStream errStream= new OutputStream() {
					@Override
					public void write(int b) throws IOException {
					}
				};

				channel.setOut( outStream );
				channel.setErr( errStream );
				// open().await() blocks until the server has answered the channel open request.
				channel.open().await();
				// This call blocks until the remote side closes the channel, 10 s at the most.
				channel.waitFor( EnumSet.of( ClientChannelEvent.CLOSED), TimeUnit.SECONDS.toMillis(10));
			} finally {
				// Closing the channel in finally releases it even when the wait ended by timeout
				// rather than by the remote side closing it.
				channel.close();
			}
			// close(false) requests a graceful close, which lets pending writes finish first.
			session.close(false);
			
			// %s prints actualResponse, which stays empty because the discarding streams keep
			// nothing.
			System.out.printf("1: ssh client ok : %s\n", actualResponse);
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			client.stop();
		}
	}

}
