/*
 * Drives the visitor SDK end to end against the loopback stub servers and checks both sides: what
 * the SDK shows through the event recorder, and what the stub wrote into its records array. Each
 * test opens a chat with startChat, calls one SDK service, then polls until a matching event or
 * record appears. Records are the stub's JSON objects tagged with a "kind" such as command,
 * upload, leavemsg, statistic or goods. Because the stub keeps its records across tests, the
 * checks look for a matching entry or count how many entries grew, rather than expecting exact
 * totals.
 */
package cn.xiaoneng.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.coreapi.FileMessageBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.utils.XNCoreUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Uploads, leave messages, statistics, goods info and link cards. */
public class ServicesTest extends SdkTestBase {

	/**
	 * Waits for a shown message of this type with sendstatus 2, then for the stub's
	 * remoteSendMessage record whose XML (params[3]) carries that msgid, so the caller gets a
	 * message the server really received.
	 */
	private BaseMessage delivered(int msgtype) {
		// A one-slot array, because the lambda cannot assign a local variable; the assignment
		// inside the comparison is never null, so the check only stores the match.
		BaseMessage[] found = new BaseMessage[1];
		waitFor("delivered message of type " + msgtype, () -> {
			for (BaseMessage m : events.shown)
				if (m.msgtype == msgtype && m.sendstatus == 2)
					return (found[0] = m) != null;
			return false;
		});
		waitForRecord("command", r -> "remoteSendMessage".equals(r.optString("method"))
				&& r.optJSONArray("params").optString(3).contains("msgid=\"" + found[0].msgid + "\""));
		return found[0];
	}

	/**
	 * Counts upload records. Splitting the JSON text on the "kind":"upload" marker gives one more
	 * piece than there are markers: 2 uploads give 3 pieces, so the result is 2.
	 */
	private static int uploads() {
		return stub.records().toString().split("\"kind\":\"upload\"").length - 1;
	}

