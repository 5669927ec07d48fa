/*
 * Stand-in for the Raspberry Pi with its Ubertooth scanner, which FlySpy-Viewer reaches over SSH
 * on port 22. It runs no real command: it answers tail on its home folder, the scanner's
 * init script, reboot and halt, and anything else with exit status 127. While started, its
 * scanner appends one detailed-data line with random levels every 100 ms to the scanner log.
 *
 * Start: PiStandIn [address [folder [password]]], by default 127.0.0.1, ~/.pi-standin and the
 * viewer's default password. The folder keeps the home folder (home/), the host key (host_key, in
 * OpenSSH's format, made on the first start unless ssh-keygen made it) with its public key
 * (host_key.pub), and the public keys that may log in as pi (authorized_keys).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;

public class PiStandIn
{
    public static final String SCANNER_LOG = "dev/spy/spectools/log/ScannerDataDetailed.log.0";

    public static final String USER = "pi";

    private static final Logger ourLogger = Logger.getLogger(PiStandIn.class.getName());

    private final SshServer myServer = SshServer.setUpDefaultServer();

    private final Path myHome;

    private final long myStartTime = System.currentTimeMillis();

    private final Random myRandom = new Random();

    private ScheduledExecutorService myScanner;

    public PiStandIn(String aAddress, Path aFolder, String aPassword) throws IOException, GeneralSecurityException
    {
        myHome = aFolder.resolve("home");
        // the host key stays valid across starts: made once in OpenSSH's format, as ssh-keygen does
        Path hostKey = aFolder.resolve("host_key");
        if (!Files.exists(hostKey))
        {
            KeyPair pair = KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256);
            Files.createDirectories(aFolder);
            try (OutputStream out = Files.newOutputStream(hostKey))
            {
                OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "pi-standin", null, out);
            }
            try (OutputStream out = Files.newOutputStream(aFolder.resolve("host_key.pub")))
            {
                OpenSSHKeyPairResourceWriter.INSTANCE.writePublicKey(pair.getPublic(), "pi-standin", out);
            }
        }
        AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(aFolder.resolve("authorized_keys"));
        myServer.setHost(aAddress);
        myServer.setPort(22);
        myServer.setKeyPairProvider(new FileKeyPairProvider(hostKey));
        myServer.setPasswordAuthenticator((aUser, aPw, aSession) -> USER.equals(aUser) && aPassword.equals(aPw));
        myServer.setPublickeyAuthenticator(
                (aUser, aKey, aSession) -> USER.equals(aUser) && keys.authenticate(aUser, aKey, aSession));
        myServer.setCommandFactory((aChannel, aCommand) -> new PiCommand(aCommand));
    }

    public static void main(String[] aArgs) throws Exception
    {
        PiStandIn pi = new PiStandIn(aArgs.length > 0 ? aArgs[0] : "127.0.0.1",
                aArgs.length > 1 ? Paths.get(aArgs[1]) : Paths.get(System.getProperty("user.home"), ".pi-standin"),
                aArgs.length > 2 ? aArgs[2] : "<password>");
        pi.start();
        while (pi.myServer.isOpen())
            Thread.sleep(500);
    }

    public void start() throws IOException
    {
        Files.createDirectories(myHome.resolve(SCANNER_LOG).getParent());
        myServer.start();
        startScanner();
        ourLogger.info("Pi stand-in listening on " + myServer.getHost() + ":22, home " + myHome);
    }

    /**
     * Halts the stand-in: the scanner stops and all sessions are closed.
     */
    public void stop() throws IOException
    {
        stopScanner();
        myServer.stop(true);
    }

    public Path getHome()
    {
        return myHome;
    }

    public boolean isScannerRunning()
    {
        return myScanner != null;
    }

    public int getSessionCount()
    {
        return myServer.getActiveSessions().size();
    }

    private synchronized void startScanner()
    {
        if (myScanner != null)
            return;
        myScanner = Executors.newSingleThreadScheduledExecutor();
        myScanner.scheduleAtFixedRate(this::scan, 0, 100, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopScanner()
    {
        if (myScanner != null)
            myScanner.shutdownNow();
        myScanner = null;
    }

    private void scan()
    {
        long now = System.currentTimeMillis();
        int[] levels = new int[79];
        for (int i = 0; i < levels.length; i++)
            levels[i] = -100 + myRandom.nextInt(60);
        try
        {
            Files.write(myHome.resolve(SCANNER_LOG),
                    (detailLine(now, now - myStartTime, levels, now / 1000, now / 1000, 0) + "\n").getBytes(StandardCharsets.US_ASCII),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            ourLogger.log(Level.WARNING, "cannot write scanner log", e);
        }
    }

    /**
     * One line of the scanner's detailed log: date, time, level, logger, device, two words, the
     * relative time, the 79 levels, two words, a number, seven words, system time, GPS time and
     * marker count.
     */
    public static String detailLine(long aNow, long aRelTime, int[] aLevels, long aSysTime, long aGpsTime, int aMarker)
    {
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(aNow)));
        line.append(" INFO log4c.spectool_raw.detailedDataLog- Ubertooth rel time: ").append(aRelTime);
        for (int level : aLevels)
            line.append(' ').append(level);
        line.append(" samples: count: 79 start: 2402 end: 2480 step: 1 sys/gps/marker:");
        return line.append(' ').append(aSysTime).append(' ').append(aGpsTime).append(' ').append(aMarker).toString();
    }

    private class PiCommand extends AbstractCommandSupport
    {
        private volatile boolean myClosed;

        PiCommand(String aCommand)
        {
            super(aCommand, null);
        }

        @Override
        public void destroy(ChannelSession aChannel) throws Exception
        {
            myClosed = true;
            super.destroy(aChannel);
        }

        @Override
        public void run()
        {
            String command = getCommand().trim();
            ourLogger.info("command: " + command);
            try
            {
                switch (command)
                {
                // Commands are matched only as these exact trimmed strings; a shell would also
                // accept them with extra spaces between the words, which here fall to the tail
                // branch and get status 127.
                case "sudo /etc/init.d/flyspy.init start":
                    startScanner();
                    break;
                case "sudo /etc/init.d/flyspy.init stop":
                    stopScanner();
                    break;
                case "sudo /etc/init.d/flyspy.init cleanup":
                    Path log = myHome.resolve(SCANNER_LOG);
                    if (Files.exists(log))
                        Files.write(log, new byte[0]);
                    break;
                case "sudo reboot":
                    // A real reboot takes the host and its SSH server down until it boots again;
                    // here only the open sessions are closed, the server keeps listening and the
                    // scanner restarts at once.
                    onExit(0);
                    for (AbstractSession session : myServer.getActiveSessions())
                        session.close(false);
                    stopScanner();
                    startScanner();
                    return;
                case "sudo halt":
                    onExit(0);
                    stop();
                    return;
                default:
                    if (!tail(command.split("\\s+")))
                    {
                        getErrorStream().write((command + ": command not found\n").getBytes(StandardCharsets.US_ASCII));
                        getErrorStream().flush();
                        onExit(127);
                        return;
                    }
                }
                onExit(0);
            }
            catch (IOException e)
            {
                ourLogger.log(Level.INFO, "command ended: " + command, e);
                onExit(1, e.toString());
            }
        }

        /**
         * Answers tail -f|-F [-n N] FILE: the last N lines (10 without -n), then whatever is
         * appended, until the channel closes.
         * 
         * @return false, if the words are no such tail
         */
        private boolean tail(String[] aWords) throws IOException
        {
            boolean follow = false;
            int lines = 10;
            Path file = null;
            for (int i = 1; i < aWords.length; i++)
            {
                // -f and -F are treated alike here; in GNU tail, -F follows the file by name and
                // retries while it is missing, whereas -f follows the file it opened.
                if (aWords[i].equals("-f") || aWords[i].equals("-F"))
                    follow = true;
                else if (aWords[i].equals("-n") && i + 1 < aWords.length && aWords[i + 1].matches("\\d+"))
                    lines = Integer.parseInt(aWords[++i]);
                else if (file == null && !aWords[i].startsWith("-"))
                    file = myHome.resolve(aWords[i]);
                else
                    return false;
            }
            if (!aWords[0].equals("tail") || !follow || file == null)
                return false;
            OutputStream out = getOutputStream();
            long position = 0;
            // A missing file is waited for with either flag; GNU tail -f reports that it cannot
            // open the file and exits when no file is left to follow.
            if (Files.exists(file))
            {
                byte[] data = Files.readAllBytes(file);
                String text = new String(data, StandardCharsets.ISO_8859_1);
                int start = text.length();
                for (int i = 0; i < lines && start > 0; i++)
                    start = text.lastIndexOf('\n', start - 2) + 1;
                out.write(data, start, data.length - start);
                out.flush();
                position = data.length;
            }
            while (!myClosed)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    break;
                }
                long size = Files.exists(file) ? Files.size(file) : 0;
                // an emptied log is followed from its start
                if (size < position)
                    position = 0;
                if (size > position)
                {
                    try (SeekableByteChannel channel = Files.newByteChannel(file))
                    {
                        ByteBuffer buffer = ByteBuffer.allocate((int) (size - position));
                        channel.position(position);
                        while (buffer.hasRemaining() && channel.read(buffer) > 0)
                            ;
                        out.write(buffer.array(), 0, buffer.position());
                        out.flush();
                        position += buffer.position();
                    }
                }
            }
            return true;
        }
    }
}
