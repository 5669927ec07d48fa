/*
 * Hands out one SWT image per class-path resource name, loaded from the class path root onto the
 * default display. The synchronized getter loads a name on first request. It loads it again
 * whenever the cached image's device has been disposed, so a display made later gets its own
 * images.
 */
package de.zalveto.flyspy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads each image once from the class path and keeps it while its display lives.
 */
public class ImageCache
{
    private static final Map<String, Image> ourImages = new HashMap<String, Image>();

    public static synchronized Image getImage(String aName)
    {
        Image image = ourImages.get(aName);
        if (image == null || image.getDevice().isDisposed())
        {
            try (InputStream in = ImageCache.class.getResourceAsStream("/" + aName))
            {
                image = new Image(Display.getDefault(), in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("cannot load image " + aName, e);
            }
            ourImages.put(aName, image);
        }
        return image;
    }
}
