/*
 * Opens a plain or TLS socket to a syslet on a thread of its own, sends one JSON request line and
 * reads a status line, which goes to the monitor. Only status 0 lets run go on to pass each later
 * line to receive, which by default writes it to the stream manager. The loop ends at end of
 * stream, on an I/O error, or once setKeepUpdating(false) closes the socket; then the stream
 * manager is closed and the monitor told of the disconnection.
 */
package com.ibm.sleuth.logic.net;

import com.ibm.sleuth.Config;
import com.ibm.sleuth.logic.StreamManager;
import com.ibm.sleuth.logic.info.SysletMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.json.Json;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * connects to a syslet in its own thread, asks it for one kind of data
 * and hands each line it answers on, until it is stopped or the syslet ends
 */
public abstract class SysletDownloader implements Runnable {
	private final SysletMonitor monitor;
	private final StreamManager streamMan;
	private final Credentials creds;
	private final String kind;
	// 0 for live data
	private final long date;
	private final int seconds;
	private volatile boolean keepUpdating = false;
	private volatile boolean connected = false;
	private volatile Socket socket = null;

	protected SysletDownloader(SysletMonitor monitor, StreamManager streamMan, Credentials creds, String kind, Date date,
			int seconds) {
		this.monitor = monitor;
		this.streamMan = streamMan;
		this.creds = creds;
		this.kind = kind;
		// A null date becomes 0, which the request sends for live data.
		this.date = (date == null) ? 0 : date.getTime();
		this.seconds = seconds;
		monitor.registerSysletDownloader(this);
	}

	public void startConnection() {
		// Reports -1 first, ahead of the status the thread sends later.
		monitor.notifyConnectionStatus(this, -1);
		connectToSyslet();
	}

	public void connectToSyslet() {
		new Thread(this, kind + " " + creds.getHost()).start();
	}

	public void run() {
		int status;
		BufferedReader in = null;
		try {
			socket = openSocket();
			String request = Json.createObjectBuilder().add("kind", kind).add("user", creds.getUser())
					.add("password", creds.getPassword()).add("date", date).add("seconds", seconds).build().toString();
			socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String answer = in.readLine();
			// A closed stream counts as 2; an answer that is not a number throws
			// NumberFormatException, which nothing here catches.
			status = (answer == null) ? 2 : Integer.parseInt(answer.trim());
		} catch (UnknownHostException e) {
			status = 1;
		} catch (SSLHandshakeException e) {
			// While the certificate is unapproved a failed handshake gives 10, so the caller can
			// ask for approval; once approved it counts as 2.
			status = Config.getApproveCert() ? 2 : 10;
		} catch (IOException e) {
			status = 2;
		}
		// Any status but 0 ends the thread here, without a disconnection notice.
		connected = (status == 0);
		monitor.notifyConnectionStatus(this, status);
		if (!connected) {
			closeSocket();
			return;
		}
		String reason = "";
		try {
			String line;
			// keepUpdating starts false, so setKeepUpdating(true) must have been called by now or
			// the loop ends at once.
			while (keepUpdating && (line = in.readLine()) != null) {
				receive(line);
			}
		} catch (IOException e) {
			// A read that fails because setKeepUpdating(false) closed the socket leaves the reason
			// empty.
			if (keepUpdating) {
				reason = e.toString();
			}
		}
		connected = false;
		closeSocket();
		// Closing the stream manager closes its pipe, so the GUI reader sees end of data.
		streamMan.close();
		monitor.notifyDisconnection(this, reason);
	}

	protected void receive(String line) throws IOException {
		streamMan.write(line);
	}

	private Socket openSocket() throws IOException {
		if (Config.getSslOption() == 0) {
			return new Socket(creds.getHost(), Config.getPort());
		}
		try {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { new CertApproval() }, null);
			return ssl.getSocketFactory().createSocket(creds.getHost(), Config.getSslPort());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public String getHost() {
		return creds.getHost();
	}

	public void setKeepUpdating(boolean keep) {
		keepUpdating = keep;
		if (!keep) {
			// Closing the socket from the caller's thread makes the read blocked in run fail,
			// which ends the thread.
			connected = false;
			closeSocket();
		}
	}

	// trusts the certificate a syslet presents only once it is approved
	private static class CertApproval implements X509TrustManager {

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The leaf certificate is stored before the check, so its details are available even
			// when the handshake is refused.
			Config.setCert(chain[0]);
			if (!Config.getApproveCert()) {
				throw new CertificateException("certificate not approved");
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("no client certificates");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
