/*
 * Stand-in PowerVP syslet, the monitoring agent of an IBM Power system (a device, not rebuilt here).
 * It pretends to be the system of system.json and the partition of partition.json, samples this
 * machine's CPU load every second as theirs and keeps every sample. Plain on port, TLS on sslPort
 * (syslet.p12, self-signed). Wire protocol: DESIGN.md. Usage: Syslet <port> <sslPort> <user> <password>
 */
package syslet;

import com.ibm.sleuth.logic.info.vio.VIOAdvisorOutput;
import com.ibm.sleuth.logic.info.vio.VIOAdvisorOutputElement;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.bind.JsonbBuilder;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Syslet {
	private static final char[] STORE_PASSWORD = "syslet".toCharArray();
	// {time in ms, CPU load in %}
	private final List<double[]> samples = Collections.synchronizedList(new ArrayList<>());
	private final JsonObject system = read("system.json");
	private final JsonObject partition = read("partition.json");
	private final String user;
	private final String password;
	public final ServerSocket plain;
	public final ServerSocket secure;

	public Syslet(int port, int sslPort, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Syslet.class.getResourceAsStream("syslet.p12"), STORE_PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		plain = new ServerSocket(port);
		secure = ssl.getServerSocketFactory().createServerSocket(sslPort);
		start(this::sample);
		start(() -> accept(plain));
		start(() -> accept(secure));
	}

	public static void main(String[] args) throws Exception {
		Syslet s = new Syslet(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("syslet on ports " + s.plain.getLocalPort() + " and " + s.secure.getLocalPort() + " (TLS)");
		Thread.currentThread().join();
	}

	private static JsonObject read(String name) {
		return Json.createReader(Syslet.class.getResourceAsStream(name)).readObject();
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sample() {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		while (true) {
			double load = os.getSystemCpuLoad();
			samples.add(new double[] { System.currentTimeMillis(), load > 0 ? load * 100 : 0 });
			sleep(1000);
		}
	}

	private void accept(ServerSocket server) {
		try {
			while (true) {
				Socket s = server.accept();
				start(() -> serve(s));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			JsonObject request = Json.createReader(new StringReader(in.readLine())).readObject();
			String kind = request.getString("kind");
			long date = request.getJsonNumber("date").longValue();
			int status = kind.equals("partition") ? (registered(request.getString("user")) ? 0 : 4)
					: !user.equals(request.getString("user")) ? 5 : !password.equals(request.getString("password")) ? 6 : 0;
			out.println(status);
			if (status != 0) {
				return;
			}
			if (kind.equals("vio")) {
				int seconds = request.getInt("seconds");
				long from = (seconds > 0) ? System.currentTimeMillis() : date;
				sleep(seconds * 1000L);
				out.println(advisorReport(from));
				return;
			}
			boolean isSystem = kind.equals("system");
			int i = Math.max(samples.size() - 1, 0);
			if (date > 0) {
				for (i = 0; i < samples.size() && samples.get(i)[0] < date; i++);
			}
			while (!out.checkError() && (date == 0 || i < samples.size())) {
				while (i >= samples.size()) {
					sleep(100);
				}
				out.println(record(isSystem ? system : partition, isSystem, i++));
			}
			if (isSystem) {
				// a record with no utilization ends the playback
				out.println(Json.createObjectBuilder(system).add("timestamp", System.currentTimeMillis()).build());
			}
		} catch (Exception e) {
			System.err.println("syslet: " + e);
		}
	}

	private boolean registered(String key) {
		for (JsonValue v : system.getJsonObject("ll").getJsonArray("s")) {
			JsonObject reg = (JsonObject) v;
			if (reg.getInt("authType") == 0 && reg.getString("authKey").equals(key)) {
				return true;
			}
		}
		return false;
	}

	private String record(JsonObject description, boolean isSystem, int i) {
		double[] s = samples.get(i);
		long elapsed = (i > 0) ? (long) (s[0] - samples.get(i - 1)[0]) : 0;
		JsonObjectBuilder b = Json.createObjectBuilder(description).add("timestamp", (long) s[0]).add("elapsedTime", elapsed);
		if (!isSystem) {
			return b.add("cpuUtil", s[1]).build().toString();
		}
		JsonArrayBuilder utils = Json.createArrayBuilder();
		for (JsonValue owner : system.getJsonObject("sys").getJsonArray("coreOwners")) {
			utils.add(((JsonNumber) owner).intValue() >= -2 ? s[1] : 0);
		}
		return b.add("cecUtil", s[1]).add("utils", utils).build().toString();
	}

	private String advisorReport(long from) {
		long to = System.currentTimeMillis();
		StringBuilder csv = new StringBuilder("time,load\n");
		int count = 0;
		double sum = 0;
		double peak = 0;
		synchronized (samples) {
			for (double[] s : samples) {
				if (s[0] >= from) {
					csv.append((long) s[0]).append(',').append(s[1]).append('\n');
					count++;
					sum += s[1];
					peak = Math.max(peak, s[1]);
				}
			}
		}
		String xml = String.format("<viosAdvisorReport><samples>%d</samples><period from=\"%d\" to=\"%d\"/>"
				+ "<cpuLoad mean=\"%.2f\" peak=\"%.2f\"/></viosAdvisorReport>%n", count, from, to,
				(count > 0) ? sum / count : 0, peak);
		VIOAdvisorOutput output = new VIOAdvisorOutput();
		output.time = to;
		output.elements = new VIOAdvisorOutputElement[] { element("vios_advisor_report.xml", xml),
				element("data/cpu.csv", csv.toString()) };
		return JsonbBuilder.create().toJson(output);
	}

	private static VIOAdvisorOutputElement element(String fileName, String text) {
		VIOAdvisorOutputElement e = new VIOAdvisorOutputElement();
		e.fileName = fileName;
		e.fileData = text.getBytes(StandardCharsets.UTF_8);
		return e;
	}
}
