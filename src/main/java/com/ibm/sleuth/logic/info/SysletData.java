package com.ibm.sleuth.logic.info;

// one sample of a syslet
public class SysletData {
	/**
	 * DecoderDataBuffer.setToTimestamp expects this to rise from record to record.
	 */
	public long timestamp;
	// ms since the previous sample
	public long elapsedTime;
}
