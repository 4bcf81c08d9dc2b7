/*
 * Holds one shared string key whose value equals its constant's name.
 */
package com.quaralix.quaralix.models;

public class Constants {
	
	public static final String EXTRA_DEFAULT_GREETING = "EXTRA_DEFAULT_GREETING";
}
