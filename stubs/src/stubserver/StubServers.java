package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the vendor's servers, which can't be had here: one small program on loopback (127.0.0.1 only)
 * that answers every request of the SDK from its own state and the data files in stubs/data.
 * Settings (system property, else environment variable): stub.port / STUB_PORT (HTTP, 0 = any free port),
 * stub.mqttport / STUB_MQTT_PORT (MQTT broker, 0 = any free port), stub.data / STUB_DATA (data folder, "stubs/data").
 *
 * HTTP, base http://127.0.0.1:PORT/ (what an app gives to setFlashServerURLfromWeb):
 *   GET  func/getflashserver.php?siteid&appkey     XML &lt;flashserver …/&gt; with every server address (400 on blank siteid/appkey)
 *   POST trail/userinfo.php?siteid&uid&ttl&…       records a trail (400 without siteid or uid)
 *   POST manage/queryservice.php?…&t=leaveMsg&…   stores a leave message (400 on blank msg_content)
 *   POST manage/statistic.php?…&action=…          records a statistic
 *   GET  manage/goodsinfo/api.php?itemid=…         the item's JSON from goods.json (404 when unknown)
 *   POST file/imageupload.php?action=uploadimage|uploadaudio   multipart field "userfile" → JSON url, sourceurl,
 *        oldfile, size (+ mp3, length for audio; no converter here, so mp3 is the stored file) (400 when empty)
 *   GET  files/ID?f=NAME                            an uploaded file
 *   GET  query/getwebinfo.php?weburl=…             fetches weburl → JSON url, title, description, imageurl
 *   GET  t2d/status.php?query=requestchat&settingid&uids&uid   picks an agent from agents.json → JSON
 *        {"result":1,"token":…,"user":{agent user JSON},"num":waiting}
 *   Agent console: POST console/ACTION?settingid=…[&visitor=UID] (visitor defaults to the last one of that settingid)
 *        ACTION text (text=), picture|file|voice (path= a file on this machine), evaluation (score=, solve=, proposal=),
 *        typing, invite, leave, info (nickname=, externalname=, signature=, usericon=), scene (json=), device (devicetype=, devicename=)
 *   GET  console/records                            everything visitors sent, as a JSON array, newest last
 *
 * MQTT, tcp://127.0.0.1:MQTTPORT (tchatmqttserver and immqttserver), payloads {"method":…,"params":[…]}:
 *   visitor → server on tchat/SETTINGID: roomConnect, remoteKeepAlive, remoteSendMessage, remoteRequestEvalute,
 *        remoteTransferAction, remoteNotifyUserInputing, remoteRequestUserManager, remoteEndConnection, remotePredictMessage
 *   server → visitor on tchat/SETTINGID/UID:
 *        onRoomConnected [result, clientid, sessionid, scenejson]; onUserEnter, onUserLeave [userjson];
 *        onUserInfoChanged [userid and the changed keys only];
 *        onSendMessageACK [msgid, msgtype, msgsubtype]; onReceiveMessage [uid, userjson, msgxml, msgtime];
 *        onUserInputing [uid]; onInviteEvaluate [uid]; onSceneChanged [scenejson]; onDeviceType [devicetype, devicename, connectstatus]
 *   server → visitor on im/UID, when the visitor has no live chat: onOfflineMessage [settingid, uid, userjson, msgxml, msgtime]
 */
public class StubServers {

	final List<JSONObject> records = new ArrayList<JSONObject>();
	final Map<String, String> uploads = new ConcurrentHashMap<String, String>();// read by the HTTP threads
	final File dataDir;
	final File uploadDir;
	private HttpServer http;
	ChatServer chat;
	String base;

	public StubServers(File dataDir) throws Exception {
		this.dataDir = dataDir;
		this.uploadDir = Files.createTempDirectory("stub-uploads").toFile();
	}

	public static void main(String[] args) throws Exception {
		StubServers stub = new StubServers(new File(setting("stub.data", "STUB_DATA", "stubs/data")));
		stub.start(Integer.parseInt(setting("stub.port", "STUB_PORT", "8765")),
				Integer.parseInt(setting("stub.mqttport", "STUB_MQTT_PORT", "0")));
		System.out.println("stub servers: HTTP " + stub.base + " (give this to setFlashServerURLfromWeb), MQTT " + stub.chat.mqttUrl);
		System.out.println("agent console: curl -X POST '" + stub.base + "console/text?settingid=kf_9979_1001&text=hello'");
	}

	static String setting(String property, String env, String fallback) {
		String value = System.getProperty(property, System.getenv(env));
		return value == null ? fallback : value;
	}

	public void start(int httpPort, int mqttPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		chat = new ChatServer(this);
		chat.start(mqttPort);
	}

	public String baseUrl() {
		return base;
	}

