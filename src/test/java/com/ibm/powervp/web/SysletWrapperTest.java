/*
 * Calls a SysletWrapper endpoint directly, as a browser would, against a local Syslet: messages go
 * in through onMessage, and proxy objects capture every text the endpoint sends in a list. await
 * and data read that list in order through one shared cursor, polling for up to 15 seconds. Texts
 * they pass over are consumed, so a test must wait for texts in the order the endpoint sends them.
 * One Syslet serves every test; each test opens a fresh endpoint and closes it afterwards.
 */
package com.ibm.powervp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import syslet.Syslet;

// drives SysletWrapper as a browser would, against the stand-in syslet
public class SysletWrapperTest {
	private static Syslet agent;
	private static long agentStart;
	/**
	 * Synchronized because texts may be added from threads other than the test's.
	 */
	private final List<String> texts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Cursor into texts shared by await and data; every text before it is consumed.
	 */
	private int read = 0;
	private SysletWrapper endpoint;
	private Session session;

	@BeforeClass
	public static void startAgent() throws Exception {
		// a server east of UTC
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		// Both listener ports are read back later from plain and secure, so no fixed port is
		// needed.
		agent = new Syslet(0, 0, "admin", "secret");
		// Historic tests ask for data starting one second after this moment.
		agentStart = System.currentTimeMillis();
	}

