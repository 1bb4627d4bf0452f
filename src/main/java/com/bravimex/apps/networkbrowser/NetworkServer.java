package com.bravimex.apps.networkbrowser;

/**
 * One saved server as shown on the intro screen grid, or the "New Server" cell when newOption is set.
 */
public class NetworkServer {
	private int networkId;
	private String ipAddress;
	private String domain;
	private String username;
	private String password;
	private String nickname;
	private boolean newOption;

	public int getNetworkId() { return networkId; }
	public void setNetworkId(int value) { networkId = value; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String value) { ipAddress = value; }
	public void setDomain(String value) { domain = value; }
	public void setUsername(String value) { username = value; }
	public void setPassword(String value) { password = value; }
	public String getNickname() { return nickname; }
	public void setNickname(String value) { nickname = value; }
	public boolean getIsNewOption() { return newOption; }
	public void setNewOption(boolean value) { newOption = value; }
}
