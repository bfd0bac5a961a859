/*
 * Checks that an agent's message reaches a visitor who has no chat open through the IM connection,
 * reported as an unread notification with a null chat session id. Each test first chats once and
 * stops, so the agent side knows the visitor, then waits until the IM path delivers. The IM path
 * must go quiet after logout or destroy.
 */
package cn.xiaoneng.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The IM connection: an agent's message to a visitor with no chat open. */
public class IMServiceTest extends SdkTestBase {

	@Test
	public void visitorWithoutAChatHearsTheAgentThroughIMUntilLogout() throws Exception {
		initSdk();
		assertEquals(0, sdk.login("user7", "小七", 1));
		chatOnceAndStop();
		// Logging in again after the chat keeps the same visitor, so the IM connection serves that
		// user.
		assertEquals(0, sdk.login("user7", "小七", 1));
		hearThroughIM();
		assertEquals(0, sdk.logout());
		notHeardWithinASecond();// to user7, the last visitor of SETTINGID
	}

	@Test
	public void visitorWhoNeverLoggedInHearsTheAgentThroughIM() throws Exception {
		initSdk();
		chatOnceAndStop();
		sdk.destroy();
		newProcess();
		initSdk();
		hearThroughIM();
		assertEquals(0, sdk.destroy());// no chat is open: the IM connection closes all the same
		notHeardWithinASecond();
	}

	/**
	 * After a second of idling, no unread notification may come from a new agent message.
	 */
	private void notHeardWithinASecond() throws Exception {
		events.all.clear();
		assertEquals(200, console("text", "text", "还在吗"));
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertFalse(events.all.toString(), events.has("onNotifyUnreadMessage"));
	}

	/**
	 * Opens one chat, waits for one agent message and stops it, waiting for the end command so the
	 * chat is fully closed.
	 */
	private void chatOnceAndStop() throws Exception {
		String chatid = sdk.startChatBySettingid(SETTINGID, "售前", null, null, null);
		waitForEvent("onUserJoinChat|" + SETTINGID + "|" + chatid);
		assertEquals(200, console("text", "text", "在吗"));
		waitFor("agent message", () -> !events.shown.isEmpty());
		sdk.stopChatBySession(chatid);
		waitForRecord("command", r -> "remoteEndConnection".equals(r.optString("method")));
	}

	private void hearThroughIM() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// The console resends the message every 200 ms, for up to 15 s, because earlier messages
		// can be lost before the IM connection subscribes.
		while (!events.has("onNotifyUnreadMessage|" + SETTINGID + "|null|小爱|稍后回复您|") && System.currentTimeMillis() < end) {
			console("text", "text", "稍后回复您");// until the IM connection has subscribed
			Thread.sleep(200);
			idle();
		}
		// Repeats the check so that a timeout fails with the events heard.
		waitForEvent("onNotifyUnreadMessage|" + SETTINGID + "|null|小爱|稍后回复您|");
	}
}
