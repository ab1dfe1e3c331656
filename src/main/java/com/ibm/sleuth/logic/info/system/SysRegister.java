package com.ibm.sleuth.logic.info.system;

// a partition's syslet registered with the system; authType 0 is a key
public class SysRegister {
	public String hostname;
	public int authType;
	/**
	 * Key material, sent with the partition's registration; keep it out of logs.
	 */
	public String authKey;
	public String ipAddress;
}