	@Test
	public void picturesVoiceAndFilesAreUploadedAndDelivered() throws Exception {
		String chatid = startChat();
		File dir = Files.createTempDirectory("visitor").toFile();
		File picture = new File(dir, "cat.jpg");
		// Five bytes, so the stub's storeFile reports a size of "5".
		Files.write(picture.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		PictureMessageBody pictureBody = new PictureMessageBody();
		pictureBody.picturelocal = picture.getPath();
		sdk.sendPictureMessage(chatid, pictureBody);
		ChatPictureMsg sentPicture = (ChatPictureMsg) delivered(2);
		// The stub's file URL is base + "files/ID?f=NAME"; the &sw=300&sh=300 suffix is expected
		// to be added on the SDK side.
		assertTrue(sentPicture.picturethumb, sentPicture.picturethumb.startsWith(stub.baseUrl() + "files/") && sentPicture.picturethumb.endsWith("&sw=300&sh=300"));
		assertEquals("5", sentPicture.filesize);

		File voice = amrFile(dir, "say.amr", 150, 0x3C, 32);// mode 7: 32 bytes a frame
		VoiceMessageBody voiceBody = new VoiceMessageBody();
		voiceBody.voicelocal = voice.getPath();
		sdk.sendVoiceMessage(chatid, voiceBody);
		// The stub's amrSeconds skips the 6-byte header and reads mode (0x3C >> 3) & 0x0F = 7,
		// which gives a frame of 1 + 31 = 32 bytes lasting 20 ms. With 150 frames that is 3000 ms,
		// and (3000 + 999) / 1000 rounds it to 3.
		assertEquals(3, ((ChatVoiceMsg) delivered(6)).voicelength);
		assertTrue(findRecord("upload", r -> "uploadaudio".equals(r.optString("action"))) != null);

		// The '<', '&' and '>' characters and the non-ASCII name check that the name survives XML
		// escaping, multipart upload and URL encoding.
		File doc = new File(dir, "报价单<A&B>.txt");
		Files.write(doc.toPath(), "价格".getBytes("UTF-8"));
		FileMessageBody fileBody = new FileMessageBody();
		fileBody.filelocal = doc.getPath();
		sdk.sendFileMessage(chatid, fileBody);
		ChatFileMsg sentFile = (ChatFileMsg) delivered(4);
		assertEquals("报价单<A&B>.txt", sentFile.filename);
		String xml = findRecord("command", r -> r.optJSONArray("params").optString(3).contains("msgid=\"" + sentFile.msgid + "\""))
				.getJSONArray("params").getString(3);
		// The oldfile attribute is read back out of the sent XML, so the name must round-trip
		// exactly.
		assertEquals(sentFile.filename, XNCoreUtils.pullFromXMLToMapFU("msg", xml, "msg").get("oldfile"));

		int before = uploads();
		// Clearing the shown list makes delivered() find the resent message instead of the first
		// one.
		events.shown.clear();
		sdk.sendFileMessage(chatid, fileBody);
		assertEquals(sentFile.fileurl, ((ChatFileMsg) delivered(4)).fileurl);
		// No new upload record is expected: the resend has to reuse the earlier file URL.
		assertEquals(before, uploads());
	}

	@Test
	public void emptyFileFailsWithoutUpload() throws Exception {
		String chatid = startChat();
		File empty = new File(Files.createTempDirectory("visitor").toFile(), "empty.png");
		Files.write(empty.toPath(), new byte[0]);
		PictureMessageBody body = new PictureMessageBody();
		body.picturelocal = empty.getPath();
		sdk.sendPictureMessage(chatid, body);
		// The stub answers an empty multipart file with 400; the last shown message is expected to
		// end in sendstatus 3.
		waitFor("failed picture", () -> !events.shown.isEmpty() && events.shown.get(events.shown.size() - 1).sendstatus == 3);
	}

	@Test
	public void leaveMessageIsStoredOrRefused() throws Exception {
		String chatid = startChat();
		LeaveMessageBody leave = new LeaveMessageBody();
		leave.leavename = "王五";
		leave.phonenumber = "13800000000";
		leave.email = "w@example.com";
		leave.leavetext = "请回电 & 谢谢";
		sdk.sendLeaveMessage(chatid, leave);
		waitForEvent("onLeaveMsgResult|1");
		JSONObject stored = findRecord("leavemsg", r -> "请回电 & 谢谢".equals(r.optString("msg_content")));
		assertEquals("王五", stored.getString("msg_name"));
		assertEquals("kf_9979_ISME9754_T2D_alice", stored.getString("destuid"));
		// A blank text makes the stub's queryservice.php answer 400, which the SDK is expected to
		// report as result 0.
		leave.leavetext = " ";
		sdk.sendLeaveMessage(chatid, leave);
		waitForEvent("onLeaveMsgResult|0");
	}

	@Test
	public void statisticCarriesActionAndSession() {
		String chatid = startChat();
		sdk.sendStatisticalData(chatid, 7);
		JSONObject r = waitForRecord("statistic", s -> "7".equals(s.optString("action")));
		assertEquals(SETTINGID, r.optString("settingid"));
		// The stub names sessions "s" followed by a counter.
		assertTrue(r.optString("chatsession").startsWith("s"));
	}

	@Test
	public void goodsInfoIsFetchedCachedAndRetried() throws Exception {
		String chatid = startChat();
		String url = SystemMessageBody.createProductURLByID(SETTINGID, "item1001", "");
		sdk.getGoodsInfo(chatid, url, true, true);
		waitForEvent("onGotGoodsInfo|" + chatid);
		assertEquals("保温杯", new JSONObject(events.goodsinfo).getString("goods_name"));
		events.all.clear();
		sdk.getGoodsInfo(chatid, SystemMessageBody.createProductURLByID(SETTINGID, "item1002", ""), false, false);
		// This is asserted right away, without waiting for an event, so it still sees the goods
		// info from item1001.
		assertEquals("保温杯", new JSONObject(events.goodsinfo).getString("goods_name"));

		// Splitting gives one more piece than there are mentions of item404. Requiring more than
		// asked + 1 pieces means at least two new mentions: the first request and one retry.
		int asked = stub.records().toString().split("item404").length;
		sdk.getGoodsInfo(chatid, SystemMessageBody.createProductURLByID(SETTINGID, "item404", ""), true, true);
		waitForEvent("onGotGoodsInfo|null|null");
		waitFor("a retry", () -> stub.records().toString().split("item404").length > asked + 1);
	}

	@Test
	public void agentLinkBecomesACardWhenCardsAreShown() throws Exception {
		startChat();
		sdk.setShowCard(true);
		// The stub serves /pages/ from its data folder, and its getwebinfo.php pulls the card's
		// title, meta description and og:image from that page.
		String link = stub.baseUrl() + "pages/item.html?a=1&b=2";
		// The posted text lands in the stub console's text action, which escapes the link's '&'
		// into the agent message XML.
		assertEquals(200, console("text", "text", "看看这个 " + link));
		waitFor("card", () -> !events.shown.isEmpty());
		ChatTextMsg card = (ChatTextMsg) events.shown.get(0);
		assertTrue(card.isCard);
		assertEquals(link, card.cUrl);
		assertEquals("保温杯 item1001", card.cardTitle);
		assertEquals("不锈钢保温杯，保温12小时", card.description);
		assertEquals("/pages/cup.png", card.imageurl);
		sdk.setShowCard(false);
		assertEquals(200, console("text", "text", "纯文本 " + link));
		waitFor("plain text", () -> events.shown.size() > 1);
		assertTrue(!((ChatTextMsg) events.shown.get(1)).isCard);
		assertNull(((ChatTextMsg) events.shown.get(1)).cardTitle);
	}
}
