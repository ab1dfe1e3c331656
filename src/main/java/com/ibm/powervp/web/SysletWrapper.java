/*
 * Serves a WebSocket endpoint at /syslet that reads JSON requests carrying an "action" field. It
 * opens connections to a system agent or a partition agent, or replays a recording file. It hands
 * decoded samples back one at a time as JSON packets on the same session. A system connection or
 * recording fills downloader and buffer, and a partition connection fills lparDownloader and
 * lparBuffer; getDownloader and getBuffer prefer the system pair, so playback controls and
 * disconnect act on whichever pair exists. Connection status and VIO advisor results arrive
 * through the SysletMonitor and VIOListener callbacks and go to the session saved in open. The
 * static maps are keyed by system IP, and lparConnect depends on sysData having stored a sample
 * for that system first.
 */
package com.ibm.powervp.web;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sleuth.Config;
import com.ibm.sleuth.Util;
import com.ibm.sleuth.gui.system.VProcMapping;
import com.ibm.sleuth.logic.DecoderDataBuffer;
import com.ibm.sleuth.logic.PartitionDataBuffer;
import com.ibm.sleuth.logic.StreamManager;
import com.ibm.sleuth.logic.SystemDataBuffer;
import com.ibm.sleuth.logic.info.SysletData;
import com.ibm.sleuth.logic.info.SysletMonitor;
import com.ibm.sleuth.logic.info.lpar.PartitionData;
import com.ibm.sleuth.logic.info.system.BUZ;
import com.ibm.sleuth.logic.info.system.CoreAffinityInfo;
import com.ibm.sleuth.logic.info.system.HVDomain;
import com.ibm.sleuth.logic.info.system.HVMem;
import com.ibm.sleuth.logic.info.system.LPARList;
import com.ibm.sleuth.logic.info.system.NodeTopoInfo;
import com.ibm.sleuth.logic.info.system.SysInfo;
import com.ibm.sleuth.logic.info.system.SysRegister;
import com.ibm.sleuth.logic.info.system.SystemData;
import com.ibm.sleuth.logic.info.system.TopoInfo;
import com.ibm.sleuth.logic.info.vio.VIOAdvisorOutput;
import com.ibm.sleuth.logic.info.vio.VIOAdvisorOutputElement;
import com.ibm.sleuth.logic.info.vio.VIOListener;
import com.ibm.sleuth.logic.net.Credentials;
import com.ibm.sleuth.logic.net.PartitionDownloader;
import com.ibm.sleuth.logic.net.SysletDownloader;
import com.ibm.sleuth.logic.net.SystemDownloader;
import com.ibm.sleuth.logic.net.VIODownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/*
 * this class seeks to create the connection, download
 *  and prepare the information to be send to the 
 *  client via websockets
 */
@ServerEndpoint("/syslet")
public class SysletWrapper implements SysletMonitor, VIOListener {
	//Data structures required to maintain Sleuth classes
	private static HashMap<String, LPARList> LL = new HashMap<>();
	/**
	 * Latest sample per system IP, written by sysData and read by lparConnect. Like LL, it is
	 * static, so every instance of this endpoint sees the same entries.
	 */
	private static HashMap<String, SystemData> SYS_DATA = new HashMap<>();
	/**
	 * Set in open; the SysletMonitor and VIOListener callbacks have no session argument and send
	 * their packets here.
	 */
	private Session clientSession = null;
	// Sleuth buffer variables
	private Credentials creds = null;
	/**
	 * Replaced by every connect or recording load, so startRecording and stopRecording always act
	 * on the most recently created stream.
	 */
	private StreamManager streamMan;
	/**
	 * Set only by initializeSysConnection; while non-null, getDownloader returns it in preference
	 * to lparDownloader.
	 */
	private SystemDownloader downloader = null;
	/**
	 * Filled by both a live system connection and a system recording; its samples are read by
	 * getNextSysData.
	 */
	private SystemDataBuffer buffer = null;
	/**
	 * Set by lparConnect; used by getDownloader only while downloader is null, and stopped
	 * separately in close.
	 */
	private PartitionDownloader lparDownloader = null;
	/**
	 * Filled by lparConnect and initializeLparRecording, and drained by getNextParData.
	 */
	private PartitionDataBuffer lparBuffer = null;
	/**
	 * Non-null while a VIO advisor request is pending; runadvisor and requestvio refuse new
	 * requests until VIODataIsReady clears it.
	 */
	private VIODownloader vioDownloader = null;
	// Formatting for advisor output
	private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Names each advisor output directory with fourteen digits (month, day, year, hours, minutes,
	 * seconds), formatted in the default time zone.
	 */
	private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMddyyyyHHmmss");