	synchronized void record(String kind, JSONObject record) {
		try {
			record.put("kind", kind);
			record.put("time", System.currentTimeMillis());
			records.add(record);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized JSONArray records() {
		return new JSONArray(records);
	}

	JSONObject data(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			Object[] answer = route(path, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1] : String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders((Integer) answer[0], out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private Object[] route(String path, Map<String, String> q, byte[] body, String contentType) throws Exception {
		if (path.endsWith("/func/getflashserver.php")) {
			if (blank(q.get("siteid")) || blank(q.get("appkey")))
				return new Object[] { 400, "siteid and appkey wanted" };
			String mqtt = chat.mqttUrl;
			return new Object[] { 200, "<flashserver result=\"0\" t2dstatus=\"" + base + "t2d/status.php\" tchatgourl=\"" + base
					+ "t2d/go.php\" fileserver=\"" + base + "file\" manageserver=\"" + base + "manage/\" trailserver=\"" + base
					+ "trail\" immqttserver=\"" + mqtt + "\" t2dmqttserver=\"" + mqtt + "\" tchatmqttserver=\"" + mqtt
					+ "\" imserver2=\"" + base + "im\" t2dserver2=\"" + base + "t2d\" tchatserver2=\"" + base + "tchat\" agentserver=\""
					+ base + "agent\" history=\"" + base + "history\" coopurl=\"" + base + "coop\" queryurl=\"" + base
					+ "query/getwebinfo.php\"/>" };
		}
		if (path.endsWith("/trail/userinfo.php")) {
			if (blank(q.get("siteid")) || blank(q.get("uid")))
				return new Object[] { 400, "siteid and uid wanted" };
			record("trail", new JSONObject(q));
			return new Object[] { 200, "ok" };
		}
		if (path.endsWith("/manage/queryservice.php")) {
			if (blank(q.get("msg_content")))
				return new Object[] { 400, "msg_content wanted" };
			record("leavemsg", new JSONObject(q));
			return new Object[] { 200, "{\"result\":1}" };
		}
		if (path.endsWith("/manage/statistic.php")) {
			record("statistic", new JSONObject(q));
			return new Object[] { 200, "ok" };
		}
		if (path.endsWith("/manage/goodsinfo/api.php")) {
			record("goods", new JSONObject(q));
			JSONObject item = data("goods.json").optJSONObject(String.valueOf(q.get("itemid")));
			return item == null ? new Object[] { 404, "no such item" } : new Object[] { 200, item.toString() };
		}
		if (path.endsWith("/file/imageupload.php"))
			return upload(q, body, contentType);
		if (path.startsWith("/files/")) {
			String file = uploads.get(path.substring("/files/".length()));
			return file == null ? new Object[] { 404, "" } : new Object[] { 200, Files.readAllBytes(new File(file).toPath()) };
		}
		if (path.startsWith("/pages/"))
			return new Object[] { 200, Files.readAllBytes(new File(dataDir, path.substring(1)).toPath()) };
		if (path.endsWith("/query/getwebinfo.php"))
			return webinfo(q.get("weburl"));
		if (path.endsWith("/t2d/status.php"))
			return chat.requestChat(q);
		if (path.equals("/console/records"))
			return new Object[] { 200, records().toString() };
		if (path.startsWith("/console/"))
			return chat.console(path.substring("/console/".length()), q);
		return new Object[] { 404, "unknown " + path };
	}

	// 文件服务：保存上传文件，返回SDK读取的字段
	private Object[] upload(Map<String, String> q, byte[] body, String contentType) throws Exception {
		String boundary = contentType == null ? null : contentType.replaceAll(".*boundary=", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("name=\"userfile\"; filename=\"([^\"]*)\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n").matcher(text);
		if (boundary == null || !m.find())
			return new Object[] { 400, "userfile wanted" };
		int end = text.indexOf("\r\n--" + boundary, m.end());
		byte[] content = java.util.Arrays.copyOfRange(body, m.end(), end);
		if (content.length == 0)
			return new Object[] { 400, "empty file" };
		String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject(storeFile(name, content));
		if ("uploadaudio".equals(q.get("action"))) {
			answer.put("mp3", answer.getString("url"));
			answer.put("length", amrSeconds(content));
		}
		JSONObject record = new JSONObject(answer.toString());
		record.put("action", q.get("action"));
		record("upload", record);
		return new Object[] { 200, answer.toString() };
	}

	// 保存一个文件，返回 url, sourceurl, oldfile, size
	synchronized Map<String, String> storeFile(String name, byte[] content) throws Exception {
		String id = String.valueOf(uploads.size() + 1);
		File file = new File(uploadDir, id + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
		Files.write(file.toPath(), content);
		uploads.put(id, file.getPath());
		Map<String, String> answer = new LinkedHashMap<String, String>();
		String url = base + "files/" + id + "?f=" + URLEncoder.encode(name, "UTF-8");
		answer.put("url", url);
		answer.put("sourceurl", url + "&source=1");
		answer.put("oldfile", name);
		answer.put("size", String.valueOf(content.length));
		return answer;
	}

	// AMR-NB：文件头 "#!AMR\n" 后每帧20毫秒，帧长由帧头的模式决定
	static int amrSeconds(byte[] amr) {
		int[] sizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		int frames = 0;
		for (int i = 6; i < amr.length; frames++)
			i += 1 + sizes[(amr[i] >> 3) & 0x0F];
		return (frames * 20 + 999) / 1000;
	}

	// 名片：读取网页的标题、描述和图片
	private Object[] webinfo(String weburl) throws Exception {
		String page;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(weburl).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			page = new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return new Object[] { 404, "{\"url\":\"" + weburl + "\"}" };
		}
		JSONObject answer = new JSONObject();
		answer.put("url", weburl);
		answer.put("title", find(page, "<title>([^<]*)</title>"));
		answer.put("description", find(page, "<meta\\s+name=\"description\"\\s+content=\"([^\"]*)\""));
		answer.put("imageurl", find(page, "<meta\\s+property=\"og:image\"\\s+content=\"([^\"]*)\""));
		return new Object[] { 200, answer.toString() };
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		return m.find() ? m.group(1).trim() : "";
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}
}
