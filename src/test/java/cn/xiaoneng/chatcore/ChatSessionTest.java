/*
 * Drives the SDK against the stub servers as both sides of a chat: the visitor through sdk calls
 * and the agent through console(). Each test then checks what the listener heard (events.all
 * strings, shown messages, shown lists) and what the SDK sent to the stub (its "command" and
 * "trail" records). The work is asynchronous, so every check that follows an action polls through
 * the waitFor helpers rather than asserting at once.
 */
package cn.xiaoneng.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.utils.TransferActionData;
import cn.xiaoneng.utils.XNCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A chat with an agent group over the stub's chat server. */
public class ChatSessionTest extends SdkTestBase {

	private static final String ALICE = "kf_9979_ISME9754_T2D_alice";

	/**
	 * Waits for the newest command record with this method whose params, each followed by "|",
	 * contain the text: params [a, b] become "a|b|", so the text may lie inside any one param.
	 */
	private JSONObject sentCommand(String method, String contains) {
		return waitForRecord("command", r -> {
			StringBuilder params = new StringBuilder();
			for (int i = 0; i < r.optJSONArray("params").length(); i++)
				params.append(r.optJSONArray("params").optString(i)).append('|');
			return method.equals(r.optString("method")) && params.toString().contains(contains);
		});
	}

	/**
	 * Polls the shown messages for this msgid at this sendstatus; the one-slot array carries the
	 * match out of the lambda, and the assignment inside the return both stores it and yields
	 * true.
	 */
	private BaseMessage shownWith(String msgid, int sendstatus) {
		BaseMessage[] found = new BaseMessage[1];
		waitFor("message " + msgid + " with status " + sendstatus, () -> {
			for (BaseMessage m : events.shown)
				if (m.msgid.equals(msgid) && m.sendstatus == sendstatus)
					return (found[0] = m) != null;
			return false;
		});
		return found[0];
	}

	private void sendText(String chatid, String text) {
		TextMessageBody body = new TextMessageBody();
		body.textmsg = text;
		sdk.sendTextMessage(chatid, body);
	}

	@Test
	public void startChatConnectsAndSavesTheChat() throws Exception {
		// Before init, a start returns the marker string instead of a chat session id.
		assertEquals("initsdkfailed", sdk.startChatBySettingid(SETTINGID, "售前", null, null, null));
		String chatid = startChat();
		for (String e : new String[] { "onInitResult|" + SETTINGID + "|1", "onStartChatResult|" + SETTINGID + "|1",
				"onConnectResult|" + SETTINGID + "|1|1|1", "onChatSceneChanged|" + SETTINGID, "onChatSessionNum|1" })
			assertTrue(e + " in " + events.all, events.has(e));
		assertEquals(ALICE, events.lastUser.uid);
		assertEquals(SETTINGID, events.lastScene.productinfo.getString("settingid"));
		// The saved session info is a JSON string kept per settingid.
		JSONObject saved = new JSONObject(GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo().get(SETTINGID));
		assertEquals(chatid, saved.getString("chatsessionid"));
		// A second start with the same settingid returns the chat already open rather than a new
		// one.
		assertEquals(chatid, sdk.startChatBySettingid(SETTINGID, "售前", null, null, null));
		// A blank settingid is refused both by the return value and by onError 602.
		assertEquals("settingiderror", sdk.startChatBySettingid(" ", null, null, null, null));
		assertTrue(events.has("onError|602"));
	}

	@Test
	public void groupWithoutAgentsFailsToStart() {
		initSdk();
		sdk.startChatBySettingid("kf_9979_9999", "无人", null, null, null);
		waitForEvent("onStartChatResult|kf_9979_9999|0");
		// The start result 0 comes with no connect result for that settingid.
		assertTrue(!events.has("onConnectResult|kf_9979_9999"));
	}

