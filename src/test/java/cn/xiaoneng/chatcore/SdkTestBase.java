/*
 * Gives every SDK test a Robolectric host with an active Wi-Fi network, one stub server set shared
 * across tests, and a listener that records each callback. Before each test, newProcess drops the
 * SDK singletons so each test starts as a fresh process; after it, the SDK is destroyed if it was
 * initialized. Asynchronous results are observed by polling: the wait helpers run the main
 * looper's pending tasks, then test a condition against the events heard or the stub's records.
 */
package cn.xiaoneng.chatcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.im.XNIMService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

/** Robolectric host with a Wi-Fi network, the stub servers, and a listener that keeps what it hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected static final String SITEID = "kf_9979";
	protected static final String SETTINGID = "kf_9979_1001";
	/**
	 * Static, so the stub is started once and shared by every test that runs in the JVM.
	 */
	protected static StubServers stub;

	protected Context context;
	protected IXNSDKCore sdk;
	protected final Events events = new Events();

	/** Every callback as "name|arg|arg…", plus the objects some tests look into. */
	public static class Events implements XNSDKCoreListener {
		public final List<String> all = new ArrayList<String>();
		public final List<BaseMessage> shown = new ArrayList<BaseMessage>();
		public final List<List<BaseMessage>> shownLists = new ArrayList<List<BaseMessage>>();
		public ChatBaseUser lastUser;
		public ChatScene lastScene;
		public String goodsinfo;

		void add(Object... parts) {
			StringBuilder sb = new StringBuilder();
			for (Object p : parts)
				sb.append(sb.length() == 0 ? "" : "|").append(p);
			all.add(sb.toString());
		}

		/**
		 * Matches by prefix, so a shorter prefix also covers longer events: "onError|40" matches
		 * "onError|401".
		 */
		public boolean has(String prefix) {
			for (String e : all)
				if (e.startsWith(prefix))
					return true;
			return false;
		}

		public void onInitResult(String s, int r) { add("onInitResult", s, r); }
		public void onStartChatResult(String s, int r) { add("onStartChatResult", s, r); }
		public void onLeaveMsgResult(int r) { add("onLeaveMsgResult", r); }
		public void onConnectResult(String s, int t, int r, int c) { add("onConnectResult", s, t, r, c); }
		public void onUserJoinChat(String s, String c, ChatBaseUser u, boolean sp) { lastUser = u; add("onUserJoinChat", s, c, u.uid); }
		public void onUserLeaveChat(String s, String c, ChatBaseUser u) { lastUser = u; add("onUserLeaveChat", s, c, u.uid); }
		public void onUserInfoChanged(String s, String c, ChatBaseUser u) { lastUser = u; add("onUserInfoChanged", s, c, u.uname); }
		public void onChatSceneChanged(String s, ChatScene scene) { lastScene = scene; add("onChatSceneChanged", s); }
		public void onInvitedEvaluate(String s, String c) { add("onInvitedEvaluate", s, c); }
		public void onUserInputing(String s, String c) { add("onUserInputing", s, c); }
		/**
		 * The shown list is copied so that later changes to the SDK's own list leave the recorded
		 * one alone.
		 */
		public void onChatShowMessage(String s, List<BaseMessage> list, BaseMessage m, int unread) {
			if (m != null)
				shown.add(m);
			if (list != null)
				shownLists.add(new ArrayList<BaseMessage>(list));
			add("onChatShowMessage", s, m == null ? null : m.msgid, unread);
		}
		public void onNotifyUnreadMessage(String s, String c, String title, String content, int unread) { add("onNotifyUnreadMessage", s, c, title, content, unread); }
		public void onNotifyDeviceType(String s, String c, String type, String name, int status) { add("onNotifyDeviceType", s, c, type, name, status); }
		public void onGotGoodsInfo(String s, String info) { goodsinfo = info; add("onGotGoodsInfo", s, info); }
		public void onChatSessionNum(int n) { add("onChatSessionNum", n); }
		public void onError(int code) { add("onError", code); }
	}

	@Before
	public void setUpHost() throws Exception {
		// Starts the stub only for the first test; later tests reuse it.
		if (stub == null) {
			stub = new StubServers(new File("stubs/data"));
			stub.start(0, 0);
		}
		newProcess();
		context = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is made the active one so the SDK sees a network, and its type
		// name is set directly on the field.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	@After
	public void tearDownSdk() {
		// Destroy runs only if init succeeded, and the idle afterwards delivers the tasks it
		// queued.
		if (GlobalParam.getInstance()._initSDK)
			sdk.destroy();
		idle();
	}

	/** What a restarted process has: the SDK's singletons made anew, the app's files kept. */
	protected void newProcess() throws Exception {
		// Nulls only the static fields whose type is the class itself or XNSDKCore, which are the
		// singleton instances; other statics and the app's stored files are kept.
		for (Class<?> c : new Class<?>[] { XNSDKCore.class, GlobalParam.class, XNChatSDK.class, XNIMService.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getType() == XNSDKCore.class)) {
					f.setAccessible(true);
					f.set(null, null);
				}
		// getInstance now builds a fresh SDK, and the listener must be added to it again.
		sdk = XNChatSDK.getInstance();
		sdk.addListener(events);
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper, where handler messages such as HTTP results
		// are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 20 ms for up to 15 s and idles before each check so pending callbacks reach the
	 * listener; a timeout fails with every event heard.
	 */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + "; heard " + events.all);
	}

	protected void waitForEvent(String prefix) {
		waitFor(prefix, () -> events.has(prefix));
	}

	protected static JSONObject findRecord(String kind, Predicate<JSONObject> match) {
		JSONArray records = stub.records();
		// Searches from the newest record back, so the latest match is returned.
		for (int i = records.length() - 1; i >= 0; i--) {
			JSONObject r = records.optJSONObject(i);
			if (kind.equals(r.optString("kind")) && match.test(r))
				return r;
		}
		return null;
	}

	protected JSONObject waitForRecord(String kind, Predicate<JSONObject> match) {
		JSONObject[] found = new JSONObject[1];
		waitFor(kind + " record", () -> (found[0] = findRecord(kind, match)) != null);
		return found[0];
	}

	/** An agent's action at the stub's console: POST console/ACTION with the given query pairs; the HTTP status. */
	protected static int console(String action, String... pairs) throws Exception {
		// Only values are URL-encoded; a trailing key without a value is dropped.
		StringBuilder url = new StringBuilder(stub.baseUrl() + "console/" + action + "?settingid=" + SETTINGID);
		for (int i = 0; i + 1 < pairs.length; i += 2)
			url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setRequestMethod("POST");
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}

	/** An AMR-NB file of `frames` frames of 20 ms, each `size` bytes with frame header `header`. */
	protected static File amrFile(File dir, String name, int frames, int header, int size) throws Exception {
		// The file is the 6-byte header plus frames × size bytes: 100 frames of 13 give 1306. Only
		// each frame's first byte is set and the rest stay zero.
		byte[] amr = new byte[6 + frames * size];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += size)
			amr[i] = (byte) header;
		File file = new File(dir, name);
		java.nio.file.Files.write(file.toPath(), amr);
		return file;
	}

	/** init, then a chat with SETTINGID that the agent has joined; its chat session id. */
	protected String startChat() {
		initSdk();
		String chatid = sdk.startChatBySettingid(SETTINGID, "售前", null, null, null);
		waitFor("agent joined " + chatid, () -> events.has("onUserJoinChat|" + SETTINGID + "|" + chatid));
		return chatid;
	}

	/** init against the stub and wait for its servers ("开启APP" reaches the trail server). */
	protected void initSdk() {
		sdk.setFlashServerURLfromWeb(stub.baseUrl());
		if (sdk.init(context, SITEID, "appkey-test", 0, 0) != 0)
			fail("init failed");
		String uid = GlobalParam.getInstance()._uid;
		// Waits for the opening trail carrying this init's uid, so a record from an earlier test
		// cannot satisfy it.
		waitForRecord("trail", r -> "开启APP".equals(r.optString("ttl")) && uid.equals(r.optString("uid")));
	}
}
