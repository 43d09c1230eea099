// Stand-in for the UbWall server (tests and runs only, not part of the app): see StandInServer.
package com.zenretor.android.ubwall.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in for the UbWall server, which commands the trackers and UbGates and cannot be had.
 * It serves, on one port of 127.0.0.1, plain HTTP/1.1 (the API ubtrackapi.php, forgotpwd.php,
 * resendactivation.php, pictures, firmware files, the route-directions service and the payment
 * page) and the WebSocket of the live events (/events/), as notes/protocol.md describes them.
 * State lives in memory, seeded from stubs/server/standin-data.json; every answer comes from it.
 * <p>
 * Tests start it in-process: <code>new StandInServer(file).start(0)</code>, then point the app at
 * {@link #getBaseURL()} (system property ubwall.server). Runs start it with main.
 */
public class StandInServer {

	/** The seed data file, relative to the repository root */
	public static final File DEFAULTDATA = new File("stubs/server/standin-data.json");

	private static final String WEBSOCKETGUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final File dataFile;
	private final StandInData data;
	private ServerSocket serverSocket;
	private ScheduledExecutorService timer;
	private final List<EventClient> clients = new CopyOnWriteArrayList<EventClient>();
	/** IMSIs of the UbGates that do not answer (stopAnswering) */
	final Set<String> silent = ConcurrentHashMap.newKeySet();
	private volatile boolean eventsDown = false;

	/**
	 * Loads the seed data; pictures are served from the folder "images" beside it.
	 */
	public StandInServer(File data) throws Exception {
		this.dataFile = data;
		this.data = new StandInData(this, data);
	}

	/**
	 * Starts listening on 127.0.0.1 at the port (0 = any free port), one thread per connection.
	 */
	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		timer = Executors.newSingleThreadScheduledExecutor(daemon("standin-push"));
		Thread accept = daemon("standin-accept").newThread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						daemon("standin-connection").newThread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
		accept.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
		for (EventClient client : clients)
			client.close();
		clients.clear();
		timer.shutdownNow();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort();
	}

	// --------------------------------------------------------------------------
	// Readers and actions for tests
	// --------------------------------------------------------------------------

	/** A copy of the stored account (u_* keys plus password, validated, token, ...), or null */
	public JSONObject account(String username) throws Exception {
		synchronized (data) {
			JSONObject a = data.accountByName(username);
			return a == null ? null : new JSONObject(a.toString());
		}
	}

	/** The device with this IMSI as its owner sees it in the API (fences, users, ports), or null */
	public JSONObject device(String imsi) throws Exception {
		synchronized (data) {
			JSONObject dev = data.deviceByIMSI(imsi);
			return dev == null ? null : data.device(dev, dev.getLong("ud_ownerid"), getBaseURL());
		}
	}

	/** The UbGate group as the API shows it (with its devices), or null */
	public JSONObject group(long groupID) throws Exception {
		return data.groupByID(groupID);
	}

	/** The stored notifications of the user (userid, message, icon, timestamp, unread) */
	public JSONArray notifications(String username) throws Exception {
		return data.notificationsOf(username);
	}

	/**
	 * The e-mails the server would have sent, oldest first: each {"type": "activation" | "resend" |
	 * "forgotpassword" | "invite", "to": ..., ...}.
	 */
	public List<JSONObject> outbox() {
		synchronized (data) {
			return new ArrayList<JSONObject>(data.outbox);
		}
	}

	/** Whether the user has an open session (signed in and not logged out or expired) */
	public boolean signedIn(String username) {
		return data.hasSession(username);
	}

	/** Ends the user's sessions: the app's next call gets "session expired" and signs in again */
	public void expireSessions(String username) {
		data.expireSessions(username);
	}

	/** Changes the account's password, as the user would from another phone */
	public void setPassword(String username, String password) throws Exception {
		synchronized (data) {
			data.accountByName(username).put("password", password);
		}
	}

	/**
	 * Takes the WebSocket of the live events down, as a lost network would: open connections are
	 * closed and new ones refused (503) until it is brought back up.
	 */
	public void setEventsDown(boolean down) {
		eventsDown = down;
		if (down) {
			for (EventClient client : clients)
				client.close();
		}
	}

	/** Whether a WebSocket client has subscribed to the IMSI ("+imsi:<imsi>") */
	public boolean isSubscribed(String imsi) {
		for (EventClient client : clients) {
			if (client.imsis.contains(imsi))
				return true;
		}
		return false;
	}

	/**
	 * The UbGate stops answering: its port commands (ugcontrolport) are still accepted over HTTP,
	 * but none is carried out or confirmed.
	 */
	public void stopAnswering(String imsi) {
		silent.add(imsi);
	}

	/**
	 * Moves the tracker: stores the position (last position and track) and sends the GPS report
	 * line (notes/protocol.md §4.3, 34 segments) to the clients subscribed to the IMSI.
	 */
	public void pushPosition(String imsi, double lat, double lon, double speed) throws Exception {
		push(imsi, data.movePosition(imsi, lat, lon, speed));
	}

	/**
	 * A UbGate input or alarm changed: stores the port value and sends the device's port line to
	 * the clients subscribed to the IMSI.
	 */
	public void pushPort(String imsi, int portIndex, String value) throws Exception {
		push(imsi, data.changePort(imsi, portIndex, value));
	}

	/**
	 * Sends a text line as is to the clients subscribed to the IMSI, e.g. a VLT heartbeat
	 * "356000000000001,R,N85".
	 */
	public void push(String imsi, String line) {
		for (EventClient client : clients) {
			if (client.imsis.contains(imsi))
				client.send(line);
		}
	}

	/**
	 * Sends a command's confirmation (see StandInData.confirmation) after the HTTP answer: the app
	 * starts waiting for it only once the answer is in, so it goes out 1 s later, made from the
	 * state of that moment. It goes out once: the app's live listeners take each line as news too
	 * (a second "IMSI,R,S,0" shows the max-speed-off warning a second time).
	 */
	void pushLater(final String imsi, final String kind) {
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					String line = data.confirmation(imsi, kind);
					if (line != null)
						push(imsi, line);
				} catch (Exception e) {
				}
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * The outcome the payment page reports in its result URL, as ActivityWebViewSubscription reads
	 * it. The stand-in takes no payment: it always answers "message=ORDER_CANCELED". A test may
	 * override this (e.g. "message=ORDER_COMPLETE"); a completed order without an errorcode is then
	 * stored as paid (StandInData.pay). A link whose sig is not the user's is always canceled.
	 *
	 * @param query
	 *            The page's query values, undecoded (userid, subscriptionid, renewsubscription, ...)
	 */
	protected String paymentResult(Map<String, String> query) {
		return "message=ORDER_CANCELED";
	}

	// --------------------------------------------------------------------------
	// HTTP
	// --------------------------------------------------------------------------

	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			StandInRequest r = StandInRequest.read(in, out);
			if (r == null)
				return;
			if ("websocket".equalsIgnoreCase(r.header("upgrade")) && eventsDown) {
				respond(out, "503 Service Unavailable", "text/plain; charset=utf-8", "Events down".getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			if ("websocket".equalsIgnoreCase(r.header("upgrade"))) {
				webSocket(socket, in, out, r);
				return;
			}
			String base = r.header("host") != null ? "http://" + r.header("host") : getBaseURL();
			route(r, base, out);
			out.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void route(StandInRequest r, String base, OutputStream out) throws Exception {
		String path = r.path;
		if (path.endsWith("/ubtrackapi.php")) {
			respond(out, "200 OK", "application/json; charset=utf-8", data.api(r, base).getBytes(StandardCharsets.UTF_8), null);
		} else if (path.equals("/forgotpwd.php") || path.equals("/resendactivation.php")) {
			boolean forgot = path.equals("/forgotpwd.php");
			synchronized (data) {
				JSONObject user = data.accountByName(r.param(forgot ? "email" : "username"));
				if (user != null)
					data.outbox.add(new JSONObject().put("type", forgot ? "forgotpassword" : "resend").put("to", user.optString("u_email"))
							.put("username", user.getString("u_username")));
			}
			respond(out, "200 OK", "application/json; charset=utf-8", StandInData.ok(null).getBytes(StandardCharsets.UTF_8), null);
		} else if (path.startsWith("/images/")) {
			byte[] image;
			synchronized (data) {
				image = data.uploads.get(path.substring(1));
			}
			File file = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "images"), path.substring(8));
			if (image == null && file.isFile() && !path.contains(".."))
				image = Files.readAllBytes(file.toPath());
			if (image == null)
				notFound(out);
			else
				respond(out, "200 OK", path.endsWith(".png") ? "image/png" : "image/jpeg", image, null);
		} else if (path.startsWith("/firmware/")) {
			JSONObject fw = data.firmwareByFile(path.substring(10));
			if (fw == null)
				notFound(out);
			else
				respond(out, "200 OK", "application/octet-stream", firmwareImage(fw), null);
		} else if (path.equals("/maps/api/directions/xml")) {
			respond(out, "200 OK", "text/xml; charset=utf-8", directions(r).getBytes(StandardCharsets.UTF_8), null);
		} else if (path.equals("/payment/paypal_ec_redirect.php")) {
			String answer = data.signedPayment(r.raw) ? paymentResult(r.raw) : "message=ORDER_CANCELED";
			if (answer.contains("message=ORDER_COMPLETE") && !answer.contains("errorcode="))
				data.pay(r.raw);
			String result = base + "/payment/result.php?" + answer;
			String page = "<html><body><a href=\"" + result + "\">Continue</a></body></html>";
			respond(out, "302 Found", "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), "Location: " + result + "\r\n");
		} else if (path.equals("/payment/result.php")) {
			String page = "<html><body>" + (r.query == null ? "" : r.query.replace("&", "&amp;").replace("<", "&lt;")) + "</body></html>";
			respond(out, "200 OK", "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
		} else {
			notFound(out);
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body, String extraHeaders) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
				+ (extraHeaders == null ? "" : extraHeaders) + "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private static void notFound(OutputStream out) throws IOException {
		respond(out, "404 Not Found", "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * A firmware image of 4 KiB with the header BLEProvider reads: version at bytes 4-5 (even, so
	 * image A), length in 4-byte words at 6-7 (both little-endian) and the uid at 8-11.
	 */
	private static byte[] firmwareImage(JSONObject fw) throws Exception {
		byte[] image = new byte[4096];
		for (int i = 16; i < image.length; i++)
			image[i] = (byte) (i * 7);
		int version = (int) (fw.getLong("fi_id") * 2) & 0xffff;
		int words = image.length / 4;
		image[4] = (byte) version;
		image[5] = (byte) (version >> 8);
		image[6] = (byte) words;
		image[7] = (byte) (words >> 8);
		for (int i = 8; i < 12; i++)
			image[i] = 'E';
		return image;
	}

	// --------------------------------------------------------------------------
	// Route directions
	// --------------------------------------------------------------------------

	/**
	 * The XML answer of the directions service for origin, waypoints (lat,lng|lat,lng...) and
	 * destination: one leg per pair of consecutive points, each a single straight step, with its
	 * distance in metres by the haversine formula.
	 */
	private static String directions(StandInRequest r) {
		List<double[]> points = new ArrayList<double[]>();
		points.add(latLng(r.param("origin")));
		String waypoints = r.raw.get("waypoints");
		if (waypoints != null && waypoints.length() > 0) {
			try {
				waypoints = URLDecoder.decode(waypoints, "UTF-8");
			} catch (Exception e) {
			}
			for (String p : waypoints.split("\\|")) {
				if (!p.startsWith("optimize:"))
					points.add(latLng(p.replace("via:", "")));
			}
		}
		points.add(latLng(r.param("destination")));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n");
		xml.append("  <summary>Straight segments</summary>\n");
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] from = points.get(i);
			double[] to = points.get(i + 1);
			long metres = Math.round(haversine(from, to));
			String distance = distanceXML(metres);
			xml.append("  <leg>\n   <step>\n    <travel_mode>DRIVING</travel_mode>\n");
			xml.append("    <start_location>").append(location(from)).append("</start_location>\n");
			xml.append("    <end_location>").append(location(to)).append("</end_location>\n");
			xml.append("    <polyline><points>").append(encodePolyline(from, to)).append("</points></polyline>\n");
			xml.append("    ").append(distance).append("\n   </step>\n");
			xml.append("   ").append(distance).append("\n");
			xml.append("   <start_location>").append(location(from)).append("</start_location>\n");
			xml.append("   <end_location>").append(location(to)).append("</end_location>\n  </leg>\n");
		}
		xml.append(" </route>\n</DirectionsResponse>\n");
		return xml.toString();
	}

	private static double[] latLng(String text) {
		String[] parts = text.split(",");
		return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
	}

	private static String location(double[] p) {
		return "<lat>" + p[0] + "</lat><lng>" + p[1] + "</lng>";
	}

	private static String distanceXML(long metres) {
		return "<distance><value>" + metres + "</value><text>" + String.format(Locale.US, "%.1f km", metres / 1000.0) + "</text></distance>";
	}

	/** Great-circle distance in metres (earth radius 6371 km) */
	static double haversine(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The encoded polyline (1e-5 degree steps, 5-bit chunks offset by 63) of the points */
	static String encodePolyline(double[]... points) {
		StringBuilder text = new StringBuilder();
		long lastLat = 0;
		long lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, text);
			encodeValue(lng - lastLng, text);
			lastLat = lat;
			lastLng = lng;
		}
		return text.toString();
	}

	private static void encodeValue(long value, StringBuilder text) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			text.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		text.append((char) (v + 63));
	}

	// --------------------------------------------------------------------------
	// WebSocket (RFC 6455)
	// --------------------------------------------------------------------------

	/**
	 * Answers the handshake, then reads the client's (masked) frames: "+imsi:<imsi>" subscribes,
	 * "-imsi:<imsi>" unsubscribes, "ping" is answered "pong"; ping and close frames are answered.
	 */
	private void webSocket(Socket socket, InputStream in, OutputStream out, StandInRequest r) throws Exception {
		String accept = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest((r.header("sec-websocket-key").trim() + WEBSOCKETGUID).getBytes(StandardCharsets.ISO_8859_1)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		EventClient client = new EventClient(socket, out);
		clients.add(client);
		try {
			DataInputStream frames = new DataInputStream(in);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = frames.readUnsignedByte();
				int b1 = frames.readUnsignedByte();
				long length = b1 & 0x7f;
				if (length == 126)
					length = frames.readUnsignedShort();
				else if (length == 127)
					length = frames.readLong();
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0)
					frames.readFully(mask);
				byte[] payload = new byte[(int) length];
				frames.readFully(payload);
				for (int i = 0; i < payload.length; i++)
					payload[i] ^= mask[i % 4];
				int opcode = b0 & 0x0f;
				if (opcode == 8) {
					client.frame(0x88, payload);
					break;
				} else if (opcode == 9) {
					client.frame(0x8a, payload);
				} else if (opcode == 0 || opcode == 1) {
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						onMessage(client, new String(message.toByteArray(), StandardCharsets.UTF_8).trim());
						message.reset();
					}
				}
			}
		} finally {
			clients.remove(client);
		}
	}

	private void onMessage(EventClient client, String text) {
		if (text.startsWith("+imsi:"))
			client.imsis.add(text.substring(6));
		else if (text.startsWith("-imsi:"))
			client.imsis.remove(text.substring(6));
		else if (text.equals("ping"))
			client.send("pong");
	}

	/**
	 * One open WebSocket connection and the IMSIs it subscribed to. Server frames are not masked.
	 */
	private static class EventClient {
		final Set<String> imsis = ConcurrentHashMap.newKeySet();
		private final Socket socket;
		private final OutputStream out;

		EventClient(Socket socket, OutputStream out) {
			this.socket = socket;
			this.out = out;
		}

		void send(String text) {
			frame(0x81, text.getBytes(StandardCharsets.UTF_8));
		}

		synchronized void frame(int first, byte[] payload) {
			try {
				out.write(first);
				if (payload.length < 126) {
					out.write(payload.length);
				} else if (payload.length < 65536) {
					out.write(126);
					out.write(payload.length >> 8);
					out.write(payload.length & 0xff);
				} else {
					out.write(127);
					for (int shift = 56; shift >= 0; shift -= 8)
						out.write((int) ((long) payload.length >> shift) & 0xff);
				}
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static java.util.concurrent.ThreadFactory daemon(final String name) {
		return new java.util.concurrent.ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	/**
	 * Starts the server on the port args[0] (default 8765) with the seed data args[1] (default
	 * stubs/server/standin-data.json) and waits.
	 */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 1 ? new File(args[1]) : DEFAULTDATA);
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Stand-in UbWall server at " + server.getBaseURL() + " (WebSocket " + server.getBaseURL().replace("http", "ws") + "/events/)");
		Thread.currentThread().join();
	}
}
