package de.zalveto.utils.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MyLogger {

    /**
     * Logs into the file &lt;user.home&gt;/&lt;appName&gt;.log, beside the console handler that
     * java.util.logging sets up by default.
     */
    public static void setup(String aAppName) throws IOException {
        FileHandler fileHandler = new FileHandler(
                new File(System.getProperty("user.home"), aAppName + ".log").getPath(), true);
        fileHandler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(fileHandler);
    }
}
