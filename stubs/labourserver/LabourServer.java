package labourserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the labour server (http://labor-sign.example/gomeetsign/webapi/...) and the worker
 * image host (http://images.example/...): a small JDK HTTP server on loopback that the app reaches
 * as its HTTP proxy (http.proxyHost/http.proxyPort), so requests arrive in absolute form. It
 * answers from a data file (data.txt beside this file): projects, workers and the newest version.
 */
public class LabourServer {
	static final double RANGE_METRES = 1000;
	private static final String WEBAPI = "/gomeetsign/webapi/";
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final Path dir;
	private final List<String[]> projects = new ArrayList<>();
	private final List<String[]> workers = new ArrayList<>();
	private String[] version;
	private HttpServer server;

	public LabourServer(Path dataFile) throws IOException {
		dir = dataFile.toAbsolutePath().getParent();
		for (String line : Files.readAllLines(dataFile)) {
			String[] f = line.split("\t");
			if (f[0].equals("project")) {
				projects.add(f);
			} else if (f[0].equals("worker")) {
				workers.add(f);
			} else if (f[0].equals("version")) {
				version = f;
			}
		}
	}

	/** Starts on the given loopback port (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("images.example".equals(ex.getRequestURI().getHost())) {
			for (String[] w : workers) {
				if (path.equals("/" + w[4])) {
					send(ex, 200, Files.readAllBytes(dir.resolve(w[4])), "image/png");
					return;
				}
			}
		} else if (path.startsWith(WEBAPI)) {
			Map<String, byte[]> p = params(ex);
			String json = null;
			switch (path.substring(WEBAPI.length())) {
				case "subproject/project/queryScopeProjectV2":
					json = queryScopeProject(p);
					break;
				case "versionCheck/versionCheckFace":
					json = versionCheck(p);
					break;
				case "facesign/employees/insertEmployeesFaceSign/v3":
					json = sign(p, true);
					break;
				case "facesign/employees/insertEmployeesFaceSignByIdCard/v3":
					json = sign(p, false);
					break;
			}
			if (json != null) {
				send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
				return;
			}
		}
		send(ex, 404, new byte[0], "text/plain");
	}

	private String queryScopeProject(Map<String, byte[]> p) {
		if (projects.isEmpty()) {
			return reply("2000", "您所在的范围内没有工程", "");
		}
		double lon;
		double lat;
		try {
			lon = Double.parseDouble(text(p, "baiduLongitude"));
			lat = Double.parseDouble(text(p, "baiduLatitude"));
		} catch (NullPointerException | NumberFormatException e) {
			return reply("1001", "定位坐标有误", "");
		}
		StringBuilder result = new StringBuilder();
		for (String[] pr : projects) {
			String[] c = pr[3].split(",");
			if (distance(lon, lat, Double.parseDouble(c[0]), Double.parseDouble(c[1])) <= RANGE_METRES) {
				result.append(result.length() == 0 ? "" : ",").append("{\"projectId\":").append(q(pr[1]))
						.append(",\"projectName\":").append(q(pr[2])).append(",\"projectCoordinate\":").append(q(pr[3])).append('}');
			}
		}
		return reply("1", "查询成功", ",\"result\":[" + result + "]");
	}

	private String versionCheck(Map<String, byte[]> p) {
		String current = text(p, "versionParam");
		if (current == null || text(p, "sourcetype") == null) {
			return reply("90003", "缺少版本参数", "");
		}
		if (compareVersion(current, version[1]) < 0) {
			return reply("90002", "发现新版本", ",\"version\":{\"versionName\":" + q(version[1])
					+ ",\"updateFileUrl\":" + q(version[2]) + ",\"describe\":" + q(version[3]) + "}");
		}
		return reply("90001", "已是最新版本", "");
	}

	/** Signs in or out the worker of the project whose face photo (or, byFace false, ID number) matches. */
	private String sign(Map<String, byte[]> p, boolean byFace) throws IOException {
		String projectId = text(p, "projectId");
		if (project(projectId) == null) {
			return reply("1002", "工程不存在", "");
		}
		for (String[] w : workers) {
			if (w[3].equals(projectId) && (byFace ? Arrays.equals(p.get("file"), Files.readAllBytes(dir.resolve(w[5])))
					: w[2].equals(text(p, "idNumber")))) {
				return signed(w, text(p, "machineType"));
			}
		}
		return byFace ? reply("104020", "未能识别您的人脸", "") : reply("1003", "该工程没有此身份证号的工人", "");
	}

	private String[] project(String projectId) {
		for (String[] pr : projects) {
			if (pr[1].equals(projectId)) {
				return pr;
			}
		}
		return null;
	}

	private static String signed(String[] w, String machineType) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		return reply("998", w[1] + ("3".equals(machineType) ? "签出成功" : "签入成功"), ",\"worker\":{\"name\":"
				+ q(w[1]) + ",\"time\":" + q(time) + ",\"idImage\":" + q(w[4]) + "}");
	}

	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int versionPart(String[] v, int i) {
		return i < v.length ? Integer.parseInt("0" + v[i].replaceAll("\\D", "")) : 0;
	}

	/** The query string, a urlencoded form or a multipart form, each value as bytes. */
	private static Map<String, byte[]> params(HttpExchange ex) throws IOException {
		Map<String, byte[]> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher m = NAME.matcher(part);
				if (h >= 0 && m.find()) {
					p.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		} else {
			form(body, p);
		}
		return p;
	}

	private static void form(String s, Map<String, byte[]> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String text(Map<String, byte[]> p, String key) {
		byte[] v = p.get(key);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	private static String reply(String code, String msg, String entryMore) {
		return "{\"respCode\":\"" + code + "\",\"entry\":{\"respMsg\":" + q(msg) + entryMore + "}}";
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
