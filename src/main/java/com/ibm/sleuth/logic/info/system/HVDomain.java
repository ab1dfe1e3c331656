package com.ibm.sleuth.logic.info.system;

// the memory of one chip, in logical memory blocks
public class HVDomain {
	public int totMemLMB;
	/**
	 * Null when the sample has no such key, because JSON-B sets only the keys present.
	 */
	public HVMem[] lparMemInfo;
}