	@Before
	public void open() throws Exception {
		endpoint = new SysletWrapper();
		// Every call on the remote adds its first argument, as a String, to texts and returns
		// null; the ternary only turns add's boolean into null.
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (p, m, a) -> texts.add((String) a[0]) ? null : null);
		// Every Session method returns the remote, so getBasicRemote works; a method with another
		// return type would throw ClassCastException.
		session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(p, m, a) -> remote);
		endpoint.open(session, null);
		// Consuming the first message here leaves the cursor past it for the test.
		assertEquals("connected", await("message").getString("text"));
	}

	@After
	public void close() {
		// partitionData also calls this mid-test, so there @After closes the same endpoint twice.
		endpoint.close(session, null);
	}

	private static JsonObject json(String text) {
		// Single quotes become double quotes, so no value written this way can contain an
		// apostrophe.
		return Json.createReader(new StringReader(text.replace('\'', '"'))).readObject();
	}

	private void send(String message) {
		try {
			endpoint.onMessage(session, message.replace('\'', '"'));
		} catch (RuntimeException e) {
			// as the container does
			endpoint.error(session, e);
		}
	}

	private void sysConnect(String changes) {
		// Base request: the agent's plain and TLS ports, valid credentials, date 0, an empty time
		// and cert false.
		JsonObjectBuilder b = Json.createObjectBuilder(json("{'action':'sysConnect','hostname':'localhost',"
				+ "'username':'admin','password':'secret','secure':'0','portvalue':'" + agent.plain.getLocalPort()
				+ "','sslportvalue':'" + agent.secure.getLocalPort() + "','date':0,'time':'','cert':false}"));
		// A builder's add replaces an existing key, so each given field overrides the base field
		// of the same name.
		json("{" + changes + "}").forEach(b::add);
		send(b.build().toString());
	}

	// the next text of that type
	private JsonObject await(String type) throws InterruptedException {
		// 150 polls of 100 ms give about 15 seconds; texts of other types read on the way are lost
		// to later calls.
		for (int i = 0; i < 150; i++) {
			while (read < texts.size()) {
				JsonObject js = json(texts.get(read++));
				if (js.getString("type").equals(type)) {
					return js;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type + " in " + texts);
	}

	// sends the action until it answers more than a live buffer waiting for data
	private JsonObject data(String action) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			// Resent every round; an answer that is only a live bufferEvent is skipped and the
			// action tried again after 100 ms.
			send(action);
			while (read < texts.size()) {
				JsonObject js = json(texts.get(read++));
				String type = js.getString("type");
				// && binds tighter than ||, so the live check applies only to bufferEvent; eof or
				// bof ends the wait.
				if (type.endsWith("data") || type.equals("disconnection")
						|| type.equals("bufferEvent") && !js.getString("event").equals("live")) {
					return js;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no data in " + texts);
	}

	private long sysDataTime() throws InterruptedException {
		return data("{'action':'sysData'}").getJsonNumber("timestamp").longValue();
	}

	// the date and time of day a second after the agent started
	private static String agentStartTime() {
		// Dividing by a day floors to UTC midnight: for agentStart 90061000, midnight is 86400000
		// and s is 3662, giving time '1:1:2', with no zero padding.
		long midnight = agentStart / 86400000 * 86400000;
		long s = (agentStart - midnight) / 1000 + 1;
		return "'date':" + midnight + ",'time':'" + s / 3600 + ":" + s / 60 % 60 + ":" + s % 60 + "'";
	}

	// the agent's history from a second after it started
	private long historicConnect() throws InterruptedException {
		// Waits until the agent has run 5 seconds, so history exists after the requested start.
		Thread.sleep(Math.max(0, agentStart + 5000 - System.currentTimeMillis()));
		sysConnect(agentStartTime());
		// The time the request was sent, to compare with replayed timestamps.
		return System.currentTimeMillis();
	}

	private String systemHost() throws InterruptedException {
		sysConnect("");
		// The system's host comes from its first data and is passed as sysHost when connecting a
		// partition.
		return data("{'action':'sysData'}").getString("host");
	}

	@Test
	public void liveSystemData() throws Exception {
		sysConnect("");
		send("{'action':'sysData'}");
		// The bufferEvent must come before connected in texts, since await discards what it passes
		// over.
		assertEquals("live", await("bufferEvent").getString("event"));
		await("connected");
		JsonObject sys = data("{'action':'sysData'}");
		assertEquals("8286-42A", sys.getString("model"));
		assertEquals("localhost", sys.getString("host"));
		assertEquals("POWER8", sys.getString("generation"));
		assertEquals(8, sys.getJsonArray("cpuUtils").size());
		assertEquals(4, sys.getJsonArray("chipUtils").size());
		// -3 is below the -2 bound SysInfo gives for a slot with no core.
		assertEquals(-3, sys.getJsonArray("cpuOwners").getInt(7));
		JsonObject lpar = sys.getJsonArray("lpars").getJsonObject(0);
		assertEquals("localhost", lpar.getString("name"));
		assertEquals("Dedicated", lpar.getString("state"));
		assertEquals(2.0, lpar.getJsonNumber("entitled").doubleValue(), 0);
		lpar = sys.getJsonArray("lpars").getJsonObject(2);
		assertEquals("lpar3", lpar.getString("name"));
		assertEquals("Shared", lpar.getString("state"));
		assertEquals(1.4, lpar.getJsonNumber("assigned").doubleValue(), 1e-9);
		assertEquals("MC1", sys.getJsonObject("node0chip0mc1").getString("name"));
		assertEquals("GX0", sys.getJsonObject("node1chip1gx0").getString("name"));
		assertTrue(!sys.containsKey("node0chip0gx1"));
		assertEquals("X0", sys.getJsonObject("node0chip0").getJsonObject("0#node0chip1").getString("name"));
		assertEquals("A0", sys.getJsonObject("node0chip1").getJsonObject("0#node1chip1").getString("name"));
		// The shares 50, 12 and 38 sum to 100.
		assertEquals(json("{'1':50,'2':12,'-100':38}"), sys.getJsonObject("node0chip0aff"));
		assertEquals(json("{'total':2,'2':1,'3':1}"), sys.getJsonObject("core2coreAff"));
		long first = sys.getJsonNumber("timestamp").longValue();
		assertTrue(sysDataTime() > first);
		// After 4 seconds unread, setTime with 0 must bring the next sample to within 2 seconds of
		// now.
		Thread.sleep(4000);
		send("{'action':'setTime','time':0}");
		assertTrue(sysDataTime() > System.currentTimeMillis() - 2000);
		send("{'action':'disconnectAll'}");
		sysConnect("");
		await("connected");
		// Checks every text of the test, so even the earlier disconnectAll must send no
		// disconnection.
		assertTrue(texts.stream().noneMatch(t -> t.contains("disconnection")));
	}

	@Test
	public void systemConnectionErrors() throws Exception {
		// Asking for data with nothing connected gives a message, not an alert.
		send("{'action':'sysData'}");
		assertEquals("KEY_DATA_NOT_AVAILABLE", await("message").getString("text"));
		sysConnect("'password':'wrong'");
		assertEquals("KEY_LOGON_BAD_PWD", await("disconnection").getString("text"));
		sysConnect("'username':'nobody'");
		assertEquals("KEY_LOGON_BAD_USER", await("disconnection").getString("text"));
		sysConnect("'hostname':'no-such-host.invalid'");
		assertEquals("KEY_UNKNOWN_HOST", await("disconnection").getString("text"));
		// Nothing is expected to listen on port 1, so the connection fails.
		sysConnect("'portvalue':'1'");
		assertEquals("KEY_CONNECT_FAILURE", await("disconnection").getString("text"));
		sysConnect("");
		await("connected");
		sysConnect("");
		assertEquals("KEY_MULTIPLE_CONN", await("alert").getString("text"));
		int count = texts.size();
		send("{'action':'noSuchAction'}");
		// An unknown action must add no text at all.
		assertEquals(count, texts.size());
	}

	@Test
	public void certificateApproval() throws Exception {
		// With secure 1 and cert false the handshake is refused and the certificate's details are
		// sent for approval.
		sysConnect("'secure':'1'");
		JsonObject cert = await("needCertApproval");
		assertTrue(cert.getString("subject").contains("CN=localhost"));
		assertEquals("RSA", cert.getString("alg"));
		send("{'action':'approveCert'}");
		await("connected");
		assertEquals("sysdata", data("{'action':'sysData'}").getString("type"));
	}

	@Test
	public void historicPlaybackEnds() throws Exception {
		long connected = historicConnect();
		JsonObject js = data("{'action':'sysData'}");
		// Replay must start well before the connect time, which shows history was used.
		assertTrue(js.getJsonNumber("timestamp").longValue() < connected - 2000);
		long last = 0;
		while (js.getString("type").equals("sysdata")) {
			long time = js.getJsonNumber("timestamp").longValue();
			// Timestamps must strictly increase until an answer other than sysdata ends the
			// playback.
			assertTrue(time > last);
			last = time;
			js = data("{'action':'sysData'}");
		}
		assertEquals("KEY_PLAYBACK_STOPPED", js.getString("text"));
	}

	@Test
	public void playbackDirectionAndSeeking() throws Exception {
		historicConnect();
		long first = sysDataTime();
		long second = sysDataTime();
		sysDataTime();
		send("{'action':'bufferDirection','direction':'backward'}");
		// After three forward reads, backward must give the second and then the first sample, then
		// bof.
		assertEquals(second, sysDataTime());
		assertEquals(first, sysDataTime());
		assertEquals("bof", data("{'action':'sysData'}").getString("event"));
		send("{'action':'bufferDirection','direction':'forward'}");
		// Turning forward from the first sample gives the second, not the first again.
		assertEquals(second, sysDataTime());
		sysDataTime();
		send("{'action':'setTime','time':" + first + "}");
		// setTime to first makes first the next sample read.
		assertEquals(first, sysDataTime());
		send("{'action':'disconnectAll'}");
		send("{'action':'setTime','time':0}");
		// With everything disconnected, setTime must give an alert instead of data.
		assertEquals("KEY_DATA_NOT_AVAILABLE", await("alert").getString("text"));
	}

	@Test
	public void recordAndReplay() throws Exception {
		sysConnect("");
		await("connected");
		send("{'action':'startRecording'}");
		Thread.sleep(2500);
		send("{'action':'stopRecording'}");
		send("{'action':'getRecordingsList'}");
		String[] files = await("recordingFileList").getString("localhost").split(",");
		Arrays.sort(files);
		// Names start with the time of the recording's start, so the newest sorts last.
		String file = files[files.length - 1];
		List<String> lines = Files.readAllLines(new File("recordings/localhost", file).toPath());
		assertTrue(lines.size() >= 2);
		// A fresh endpoint has nothing connected, so replayed data can only come from the file.
		close();
		open();
		send("{'action':'loadSysRecording','hostname':'localhost','filename':'" + file + "'}");
		await("loaded");
		// Every recorded line must come back, in order and with the same timestamp, and then eof.
		for (String line : lines) {
			assertEquals(json(line).getJsonNumber("timestamp").longValue(), sysDataTime());
		}
		assertEquals("eof", data("{'action':'sysData'}").getString("event"));
		send("{'action':'loadSysRecording','hostname':'localhost','filename':'missing.slt'}");
		await("loaded");
		// A missing file replays as empty, like StreamManager's empty stream for a missing
		// recording.
		assertEquals("eof", data("{'action':'sysData'}").getString("event"));
		send("{'action':'loadSysRecording','hostname':'..','filename':'pom.xml'}");
		// A path that leaves the recordings folder, through the host or the file name, must be
		// refused with an error.
		assertTrue(await("error").getString("text").startsWith("Not a recording"));
		send("{'action':'loadLparRecording','hostname':'localhost','filename':'../../pom.xml'}");
		assertTrue(await("error").getString("text").startsWith("Not a recording"));
	}

	@Test
	public void partitionData() throws Exception {
		// lparID 0 is the partition named localhost in the system data.
		send("{'action':'lparConnect','lparID':0,'sysHost':'" + systemHost() + "','time':0,'historic':false}");
		await("connected");
		JsonObject lpar = data("{'action':'lparData','lparID':0}");
		assertEquals("localhost", lpar.getString("lparName"));
		assertEquals("Dedicated", lpar.getString("lparMode"));
		assertEquals(2, lpar.getInt("lparDisks"));
		assertEquals(20.0, lpar.getJsonNumber("lsuL3").doubleValue(), 0);
		assertEquals(5.0, lpar.getJsonNumber("lsuL31").doubleValue(), 0);
		close();
		Thread.sleep(1000);
		// Closing the endpoint must end the partition downloader threads, which SysletDownloader
		// names 'partition ' plus the host.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("partition ")));
	}

	@Test
	public void partitionWithoutKeyIsRefused() throws Exception {
		send("{'action':'lparConnect','lparID':1,'sysHost':'" + systemHost() + "','time':0,'historic':false}");
		// Partition 1 is expected to have no usable key, so logon fails with an alert.
		assertEquals("KEY_LOGON_FAILED", await("alert").getString("text"));
	}

	@Test
	public void vioAdvisorReport() throws Exception {
		sysConnect("");
		await("connected");
		send("{'action':'requestvio'," + agentStartTime() + "}");
		String path = await("viooutput").getString("vioPath");
		// vioPath starts with /vio, which the dropins/vio.war folder replaces to reach the file.
		String xml = new String(Files.readAllBytes(new File("dropins/vio.war" + path.substring(4)).toPath()));
		// The time string drops milliseconds, so from must equal agentStart rounded down to the
		// second plus 1000.
		assertTrue(xml.contains("from=\"" + (agentStart / 1000 * 1000 + 1000) + "\""));
		send("{'action':'runadvisor','duration':'3'}");
		send("{'action':'runadvisor','duration':'3'}");
		// A second run while the first is going must be refused with an error; the first still
		// finishes.
		assertTrue(await("error").getString("text").contains("already in progress"));
		path = await("viooutput").getString("vioPath");
		assertTrue(path.matches("/vio/localhost/\\d{14}/vios_advisor_report.xml"));
		File report = new File("dropins/vio.war" + path.substring(4));
		xml = new String(Files.readAllBytes(report.toPath()));
		List<String> csv = Files.readAllLines(new File(report.getParentFile(), "data/cpu.csv").toPath());
		assertTrue(csv.size() >= 3);
		// A 3-second run must give at least 3 lines in cpu.csv, and the report's samples count
		// must be one fewer than its lines.
		assertTrue(xml.contains("<samples>" + (csv.size() - 1) + "</samples>"));
	}
}
