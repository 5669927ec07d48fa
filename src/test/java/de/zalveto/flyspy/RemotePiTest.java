/*
 * Exercises the Remote Pi menu and the ssh readers against a PiStandIn on the local machine.
 * Before each test the host setting points there with a history of 20 lines, and afterwards any
 * running Pi is stopped. trustPi adds the Pi's host key to known_hosts, and runs finds leftover
 * threads by name prefix. The tests cover the reachability text, live scans over native and Java
 * ssh, a refused connection, the Pi commands, and a call of RS::doSshCmd.
 */
package de.zalveto.flyspy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalveto.utils.config.GenericConfig;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.LongStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PiStandIn;

/**
 * The Remote Pi menu against the stand-in Pi on 127.0.0.1. The native ssh path uses the folder
 * ~/.pi-standin that .ci/run prepares: the client key of ~/.ssh is in its authorized_keys, its
 * host key is trusted in ~/.ssh/known_hosts.
 */
class RemotePiTest extends ViewerTestBase
{
    /**
     * Null when no Pi runs, so stopPi skips it.
     */
    PiStandIn myPi;

    GenericConfig myConfig;

    @BeforeEach
    void pointAtThisMachine()
    {
        myConfig = GenericConfig.getInstance();
        myConfig.setValue(FlySpyViewer.CFG_RPI_HOST, "127.0.0.1");
        myConfig.setIntValue(FlySpyViewer.CFG_RPI_HISTORY, 20);
    }

    @AfterEach
    void stopPi() throws IOException
    {
        if (myPi != null)
            myPi.stop();
    }

    void startPi(Path aFolder, String aPassword) throws Exception
    {
        myPi = new PiStandIn("127.0.0.1", aFolder, aPassword);
        myPi.start();
    }

    /** trusts the host key of the stand-in in ~/.ssh/known_hosts, as the Java ssh client wants it */
    void trustPi() throws IOException
    {
        Files.createDirectories(myHome.resolve(".ssh"));
        // known_hosts gets one line: the host, then the contents of the public key file.
        Files.writeString(myHome.resolve(".ssh/known_hosts"),
                "127.0.0.1 " + Files.readString(myHome.resolve("pi/host_key.pub")));
    }

    /** whether a thread whose name starts with aName runs */
    static boolean runs(String aName)
    {
        // Checks every live thread by name prefix, since the ssh client's threads are not
        // reachable otherwise.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().startsWith(aName));
    }

    int dataSet()
    {
        String text = field(myShell, "Data set #:").trim();
        return text.isEmpty() ? -1 : Integer.parseInt(text);
    }

    @Test
    void menuSaysWhetherThePiIsReachable()
    {
        // The menu text is built from the current host setting each time it is read, as the check
        // after changing the host shows.
        assertTrue(menuItem("Remote Pi", "Remote Pi").getText().startsWith("Remote Pi <127.0.0.1> ist erreichbar:"));
        // Names under .invalid never resolve.
        myConfig.setValue(FlySpyViewer.CFG_RPI_HOST, "nohost.invalid");
        assertTrue(menuItem("Remote Pi", "Remote Pi").getText()
                .startsWith("Remote Pi <nohost.invalid> ist nicht erreichbar:"));
    }

    @Test
    void liveScanWithNativeSshFollowsTheScannerUntilStopped() throws Exception
    {
        // The folder comes from the HOME environment variable, not from user.home.
        startPi(Paths.get(System.getenv("HOME"), ".pi-standin"), "<password>");
        select(menuItem("Remote Pi", "LiveScan"));
        // the 20 history lines come first, then one line every 100 ms
        waitFor(() -> dataSet() > 25);
        long now = System.currentTimeMillis() / 1000;
        String shown = field(myShell, "Sys Time:");
        // The shown system time must lie within the last five seconds, so the lines shown are live
        // ones.
        assertTrue(LongStream.rangeClosed(0, 5).anyMatch(k -> FlySpyViewer.convertTime(now - k, 1000).equals(shown)),
                shown);

        select(menuItem("Remote Pi", "StopScan"));
        // After StopScan the menu offers LiveScan again.
        assertTrue(menuItem("Remote Pi", "LiveScan") != null);
        settle();
        int stopped = dataSet();
        settle();
        // No new data set between two settles: the scan has stopped.
        assertEquals(stopped, dataSet());
    }