	@Test
	public void textReachesTheAgentIsAckedAndStored() throws Exception {
		String chatid = startChat();
		// The markup characters must reach the server XML-escaped while the shown message keeps
		// the original text.
		sendText(chatid, "你好 <b>&");
		JSONObject command = sentCommand("remoteSendMessage", "你好 &lt;b&gt;&amp;");
		String xml = command.getJSONArray("params").getString(3);
		// Cuts the msgid attribute out of the command's XML: ...msgid="m1"... gives m1.
		String msgid = xml.replaceAll(".*msgid=\"([^\"]*)\".*", "$1");
		assertEquals("你好 <b>&", shownWith(msgid, 2).textmsg);
		waitFor("stored text", () -> {
			List<BaseMessage> stored = GlobalParam.getInstance().readOrWriteDb.selectMsg(SETTINGID);
			// The newest stored message must be this one and must carry the same status 2 as the
			// shown copy.
			return stored != null && stored.get(stored.size() - 1).msgid.equals(msgid) && stored.get(stored.size() - 1).sendstatus == 2;
		});
	}

	@Test
	public void agentMessagesArriveAndCountAsUnreadWhileTheWindowIsClosed() throws Exception {
		String chatid = startChat();
		File dir = Files.createTempDirectory("agent").toFile();
		File picture = new File(dir, "photo.png");
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		File doc = new File(dir, "manual.pdf");
		Files.write(doc.toPath(), "%PDF-1.4 manual".getBytes());
		// 100 frames of 20 ms make 2000 ms, which the assertion on voicelength below expects as 2.
		File voice = amrFile(dir, "hello.amr", 100, 0x0C, 13);// mode 1: 13 bytes a frame
		assertEquals(200, console("text", "text", "欢迎光临 & <好>"));
		assertEquals(200, console("picture", "path", picture.getPath()));
		assertEquals(200, console("file", "path", doc.getPath()));
		assertEquals(200, console("voice", "path", voice.getPath()));
		assertEquals(200, console("evaluation", "score", "5", "solve", "1", "proposal", "很好"));
		// The five messages are shown in the order the console sent them, which the index-based
		// checks below rely on.
		waitFor("five agent messages", () -> events.shown.size() >= 5);
		assertEquals("欢迎光临 & <好>", events.shown.get(0).textmsg);
		assertTrue(((ChatPictureMsg) events.shown.get(1)).picturethumb.startsWith(stub.baseUrl() + "files/"));
		assertEquals("manual.pdf", ((ChatFileMsg) events.shown.get(2)).filename);
		assertTrue(((ChatFileMsg) events.shown.get(2)).fileurl.startsWith(stub.baseUrl() + "files/"));
		assertEquals(2, ((ChatVoiceMsg) events.shown.get(3)).voicelength);
		ChatSystemMsg evaluation = (ChatSystemMsg) events.shown.get(4);
		assertEquals(511, evaluation.msgsubtype);
		// The display text is built from the score, the solve flag and the proposal that the
		// console sent.
		assertEquals("评价结果：非常满意;已解决;\n建议：很好", evaluation.creatSystemMsg2UI());
		// With the window closed, each agent message raises the unread count by one (1 for the
		// text, 2 for the picture, whose content becomes a label), up to 5 for the evaluation.
		assertTrue(events.all.toString(), events.has("onNotifyUnreadMessage|" + SETTINGID + "|" + chatid + "|小爱|欢迎光临 & <好>|1"));
		assertTrue(events.has("onNotifyUnreadMessage|" + SETTINGID + "|" + chatid + "|小爱|图片消息|2"));
		// The last event heard must end with the fifth unread count.
		assertTrue(events.has("onNotifyUnreadMessage|" + SETTINGID + "|" + chatid + "|小爱|") && events.all.get(events.all.size() - 1).endsWith("|5"));
		// After status 1, a new agent message is shown but raises no unread notification.
		sdk.setChatWindowStatus(chatid, 1);
		assertEquals(200, console("text", "text", "窗口已打开"));
		waitFor("sixth message", () -> events.shown.size() >= 6);
		assertTrue(!events.has("onNotifyUnreadMessage|" + SETTINGID + "|" + chatid + "|小爱|窗口已打开"));
	}

	@Test
	public void failedMessageIsSentAgainWithItsOwnMsgid() throws Exception {
		String chatid = startChat();
		File picture = new File(Files.createTempDirectory("visitor").toFile(), "later.png");
		PictureMessageBody body = new PictureMessageBody();
		body.picturelocal = picture.getPath();
		sdk.sendPictureMessage(chatid, body);
		// The picture file does not exist yet, so the send fails and the shown message reaches
		// status 3.
		waitFor("failed picture", () -> !events.shown.isEmpty() && events.shown.get(events.shown.size() - 1).sendstatus == 3);
		BaseMessage failed = events.shown.get(events.shown.size() - 1);
		Files.write(picture.toPath(), new byte[] { 1, 2, 3, 4 });
		// With the file now written, the resend must go out under the failed message's own msgid
		// and reach status 2.
		sdk.reSendMessage(chatid, failed);
		sentCommand("remoteSendMessage", failed.msgid);
		shownWith(failed.msgid, 2);
	}

