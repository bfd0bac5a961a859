/*
 * Represents a chat voice message and moves it between three forms: the parameter map of an
 * incoming network message (createFromNET), the JSON string kept in local storage (createJson
 * writes it and creatFromDB reads it back), and a copied instance (clone). createFromNET also
 * builds local file paths for the audio and the agent icon from directories in the GlobalParam SDK
 * config map. Every factory catches its own exceptions, logs them through XNLOG and returns null
 * instead of throwing, so callers must check the result for null.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONObject;

public class ChatVoiceMsg extends BaseMessage {

	public String voicename = null;
	public String voicetype = null; // 作为扩展名用
	public String voiceurl = null; // 原始地址
	public String voicemp3 = null; // 转换后的mp3
	/**
	 * Filled by createFromNET as the xn_audio_dir value followed by the last path segment of msgid
	 * and ".amr"; for example, msgid "x/123" gives that directory followed by "123.amr".
	 */
	public String voicelocal = null; // 本地
	/**
	 * Parsed from the "length" parameter, and left at 0 when that parameter is absent or not an
	 * integer.
	 */
	public int voicelength = 0;
	public String filesize = null;
	/**
	 * Within this class it is only read back by creatFromDB and written out by createJson.
	 */
	public boolean morelength = false; // 是否是超长语音

	public ChatVoiceMsg() {
		super();
		this.msgtype = MSG_TYPE_VOICE;
		this.voicename = null;
		this.voicetype = null; // 作为扩展名用
		this.voiceurl = null; // 原始地址
		this.voicemp3 = null; // 转换后的mp3
		this.voicelocal = null; // 本地
		this.voicelength = 0;
		this.filesize = null;
		this.morelength = false; // 是否是超长语音
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		try {
			if (msg == null) {
				return null;
			}
			ChatVoiceMsg chatVoiceMsg = new ChatVoiceMsg();
			chatVoiceMsg.uid = msg.uid;
			chatVoiceMsg.uname = msg.uname;
			chatVoiceMsg.usignature = msg.usignature;
			chatVoiceMsg.sessionid = msg.sessionid;
			chatVoiceMsg.voicename = ((ChatVoiceMsg)msg).voicename;
			chatVoiceMsg.voicetype = ((ChatVoiceMsg)msg).voicetype; // 作为扩展名用
			chatVoiceMsg.voiceurl = ((ChatVoiceMsg)msg).voiceurl; // 原始地址
			chatVoiceMsg.voicemp3 = ((ChatVoiceMsg)msg).voicemp3; // 转换后的mp3
			chatVoiceMsg.voicelocal = ((ChatVoiceMsg)msg).voicelocal; // 本地
			chatVoiceMsg.voicelength = ((ChatVoiceMsg)msg).voicelength;
			chatVoiceMsg.filesize = ((ChatVoiceMsg)msg).filesize;
			return chatVoiceMsg;
		} catch (Exception e) {
			XNLOG.w("Exception ", e.toString());
		}
		return null;
	}

	/**
	 * Returns null when the map is null or empty, when its "type" is not the voice type, or when
	 * any step throws; for example, a missing "type", "sourceurl" or "url" key throws inside the
	 * try and is caught below.
	 */
	public static ChatVoiceMsg createFromNET(String uid,
			JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatVoiceMsg result = new ChatVoiceMsg();
			String strtemp0 = null;
			if (paramsmap == null || paramsmap.size() <= 0) {
				XNLOG.w("createChatTextMessage Failed! paramsmap invalid");
				return null;
			}
			// 校验消息类型是否为语音
			int type = Integer.valueOf(paramsmap.get("type"));
			if (type != MSG_TYPE_VOICE) {
				XNLOG.w("createChatTextMessage Failed! type invalid");
				return null;
			}

			result.uid = uid;
			// 消息基本属性
			result.msgtime = msgtime;
			result.msgtype = type;
			result.msgid = paramsmap.get("msgid");
			if (paramsmap.containsKey("settingid")) {
				result.settingid = paramsmap.get("settingid");
			}
			result.settingname = paramsmap.get("settingname");
			result.sessionid = paramsmap.get("sessionid");

			// A "msg" value that is blank or only whitespace leaves textmsg null, so createJson
			// later writes no textmsg key.
			if (paramsmap.get("msg") != null
					&& paramsmap.get("msg").trim().length() != 0) {
				result.textmsg = paramsmap.get("msg");
			}

			// 解析语音长度和地址
			strtemp0 = paramsmap.get("length");
			// A missing or non-numeric length, such as "12s", falls back to 0 instead of failing
			// the whole message.
			if (strtemp0 == null) {
				result.voicelength = 0;
			} else {
				try {
					result.voicelength = Integer.parseInt(strtemp0);
				} catch (Exception e) {
					result.voicelength = 0;
				}
			}
			// The network URLs arrive with their ampersands XML-encoded, and replacing "&amp;"
			// restores the plain query string; for example, "a?x=1&amp;y=2" becomes "a?x=1&y=2".
			result.voiceurl = paramsmap.get("sourceurl").replace("&amp;", "&"); // 原始地址
			result.voicemp3 = paramsmap.get("url").replace("&amp;", "&"); // 转换后的mp3
			result.voicetype = paramsmap.get("extension");
			result.filesize = paramsmap.get("size");
			
			// The directory string is joined directly to the file name with no separator added
			// here, and only the last segment of msgid is used, so slashes inside msgid add no
			// subdirectories.
			result.voicelocal = GlobalParam.getInstance().getXNSDKconfigs()
					.get("xn_audio_dir")
					+ lastPathSegment(result.msgid) + ".amr"; // 手机本地地址
			XNLOG.i("接收到语音消息", "result.voiceurl=" + result.voiceurl);

			// 解析客服用户的头像、昵称、签名等数据
			if (userinfojson != null) {
				// Display name fallback: externalname first, then nickname, then username, each
				// one tried only while the name so far is null or blank; for example, externalname
				// "" with nickname "agent1" gives "agent1".
				if (userinfojson.has("externalname")) {
					// 代表是企业外部员工名称
					result.uname = userinfojson.getString("externalname");
				}
				if (result.uname == null
						|| result.uname.trim().length() == 0) {
					if (userinfojson.has("nickname")) {
						result.uname = userinfojson.getString("nickname");
					}
				}

				if (result.uname == null
						|| result.uname.trim().length() == 0) {
					if (userinfojson.has("username")) {
						result.uname = userinfojson.getString("username");
					}
				}
				if (userinfojson.has("signature")) {
					result.usignature = userinfojson.getString("signature");
				}
				if (userinfojson.has("usericon")) {
					result.uicon = userinfojson.getString("usericon");
				}
			}
			String uiconlocalname = null;
			// Only the last segment of the icon URL names the local file, so "a/b/icon.png" gives
			// "icon.png". A URL that ends in a separator, or a segment of "." or "..", falls back
			// to the current time in milliseconds plus "_kf_icon", so the name is never empty or a
			// directory reference.
			if (result.uicon != null && result.uicon.trim().length() != 0) {
				uiconlocalname = lastPathSegment(result.uicon);
			}
			if (uiconlocalname == null || uiconlocalname.trim().length() == 0
					|| uiconlocalname.equals(".") || uiconlocalname.equals("..")) {
				uiconlocalname = System.currentTimeMillis() + "_kf_icon";
			}
			result.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs()
					.get("xn_pic_dir")
					+ uiconlocalname;

			return result;
		} catch (Exception e) {
			XNLOG.w("Exception " + e.toString());
		}
		XNLOG.w("createChatTextMessage Failed! Exception");
		return null;
	}

	/**
	 * Takes the text after whichever separator, '/' or '\\', comes last. With neither present,
	 * lastIndexOf gives -1 and the whole string is returned; for example, "a\\b/c" gives "c" and
	 * "c" gives "c". A null name gives null.
	 */
	private static String lastPathSegment(String name) {
		if (name == null) {
			return null;
		}
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
	}

	//create From DataBase
	public static ChatVoiceMsg creatFromDB(String msgid, String uid,
			String settingid, String sessionid, String msgjson, long msgtime) {

		// The identity fields come from the caller's columns, and every other field is read from
		// msgjson only when its key is present, using the keys createJson writes. A parse failure
		// or a wrongly typed value is caught by the inner handler, so the message is still
		// returned with its identity fields and whatever was read before the failure.
		try {
			ChatVoiceMsg chatVoiceMsg = new ChatVoiceMsg();
			chatVoiceMsg.msgid = msgid;
			chatVoiceMsg.msgtype = MSG_TYPE_VOICE;
			chatVoiceMsg.uid = uid;
			chatVoiceMsg.settingid = settingid;
			chatVoiceMsg.sessionid = sessionid;
			chatVoiceMsg.msgtime = msgtime;
			// 解析msgjson
			try {
				JSONObject voicemsgjson = new JSONObject(msgjson);
				if (voicemsgjson.has("sendstatus")) {
					chatVoiceMsg.sendstatus = voicemsgjson.getInt("sendstatus");
				}
				if (voicemsgjson.has("settingname")) {
					chatVoiceMsg.settingname = voicemsgjson.getString("settingname");
				}
				if (voicemsgjson.has("settingicon")) {
					chatVoiceMsg.settingicon = voicemsgjson.getString("settingicon");
				}
				if (voicemsgjson.has("textmsg")) {
					chatVoiceMsg.textmsg = voicemsgjson.getString("textmsg");
				}

				if (voicemsgjson.has("voicename")) {
					chatVoiceMsg.voicename = voicemsgjson.getString("voicename");
				}
				if (voicemsgjson.has("voicetype")) {
					chatVoiceMsg.voicetype = voicemsgjson.getString("voicetype");
				}
				if (voicemsgjson.has("voicelocal")) {
					chatVoiceMsg.voicelocal = voicemsgjson.getString("voicelocal");
				}
				if (voicemsgjson.has("voiceurl")) {
					chatVoiceMsg.voiceurl = voicemsgjson.getString("voiceurl");
				}
				if (voicemsgjson.has("voicemp3")) {
					chatVoiceMsg.voicemp3 = voicemsgjson.getString("voicemp3");
				}
				if (voicemsgjson.has("filesize")) {
					chatVoiceMsg.filesize = voicemsgjson.getString("filesize");
				}
				if (voicemsgjson.has("voicelength")) {
					chatVoiceMsg.voicelength = voicemsgjson.getInt("voicelength");
				}

				if (voicemsgjson.has("uname")) {
					chatVoiceMsg.uname = voicemsgjson.getString("uname");
				}
				if (voicemsgjson.has("uicon")) {
					chatVoiceMsg.uicon = voicemsgjson.getString("uicon");
				}
				if (voicemsgjson.has("uiconlocal")) {
					chatVoiceMsg.uiconlocal = voicemsgjson.getString("uiconlocal");
				}
				if (voicemsgjson.has("usignature")) {
					chatVoiceMsg.usignature = voicemsgjson.getString("usignature");
				}
				if (voicemsgjson.has("morelength")) {
					chatVoiceMsg.morelength = voicemsgjson.getBoolean("morelength");
				}
			} catch (Exception e) {
				XNLOG.w("Exception " + e.toString());
			}
			return chatVoiceMsg;

		} catch (Exception e) {
			XNLOG.w("Exception " + e.toString());
		}
		return null;
	}

	/**
	 * Produces the JSON that creatFromDB reads back. org.json drops a key when it is put with a
	 * null value, so null fields stay absent after the round trip. Returns null if serialization
	 * throws.
	 */
	public String createJson() {
		try {
			JSONObject voicemsgjson = new JSONObject();
			voicemsgjson.put("msgid", this.msgid);
			voicemsgjson.put("sendstatus", this.sendstatus);
			voicemsgjson.put("msgtype", this.msgtype);
			voicemsgjson.put("uid", this.uid);
			voicemsgjson.put("uname", this.uname);
			voicemsgjson.put("uicon", this.uicon);
			voicemsgjson.put("uiconlocal", this.uiconlocal);
			voicemsgjson.put("usignature", this.usignature);
			voicemsgjson.put("textmsg", this.textmsg); // 可能无值

			voicemsgjson.put("sessionid", this.sessionid); // 对话id
			voicemsgjson.put("settingid", this.settingid); // 客服组id
			voicemsgjson.put("settingname", this.settingname); // 客服组名称
			voicemsgjson.put("settingicon", this.settingicon); // 客服组头像

			voicemsgjson.put("voicename", this.voicename);
			voicemsgjson.put("voicetype", this.voicetype); // 作为扩展名用
			voicemsgjson.put("voiceurl", this.voiceurl); // 原始地址
			voicemsgjson.put("voicemp3", this.voicemp3); // 转换后的mp3
			voicemsgjson.put("voicelocal", this.voicelocal); // 本地
			voicemsgjson.put("voicelength", this.voicelength);
			voicemsgjson.put("filesize", this.filesize);
			voicemsgjson.put("morelength", this.morelength);
			return voicemsgjson.toString();
		} catch (Exception e) {
			XNLOG.w("Exception " + e.toString());
		}
		return null;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		return null;
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}
}
