/*
 * Instead of passing lines to the stream manager, decodes each line as a whole report, keeps it
 * and tells the listener it is ready.
 */
package com.ibm.sleuth.logic.net;

import com.ibm.sleuth.logic.StreamManager;
import com.ibm.sleuth.logic.info.SysletMonitor;
import com.ibm.sleuth.logic.info.vio.VIOAdvisorOutput;
import com.ibm.sleuth.logic.info.vio.VIOListener;

import java.util.Date;

import javax.json.bind.JsonbBuilder;

// asks a syslet for a VIO advisor report over some seconds, or since a date
public class VIODownloader extends SysletDownloader {
	private final VIOListener listener;
	private VIOAdvisorOutput output = null;

	public VIODownloader(SysletMonitor monitor, StreamManager streamMan, VIOListener listener, Credentials creds,
			int seconds, Date date) {
		super(monitor, streamMan, creds, "vio", date, seconds);
		this.listener = listener;
	}

	@Override
	protected void receive(String line) {
		// Each line replaces the previous report, so getOutput gives only the last one, or null
		// before any arrives.
		output = JsonbBuilder.create().fromJson(line, VIOAdvisorOutput.class);
		listener.VIODataIsReady();
	}

	public VIOAdvisorOutput getOutput() {
		return output;
	}
}
