/*
 * Describes one row of the blacklist SQLite table, an id and an IP address, and builds the SQL
 * text that creates and drops that table.
 */
package com.priveDex.content.objects;

import android.provider.BaseColumns;

public class BlackListObject implements BaseColumns{
	
	private long mId;
	private String mIpAddress;
	
	public static String TABLE_NAME = "blacklist";
	public static String COLUMN_IP_ADDREESS = "ip_addr";
	
	/**
	 * The id column reuses BaseColumns._ID and autoincrements; ip_addr is declared STRING and may
	 * not be null.
	 */
	public static String getCreateTableCommand() {
		String idColumn = _ID + " INTEGER PRIMARY KEY AUTOINCREMENT";
		String ipColumn = COLUMN_IP_ADDREESS + " STRING NOT NULL";
		return String.format("CREATE TABLE %s (%s, %s);", TABLE_NAME, idColumn , ipColumn);
	}
	
	public static String getDropTableCommand() {
		return String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	}
	public BlackListObject(long id, String ipAddress) {
		mId = id;
		mIpAddress = ipAddress;
	}
	
	public String getIpAddress() {
		return mIpAddress;
	}
	
	public long getId() {
		return mId;
	}
}
