/*
 * Stand-in for the app's frames service, which can't be had: serves the catalogue, frame images, composes uploads,
 * stores logs.
 *
 * GET /faapi?do=init | do=list&start=S&count=C, GET /img/<id>_{list,preview,screen}.png, GET /result/<n>.jpg,
 * POST /faapi multipart with do=upload (apikey,id,dx,dy,scale,angle,photo) or do=receive_log (apikey,date,deviceInfo,file).
 * Frame PNGs are read from the folder in system property "frames.dir" (default stubs/server/framesservice/frames).
 */
package framesservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FramesServer {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final String[] NAMES = {"Square", "Portrait", "Landscape"};
	private static final String[] HAS_MAX = {"0", "0", "1"};
	private static final Pattern IMG = Pattern.compile("/img/(\\d+)_(list|preview|screen)\\.png");
	private static final Pattern RESULT = Pattern.compile("/result/(\\d+)\\.jpg");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File framesDir = new File(System.getProperty("frames.dir", "stubs/server/framesservice/frames"));
	private final Map<String, byte[]> results = new HashMap<>();
	private String lastLog;
	private Map<String, String> lastUpload;

	public FramesServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() { server.start(); }

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		FramesServer fs = new FramesServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		fs.start();
		System.out.println("Frames service: " + fs.base() + "/faapi?json=1&do=init&catid=34&apikey=any");
	}

	/** Text of the last log file received by do=receive_log, or null. */
	public synchronized String lastLog() { return lastLog; }

	/** Text parts (apikey, do, id, dx, dy, scale, angle) of the last accepted upload, or null. */
	public synchronized Map<String, String> lastUpload() { return lastUpload; }

	private synchronized byte[] result(String n) { return results.get(n); }

	private String base() {
		int port = server.getAddress().getPort();
		return "http://api.example" + (port == 80 ? "" : ":" + port);
	}

	/** Thrown to answer a request with an error status. */
	@SuppressWarnings("serial")
	private static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher img = IMG.matcher(path);
			Matcher result = RESULT.matcher(path);
			if (path.equals("/faapi") && ex.getRequestMethod().equals("GET")) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String json = "init".equals(q.get("do")) ? init() : "list".equals(q.get("do")) ? list(q) : null;
				if (json == null) throw new Fail(400, "unknown do");
				send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/faapi") && ex.getRequestMethod().equals("POST")) {
				send(ex, 200, "application/json", post(ex).getBytes(StandardCharsets.UTF_8));
			} else if (img.matches()) {
				send(ex, 200, "image/png", Files.readAllBytes(frameFile(img.group(1)).toPath()));
			} else if (result.matches()) {
				byte[] jpeg = result(result.group(1));
				if (jpeg == null) throw new Fail(404, "no such result");
				send(ex, 200, "image/jpeg", jpeg);
			} else {
				throw new Fail(404, "not found");
			}
		} catch (Fail f) {
			send(ex, f.code, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String init() {
		return "{\"apiUrl\":\"" + base() + "/faapi\",\"apiImgUrl\":\"" + base() + "/img/\",\"amount\":" + NAMES.length + "}";
	}

	private String list(Map<String, String> q) throws Fail {
		int start = (int) number(q, "start");
		int count = (int) number(q, "count");
		if (start < 0 || count < 0) throw new Fail(400, "negative start or count");
		StringBuilder json = new StringBuilder("[");
		for (int i = start; i < Math.min(NAMES.length, (long) start + count); i++) {
			json.append(json.length() > 1 ? "," : "").append(String.format("{\"id\":\"%d\",\"name\":\"%s\",\"has_max\":\"%s\","
					+ "\"list\":\"%1$d_list.png\",\"preview\":\"%1$d_preview.png\",\"screen\":\"%1$d_screen.png\"}",
					i + 1, NAMES[i], HAS_MAX[i]));
		}
		return json.append("]").toString();
	}

	private String post(HttpExchange ex) throws Exception {
		Map<String, String> text = new HashMap<>();
		Map<String, byte[]> parts = multipart(ex, text);
		if ("receive_log".equals(text.get("do"))) {
			if (parts.get("file") == null) throw new Fail(400, "missing part file");
			synchronized (this) {
				lastLog = new String(parts.get("file"), StandardCharsets.UTF_8);
			}
			return "{\"status\":\"ok\"}";
		}
		if (!"upload".equals(text.get("do"))) throw new Fail(400, "unknown do");
		for (String name : new String[] {"apikey", "id", "dx", "dy", "scale", "angle", "photo"})
			if (parts.get(name) == null) throw new Fail(400, "missing part " + name);
		double dx = number(text, "dx"), dy = number(text, "dy"), scale = number(text, "scale"), angle = number(text, "angle");
		if (scale <= 0) throw new Fail(400, "bad scale");
		BufferedImage frame = ImageIO.read(frameFile(text.get("id")));
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(parts.get("photo")));
		if (photo == null) throw new Fail(400, "photo is not an image");

		int w = frame.getWidth(), h = frame.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(w / 2.0 + dx, h / 2.0 + dy);
		g.rotate(Math.toRadians(angle));
		g.scale(scale / 100, scale / 100);
		g.translate(-photo.getWidth() / 2.0, -photo.getHeight() / 2.0);
		g.drawImage(photo, 0, 0, null);
		g.setTransform(new AffineTransform());
		g.drawImage(frame, 0, 0, null);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", jpeg);

		String n;
		synchronized (this) {
			n = String.valueOf(results.size() + 1);
			results.put(n, jpeg.toByteArray());
			lastUpload = text;
		}
		return "{\"url\":\"" + base() + "/result/" + n + ".jpg\"}";
	}

	/** The frame PNG for an id, or 404. */
	private File frameFile(String id) throws Fail {
		File f = new File(framesDir, id + ".png");
		if (!id.matches("[1-" + NAMES.length + "]") || !f.isFile()) throw new Fail(404, "unknown frame " + id);
		return f;
	}

	private static double number(Map<String, String> values, String name) throws Fail {
		String s = values.get(name);
		if (s == null) throw new Fail(400, "missing " + name);
		try {
			double d = Double.parseDouble(s.trim());
			if (!Double.isFinite(d)) throw new NumberFormatException();
			return d;
		} catch (NumberFormatException e) {
			throw new Fail(400, "bad number " + name + "=" + s);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/** Parses a multipart/form-data body: returns every part's bytes and fills text with the non-file parts. */
	private static Map<String, byte[]> multipart(HttpExchange ex, Map<String, String> text) throws IOException, Fail {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || !m.find())
			throw new Fail(400, "not multipart");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<>();
		for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length))
			marks.add(i);
		Map<String, byte[]> parts = new HashMap<>();
		for (int k = 0; k + 1 < marks.size(); k++) {
			int from = marks.get(k) + delimiter.length, to = marks.get(k + 1);
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (split < 0 || split > to) continue;
			String headers = new String(body, from, split - from, StandardCharsets.UTF_8);
			if (to - 2 >= split + 4 && body[to - 2] == '\r' && body[to - 1] == '\n') to -= 2;
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			byte[] data = Arrays.copyOfRange(body, split + 4, to);
			parts.put(name.group(1), data);
			if (!Pattern.compile("(?i)[;\\s]filename=").matcher(headers).find())
				text.put(name.group(1), new String(data, StandardCharsets.UTF_8));
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
