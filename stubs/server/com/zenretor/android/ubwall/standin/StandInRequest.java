// Stand-in for the UbWall server (tests and runs only, not part of the app): see StandInServer.
package com.zenretor.android.ubwall.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the UbWall server (used by tests and runs in place of the real server,
 * which cannot be had). One HTTP request as read from the socket: request line, headers, the raw
 * query and, for multipart/form-data, the form fields and files.
 */
public class StandInRequest {

	/** The request target exactly as sent, e.g. /ws/v3/ubtrackapi.php?action=login */
	public String target;
	public String path;
	/** The query part of the target, undecoded (null when there is none) */
	public String query;
	/** Header names in lower case */
	public Map<String, String> headers = new HashMap<String, String>();
	/** Query values exactly as sent, not decoded */
	public Map<String, String> raw = new LinkedHashMap<String, String>();
	/** Text fields of a multipart/form-data body */
	public Map<String, String> fields = new LinkedHashMap<String, String>();
	/** File fields of a multipart/form-data body and their file names */
	public Map<String, byte[]> files = new HashMap<String, byte[]>();
	public Map<String, String> fileNames = new HashMap<String, String>();
	public byte[] body = new byte[0];

	/**
	 * Reads one request. The request line is split at its first and last space, so a raw space in
	 * the target is kept. Returns null when the stream ends before a request line.
	 */
	public static StandInRequest read(InputStream in, java.io.OutputStream out) throws IOException {
		String line = readLine(in);
		while (line != null && line.length() == 0)
			line = readLine(in);
		if (line == null)
			return null;
		StandInRequest r = new StandInRequest();
		int first = line.indexOf(' ');
		int last = line.lastIndexOf(' ');
		if (first < 0)
			return null;
		r.target = last > first ? line.substring(first + 1, last) : line.substring(first + 1);
		String header;
		while ((header = readLine(in)) != null && header.length() > 0) {
			int colon = header.indexOf(':');
			if (colon > 0)
				r.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
		}
		int q = r.target.indexOf('?');
		r.path = q < 0 ? r.target : r.target.substring(0, q);
		r.query = q < 0 ? null : r.target.substring(q + 1);
		if (r.query != null) {
			for (String pair : r.query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0)
					r.raw.put(pair, "");
				else
					r.raw.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		r.body = readBody(in, r);
		String type = r.header("content-type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			r.parseMultipart(type);
		return r;
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	/**
	 * A query value decoded like a form value (%xx and '+' for space), or else a multipart text
	 * field; null when absent.
	 */
	public String param(String name) {
		String v = raw.get(name);
		if (v == null)
			return fields.get(name);
		try {
			return URLDecoder.decode(v, "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	/**
	 * A query value as sent, for the values the app appends without encoding (lists,
	 * port values, speeds, ...): a '+' stays a '+'.
	 */
	public String rawParam(String name) {
		String v = raw.get(name);
		return v != null ? v : fields.get(name);
	}

	private static byte[] readBody(InputStream in, StandInRequest r) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			String size;
			while ((size = readLine(in)) != null) {
				int semi = size.indexOf(';');
				int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
				if (n == 0) {
					while ((size = readLine(in)) != null && size.length() > 0) {
					}
					break;
				}
				copy(in, body, n);
				readLine(in);
			}
		} else if (r.header("content-length") != null) {
			copy(in, body, Integer.parseInt(r.header("content-length")));
		}
		return body.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int got = in.read(buf, 0, Math.min(buf.length, n));
			if (got < 0)
				throw new IOException("body ended early");
			to.write(buf, 0, got);
			n -= got;
		}
	}

	/**
	 * A CRLF (or LF) terminated line, bytes taken as UTF-8; null at the end of the stream.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\n') {
				byte[] bytes = line.toByteArray();
				int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String(bytes, 0, len, StandardCharsets.UTF_8);
			}
			line.write(b);
		}
		return line.size() > 0 ? line.toString("UTF-8") : null;
	}

	/**
	 * Splits the body at the boundary; a part with a filename goes to files, any other to fields.
	 */
	private void parseMultipart(String type) {
		int at = type.indexOf("boundary=");
		if (at < 0)
			return;
		String boundary = type.substring(at + 9);
		int semi = boundary.indexOf(';');
		if (semi >= 0)
			boundary = boundary.substring(0, semi);
		boundary = boundary.trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\""))
			boundary = boundary.substring(1, boundary.length() - 1);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || next < 0)
				break;
			String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
			String name = attribute(partHeaders, "name");
			String fileName = attribute(partHeaders, "filename");
			if (name != null) {
				if (fileName != null) {
					files.put(name, content);
					fileNames.put(name, fileName);
				} else {
					fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	private static String attribute(String partHeaders, String name) {
		String key = " " + name + "=\"";
		int at = partHeaders.indexOf(key);
		if (at < 0)
			key = ";" + name + "=\"";
		at = partHeaders.indexOf(key);
		if (at < 0)
			return null;
		int end = partHeaders.indexOf('"', at + key.length());
		return end < 0 ? null : partHeaders.substring(at + key.length(), end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