    @Test
    void liveScanShowsTheSshErrorOfARefusingHost()
    {
        // No Pi was started, so the ssh connection is refused.
        select(menuItem("Remote Pi", "LiveScan"));
        waitFor(() -> field(myShell, "Status:").startsWith("ERROR>"));
        assertTrue(field(myShell, "Status:").contains("Connection refused"), field(myShell, "Status:"));
    }

    @Test
    void liveScanWithJavaSshReachesTheCharts() throws Exception
    {
        startPi(myHome.resolve("pi"), "geheim");
        trustPi();
        LiveLogJavaSshReader reader = new LiveLogJavaSshReader(myViewer);
        // Host, user, password and a history of 20 lines.
        reader.setLogSource("127.0.0.1", "pi", "geheim", 20);
        reader.setHistoryNumber(20);
        reader.start();
        waitFor(() -> dataSet() > 25);
        assertFalse(field(myShell, "Sys Time:").trim().isEmpty());
        // halt and dispose both come before the cleanup checks.
        reader.halt();
        reader.dispose();
        // the session, the pipe thread and the client's threads end with it
        waitFor(() -> myPi.getSessionCount() == 0 && !reader.myThread.isAlive() && !runs("sshd-SshClient"));
    }

    @Test
    void piCommandsTakeEffectWithThePasswordOfTheSettings() throws Exception
    {
        startPi(myHome.resolve("pi"), "geheim");
        // a host whose key is not trusted gets neither the password nor the command
        select(menuItem("Remote Pi", "Einstellungen"));
        waitFor(() -> myDisplay.getShells().length == 2);
        // The settings dialog is the second shell.
        Shell dialog = myDisplay.getShells()[1];
        Text password = find(dialog, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
        password.setText("geheim");
        button(dialog, "Speichern").notifyListeners(SWT.Selection, new Event());
        select(menuItem("Remote Pi", "Stop Scanner"));
        // Waiting for the command and client threads to end means the attempt is over, so a
        // scanner still running shows that no command arrived.
        waitFor(() -> !runs("RemotePiCmdThread") && !runs("sshd-SshClient"));
        assertTrue(myPi.isScannerRunning());
        trustPi();

        select(menuItem("Remote Pi", "Stop Scanner"));
        waitFor(() -> !myPi.isScannerRunning());
        select(menuItem("Remote Pi", "Starte Scanner"));
        waitFor(() -> myPi.isScannerRunning());
        Path log = myPi.getHome().resolve(PiStandIn.SCANNER_LOG);
        // The log must first grow past 5000 bytes so that the cleanup visibly shrinks it.
        waitFor(() -> log.toFile().length() > 5000);
        select(menuItem("Remote Pi", "Scanner Log Cleanup"));
        waitFor(() -> log.toFile().length() < 5000);

        select(menuItem("Remote Pi", "Stop Scanner"));
        waitFor(() -> !myPi.isScannerRunning());
        select(menuItem("Remote Pi", "Pi neustarten"));
        // After the restart the scanner runs again.
        waitFor(() -> myPi.isScannerRunning());

        select(menuItem("Remote Pi", "Pi herunterfahren"));
        waitFor(() -> !myPi.isScannerRunning());
        // Shutting down closes the ssh port, so connecting fails.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", 22).close());
        // The Pi is already stopped, so stopPi must not stop it again.
        myPi = null;
        waitFor(() -> !runs("RemotePiCmdThread") && !runs("sshd-SshClient"));
    }

    @Test
    void rsRunsItsTailOnThePiOfTheSetting() throws Exception
    {
        // Writes the host set in pointAtThisMachine to the settings file before RS::doSshCmd runs.
        myConfig.saveConfig();
        startPi(myHome.resolve("pi"), "<password>");
        trustPi();
        // A separate thread lets the test watch the session while the call blocks.
        Thread rs = new Thread(RS::doSshCmd);
        rs.start();
        waitFor(() -> myPi.getSessionCount() == 1);
        // tail -f is followed for 10 s, then the session and the client end
        sleep(1000);
        assertTrue(rs.isAlive());
        rs.join(20000);
        // The call must end within 20 s of the join.
        assertFalse(rs.isAlive());
        waitFor(() -> myPi.getSessionCount() == 0 && !runs("sshd-SshClient"));
    }
}
