package com.ibm.sleuth.logic.info.vio;

// one file of a VIO advisor report
public class VIOAdvisorOutputElement {
	public String fileName;
	/**
	 * With default JSON-B settings this is read from a JSON array of byte values.
	 */
	public byte[] fileData;
}
