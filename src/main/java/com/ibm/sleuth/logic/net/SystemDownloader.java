/*
 * Asks a syslet for system data, from the given date only when isDateSet, otherwise live, with
 * seconds 0.
 */
package com.ibm.sleuth.logic.net;

import com.ibm.sleuth.logic.StreamManager;
import com.ibm.sleuth.logic.info.SysletMonitor;

import java.util.Date;

public class SystemDownloader extends SysletDownloader {

	public SystemDownloader(SysletMonitor monitor, StreamManager streamMan, Credentials creds, boolean isDateSet,
			Date date) {
		super(monitor, streamMan, creds, "system", isDateSet ? date : null, 0);
	}
}
