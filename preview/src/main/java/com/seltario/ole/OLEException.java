package com.seltario.ole;

/**
 * A failure while handling an embedded object.
 */
public class OLEException extends Exception {

	private static final long serialVersionUID = 1L;

	/** While set, each captioned placeholder render is counted. */
	public static boolean countingEnabled = false;
}
