package de.zalveto.utils;

import java.io.File;

public class HostsUtils {

    /**
     * @return true on Linux and other Unixes, which separate paths with '/'
     */
    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
