package com.ibm.sleuth.logic.info.system;

import java.util.HashMap;

/**
 * Either field is null when the sample lacks it.
 */
public class LPARList {
	// partition id -> name
	public HashMap<Integer, String> lpars;
	// the partitions whose syslets are registered
	public SysRegister[] s;
}