	static {
		//Initialize logger and configuration
		Util.getMessage("",new Object[]{""});
		Config.getInstance();
		//a VIO request's time of day is added to its date's midnight, as sysConnect does
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns the system downloader when one exists, otherwise the partition downloader, which may
	 * also be null.
	 */
	private SysletDownloader getDownloader() {
		if(downloader == null){
			return lparDownloader;
		} else {
			return downloader;
		}
	}

	/**
	 * Same choice as getDownloader: the system buffer when set, else the partition buffer,
	 * possibly null.
	 */
	private DecoderDataBuffer<? extends SysletData> getBuffer() {
		if(buffer == null){
			return lparBuffer;
		} else {
			return buffer;
		}
	} 

	/**
	 * Runs after the client answers the needCertApproval packet from notifyConnectionStatus; it
	 * sets the approval flag first so the renewed connection attempt accepts the certificate.
	 */
	public void approveCertification (){
		Config.setApproveCert(true);
		downloader.connectToSyslet();
	}

	/**
	 * Builds credentials, applies the ports and SSL option through Config's static setters, and
	 * creates a downloader and buffer that share one StreamManager. The buffer reads the stream's
	 * GUI input, which the downloader fills. The buffer starts updating here, but no connection is
	 * made until downloadSysData.
	 */
	public void initializeSysConnection(String host, String user, String pwd, int sslOption, int port, int sslPort, Date date){
		
		//If date not set time will now be given to the buffer
		boolean isDateSet = true;
		// A null date means live data: the downloader gets isDateSet false and the current time
		// instead of a historic start.
		if(date == null){
			date = new Date();
			isDateSet = false;
		}
		//Setup connection and streams
		creds = new Credentials( host,user,pwd);
		Config.setSslOption(sslOption);
		Config.setPort(port);
		Config.setSslPort(sslPort);
		Config.setProductLogsDirectory("recordings");
		streamMan = new StreamManager(host,false, "slt");
		downloader = new SystemDownloader(this, streamMan, creds, isDateSet, date);
		buffer = new SystemDataBuffer(host, streamMan.getGuiInputStream());
		//starts buffer
		buffer.startUpdating();
	}
	
	// a recording's file, refused when it lies outside recordings/
	private static File recordingFile(String host, String fileName){
		// Resolves the path relative to the working directory. Path.startsWith compares whole name
		// elements, so a host or file name containing ".." that climbs out is rejected. For
		// example, host "a" and file "../../x" normalize to "x" and throw.
		File newFile = new File("recordings"+File.separator+host+File.separator+fileName);
		if(!newFile.toPath().normalize().startsWith("recordings")){
			throw new IllegalArgumentException("Not a recording: "+host+File.separator+fileName);
		}
		return newFile;
	}

	/**
	 * Replays a recorded file through the stream instead of a downloader, so downloader keeps its
	 * previous value; on a fresh session that is null.
	 */
	public void initializeSysRecording(String host, String fileName){
		File newFile = recordingFile(host, fileName);
		streamMan = new StreamManager(host,false, "slt");
		streamMan.updateGuiStreamFile(newFile);
		buffer = new SystemDataBuffer(host, streamMan.getGuiInputStream());
		//starts buffer
		buffer.startUpdating();
	}
		
	/**
	 * An IllegalArgumentException from recordingFile is not caught here and propagates out of
	 * onMessage.
	 */
	private void sysRecording(Session session,JsonObject json) {
		//Checks if downloader is connected already
		if(downloader != null && downloader.isConnected()){
			// The refusal is sent as an alert key, and the client is left on its current
			// connection.
			sendAlert(session, "KEY_MULTIPLE_CONN");
		} else {
			initializeSysRecording(json.getString("hostname"),json.getString("filename"));
	        
	        try {    
	        	JSONObject packet = new JSONObject();
	            // A "loaded" packet, not "connected", tells the client the recording is ready to
	            // be read with sysData.
	            packet.put("type", "loaded");
	            session.getBasicRemote().sendText(packet.serialize());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Starts the connection only when not already connected; the outcome comes back through
	 * notifyConnectionStatus.
	 */
	public void downloadSysData(){
		if(!downloader.isConnected()){
			System.out.println("Starting connection to " + downloader.getHost());
			downloader.startConnection();
		} else {
			System.out.println("Downloader: " + downloader.getHost() + " is already connected.");
		}
	}

	/**
	 * Acts on the pair chosen by getBuffer and getDownloader, so with a system downloader present
	 * a partition connection is left running; close stops that one. It does nothing unless the
	 * downloader exists and reports connected.
	 */
	public void disconnect(){
        DecoderDataBuffer<? extends SysletData> b = getBuffer();
        SysletDownloader d = getDownloader();		
		//Checks if downloader is connected already
		if(d != null && d.isConnected()){
			System.out.println("Disconnecting " + d.toString() + "......");
			b.stopUpdating();
			// Clearing keepUpdating is the counterpart of the true set on a successful connection
			// in notifyConnectionStatus.
			d.setKeepUpdating(false);
			System.out.println(d.toString() + " disconnected");
		}
	}

	// SYSLETMONITOR INTERFACE METHODS

	public void notifyConnectionStatus(SysletDownloader client, int statusCode){
		// Status -1 only logs progress. Status 0 marks success, and every other code ends the
		// connection with a message key.
		if(statusCode == -1){
			System.out.println("Connecting to " + client.getHost() + ".....");
		} else if (statusCode == 0){
			System.out.println("Connection successful to " + client.getHost());
			// Keeps the downloader fetching; disconnect and close set this back to false.
			client.setKeepUpdating(true);
			JSONObject js;
			try {    
				js = new JSONObject();
				js.put("type", "connected");
				// This "connected" packet is what the client waits for after sysConnect, as
				// opposed to the greeting sent in open.
				clientSession.getBasicRemote().sendText(js.serialize());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Codes 1 and 4 to 8 map to specific message keys and unknown codes fall to
			// KEY_CONNECT_FAILURE. Code 10 sends the certificate details instead.
			switch(statusCode){
			case 1: sendDisconnection(clientSession,"KEY_UNKNOWN_HOST");
			break;
			case 4: sendDisconnection(clientSession,"KEY_LOGON_FAILED");
			break;
			case 5: sendDisconnection(clientSession,"KEY_LOGON_BAD_USER");
			break;
			case 6: sendDisconnection(clientSession,"KEY_LOGON_BAD_PWD");
			break;
			case 7: sendDisconnection(clientSession,"KEY_LOGON_EXPIRED_PWD");
			break;
			case 8: sendDisconnection(clientSession,"KEY_NOT_SYSTEM_AGENT");
			break;
			// Sends the certificate packet, then drops the attempt; an approveCert request from
			// the client reconnects with approval set.
			case 10: try {
				clientSession.getBasicRemote().sendText(getCertParms());
			} catch (IOException e) {
				e.printStackTrace();
			}
			disconnect();
			break;
			default: sendDisconnection(clientSession,"KEY_CONNECT_FAILURE");
			break;
			}
		}
	}
	
	public void notifyDisconnection(SysletDownloader client,String reason){
		// A non-empty reason is logged and reported as a connect failure; an empty reason only
		// logs the disconnection.
		if (reason.length() > 0){
			System.out.println(reason);
			sendDisconnection(clientSession, "KEY_CONNECT_FAILURE");
		} 
		System.out.println("Disconnected from " + client.getHost());
	}
	
	/**
	 * Has an empty body; the downloaders are kept in this object's own fields instead.
	 */
	public void registerSysletDownloader(SysletDownloader dl){
		
	}

	// VIOLISTENER INTERFACE METHODS

	public void VIODataIsReady() {
		String filePath;
		// Runs only while a request is pending and its output exists. It writes the files, then
		// reports the web path of the XML file, which is "" if none was written.
		if((vioDownloader != null)&&(vioDownloader.getOutput() != null)){
			filePath = handleAdvisorData(vioDownloader.getOutput());
			// Cleared before the reply is sent, so a new advisor request is accepted even if
			// sending fails.
			vioDownloader = null;
			JSONObject packet = new JSONObject();
			packet.put("type", "viooutput");
			packet.put("vioPath", filePath);
			try {
				clientSession.getBasicRemote().sendText(packet.serialize());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SystemData getNextSysData(){
		// Returns null only when the buffer is empty and its stop code is non-zero, which
		// sendBufferEvent reports as end or beginning of data.
		if (buffer.getDataCount() == 0 && buffer.getStopCode() != 0){
			// end of file returned from the buffer
			return null;
		}
		return buffer.getNextData();
	}

	/**
	 * Same end-of-data rule as getNextSysData, applied to the partition buffer.
	 */
	public PartitionData getNextParData() {
		if (lparBuffer.getDataCount() == 0 && lparBuffer.getStopCode() != 0){
			// end of file returned from the buffer
			return null;
		}
		return lparBuffer.getNextData();
	}
	
	//************************************************************
	//WEBSOCKET METHODS***************************************

	@OnOpen
	public void open(Session session, EndpointConfig configurator) {
		try {    
			// Saved first so the callbacks have a session before any request arrives.
			clientSession = session;
			JSONObject js = new JSONObject();
			js.put("type", "message");
			js.put("text", "connected");
	        session.getBasicRemote().sendText(js.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	    align these commands with the "request" types 
		called by the sysletAccess JS library
	*/

	@OnMessage
	public void onMessage(Session session, String message) {

		// javax.json's getString throws when "action" is missing or not a string, so such a
		// message fails here instead of reaching the final else.
		JsonObject json = Json.createReader(new StringReader(message)).readObject();
		String action = json.getString("action");

		//connection and data requests
		if (action.equals("sysConnect")) {
			sysConnect(session, json);
		} else if(action.equals("sysData")){
			sysData(session);
		} else if(action.equals("lparConnect")) {
			lparConnect(session,json);
		} else if(action.equals("lparData")) {
			lparData(session,json);
		}
		
		//to process VIO advisor data
		else if(action.equals("requestvio")) {
			requestvio(session,json);
		} else if(action.equals("runadvisor")) {
			runadvisor(session,json);
		}

		//playbackControls
		else if (action.equals("bufferDirection")) {
			setBufferDirection(session,json); 
		} else if (action.equals("setTime")){
			setBufferTime(session,json);
		}

		//disconnect all
		else if (action.equals("disconnectAll")){
			disconnect();
		}

		// Recording controls
		else if(action.equals("startRecording")){
			// Logs whichever stream streamMan currently holds, which after lparConnect is the
			// partition stream.
			streamMan.startLogging();
		} else if (action.equals("stopRecording")){
			streamMan.stopLogging();
		} else if (action.equals("loadSysRecording")){
			sysRecording(session,json);
		} else if (action.equals("loadLparRecording")){
			lparRecording(session,json);
		} else if (action.equals("getRecordingsList")){
			getsysRecordings(session,json);
		} else if (action.equals("approveCert")){
			approveCertification();
		}
		
		//error management
		else {
			// Unknown actions are only logged; the client receives no reply.
			System.err.println("Unrecognized command: " + message);
		}
	}

	@OnError
	public void error(Session session, Throwable e) {
		// Also called directly by sysConnect and requestvio when a date or time fails to parse, so
		// the client sees the parser's message.
		e.printStackTrace();
		sendError(session, e.getLocalizedMessage());
	}

	/**
	 * sendError, sendMessage, sendAlert and sendDisconnection differ only in the "type" field.
	 * Their text is usually a KEY_ message key, but sendError also carries plain sentences.
	 */
	public void sendError(Session session, String text){
		sendText(session, text, "error");
	}

	public void sendMessage(Session session, String text){
		sendText(session, text, "message");
	}

	public void sendAlert(Session session, String text){
		sendText(session, text, "alert");
	}

	public void sendDisconnection(Session session, String text){
		sendText(session, text, "disconnection");
	}

	/**
	 * Every status packet has the shape {"type": type, "text": text}; a failed send is printed and
	 * otherwise ignored.
	 */
	private void sendText(Session session, String text, String type){
		try {    
			JSONObject js = new JSONObject();
			js.put("type", type);
			js.put("text", text);
			session.getBasicRemote().sendText(js.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@OnClose
	public void close(Session session, CloseReason reason) {
		// disconnect stops the pair getBuffer and getDownloader select. The check below then also
		// stops the partition pair when a system connection existed beside it.
		disconnect();
		//a partition connection beside the system one stops too
		if(lparDownloader != null && lparDownloader.isConnected()){
			lparBuffer.stopUpdating();
			lparDownloader.setKeepUpdating(false);
		}
	}

	private void setBufferDirection(Session session, JsonObject json){
		DecoderDataBuffer<? extends SysletData> b = getBuffer();
		// Only the exact string "forward" passes true; any other value passes false.
		b.setDirection(json.getString("direction").equals("forward"));
	}

	private void setBufferTime(Session session, JsonObject json){
        DecoderDataBuffer<? extends SysletData> b = getBuffer();
        SysletDownloader d = getDownloader();
		// A positive time seeks the buffer to that timestamp. Zero or a negative value jumps to
		// the newest data, but only on a live connection; otherwise the client gets
		// KEY_DATA_NOT_AVAILABLE.
		long time = json.getJsonNumber("time").longValue();
		if (time > 0){
			b.setToTimestamp(time);
		} else {
			if (d.isConnected()){
				// Discards older samples but keeps one, so the next data request returns the
				// newest.
				while( b.getDataCount() > 1){
					b.getNextData();
				}
			} else {
				sendAlert(session, "KEY_DATA_NOT_AVAILABLE");
			}
		}
	}

	private void runadvisor(Session session, JsonObject json){

		// Allows one pending advisor request per instance. The duration comes as a string, and a
		// non-numeric value throws NumberFormatException out of this method. The request uses the
		// credentials of the system connection and a null date.
		if (vioDownloader != null) {
			sendError(session,"A request for VIO Advisor data is already in progress for this VIOS.");
		} else {
			int seconds = Integer.parseInt(json.getString("duration"));
			StreamManager sm = new StreamManager(null, false, "slt");
			vioDownloader = new VIODownloader(this,sm,this,creds,seconds,null);
			vioDownloader.connectToSyslet();
		}
	}

	private void requestvio(Session session, JsonObject json){
		System.err.println("attempting to request VIO data");

		if (vioDownloader != null) {
			sendError(session,"A request for VIO Advisor data is already in progress for this VIOS.");
		} else {
			// The request's date is a midnight value in milliseconds and its time an "HH:mm:ss"
			// string. Both are combined only when the date is positive; otherwise the date stays
			// null.
			long newDate = json.getJsonNumber("date").longValue();
			String newTime = json.getString("time");
			long millis = 0;
			Date d = null;

			// set the date
			if (newDate > 0){
				try {

					//parse the text into a date
					millis = TIME_FORMAT.parse(newTime).getTime();
					d =  new Date(newDate+millis);

				} catch (Exception e){
					// A parse failure is reported to the client, but the request still goes out
					// below with a null date.
					error(session,e);
				}
			}  
			StreamManager sm = new StreamManager(null, false, "slt");
			// Passes a duration of 0 with the chosen date, where runadvisor passes the requested
			// seconds and no date.
			vioDownloader = new VIODownloader(this,sm,this,creds,0,d);
			vioDownloader.connectToSyslet();
		}

	}

	private void lparData(Session session, JsonObject json){
		// The ID only labels the reply so the client can match it; the sample always comes from
		// the single partition buffer.
		int lparID = json.getInt("lparID");
		PartitionData pd = getNextParData();
		if(pd != null){
			JSONObject jso = partitionDataToJSON(pd);
			jso.put("lparID", lparID);
			try {
				session.getBasicRemote().sendText(jso.serialize());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// With no sample available, the client is told whether the buffer reached its end, its
			// beginning, or is live.
			sendBufferEvent(session);
		}
	}
	
	private void lparRecording(Session session,JsonObject json){
		
		// No existing-connection check is made before replacing streamMan and lparBuffer.
		initializeLparRecording(json.getString("hostname"),json.getString("filename"));

		// Now time to package into a JSON object and notify the web browser
		JSONObject packet = new JSONObject();
		// Replies with "connected" where sysRecording replies with "loaded".
		packet.put("type", "connected");
		try {
			clientSession.getBasicRemote().sendText(packet.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Mirrors initializeSysRecording but fills lparBuffer; lparDownloader is left unchanged.
	 */
	public void initializeLparRecording(String host, String filename){
		File newFile = recordingFile(host, filename);
		streamMan = new StreamManager(host,false, "slt");
		streamMan.updateGuiStreamFile(newFile);
		lparBuffer = new PartitionDataBuffer(host, streamMan.getGuiInputStream());
		//starts buffer
		lparBuffer.startUpdating();
		
	}

	private void lparConnect(Session session, JsonObject dataPacket){

		// lparID indexes sys.ei.lparEnts and is not itself a partition ID. That entry's lpar_id
		// keys the LPARList name map.
		int lparID = dataPacket.getInt("lparID");
		long newDate = dataPacket.getJsonNumber("time").longValue();
		String hostIP = dataPacket.getString("sysHost");

		boolean isHistoric = dataPacket.getBoolean("historic");

        // Both lookups return null unless sysData has already stored a sample, and for LL a
        // partition list, under this sysHost.
        LPARList ll = LL.get(hostIP);
        SystemData sys = SYS_DATA.get(hostIP);
        String lpar = ll.lpars.get(sys.ei.lparEnts[lparID].lpar_id);
        	
        Date parseDate = new Date();
		boolean hist = false;
		if(isHistoric){
			hist = true;
			// Historic mode starts the partition download 15000 ms after the requested time; live
			// mode uses the current time.
			parseDate = new Date(newDate+15000);
		}

		Credentials pcred = null;
		// The configured DNS suffix is appended to the partition name to form the host passed to
		// Credentials.
		String dns = Config.getInstance().getDNS();
		
		if (lpar != null){
			for (SysRegister reg: ll.s){
				// Takes the first registration whose host name contains the partition name,
				// ignoring case, and whose authType is 0. For example, partition "db1" matches a
				// registration named "DB1-PROD".
				if (reg.hostname.toLowerCase().contains(lpar.toLowerCase()) && reg.authType == 0){
					pcred = new Credentials(lpar+dns, reg.authKey, reg.ipAddress);
					break;
				}
			}
		}

		if (pcred != null){	
			System.err.println("Attempting connection to LPAR");
			// Replacing streamMan here redirects later startRecording and stopRecording requests
			// to the partition stream.
			streamMan = new StreamManager(lpar, false, "prt");
			lparDownloader = new PartitionDownloader(this, sys.sys, streamMan, null, pcred, hist, parseDate);

			lparBuffer = new PartitionDataBuffer(lpar, streamMan.getGuiInputStream());

			// The buffer starts reading before the downloader connects; the result arrives through
			// notifyConnectionStatus.
			lparBuffer.startUpdating();
			lparDownloader.connectToSyslet();

		} else {
			// No matching registration means there are no credentials, reported with the
			// logon-failed key.
			sendAlert(session,"KEY_LOGON_FAILED");
		}
	}

	private void sysData(Session session){
		// getBuffer covers either pair, but getNextSysData reads the system buffer only.
		if(getBuffer() == null){
			sendMessage(session, "KEY_DATA_NOT_AVAILABLE");
		} else {
			SystemData data = getNextSysData();
			if(data == null){
				sendBufferEvent(session);
			} else if(data.utils == null){
				// no utilization data means playback has stopped
				disconnect();
				sendDisconnection(clientSession, "KEY_PLAYBACK_STOPPED");
			} else{
				// SYS_DATA always takes the newest sample, while LL changes only when a sample
				// carries a partition list, so an earlier list stays in use otherwise.
				SYS_DATA.put(data.sys.systemIP, data);
				if(data.ll != null){
					LL.put(data.sys.systemIP, data.ll);
				}
				JSONObject packet;
				
				try {
					packet = systemDataToJSON(data);
					session.getBasicRemote().sendText(packet.serialize());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Ports and the secure option arrive as strings and are parsed, so a non-numeric value throws
	 * NumberFormatException out of this method. The cert flag sets Config's approval before
	 * connecting.
	 */
	private void sysConnect(Session session, JsonObject dataPacket){
		//Checks if downloader is already connected
		if(downloader != null && downloader.isConnected()){
			sendAlert(session, "KEY_MULTIPLE_CONN");
		} else {
			//Requests connection credentials
			String host = dataPacket.getString("hostname");
			String user = dataPacket.getString("username");
			String pass = dataPacket.getString("password");
			int secure = Integer.parseInt(dataPacket.getString("secure"));
			//port value for non-encryped comms
			int port = Integer.parseInt(dataPacket.getString("portvalue"));
			//port value for encrypted comms
			int sslPort = Integer.parseInt(dataPacket.getString("sslportvalue"));
			long newDate = dataPacket.getJsonNumber("date").longValue();
			String newTime = dataPacket.getString("time");
			if(dataPacket.getBoolean("cert")){
				Config.setApproveCert(true);
			} else {
				Config.setApproveCert(false);
			}
			Date parseDate = null;
			long millis;
			// set the date
			if (newDate > 0){
				try {

					//parse the text into date
					String[] components = newTime.split(":");
					// Converts "HH:mm" or "HH:mm:ss" by hand: "10:05" gives 10*3600 + 5*60 = 36300
					// seconds, which becomes 36300000 ms added to the date.
					millis = Integer.parseInt(components[0])*3600+Integer.parseInt(components[1])*60;
					if(components.length > 2){
						millis += Integer.parseInt(components[2]);
					}
					millis *= 1000;
					parseDate =  new Date(newDate+millis);

				} catch (Exception e){
					// On a parse failure, parseDate stays null and the connection below is made
					// live.
					error(session,e);
				}
			}

			// Sets up the buffer and downloader first; downloadSysData then opens the connection.
			initializeSysConnection(host,user,pass,secure,port,sslPort,parseDate);
			//Begin connection
			downloadSysData();

		}
	}

	/**
	 * Reads the certificate fields Config holds from the last connection attempt. It returns "" if
	 * serialization throws.
	 */
	private String getCertParms(){
		String certParms = "";
		JSONObject packet = new JSONObject();
		packet.put("type", "needCertApproval");
		packet.put("issuer", Config.getIssuerCert());
		packet.put("subject", Config.getSubjectCert());
		packet.put("serial", Config.getSerialCert());
		packet.put("bDate", Config.getBeginDateCert());
		packet.put("eDate", Config.getEndDateCert());
		packet.put("algName", Config.getSigAlgName());
		packet.put("algOID", Config.getSigAlgOID());
		packet.put("alg", Config.getPubKeyAlg());
		try {
			certParms = packet.serialize();
		} catch (Exception exp){
			exp.printStackTrace();
		}

		return certParms;

	}

	/**
	 * Builds the "sysdata" packet from system details, topology and affinity keys, per-core and
	 * per-chip utilization, core owners and one entry per partition. sysData passes samples with
	 * non-null utils only.
	 */
	private JSONObject systemDataToJSON(SystemData data){

		JSONObject js = new JSONObject();
		js.put("type", "sysdata");
		js.put("timestamp",data.timestamp);
		js.put("elapsedTime",data.elapsedTime);
		js.put("model",data.sys.modelName);
		js.put("serial",data.sys.serialNumber);
		js.put("systemcpi",data.cecCPI);
		js.put("systemutil",data.cecUtil);
		js.put("measuredfreq",data.actualFreq);
		js.put("nodes", data.sys.totalNodes);
		js.put("chipsPerNode", data.sys.chipsPerNode);
		js.put("coresPerChip", data.sys.coresPerChip);
		js.put("totalCores", data.sys.sysCores);
		js.put("totalChips", data.sys.chips);
		js.put("nominalfreq", data.sys.sleuthInfo.clockFreq);
		//Format generation into POWER8 first, and POWER7 elsewise
		js.put("generation", (data.sys.sleuthInfo.procVersion == 8) ? "POWER8" : "POWER7");
		js.put("platform", data.sys.sleuthInfo.platform);
		js.put("sampleRate", data.sys.sleuthInfo.sampleRate);
		js.put("host",data.sys.systemIP);

		//Add topology data
		addTopoData(js, data);
		if (data.sys != null && data.sys.ai != null) {
			addMemAffinityData(js, data.sys);
		}
		if (data.sys != null && data.sys.lparVProcInfo != null){
			addCPUAffinityData(js, data.sys);
		}

		JSONArray cpuUtils = new JSONArray();


		// One utilization value per core, in the same core order that chipUtils and
		// addCPUAffinityData walk.
		for( int i = 0; i<data.utils.length; i++){
			cpuUtils.add(data.utils[i]);
		}
		js.put("cpuUtils", cpuUtils);

		//chip utilization
		double[] chipUtils = new double[data.sys.chips];
		//cpu utilization, keep a master counter to increase across multiple chips
		int masterCPUIndex = 0;
		// Cores are stored consecutively, coresPerChip per chip, so masterCPUIndex runs across all
		// chips. Only cores whose owner is at least -2 count. For example, owners [-3,1,1,-2] with
		// utils [.9,.2,.4,.6] give sum 1.2 over 3 cores, an average of 0.4.
		for(int whichChip = 0; whichChip < data.sys.chips; whichChip++) {
			double sum = 0.0;
			int coreCount = 0;
			for(int i = 0; i< data.sys.coresPerChip; i++){
				if(data.sys.coreOwners[masterCPUIndex] >= -2 &&
						(data.utils != null)){
					sum += data.utils[masterCPUIndex];
					coreCount++;
				}
				masterCPUIndex++;
			}
			// A chip with no counted cores reports 0.0 rather than dividing by zero.
			if(coreCount > 0){
				chipUtils[whichChip] = sum/coreCount;
			}else{
				chipUtils[whichChip] = 0.0;
			}
		}

		JSONArray chipMonitors = new JSONArray();

		for( int cu = 0; cu<chipUtils.length; cu++){
			chipMonitors.add(chipUtils[cu]);
		}
		js.put("chipUtils", chipMonitors);


		JSONArray cpuOwners = new JSONArray();

		for( int i = 0; i<data.sys.coreOwners.length; i++){
			cpuOwners.add(data.sys.coreOwners[i]);
		}
		js.put("cpuOwners",cpuOwners);

		JSONArray lparMonitors = new JSONArray();

		// Each entry's name is the listed partition name cut at its first dot, so "web01.lab"
		// becomes "web01". The name is "" when no list or name is known.
		for( int i = 0; i<data.ei.lparEnts.length; i++){
			JSONObject lpar = new JSONObject();
			String name = "";
			LPARList ll = data.ll;
			if (ll != null && (ll.lpars != null && ll.lpars.get(data.ei.lparEnts[i].lpar_id) != null)){
				name = ll.lpars.get(data.ei.lparEnts[i].lpar_id);
				if (name.indexOf(".") >= 0){
					name = name.substring(0,name.indexOf("."));
				}
			}
			lpar.put("name", name);
			lpar.put("id", data.ei.lparEnts[i].lpar_id);
			boolean isShared = SysInfo.LPAR_IS_SHARED((data.ei.lparEnts[i].lpar_id), data.sys);
			lpar.put("state", isShared ? "Shared" : "Dedicated");
			lpar.put("util", data.ei.lparEnts[i].util);
			// ent is stored in hundredths. A shared partition with 150 reports 1.5, while a
			// dedicated one reports Math.round(1.5), which is 2.0. assigned scales cap+ucap the
			// same way.
			lpar.put("entitled", isShared ? (data.ei.lparEnts[i].ent/100.0) : (double)Math.round(data.ei.lparEnts[i].ent/100.0));
			lpar.put("assigned", isShared ? (data.ei.lparEnts[i].ucap+data.ei.lparEnts[i].cap)/(100.0) : (double)Math.round((data.ei.lparEnts[i].ucap+data.ei.lparEnts[i].cap)/(100.0)));
			lparMonitors.add(lpar);
		}

		js.put("lpars", lparMonitors);

		return js;

	}

	/**
	 * Maps the selected buffer's stop code: 2 is "bof", 1 is "eof" and 0 is "live". Any other code
	 * is logged and sent as "unknown".
	 */
	private void sendBufferEvent(Session session){
		JSONObject bufferData = new JSONObject();
		bufferData.put("type", "bufferEvent");
		if(getBuffer().getStopCode() == 2){
			bufferData.put("event", "bof");
		} else if(getBuffer().getStopCode() == 1){
			bufferData.put("event", "eof");
		} else if(getBuffer().getStopCode() == 0){
			bufferData.put("event", "live");
		} else {
			System.err.println("unknown stop code: "+getBuffer().getStopCode());
			bufferData.put("event", "unknown");
		}
		try {
			session.getBasicRemote().sendText(bufferData.serialize());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Writes bus entries with addBusJSON. Memory and GX buses get top-level keys such as
	 * "node0chip1mc2" and "node0chip1gx0in". Chip-to-chip and node-to-node buses go inside a
	 * per-chip object under "node{i}chip{j}", keyed "{bus}#node{v}chip{c}".
	 */
	private void addTopoData(JSONObject js, SystemData data){
		
		SysInfo si = data.sys;
		
		// Version 8 checks four GX and four memory controller positions per chip; other versions
		// check two of each.
		int gxMax = (si.sleuthInfo.procVersion == 8) ? 4 : 2;
		int mcMax = (si.sleuthInfo.procVersion == 8) ? 4 : 2;

		for (int i = 0; i < si.nodeTopos.length; i++){
			NodeTopoInfo topo = si.nodeTopos[i];
			for (int j = 0; j < si.chipsPerNode; j++ ){
				BUZ buz = null;
				if (data.bui != null) {
					buz = data.bui.getBuzForChip(topo.startingChipID+j);
				}
				TopoInfo gxmcInfo = topo.topos[j];
				for (int k = 0; k < mcMax; k++){
					if (gxmcInfo.getConnectionPoint(TopoInfo.MC, k, si.sleuthInfo.procVersion) != -1){
						if (buz != null){
							// Memory controller buses sit at gxMcBuses[k+4], after the GX buses at
							// indexes 0 to 3.
							js.put("node"+i+"chip"+j+"mc"+k,addBusJSON(buz.getMC(k),gxmcInfo.gxMcBuses[k+4].getName(gxmcInfo.generation)));
						} else {
							js.put("node"+i+"chip"+j+"mc"+k,addBusJSON(null,gxmcInfo.gxMcBuses[k+4].getName(gxmcInfo.generation)));
						}
					}
				}
				for (int k = 0; k < gxMax; k++){
					if (gxmcInfo.getConnectionPoint(TopoInfo.GX, k, si.sleuthInfo.procVersion) != -1){
						// Written first without utilization, then overwritten when bus data
						// exists. The plain key reuses the inbound figures, and separate "in" and
						// "out" keys follow.
						js.put("node"+i+"chip"+j+"gx"+k,addBusJSON(null,gxmcInfo.gxMcBuses[k].getName(gxmcInfo.generation)));
						if (buz != null){
							js.put("node"+i+"chip"+j+"gx"+k,addBusJSON(buz.getGX(k, true),gxmcInfo.gxMcBuses[k].getName(gxmcInfo.generation)));

							js.put("node"+i+"chip"+j+"gx"+k+"in",addBusJSON(buz.getGX(k, true),gxmcInfo.gxMcBuses[k].getName(gxmcInfo.generation)));

							js.put("node"+i+"chip"+j+"gx"+k+"out",addBusJSON(buz.getGX(k, false),gxmcInfo.gxMcBuses[k].getName(gxmcInfo.generation)));
						}
					}
				}
			}
		}

		// Next should be the connections within a Node / Region
		try{

			// Any exception in the two passes below is printed and swallowed, so keys written
			// before it remain in the packet.
			for(int i = 0; i < si.totalNodes; i++){
				for (int z = 0; z < si.chipsPerNode; z++){
					TopoInfo topo = si.nodeTopos[i].topos[z];
					BUZ buz = null;
					if (data.bui != null) {
						buz = data.bui.getBuzForChip(si.nodeTopos[i].startingChipID+z);
					}

					JSONObject j = new JSONObject();				
					// Every chip gets an object, even with no buses, and the node-to-node pass
					// adds to these same objects.
					js.put("node"+i+"chip"+z, j);

					// chip buses to higher-numbered chips in the same node
					for ( int a = 0; a  < topo.chipBuses.length; a++){
						TopoInfo.TopoConnection tc = topo.chipBuses[a];
						// Only buses to a higher-numbered chip are listed, so a link between chips
						// 0 and 2 appears once, under chip 0.
						if (tc.connectionPoint != -1 && tc.connectionPoint > z){
							if (buz != null){
								j.put(a+"#"+"node"+i+"chip"+tc.connectionPoint, addBusJSON(buz.getWXYZ(a),topo.chipBuses[a].getName(topo.generation)));
							} else {
								j.put(a+"#"+"node"+i+"chip"+tc.connectionPoint, addBusJSON(null,topo.chipBuses[a].getName(topo.generation)));								
							}
						}
					}
				}
			}

			for( int i = 0; i < si.totalNodes; i++){
				// Each node pair is visited once with i < v, checking up to three buses per chip.
				for(int v = i+1; v < si.totalNodes; v++){
					if(si.hasInterconnectData()){
						for(int n = 0; n < 3; n++){
							for (int k = 0; k < si.chipsPerNode; k++){	
								if (si.getNodeToNodeChipConnection(i, v, k, n)){
									// The above index positions (i,v,k,n) are as follows: 
									// Node A, Node B, Chip ID, Bus ID


									BUZ buz = null;
									if (data.bui != null) {
										buz = data.bui.getBuzForChip(si.nodeTopos[i].startingChipID+k);
									}
									int twoWayID = n;
									int twoWayChip;

									// For version 7, searches node v for the chip and bus that
									// link back to node i, starting with bus n. If the search
									// leaves twoWayID at 3, no return link was found and this bus
									// is skipped. Other versions assume the same chip index on
									// node v.
									if (si.sleuthInfo.procVersion == 7){
										// find the chip on node B that connects back to node A
										boolean found = false; 
										for (twoWayChip = 0; twoWayChip < si.chipsPerNode; twoWayChip++){
											if (!si.getNodeToNodeChipConnection(v, i, twoWayChip, twoWayID)){
												for (twoWayID = 0; twoWayID < 3; twoWayID++){
													if (si.getNodeToNodeChipConnection(v, i, twoWayChip, twoWayID)){
														found = true;
														break;
													}
												}
											} else {
												break;
											}
											if (found){
												break;
											}
										}
										if (twoWayID == 3){
											continue;
										}
									} else {
										twoWayChip = k;
									}


									// Reuses the chip object from the previous pass and creates
									// one only if it is missing.
									JSONObject chip = (JSONObject) js.get("node"+i+"chip"+k);

									if (chip == null){
										// this chip does not have another in connection
										chip = new JSONObject();
										js.put("node"+i+"chip"+k, chip);
									}

									TopoInfo topo = si.nodeTopos[i].topos[k];								

									// the bus id is the position in the abc bus array
									if (buz != null){
										// The key names bus n of this chip and the chip it reaches
										// on node v, with utilization from ABC bus n when sample
										// data exists.
										chip.put(n+"#"+"node"+v+"chip"+twoWayChip, addBusJSON(buz.getABC(n),topo.nodeBuses[n].getName(topo.generation)));

									} else {
										chip.put(n+"#"+"node"+v+"chip"+twoWayChip, addBusJSON(null,topo.nodeBuses[n].getName(topo.generation)));
									}
								}
							}
						}

					}
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The name is always present; util and mb are added only when a bus sample is given.
	 */
	private JSONObject addBusJSON(BUZ.Bus b, String name){
		JSONObject j = new JSONObject();
		j.put("name", name);
		if (b != null){
			j.put("util", b.util);
			j.put("mb", b.mb);
		}
		return j;
	}

	/**
	 * For each chip, stores each partition's share of the chip's memory as an integer percentage
	 * and puts the remainder under key "-100". For example, with totMemLMB 64 and partitions
	 * holding 16 and 8, the shares are 25 and 12 (800/64 truncates) and the remainder is 63.
	 */
	private void addMemAffinityData(JSONObject js, SysInfo sys){
		JSONObject memAffinity;
		/* collect memory affinity per chip, remainder under key -100 */
		for ( int nodeID = 0; nodeID < sys.nodeTopos.length; nodeID++ )
		{
			NodeTopoInfo nInfo = sys.nodeTopos[nodeID];

			for ( int chipID = 0; chipID < nInfo.topos.length; chipID++ )
			{
				HVDomain info = sys.getHVDomain(nodeID, chipID);
				memAffinity = new JSONObject();
				int sum = 0;
				for ( HVMem mem : info.lparMemInfo )
				{
					int val = mem.dedMemDefault*100/info.totMemLMB;
					memAffinity.put(Integer.toString(mem.partition), val);
					sum += val;
				}
				memAffinity.put(Integer.toString(-100), 100 - sum);
				js.put("node"+nodeID+"chip"+chipID+"aff", memAffinity);
			}
		}
	}

	/**
	 * coreID counts across nodes, chips and cores in the same order as cpuUtils. Each
	 * "core{n}coreAff" object holds the total virtual CPU count plus a count per partition ID.
	 */
	private void addCPUAffinityData(JSONObject js, SysInfo sys){
		CoreAffinityInfo cINFO = sys.lparVProcInfo;
		JSONObject coreAffinity;

		int coreID = 0;
		for ( int node = 0; node < sys.nodeTopos.length; node++ )
		{
			for ( int chip = 0; chip < sys.chipsPerNode; chip++ )
			{
				for( int i= 0; i < sys.coresPerChip; i++){
					VProcMapping vpmap = cINFO.getTotalVCPUMapping(coreID);
					coreAffinity = new JSONObject();
					coreAffinity.put("total", vpmap.getTotalVCPU());
					for(Integer l: vpmap.getLPARIDs()){
						coreAffinity.put(l.toString(), vpmap.getLPARVPCount(l));
					}
					js.put("core"+coreID+"coreAff", coreAffinity);
					coreID++;
				}
			}
		}
	}

	/**
	 * Flattens one partition sample into an "lpardata" packet. Disk and Ethernet counts become 0
	 * when their arrays are null, and each element is added as "disk{i}" or "eth{i}".
	 */
	private JSONObject partitionDataToJSON(PartitionData data){

		JSONObject js = new JSONObject();
		js.put("type", "lpardata");
		js.put("timestamp",data.timestamp);
		js.put("elapsedTime",data.elapsedTime);
		js.put("platform",data.platform);
		js.put("lparName",data.ls.partName);
		js.put("lparType",data.ls.partType);
		js.put("lparMode",data.ls.partMode);
		js.put("lparEntitled",data.pvms.ent);
		// Sends cap + ucap unscaled, whereas systemDataToJSON divides these fields by 100.
		js.put("lparAssigned",(data.pvms.cap + data.pvms.ucap));
		js.put("lparCPI",data.cpi);
		js.put("lparMIPS",data.mips);
		if(data.disks != null){
			js.put("lparDisks",data.disks.length);
		}else{
			js.put("lparDisks",0);
		}
		if(data.ethUsed != null){
			js.put("lparEthernet",data.ethUsed.length);
		}else{
			js.put("lparEthernet",0);
		}
		js.put("graphCPU",data.cpuUtil);
		js.put("graphdisk",data.totalxfer);
		js.put("grapheth",data.totalEthUsed);
		js.put("graphLSU",data.lsuStallDcacheMissCPIPct);
		js.put("graphFXU",data.fxuCPIPct);
		js.put("graphGCT",data.gctCPIPct);

		js.put("graphLSUCPI",data.lsuStallDcacheMissCPI);
		js.put("graphFXUCPI",data.fxuCPI);
		js.put("graphGCTCPI",data.gctCPI);

		// LSU CPI breakdown
		js.put("lsuL2CPI", data.l2CPI);
		js.put("lsuL3CPI", data.l3CPI);
		js.put("lsuL4CPI", data.l4CPI);
		js.put("lsuMemCPI", data.locMemCPI);
		js.put("lsuL21CPI", data.l21CPI);
		js.put("lsuL31CPI", data.l31CPI);
		js.put("lsuRL2L3CPI", data.rl2l3CPI);
		js.put("lsuRL4CPI", data.rl4CPI);
		js.put("lsuRMemCPI", data.remMemCPI);
		js.put("lsuDL2L3CPI", data.dl2l3CPI);
		js.put("lsuDL4CPI", data.dl4CPI);
		js.put("lsuDMemCPI", data.disMemCPI);

		// LSU CPI breakdown as percentages
		js.put("lsuL2", data.l2CPIPct);
		js.put("lsuL3", data.l3CPIPct);
		js.put("lsuL4", data.l4CPIPct);
		js.put("lsuMem", data.locMemCPIPct);
		js.put("lsuL21", data.l21CPIPct);
		js.put("lsuL31", data.l31CPIPct);
		js.put("lsuRL2L3", data.rl2l3CPIPct);
		js.put("lsuRL4", data.rl4CPIPct);
		js.put("lsuRMem", data.remMemCPIPct);
		js.put("lsuDL2L3", data.dl2l3CPIPct);
		js.put("lsuDL4", data.dl4CPIPct);
		js.put("lsuDMem", data.disMemCPIPct);

		if(data.disks != null){
			for( int i = 0; i < data.disks.length; i++ ){
				js.put("disk"+i, data.disks[i]);
			}
		}
		if(data.ethUsed != null){
			for( int i = 0; i < data.ethUsed.length; i++ ){
				js.put("eth"+i, data.ethUsed[i]);
			}
		}

		return js;

	}
	
	/**
	 * The request's fields are not used; the reply always covers the whole recordings directory.
	 */
	private void getsysRecordings(Session session,JsonObject json) {
		JSONObject recordings = getRecordings();
		
		try {
			session.getBasicRemote().sendText(recordings.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one key per entry under recordings, whose value is that directory's file names
	 * joined by commas; files a and b give "a,b", and an empty directory gives "". A missing root
	 * directory yields only the type field, and entries that cannot be listed are skipped.
	 */
	private JSONObject getRecordings(){
		JSONObject js = new JSONObject();
		File rootDir = new File("recordings");
		js.put("type", "recordingFileList");
		String[] sysDirs = rootDir.list();
		if (sysDirs == null){
			return js;
		}
		for(String sysDir: sysDirs){
			File sysDirObj = new File(rootDir,sysDir);
			String[] files = sysDirObj.list();
			if (files == null){
				continue;
			}
			StringBuilder fileNames = new StringBuilder();
			for (String fileName: files){
				fileNames.append(fileName+",");
			}
			js.put(sysDir, fileNames.length() > 0 ? fileNames.toString().substring(0,fileNames.length()-1) : "");
		}
		return js;

	}

	private String handleAdvisorData(VIOAdvisorOutput o){

		String filePath = "";

		try {
			// Output is grouped under the system downloader's host, then a directory named by the
			// sample timestamp.
			File monitorDirName = new File("dropins"+File.separator+"vio.war"+File.separator+downloader.getHost());
			if(!monitorDirName.exists()){
				monitorDirName.mkdirs();
			}
			File dirName = new File(monitorDirName.getAbsolutePath()+File.separator+DATE_TIME_FORMAT.format(o.getTimestamp()));
			if(!dirName.exists()){
				dirName.mkdir();
			}

			for (Iterator<VIOAdvisorOutputElement> it = o.iterator(); it.hasNext();){
				VIOAdvisorOutputElement el = it.next();
				String[] subDirs = el.fileName.split("/");
				String parentLoc = "";
				for(String subDir: subDirs){
					// A path segment containing a dot is taken as the file name and skipped. For
					// "reports/img/x.png", the directories reports and reports/img are created in
					// turn.
					if(!subDir.contains(".")){
						File sub = new File(dirName.getAbsolutePath()+File.separator+parentLoc+subDir);
						if(!sub.exists()){
							sub.mkdir();
						}
						parentLoc += (subDir + File.separator);
					}
				}
				File file = new File(dirName.getAbsolutePath()+File.separator+el.fileName);
				// An existing file is left as it is, so a repeated result with the same timestamp
				// keeps the first copy.
				if(!file.exists()){
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
					fos.write(el.fileData);
					fos.close();		
				}
				if(el.fileName.endsWith(".xml")){
					// The reply path points at the last XML file in the output, served under
					// /vio/host/timestamp/; an IOException returns whatever path was set before
					// it.
					filePath = "/vio/"+downloader.getHost()+"/"+DATE_TIME_FORMAT.format(o.getTimestamp())+"/"+el.fileName;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}
}
