/*
 * Starts a mosquitto broker on loopback and a Paho client that plays the chat server: it reads
 * visitor commands on tchat/+ and answers on tchat/SETTINGID/UID, or on im/UID when the visitor's
 * chat is not live. requestChat picks an agent from agents.json and issues a token binding
 * settingid, uid and agent; roomConnect without a matching token gets result 0. messageArrived,
 * requestChat and console share the visitor, token and agent maps and one counter for session,
 * client and message ids, so all three are synchronized. start must finish first, since it creates
 * the client every publish uses.
 */
package stubserver;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the vendor's chat (tchat), T2D and IM servers: Debian's mosquitto broker, started on loopback
 * (stub.mosquitto / STUB_MOSQUITTO, default /usr/sbin/mosquitto), and the chat server's logic as a Paho client. It relays between visitors and the agent console; the wire format is
 * written in StubServers' header comment.
 */
class ChatServer implements MqttCallback {

	// 一个接待组里的一位访客
	static class Visitor {
		String settingid, uid, clientid, sessionid, agent;
		boolean live;
	}

	private final StubServers stub;
	private Process broker;
	private MqttAsyncClient client;
	String mqttUrl;
	private final Map<String, String> tokens = new HashMap<String, String>();// token → settingid|uid
	private final Map<String, Visitor> visitors = new HashMap<String, Visitor>();// settingid|uid
	private final Map<String, Visitor> lastVisitor = new HashMap<String, Visitor>();// settingid
	private final Map<String, JSONObject> agents = new HashMap<String, JSONObject>();// agent uid → user JSON
	private int counter = 0;

	ChatServer(StubServers stub) {
		this.stub = stub;
	}

