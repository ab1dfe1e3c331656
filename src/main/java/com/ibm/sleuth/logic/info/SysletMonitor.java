/*
 * Callback a downloader registers with and reports its connection status and disconnection reason
 * to.
 */
package com.ibm.sleuth.logic.info;

import com.ibm.sleuth.logic.net.SysletDownloader;

public interface SysletMonitor {

	void notifyConnectionStatus(SysletDownloader client, int statusCode);

	void notifyDisconnection(SysletDownloader client, String reason);

	void registerSysletDownloader(SysletDownloader dl);
}
