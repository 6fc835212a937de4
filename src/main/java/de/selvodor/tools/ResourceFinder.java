package de.selvodor.tools;

import java.net.URL;

/**
 * Finds resources in one folder of the class path.
 */
public class ResourceFinder {

	/**
	 * Where an icon or other resource of the user interface lives.
	 */
	public enum Folder {
		/** the application's resources (ApplicationEnvironment.resources()) */
		APP,
		/** the library's own resources, "de/selvodor/tools/resources" */
		COMMON
	}

	private final String path;

	/**
	 * @param path class-path folder without leading or trailing "/", e.g. "com/example/resources"
	 */
	public ResourceFinder(String path) {
		this.path = path;
	}

	/**
	 * @return the URL of path + "/" + fileName on the class path, or null when there is none
	 */
	public URL getURLToResource(String fileName) {
		if (null == fileName) {
			return null;
		}
		String name = path + "/" + fileName;
		ClassLoader loader = ResourceFinder.class.getClassLoader();
		if (null == loader) {
			return ClassLoader.getSystemResource(name);
		}
		return loader.getResource(name);
	}

	@Override
	public String toString() {
		return "ResourceFinder[" + path + "]";
	}
}
