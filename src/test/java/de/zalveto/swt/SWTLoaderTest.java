package de.zalveto.swt;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/**
 * SWTLoader adds to the loader that loaded it, which must be a URLClassLoader, and it needs
 * java.net opened to it: the pom starts the tests with --add-opens java.base/java.net=ALL-UNNAMED.
 */
class SWTLoaderTest
{
    @Test
    void loadsTheJarOfThisPlatformFromTheWorkingDirectory() throws Exception
    {
        Path jar = Paths.get("swt_linux_gtk_" + (System.getProperty("os.arch").contains("64") ? "x64" : "x86") + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("swt-marker.txt"));
        }
        URL classes = SWTLoader.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()))
        {
            loader.loadClass(SWTLoader.class.getName()).getMethod("loadSwtJar").invoke(null);
            assertNotNull(loader.getResource("swt-marker.txt"));
        }
        finally
        {
            Files.delete(jar);
        }
    }
}
