/*
 * Runs one chat end to end as a JUnit test under Robolectric. It fakes a connected Wi-Fi network,
 * points the SDK at the stub base, then calls init, login and startChatBySettingid in that order.
 * The SDK delivers its callbacks on the main looper, so the test thread pumps that looper with
 * runMainLooperUntil. It pumps first until the Listener sees an agent join, then, after sending
 * one text, until an agent message arrives. The two volatile flags are the only state the Listener
 * shares with the waiting loop, and destroy ends the chat.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.xiaoneng.chatcore.IXNSDKCore;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.coreapi.XNSDKCoreListener;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What an app writes to chat with an agent group, run under Robolectric as the Android host, against the stub
 * servers at -Dstub.base (default http://127.0.0.1:8765/). It waits for the agent's answer from the console.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

	/**
	 * Used both by startChatBySettingid and by the printed console command, so the agent's answer
	 * reaches this same group.
	 */
	static final String SETTINGID = "kf_9979_1001";
	/**
	 * Written only by Listener callbacks and read by the polling lambdas; volatile so each check
	 * sees the latest write.
	 */
	volatile boolean joined, answered;

	@Test
	public void chat() throws Exception {
		// The host's part: a connected Wi-Fi network.
		Context context = RuntimeEnvironment.getApplication();
		// A NetworkInfo that reports connected Wi-Fi, marked available.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Written through reflection so that getTypeName() also reports WIFI, not only the type
		// constant.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		// Installs it as the active network on the shadowed ConnectivityManager, so the SDK's
		// connectivity checks see a usable network.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

		// The app's part.
		String base = System.getProperty("stub.base", "http://127.0.0.1:8765/");
		IXNSDKCore sdk = XNChatSDK.getInstance();
		// Set before init and login, ahead of any server lookup the SDK makes.
		sdk.setFlashServerURLfromWeb(base);
		// Registered before any call that can report back through the listener.
		sdk.addListener(new Listener());
		System.out.println("init: " + sdk.init(context, "kf_9979", "example-appkey", 0, 0));
		System.out.println("login: " + sdk.login("demo_user", "演示用户", 1));
		// The returned chat id names this session for sendTextMessage below.
		String chatid = sdk.startChatBySettingid(SETTINGID, "售前", null, null, null);
		System.out.println("chat session: " + chatid);
		// Waits up to 30000 ms (30 s) for onUserJoinChat to set joined; the text is sent only
		// after an agent has joined.
		runMainLooperUntil(() -> joined, 30000);
		TextMessageBody text = new TextMessageBody();
		text.textmsg = "你好，我想咨询一下保温杯";
		sdk.sendTextMessage(chatid, text);
		// Tells the person running the test how to post the agent's reply to the stub console; the
		// settingid parameter must equal SETTINGID or the answer goes to another group.
		System.out.println("\n>>> Answer as the agent, within five minutes:\n    curl -X POST '" + base + "console/text?settingid=" + SETTINGID + "&text=hello'\n");
		// 300000 ms is the five minutes the printed prompt promises.
		runMainLooperUntil(() -> answered, 300000);
		// Reached only when both waits succeed, because a timeout throws first and skips destroy.
		sdk.destroy();
	}

	// The host's part: the SDK's callbacks run on the main looper.
	static void runMainLooperUntil(java.util.function.BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		// Polls until done is true or timeoutMillis passes. Each round runs everything queued on
		// the main looper, where the SDK's callbacks and timer posts land, then sleeps 50 ms;
		// 30000 ms therefore allows roughly 600 rounds.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a flag set during the last round counts as success
		// rather than a timeout.
		if (!done.getAsBoolean())
			throw new IllegalStateException("timed out");
	}

	/**
	 * An inner, non-static class so its callbacks can set the enclosing test's flags; most
	 * callbacks only print.
	 */
	class Listener implements XNSDKCoreListener {
		public void onInitResult(String settingId, int succlevel) { System.out.println("onInitResult " + settingId + " " + succlevel); }
		public void onStartChatResult(String settingId, int succlevel) { System.out.println("onStartChatResult " + settingId + " " + succlevel); }
		public void onLeaveMsgResult(int succlevel) { System.out.println("onLeaveMsgResult " + succlevel); }
		public void onConnectResult(String settingId, int connecttype, int succlevel, int connectstatus) { System.out.println("onConnectResult " + settingId + " " + succlevel); }
		public void onUserJoinChat(String settingId, String chatid, ChatBaseUser kfinfo, boolean issponor) {
			System.out.println("onUserJoinChat " + kfinfo.uname + " (" + kfinfo.uid + ")");
			joined = true;
		}
		public void onUserLeaveChat(String settingId, String chatid, ChatBaseUser kfinfo) { System.out.println("onUserLeaveChat " + kfinfo.uname); }
		public void onUserInfoChanged(String settingId, String chatid, ChatBaseUser kfinfo) { System.out.println("onUserInfoChanged " + kfinfo.uname); }
		public void onChatSceneChanged(String settingId, ChatScene scene) { System.out.println("onChatSceneChanged session " + scene.sessionid); }
		public void onInvitedEvaluate(String settingId, String chatid) { System.out.println("onInvitedEvaluate"); }
		public void onUserInputing(String settingId, String chatid) { System.out.println("onUserInputing: the agent is typing"); }
		public void onChatShowMessage(String settingId, List<BaseMessage> messages, BaseMessage last, int unreadcount) {
			// A null last message leaves nothing new to print or judge.
			if (last == null)
				return;
			System.out.println("onChatShowMessage " + (last.isSelfMsg ? "me" : last.uname) + ": " + last.textmsg + " (status " + last.sendstatus + ")");
			// The visitor's own text also comes back through this callback, so only a message not
			// marked isSelfMsg counts as the agent's answer.
			if (!last.isSelfMsg)
				answered = true;
		}
		public void onNotifyUnreadMessage(String settingId, String chatid, String title, String content, int unreadcount) { System.out.println("onNotifyUnreadMessage " + title + ": " + content + " (" + unreadcount + " unread)"); }
		public void onNotifyDeviceType(String settingId, String chatid, String devicetype, String devicename, int connectstatus) { System.out.println("onNotifyDeviceType " + devicename); }
		public void onGotGoodsInfo(String settingId, String goodsinfo) { System.out.println("onGotGoodsInfo " + goodsinfo); }
		public void onChatSessionNum(int totalsessionnum) { System.out.println("onChatSessionNum " + totalsessionnum); }
		public void onError(int errcode) { System.out.println("onError " + errcode); }
	}
}
