package de.zalveto.swt;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class tries to load the swt jar matching the current running platform and processor architecture
 * 
 */
public class SWTLoader {
  private static final Logger ourLogger = Logger.getLogger(SWTLoader.class.getName());
  
  /**
   * load the swt jar dynamically to the classpath
   */
  public static void loadSwtJar() {
    String swtFileName="unset";
    try {
      boolean is64bit = false;

      String OS = System.getProperty("os.name").toLowerCase();
      String ARCH = System.getProperty("os.arch").toLowerCase();
      
    	// addURL is protected on URLClassLoader, so it is fetched by reflection and made
    	// accessible to append a jar to the loader of this class.
    	URLClassLoader sysLoader = (URLClassLoader) SWTLoader.class.getClassLoader();
    	Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
    	addURL.setAccessible(true);

      // Windows
      String swt = OS.contains("win") ? "win32" : null;

      // Mac
      if (swt == null)
        swt = OS.contains("mac") ? "macosx" : null;

      // Linux
      if (swt == null)
        swt = (OS.contains("linux") || OS.contains("nix")) ? "linux_gtk" : null;
      
      // unknown platform
      if (swt == null)
      {
        swt = "";
      }

      // Any architecture containing "64", such as "amd64" or "aarch64", selects the x64 jar;
      // everything else gets x86.
      is64bit = ARCH.contains("64");
      
      swt += "_" + (is64bit ? "x64" : "x86");      

  		// Example: Linux on amd64 gives "swt_linux_gtk_x64.jar"; an unknown OS gives
  		// "swt__x64.jar". The jar is taken from the working directory.
  		swtFileName = "swt_" + swt + ".jar";
  		URL cpURL = new URL("jar", "", new File(swtFileName).toURI() + "!/");
      
      ourLogger.log(Level.INFO, "Loading the swt jar to the class path: " + swtFileName );
      addURL.invoke(sysLoader, cpURL);
    } catch (Exception ex) {
      // A failure is only logged, and the caller continues without SWT on the class path.
      ourLogger.log(Level.SEVERE,"Unable to add the swt jar to the class path: " + swtFileName, ex);
    }
  }
}
