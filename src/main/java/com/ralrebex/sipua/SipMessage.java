package com.ralrebex.sipua;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SIP text that the UA and the PTT server speak over UDP (stubs/WIRE.md): a request line or a
 * status line, headers, an empty line and a body. JDK only, so that the server's stand-in is
 * compiled with this same file.
 */
public class SipMessage {

	public String method;
	public String uri;
	public int code;
	public String reason;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	public String body = "";

	public static SipMessage request(String method, String uri) {
		SipMessage m = new SipMessage();
		m.method = method;
		m.uri = uri;
		return m;
	}

	/** A response that copies From, To, Call-ID and CSeq of the request. */
	public static SipMessage response(SipMessage req, int code, String reason) {
		SipMessage m = new SipMessage();
		m.code = code;
		m.reason = reason;
		for (String h : new String[] { "From", "To", "Call-ID", "CSeq" }) {
			if (req.header(h) != null) {
				m.headers.put(h, req.header(h));
			}
		}
		return m;
	}

	public boolean isRequest() {
		return method != null;
	}

	public String header(String name) {
		return headers.get(name);
	}

	public SipMessage set(String name, Object value) {
		headers.put(name, String.valueOf(value));
		return this;
	}

	/** The CSeq method of a response, or the method of a request. */
	public String cseqMethod() {
		String cseq = header("CSeq");
		if (cseq == null) {
			return method;
		}
		int sp = cseq.indexOf(' ');
		return sp < 0 ? cseq : cseq.substring(sp + 1);
	}

	/** The user part of sip:user@host, or of the URI inside a From or To header. */
	public static String user(String uri) {
		if (uri == null) {
			return null;
		}
		int start = uri.indexOf("sip:");
		int at = uri.indexOf('@', start);
		if (start < 0 || at < 0) {
			return uri;
		}
		return uri.substring(start + 4, at);
	}

	/** A key=value body as a map. */
	public Map<String, String> fields() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String line : body.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return map;
	}

	public static String fields(String... keyValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			sb.append(keyValues[i]).append('=').append(keyValues[i + 1] == null ? "" : keyValues[i + 1]).append('\n');
		}
		return sb.toString();
	}

	/** A number field or header, or dflt when it is missing or not a number. */
	public static int intValue(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** A comma-separated field, such as members=a,b, as a list. */
	public static List<String> list(String value) {
		List<String> out = new ArrayList<String>();
		if (value != null) {
			for (String s : value.split(",")) {
				if (!s.trim().isEmpty()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	public byte[] toBytes() {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		if (isRequest()) {
			sb.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
		} else {
			sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			if (!"Content-Length".equals(h.getKey())) {
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
		}
		sb.append("Content-Length: ").append(content.length).append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[head.length + content.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(content, 0, all, head.length, content.length);
		return all;
	}

	/** Parses one datagram; null for anything that is not SIP 2.0. */
	public static SipMessage parse(byte[] data, int length) {
		String text = new String(data, 0, length, StandardCharsets.UTF_8);
		int split = text.indexOf("\r\n\r\n");
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r\n");
		String[] first = lines[0].split(" ", 3);
		if (first.length < 3) {
			return null;
		}
		SipMessage m = new SipMessage();
		if (first[0].equals("SIP/2.0")) {
			try {
				m.code = Integer.parseInt(first[1]);
			} catch (NumberFormatException e) {
				return null;
			}
			m.reason = first[2];
		} else if (first[2].equals("SIP/2.0")) {
			m.method = first[0];
			m.uri = first[1];
		} else {
			return null;
		}
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				m.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		m.body = split < 0 ? "" : text.substring(split + 4);
		return m;
	}
}
