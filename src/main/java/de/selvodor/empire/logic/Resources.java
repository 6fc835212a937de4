package de.selvodor.empire.logic;

import de.selvodor.tools.ResourceFinder;

import java.net.URL;

/**
 * Locates bundled resource files through one lazily created ResourceFinder rooted at PATH.
 */
public class Resources {
    /**
     * path relative to the jar or to the source root
     */
    public static final String PATH = "de/selvodor/empire/resources";

    public static URL getURLToResource(final String fileName) {
        return loader().getURLToResource(fileName);
    }

    private static ResourceFinder resourceLoader;

    /**
     * Synchronized, so concurrent first calls still create only one finder; every later call
     * returns the same instance.
     */
    public static synchronized ResourceFinder loader() {
        if (null == resourceLoader) {
            resourceLoader = new ResourceFinder(Resources.PATH);
        }
        return resourceLoader;
    }
}
