/*
 * Resolves a host name and checks each of its addresses against the blacklist table in
 * UnlistrApp's database.
 */
package com.priveDex;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells whether a sender's host resolves to an address listed in the app's blacklist table.
 * Called from the scan's worker threads.
 */
public class BlackListLookup {

	public static boolean checkHost(String host) {
		if (host == null || host.length() == 0)
			return false;
		InetAddress[] addresses;
		try {
			// A host can resolve to several addresses, and a listed one among any of them counts;
			// a name that does not resolve counts as not listed.
			addresses = InetAddress.getAllByName(host);
		} catch (UnknownHostException e) {
			return false;
		}
		for (InetAddress address : addresses) {
			if (UnlistrApp.getDb().isBlackListed(address.getHostAddress()))
				return true;
		}
		return false;
	}
}
