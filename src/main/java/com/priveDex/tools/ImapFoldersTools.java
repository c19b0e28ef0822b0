/*
 * Stateless helpers on lists of folder paths: one orders a list in place for display, the other
 * decides whether an account's stored folder list still matches the server.
 */
package com.priveDex.tools;

import com.priveDex.content.objects.EmailAccountObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Orders IMAP folder paths ("Parent/Child", as getFolderList returns them) for the folder lists,
 * and compares a fetched folder list with the account's cache.
 */
public class ImapFoldersTools {

	static final String SEPARATOR = "/";
	static final String INBOX = "INBOX";

	/**
	 * Sorts in place: INBOX first, then the other folders by name, each followed by its
	 * subfolders. For example, "Work-old", "Work/A", "INBOX", "Work" becomes "INBOX", "Work",
	 * "Work/A", "Work-old".
	 */
	public static void sortFolders(List<String> folders) {
		Collections.sort(folders, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				// A limit of -1 keeps empty segments. "A/" splits into "A" and "", so it sorts
				// right after "A".
				String[] left = lhs.split(SEPARATOR, -1);
				String[] right = rhs.split(SEPARATOR, -1);
				// Only the first segment is tested, so "INBOX/Sub" and "inbox" also sort before
				// every other folder.
				boolean leftInbox = left[0].equalsIgnoreCase(INBOX);
				boolean rightInbox = right[0].equalsIgnoreCase(INBOX);
				if (leftInbox != rightInbox)
					return leftInbox ? -1 : 1;
				for (int i = 0; i < left.length && i < right.length; i++) {
					// Case is ignored first. The case-sensitive tie-break means "Work" and "work"
					// never compare equal, and "Work" comes first.
					int result = left[i].compareToIgnoreCase(right[i]);
					if (result == 0)
						result = left[i].compareTo(right[i]);
					if (result != 0)
						return result;
				}
				// After a shared prefix, the shorter path sorts first: "Work" (1 segment) before
				// "Work/A" (2). "Work-old" comes after both because its first segment already
				// differs.
				return left.length - right.length;
			}
		});
	}

	/**
	 * True when the account's cached folders are the same set as the fetched ones.
	 */
	public static boolean isFoldersCacheValid(EmailAccountObject account, List<String> folders) {
		List<String> cached = account.getCachedFolders();
		// With no cache yet, the cache never counts as valid.
		if (cached == null)
			return false;
		// The set comparison ignores order and duplicates, so ["INBOX", "INBOX", "Work"] matches
		// ["Work", "INBOX"].
		return new HashSet<String>(cached).equals(new HashSet<String>(folders));
	}
}
