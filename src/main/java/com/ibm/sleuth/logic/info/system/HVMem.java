package com.ibm.sleuth.logic.info.system;

// the memory blocks a partition has on a chip
public class HVMem {
	/**
	 * JSON-B matches these field names against the syslet's keys.
	 */
	public int partition;
	public int dedMemDefault;
}
