/*
 * Stand-in for Splunk Mint's event log level (not served by any registry): the level the app
 * passes to Mint.logEvent.
 */
package com.splunk.mint;

public enum MintLogLevel {
	/**
	 * The only level here; Mint's own enum has several.
	 */
	Info
}
