/*
 * Plain holder for one provider preset parsed from the settings XML; fields prefixed i describe
 * the incoming server and s the outgoing server.
 */
package com.priveDex.content.objects;

public class EmailSettingsInfo {

	public String domainRegExp;
	public boolean isFullUsername;
	public boolean isImap;
	
	public String iServer;
	public int iPort;
	public boolean iEncrypt;
	public boolean iStarTls;
	
	public boolean sAuth;
	public boolean sAuthSame;
	public String sServer;
	public int sPort;
	public boolean sEncrypt;
	public boolean sStarTls;
	
	public String iconName;
	public String presetName;
}
