package com.seltario.ole.preview;

import java.io.InputStream;

/**
 * Loads the module's own resources.
 */
public class ResourceLoader {

	/**
	 * @param name the resource's path, e.g. icons/pdf.png
	 * @return the resource as a stream, or null where there is none
	 */
	public static InputStream load(String name) {
		return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
	}
}