	void start(int port) throws Exception {
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = free.getLocalPort();
			}
		}
		File conf = File.createTempFile("stub-mosquitto", ".conf");
		Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes("UTF-8"));
		broker = new ProcessBuilder(StubServers.setting("stub.mosquitto", "STUB_MOSQUITTO", "/usr/sbin/mosquitto"), "-c", conf.getPath())
				.redirectErrorStream(true).redirectOutput(File.createTempFile("stub-mosquitto", ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
		for (int wait = 0;; wait++) {// until the broker listens
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (Exception e) {
				if (wait == 100 || !broker.isAlive())
					throw new IllegalStateException("mosquitto did not start on port " + port, e);
				Thread.sleep(50);
			}
		}
		mqttUrl = "tcp://127.0.0.1:" + port;
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMaxInflight(1000);
		client = new MqttAsyncClient(mqttUrl, "stub-chat-server", new MemoryPersistence());
		client.setCallback(this);
		client.connect(options).waitForCompletion();
		client.subscribe("tchat/+", 1).waitForCompletion();
	}

	// T2D：为接待组挑一位客服(请求的客服属于该组时用它)，发放roomConnect用的token
	synchronized Object[] requestChat(Map<String, String> q) throws Exception {
		JSONArray group = stub.data("agents.json").optJSONArray(String.valueOf(q.get("settingid")));
		if (group == null || StubServers.blank(q.get("uid")))
			return new Object[] { 404, "{\"result\":0}" };
		JSONObject picked = group.getJSONObject(0);
		for (int i = 0; i < group.length(); i++)
			if (group.getJSONObject(i).getString("userid").equals(q.get("uids")))
				picked = group.getJSONObject(i);
		JSONObject user = agent(picked);
		int waiting = 0;
		for (Visitor v : visitors.values())
			if (v.live && user.getString("userid").equals(v.agent))
				waiting++;
		if (user.optInt("status") == 3)
			user.put("num", waiting);
		String token = UUID.randomUUID().toString();
		tokens.put(token, q.get("settingid") + "|" + q.get("uid") + "|" + user.getString("userid"));
		return new Object[] { 200, new JSONObject().put("result", 1).put("token", token).put("user", user).put("num", waiting).toString() };
	}

	private JSONObject agent(JSONObject fromdata) throws Exception {
		String uid = fromdata.getString("userid");
		if (!agents.containsKey(uid))
			agents.put(uid, new JSONObject(fromdata.toString()));
		return agents.get(uid);
	}

	@Override
	public synchronized void messageArrived(String topic, MqttMessage message) {
		try {
			String settingid = topic.substring("tchat/".length());
			JSONObject command = new JSONObject(new String(message.getPayload(), "UTF-8"));
			String method = command.getString("method");
			JSONArray params = command.getJSONArray("params");
			JSONObject record = new JSONObject().put("settingid", settingid).put("method", method).put("params", params);
			if ("roomConnect".equals(method)) {
				roomConnect(settingid, params);
				return;
			}
			Visitor v = byClientid(settingid, params);
			record.put("uid", v == null ? null : v.uid);
			stub.record("command", record);
			if (v == null)
				return;
			if ("remoteSendMessage".equals(method)) {
				String xml = params.getString(3);
				send(v, "onSendMessageACK", find(xml, "msgid=\"([^\"]*)\""), find(xml, "type=\"([^\"]*)\""), find(xml, "<msgtype>([^<]*)</msgtype>"));
			} else if ("remoteEndConnection".equals(method)) {
				v.live = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Visitor byClientid(String settingid, JSONArray params) {
		for (Visitor v : visitors.values())
			for (int i = 0; i < params.length(); i++)
				if (v.settingid.equals(settingid) && v.clientid != null && v.clientid.equals(params.opt(i)))
					return v;
		return null;
	}

	private void roomConnect(String settingid, JSONArray params) throws Exception {
		String uid = params.getString(0);
		String granted = tokens.get(params.getString(1));
		stub.record("command", new JSONObject().put("settingid", settingid).put("method", "roomConnect").put("uid", uid).put("params", params));
		Visitor v = visitors.get(settingid + "|" + uid);
		if (v == null) {
			v = new Visitor();
			v.settingid = settingid;
			v.uid = uid;
			visitors.put(settingid + "|" + uid, v);
		}
		if (granted == null || !granted.startsWith(settingid + "|" + uid + "|")) {
			send(v, "onRoomConnected", 0, "", "", "{}");
			return;
		}
		v.agent = granted.substring(granted.lastIndexOf('|') + 1);
		String asked = params.getString(2);
		v.sessionid = asked.length() > 0 && asked.equals(v.sessionid) ? asked : "s" + (++counter);
		v.clientid = "c" + (++counter);
		v.live = true;
		lastVisitor.put(settingid, v);
		JSONObject scene = new JSONObject().put("enableevaluation", 1).put("evaluable", 1).put("source", "input")
				.put("sessionid", v.sessionid).put("productinfo", new JSONObject().put("settingid", settingid));
		send(v, "onRoomConnected", 1, v.clientid, v.sessionid, scene.toString());
		send(v, "onUserEnter", agents.get(v.agent).toString());
	}

	// 客服台：settingid 与 visitor(默认该组最近的访客)
	synchronized Object[] console(String action, Map<String, String> q) throws Exception {
		Visitor v = q.containsKey("visitor") ? visitors.get(q.get("settingid") + "|" + q.get("visitor")) : lastVisitor.get(q.get("settingid"));
		if (v == null || v.agent == null)
			return new Object[] { 404, "no such visitor" };
		JSONObject agent = agents.get(v.agent);
		String msgid = "kf" + System.currentTimeMillis() + "_" + (++counter);
		String xml = null;
		if ("text".equals(action)) {
			xml = "<msg type=\"1\" msgid=\"" + msgid + "\" fontsize=\"12\" color=\"0x000000\" italic=\"false\" bold=\"false\" underline=\"false\">"
					+ escape(q.get("text")) + "</msg>";
		} else if ("picture".equals(action) || "file".equals(action) || "voice".equals(action)) {
			File file = new File(q.get("path"));
			byte[] content = Files.readAllBytes(file.toPath());
			Map<String, String> f = stub.storeFile(file.getName(), content);
			String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
			String common = " msgid=\"" + msgid + "\" url=\"" + escape(f.get("url")) + "\" sourceurl=\"" + escape(f.get("sourceurl"))
					+ "\" oldfile=\"" + escape(f.get("oldfile")) + "\" size=\"" + f.get("size") + "\" extension=\"" + ext + "\"";
			if ("picture".equals(action))
				xml = "<msg type=\"2\"" + common + " emotion=\"0\">图片消息</msg>";
			else if ("file".equals(action))
				xml = "<msg type=\"4\"" + common + ">" + escape(f.get("oldfile")) + "</msg>";
			else
				xml = "<msg type=\"6\"" + common + " length=\"" + StubServers.amrSeconds(content) + "\">语音消息</msg>";
		} else if ("evaluation".equals(action)) {
			JSONArray evaluate = new JSONArray()
					.put(new JSONObject().put("name", "evaluation").put("value", new JSONObject().put("value", q.get("score"))))
					.put(new JSONObject().put("name", "problem").put("value", new JSONObject().put("value", q.get("solve"))))
					.put(new JSONObject().put("name", "proposal").put("value", String.valueOf(q.get("proposal"))));
			xml = "<msg type=\"5\" msgid=\"" + msgid + "\"><msgtype>3</msgtype><evaluate>" + escape(evaluate.toString()) + "</evaluate></msg>";
		}
		if (xml != null) {
			long now = System.currentTimeMillis();
			if (v.live)
				send(v, "onReceiveMessage", v.agent, agent.toString(), xml, now);
			else
				publish("im/" + v.uid, "onOfflineMessage", v.settingid, v.agent, agent.toString(), xml, now);
			return new Object[] { 200, msgid };
		}
		if (!v.live)
			return new Object[] { 404, "visitor not connected" };
		if ("typing".equals(action))
			send(v, "onUserInputing", v.agent);
		else if ("invite".equals(action))
			send(v, "onInviteEvaluate", v.agent);
		else if ("leave".equals(action))
			send(v, "onUserLeave", agent.toString());
		else if ("info".equals(action)) {
			JSONObject changed = new JSONObject().put("userid", v.agent);// only what changed
			for (String key : new String[] { "nickname", "externalname", "signature", "usericon" })
				if (q.containsKey(key)) {
					agent.put(key, q.get(key));
					changed.put(key, q.get(key));
				}
			send(v, "onUserInfoChanged", changed.toString());
		} else if ("scene".equals(action))
			send(v, "onSceneChanged", q.get("json"));
		else if ("device".equals(action))
			send(v, "onDeviceType", q.get("devicetype"), q.get("devicename"), 1);
		else
			return new Object[] { 404, "unknown action " + action };
		return new Object[] { 200, "ok" };
	}

	private void send(Visitor v, String method, Object... params) throws Exception {
		publish("tchat/" + v.settingid + "/" + v.uid, method, params);
	}

	private void publish(String topic, String method, Object... params) throws Exception {
		JSONArray arr = new JSONArray();
		for (Object p : params)
			arr.put(p);
		client.publish(topic, new JSONObject().put("method", method).put("params", arr).toString().getBytes("UTF-8"), 1, false);
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "";
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.err.println("stub chat server lost its broker connection: " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
