package com.chilkatsoft;

import java.util.List;

/**
 * Stand-in for the Chilkat mail library, which hands the mail work on to Jakarta Mail: the
 * mailbox names an IMAP LIST answered.
 */
public class CkMailboxes
{
	private final List<String> mNames;

	CkMailboxes(List<String> names)
	{
		mNames = names;
	}

	public int get_Count()
	{
		return mNames.size();
	}

	public String getName(int index)
	{
		return mNames.get(index);
	}
}
