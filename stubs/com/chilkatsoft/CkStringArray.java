package com.chilkatsoft;

import java.util.List;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: a list of
 * strings, such as the UIDLs of a POP3 mailbox.
 */
public class CkStringArray
{
	private final List<String> mItems;

	/**
	 * Not public, unlike Chilkat's CkStringArray, which can be created empty with new and appended
	 * to.
	 */
	CkStringArray(List<String> items)
	{
		mItems = items;
	}

	public int get_Count()
	{
		return mItems.size();
	}

	public String getString(int index)
	{
		return mItems.get(index);
	}
}
