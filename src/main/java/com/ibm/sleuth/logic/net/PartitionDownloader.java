/*
 * Asks a syslet for partition data, live unless historic is set, in which case from the given
 * date, with seconds 0.
 */
package com.ibm.sleuth.logic.net;

import com.ibm.sleuth.logic.StreamManager;
import com.ibm.sleuth.logic.info.SysletMonitor;
import com.ibm.sleuth.logic.info.system.SysInfo;
import com.ibm.sleuth.logic.info.vio.VIOListener;

import java.util.Date;

public class PartitionDownloader extends SysletDownloader {

	public PartitionDownloader(SysletMonitor monitor, SysInfo sys, StreamManager streamMan, VIOListener listener,
			Credentials creds, boolean historic, Date date) {
		super(monitor, streamMan, creds, "partition", historic ? date : null, 0);
	}
}