	@Test
	public void systemMessagesReachTheServerInTheirCommands() throws Exception {
		String chatid = startChat();
		SystemMessageBody evaluation = new SystemMessageBody();
		// Score 4 must appear in the command with its text, and solvestatus 0 as unresolved.
		evaluation.msgsubtype = 53;
		evaluation.score = 4;
		evaluation.solvestatus = 0;
		evaluation.proposal = "快一点 \"好\" <b>&\\";
		sdk.sendSystemMessage(chatid, evaluation);
		String xml = sentCommand("remoteSendMessage", "<msgtype>3</msgtype>").getJSONArray("params").getString(3);
		assertTrue(xml, xml.contains("\"value\":\"4\",\"text\":\"满意\"") && xml.contains("未解决") && xml.contains("快一点"));
		// The proposal with quotes, markup and a backslash must survive the XML and the JSON
		// inside it: the evaluate array's third entry gives it back unchanged.
		JSONArray evaluate = new JSONArray(XNCoreUtils.pullFromXMLToMapFU("msg", xml, "msg").get("evaluate"));
		assertEquals(evaluation.proposal, evaluate.getJSONObject(2).getString("value"));
		SystemMessageBody startpage = new SystemMessageBody();
		startpage.msgsubtype = 58;
		// The title is given with an entity, and the command must carry it decoded, as "A & B".
		startpage.parentpagetitle = "A &amp; B";
		startpage.parentpageurl = "http://shop.example/a";
		sdk.sendSystemMessage(chatid, startpage);
		sentCommand("remoteSendMessage", "<parentpagetitle>A & B</parentpagetitle>");
		SystemMessageBody product = new SystemMessageBody();
		product.msgsubtype = 55;
		product.goodShowType = 1;
		product.goodsid = "item1001";
		sdk.sendSystemMessage(chatid, product);
		// The product URL starts with the manage server, baseUrl plus "manage/"; the SDK adds
		// "/goodsinfo/...", which makes the double slash.
		sentCommand("remoteSendMessage", "<productInfoURL>" + stub.baseUrl() + "manage//goodsinfo/api.php?siteid=" + SITEID + "&itemid=item1001");
		SystemMessageBody erp = new SystemMessageBody();
		erp.msgsubtype = 57;
		erp.erp = "order=42";
		sdk.sendSystemMessage(chatid, erp);
		// The SDK appends "|lang=zh-CN" to the given erp string.
		sentCommand("remoteSendMessage", "<param>order=42|lang=zh-CN</param>");
		SystemMessageBody usermanage = new SystemMessageBody();
		usermanage.msgsubtype = 513;
		usermanage.usermanagerAction = 3;
		sdk.sendSystemMessage(chatid, usermanage);
		sentCommand("remoteRequestUserManager", SETTINGID);
		SystemMessageBody request = new SystemMessageBody();
		request.msgsubtype = 51;
		sdk.sendSystemMessage(chatid, request);
		sentCommand("remoteRequestEvalute", GlobalParam.getInstance()._uid);
		// The transfer session is handed over first, so the invitation sent below carries its
		// session id into remoteTransferAction.
		TransferActionData transfer = new TransferActionData();
		transfer.sessionid = "transfer-session-7";
		sdk.onTransferSessionToTChat(transfer);
		SystemMessageBody invitation = new SystemMessageBody();
		invitation.msgsubtype = 56;
		invitation.invitation_srcUid = ALICE;
		invitation.invitation_action = 1;
		sdk.sendSystemMessage(chatid, invitation);
		sentCommand("remoteTransferAction", "transfer-session-7");
	}

