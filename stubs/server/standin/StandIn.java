// Stands in for the PTT operator's servers: the CMS that hands out a device's account and the picture
// upload (HTTP 8090), the SIP registrar and relay (PttServer, UDP 5060), and a loopback admin port
// (8099) through which a person acts as the dispatcher. The camera platform's stand-in (Platform) starts
// with it. Every thing received is kept as a line "KIND key=value ...".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class StandIn {

	private static final List<String> records = new ArrayList<String>();
	private static boolean started;
	private static Properties data;
	private static PttServer ptt;

	public static synchronized void start(String dataFile) throws IOException {
		if (started) {
			return;
		}
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer http = null;
		HttpServer admin = null;
		DatagramSocket udp = null;
		try {
			http = HttpServer.create(new InetSocketAddress(lo, 8090), 0);
			admin = HttpServer.create(new InetSocketAddress(lo, 8099), 0);
			udp = new DatagramSocket(new InetSocketAddress(lo, Integer.parseInt(p.getProperty("ptt.port", "5060"))));
			Platform.start(p);
		} catch (IOException e) {
			if (http != null) {
				http.stop(0);
			}
			if (admin != null) {
				admin.stop(0);
			}
			if (udp != null) {
				udp.close();
			}
			throw e;
		}
		data = p;
		ptt = new PttServer(p, udp);
		http.createContext("/cms/account", StandIn::cms);
		http.createContext("/upload", StandIn::upload);
		Platform.addUpdateHandler(http);
		admin.createContext("/", StandIn::admin);
		for (HttpServer s : new HttpServer[] { http, admin }) {
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		Thread t = new Thread(ptt, "standin-sip");
		t.setDaemon(true);
		t.start();
		started = true;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/standin.properties");
		System.out.println("stand-in running: CMS/upload :8090, SIP udp :5060, admin http://localhost:8099");
		Thread.currentThread().join();
	}

	public static void record(String line) {
		line = line.replace("\r", "").replace("\n", "\\n");
		synchronized (records) {
			records.add(line);
		}
		System.out.println(line);
	}

	private static void cms(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String imei = q.get("imei");
		String type = q.get("type");
		String acc = "account." + imei + ".";
		int code = 0;
		if (empty(imei) || empty(type)) {
			code = 50;
		} else if (data.getProperty(acc + "user") == null) {
			code = 46;
		} else if (!type.equals(data.getProperty(acc + "type"))) {
			code = 51;
		} else if ("stopped".equals(data.getProperty(acc + "state"))) {
			code = 47;
		}
		record("CMS imei=" + imei + " iccid=" + q.get("iccid") + " type=" + type + " code=" + code);
		String json = "{\"code\":" + code + "}";
		if (code == 0) {
			String user = data.getProperty(acc + "user");
			json = "{\"code\":0,\"server\":\"" + data.getProperty("ptt.host", "ptt.example") + "\",\"port\":"
					+ data.getProperty("ptt.port", "5060") + ",\"user\":\"" + user + "\",\"password\":\""
					+ jsonText(data.getProperty("user." + user + ".password", "")) + "\",\"name\":\""
					+ jsonText(data.getProperty("user." + user + ".name", user)) + "\",\"callTypes\":\""
					+ data.getProperty(acc + "callTypes", "") + "\",\"upgrade\":" + data.getProperty(acc + "upgrade", "0") + "}";
		}
		reply(ex, 200, json);
	}

	private static void upload(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		long size = 0;
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				size += n;
			}
		}
		boolean bad = empty(q.get("eid")) || empty(q.get("name")) || size == 0;
		record("PICTURE eid=" + q.get("eid") + " name=" + q.get("name") + " bytes=" + size + (bad ? " code=400" : ""));
		reply(ex, bad ? 400 : 200, bad ? "error: eid, name and the picture's bytes needed" : "ok");
	}

	private static void admin(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String answer;
		switch (ex.getRequestURI().getPath()) {
		case "/received":
			StringBuilder sb = new StringBuilder();
			synchronized (records) {
				for (String line : records) {
					if (q.get("grep") == null || line.contains(q.get("grep"))) {
						sb.append(line).append('\n');
					}
				}
			}
			answer = sb.toString();
			break;
		case "/reset":
			synchronized (records) {
				records.clear();
			}
			answer = "ok";
			break;
		case "/text":
			answer = ptt.text(q.get("to"), or(q.get("from"), "2001"), or(q.get("text"), ""));
			break;
		case "/call":
			answer = ptt.call(q.get("to"), or(q.get("from"), "2001"), or(q.get("type"), "1"));
			break;
		case "/hangup":
			answer = ptt.hangup(q.get("to"));
			break;
		case "/groupcall":
			answer = ptt.groupCall(q.get("grp"), or(q.get("from"), "2001"));
			break;
		case "/talk":
			answer = ptt.talk(q.get("grp"), or(q.get("from"), "2001"));
			break;
		case "/release":
			answer = ptt.release(q.get("grp"));
			break;
		case "/endgroupcall":
			answer = ptt.endGroupCall(q.get("grp"));
			break;
		case "/tmpinvite":
			answer = ptt.tmpInvite(q.get("to"), or(q.get("from"), "2001"), or(q.get("name"), "tmp"), or(q.get("members"), ""));
			break;
		case "/account":
			if (data.getProperty("account." + q.get("imei") + ".user") == null) {
				answer = "error: unknown imei";
			} else {
				data.setProperty("account." + q.get("imei") + ".state", or(q.get("state"), "active"));
				answer = "ok";
			}
			break;
		case "/sip":
			ptt.answering = !"0".equals(q.get("answer"));
			answer = "ok answer=" + (ptt.answering ? 1 : 0);
			break;
		case "/expires":
			ptt.expires = Integer.parseInt(or(q.get("s"), "60"));
			answer = "ok expires=" + ptt.expires;
			break;
		default:
			reply(ex, 404, "unknown: " + ex.getRequestURI().getPath());
			return;
		}
		reply(ex, answer.startsWith("error") ? 400 : 200, answer);
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String or(String s, String dflt) {
		return empty(s) ? dflt : s;
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
