/*
 * A decoded report: a time in milliseconds since the epoch and the files it holds.
 */
package com.ibm.sleuth.logic.info.vio;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

// the files of a VIO advisor report
public class VIOAdvisorOutput {
	public long time;
	public VIOAdvisorOutputElement[] elements;

	public Date getTimestamp() {
		return new Date(time);
	}

	public Iterator<VIOAdvisorOutputElement> iterator() {
		// A null elements array makes this throw NullPointerException.
		return Arrays.asList(elements).iterator();
	}
}