	@Test
	public void agentEventsFromTheConsoleReachTheListener() throws Exception {
		String chatid = startChat();
		assertEquals(200, console("typing"));
		waitForEvent("onUserInputing|" + SETTINGID + "|" + chatid);
		assertEquals(200, console("invite"));
		waitForEvent("onInvitedEvaluate|" + SETTINGID + "|" + chatid);
		assertEquals(200, console("info", "externalname", "爱丽丝"));
		waitForEvent("onUserInfoChanged|" + SETTINGID + "|" + chatid + "|爱丽丝");
		assertEquals(1, events.lastUser.status);// the change named no status: the agent stays online
		assertEquals(200, console("scene", "json", "{\"enableevaluation\":0,\"score\":3,\"productinfo\":{\"goods\":\"item1002\"}}"));
		waitFor("scene score 3", () -> events.lastScene != null && events.lastScene.score == 3);
		// Clearing the events lets the wait below see only the scene change caused by the next
		// console call.
		events.all.clear();
		assertEquals(200, console("scene", "json", "{\"score\":4}"));// no productinfo: the last one stays
		waitForEvent("onChatSceneChanged|" + SETTINGID);
		assertEquals("item1002", events.lastScene.productinfo.getString("goods"));
		assertEquals(200, console("device", "devicetype", "2", "devicename", "Pixel"));
		// The event carries the console's device type and name, followed by a status of 1.
		waitForEvent("onNotifyDeviceType|" + SETTINGID + "|" + chatid + "|2|Pixel|1");
		assertEquals(200, console("leave"));
		waitForEvent("onUserLeaveChat|" + SETTINGID + "|" + chatid + "|" + ALICE);
	}

	@Test
	public void visitorTypingReachesTheConsole() {
		String chatid = startChat();
		sdk.notifyUserInputing(chatid);
		sentCommand("remoteNotifyUserInputing", GlobalParam.getInstance()._uid);
	}

	@Test
	public void predictedTextGoesToTheCurrentChat() {
		startChat();
		sdk.sendPredictMessage("我想问一下");
		sentCommand("remotePredictMessage", "我想问一下");
	}

	@Test
	public void selectMsgBySetNumShowsTheLastStoredMessages() {
		String chatid = startChat();
		for (String text : new String[] { "一", "二", "三" }) {
			sendText(chatid, text);
			// Each text waits for its command before the next is sent, so the stored order is
			// fixed; ">" and "</msg>" make the text match as the whole body of its msg element.
			sentCommand("remoteSendMessage", ">" + text + "</msg>");
		}
		waitFor("three stored", () -> {
			List<BaseMessage> stored = GlobalParam.getInstance().readOrWriteDb.selectMsg(SETTINGID);
			return stored != null && stored.size() == 3;
		});
		// Asks for the last two stored messages, oldest first: stored 一, 二, 三 are shown as 二, 三.
		sdk.selectMsgBySetNum(chatid, 2);
		waitFor("list shown", () -> !events.shownLists.isEmpty());
		List<BaseMessage> shown = events.shownLists.get(events.shownLists.size() - 1);
		assertEquals(2, shown.size());
		assertEquals("二", shown.get(0).textmsg);
		assertEquals("三", shown.get(1).textmsg);
	}

	@Test
	public void chatWindowShowsStoredMessagesAndSleepingSessionWakesUp() throws Exception {
		String first = startChat();
		sendText(first, "上次的消息");
		sentCommand("remoteSendMessage", "上次的消息");
		waitFor("stored", () -> GlobalParam.getInstance().readOrWriteDb.selectMsg(SETTINGID) != null);
		assertEquals(200, console("leave"));// an agent who left is not announced when the window opens
		waitForEvent("onUserLeaveChat|" + SETTINGID + "|" + first);
		events.all.clear();
		sdk.setChatWindowStatus(first, 1);
		// Opening the window shows the stored list with no single message and an unread count of
		// 0.
		waitForEvent("onChatShowMessage|" + SETTINGID + "|null|0");
		assertFalse(events.all.toString(), events.has("onUserJoinChat"));
		sdk.stopChatBySession(first);
		events.all.clear();
		String chatid = sdk.startChatBySettingid(SETTINGID, "售前", null, null, null);
		// After a stop, a new start yields a new chat that the agent joins again.
		waitForEvent("onUserJoinChat|" + SETTINGID + "|" + chatid);
		events.all.clear();
		sdk.setChatWindowStatus(chatid, 1);
		waitForEvent("onUserJoinChat|" + SETTINGID + "|" + chatid + "|" + ALICE);
		waitFor("stored list shown", () -> !events.shownLists.isEmpty());
		// The new chat's window shows the last chat's stored message as the newest entry of its
		// list.
		assertEquals("上次的消息", events.shownLists.get(0).get(events.shownLists.get(0).size() - 1).textmsg);
		GlobalParam.getInstance().timeInMinuteBySet = 300;
		sdk.setChatWindowStatus(chatid, 3);
		// The number of pieces split around "roomConnect" is one more than its occurrences, so a
		// later, larger count proves a new room connection.
		int roomConnects = stub.records().toString().split("\"roomConnect\"").length;
		long idleUntil = System.currentTimeMillis() + 2000;// past the 300 ms, the next tick closes the connection
		while (System.currentTimeMillis() < idleUntil) {
			idle();
			Thread.sleep(20);
		}
		GlobalParam.getInstance().timeInMinuteBySet = 600000;// awake again, it stays so
		sdk.setChatWindowStatus(chatid, 3);
		// The sleeping chat keeps its id, and the start triggers a fresh room connection instead
		// of opening a new chat.
		assertEquals(chatid, sdk.startChatBySettingid(SETTINGID, "售前", null, null, null));
		waitFor("woken", () -> stub.records().toString().split("\"roomConnect\"").length > roomConnects);
	}

	@Test
	public void stoppingChatsTellsTheServerAndForgetsThem() throws Exception {
		String chatid = startChat();
		String uid = GlobalParam.getInstance()._uid;
		String other = sdk.startChatBySettingid("kf_9979_1002", "售后", null, null, null);
		waitForEvent("onUserJoinChat|kf_9979_1002|" + other);
		// Both chats count at once, so two sessions can be open for different settingids.
		assertTrue(events.has("onChatSessionNum|2"));
		sdk.stopChatBySession(chatid);
		// The stop must name both the stopped settingid and the visitor's uid in its
		// remoteEndConnection command.
		waitForRecord("command", r -> "remoteEndConnection".equals(r.optString("method")) && SETTINGID.equals(r.optString("settingid")) && uid.equals(r.optString("uid")));
		assertEquals("onChatSessionNum|1", events.all.get(events.all.size() - 1));
		// Stopping also removes the saved session info for that settingid.
		assertEquals(null, GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo().get(SETTINGID));
		sdk.destroyAllChatSession();
		waitForRecord("command", r -> "remoteEndConnection".equals(r.optString("method")) && "kf_9979_1002".equals(r.optString("settingid")));
		assertTrue(events.has("onChatSessionNum|0"));
		// Once every chat is destroyed, the saved session map itself reads back as null.
		assertEquals(null, GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo());
	}

	@Test
	public void restoredProcessGetsItsSettingsAndReusesTheChat() throws Exception {
		String chatid = startChat();
		sdk.setFlashServerURLfromWeb(stub.baseUrl());
		sdk.setIsSingle(1);
		sdk.setReceiveUnReadMsgTime(5);
		// The settings and the chat are saved before newProcess drops the singletons, and the
		// stored data stays on disk.
		newProcess();
		// The restore map holds a "basicinfo" entry plus one entry per saved settingid.
		Map<String, Map<String, Object>> restored = sdk.isNeedToReInit(context);
		assertNotNull(restored);
		Map<String, Object> basic = restored.get("basicinfo");
		assertEquals(stub.baseUrl(), basic.get("flashserverurlfromweb"));
		assertEquals(1, basic.get("issingle"));
		// The unread time of 5 is stored in milliseconds: 5 × 60000 = 300000.
		assertEquals(300000, basic.get("timeInMinuteBySet"));
		assertEquals(chatid, basic.get("currentChatSessionid"));
		assertEquals(chatid, restored.get(SETTINGID).get("chatsessionid"));
		// The restore call itself sets the flash server address again, before any init.
		assertEquals(stub.baseUrl(), GlobalParam.getInstance()._flashserverfromweb);
		assertEquals(0, sdk.init(context, SITEID, "appkey-test", 0, 0));
		// After init, a start with the saved settingid reuses the restored chat session id.
		assertEquals(chatid, sdk.startChatBySettingid(SETTINGID, "售前", null, null, null));
		waitForEvent("onUserJoinChat|" + SETTINGID + "|" + chatid);
	}
}
