/*
 * Holds a chat message of type 7 that carries a description, image, link and title. It moves that
 * message between three forms: a parameter map received from the network, a JSON string stored
 * locally, and the object itself. createFromNET checks the type, decodes HTML entities in the text
 * fields and fills in sender details from optional user info. creatFromDB rebuilds a history
 * message from stored ids plus the JSON that createJson writes, using the same key names. The
 * builders and serializers catch their own exceptions and return null instead of throwing, so
 * callers must check for null.
 */
package cn.xiaoneng.chatmsg;

import android.text.TextUtils;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONObject;

public class ChatRichTextMsg extends BaseMessage {
	/**
	 * desc, image, url and title start as "" and are filled either by createFromNET, with entities
	 * decoded, or from stored JSON by creatFromDB.
	 */
	public String desc;
	public String image;
	public String url;
	public String title;
	
	public ChatRichTextMsg(){
		desc = "";
		image = "";
		url = "";
		title = "";
		msgtype = 7;
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		try{
			if(msg == null)	return null;
			ChatRichTextMsg result = new ChatRichTextMsg();
			result.uid = msg.uid;
			result.uname = msg.uname;
			result.usignature = msg.usignature;
			result.sessionid = msg.sessionid;
			return result;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 从接供回复的消息返回中获得ChatRichTextMsg类型的消息
	 * 
	 * @param uid，用户ID
	 * @param userinfojson，用户信息
	 * @param msgtime，消息时间
	 * @param paramsmap，消息参数
	 */
	public static ChatRichTextMsg createFromNET(String uid, JSONObject userinfojson,
												long msgtime, Map<String, String> paramsmap, boolean isHistoryMsg) {
		try{
			ChatRichTextMsg richtextmsg = new ChatRichTextMsg();
			if(paramsmap == null || paramsmap.size() <= 0)	return null;
			XNLOG.i("richtext_paramsmap=" + paramsmap);
			// A missing or non-numeric "type" makes Integer.valueOf throw, and the outer catch
			// turns that into null. Any type other than 7 also returns null.
			int type = Integer.valueOf(paramsmap.get("type"));
			if(type != 7)	return null;
			richtextmsg.isHistoryMsg = isHistoryMsg;
			richtextmsg.uid = uid;
			richtextmsg.msgtime = msgtime;
			richtextmsg.msgtype = type;
			richtextmsg.msgid = paramsmap.get("msgid");
			if(paramsmap.containsKey("settingid")){
				richtextmsg.settingid = paramsmap.get("settingid");
			}
			richtextmsg.settingname = paramsmap.get("settingname");
			richtextmsg.sessionid = paramsmap.get("sessionid");
			// "&amp;" is replaced first, so "a&amp;b" becomes "a&b". Absent or empty keys leave
			// the "" default.
			if(!TextUtils.isEmpty(paramsmap.get("desc"))) {
				richtextmsg.desc = paramsmap.get("desc")
						.replace("&amp;", "&")
						.replace("&apos;", "\'")
						.replace("&quot;", "\"")
						.replace("&lt;", "<")
						.replace("&gt;", ">");
			}
			if(!TextUtils.isEmpty(paramsmap.get("image"))) {
				richtextmsg.image = paramsmap.get("image")
						.replace("&amp;", "&")
						.replace("&apos;", "\'")
						.replace("&quot;", "\"")
						.replace("&lt;", "<")
						.replace("&gt;", ">");
			}
			if(!TextUtils.isEmpty(paramsmap.get("url"))) {
				richtextmsg.url = paramsmap.get("url")
						.replace("&amp;", "&")
						.replace("&apos;", "\'")
						.replace("&quot;", "\"")
						.replace("&lt;", "<")
						.replace("&gt;", ">");
			}
			// textmsg mirrors the decoded desc, so it is "" when desc was absent.
			richtextmsg.textmsg = richtextmsg.desc;
			// Title decoding has its own catch, so a failure here resets only the title to "" and
			// keeps the message.
			try{
				if(!TextUtils.isEmpty(paramsmap.get("title"))) {
					richtextmsg.title = paramsmap.get("title")
							.replace("&amp;", "&")
							.replace("&apos;", "\'")
							.replace("&quot;", "\"")
							.replace("&lt;", "<")
							.replace("&gt;", ">");
				}
			}catch (Exception e){
				richtextmsg.title = "";
			}

			// The sender name falls back from externalname to nickname to username, each tried
			// only while the name is null or blank. For example, externalname "  " with nickname
			// "kf01" gives "kf01".
			if(userinfojson != null){
				if (userinfojson.has("externalname")){
					richtextmsg.uname = userinfojson.getString("externalname");
				}
				if (richtextmsg.uname == null || richtextmsg.uname.trim().length() == 0){
					if (userinfojson.has("nickname")){
						richtextmsg.uname = userinfojson.getString("nickname");
					}
				}
				if (richtextmsg.uname == null || richtextmsg.uname.trim().length() == 0){
					if (userinfojson.has("username")){
						richtextmsg.uname = userinfojson.getString("username");
					}
				}
				if (userinfojson.has("signature")){
					richtextmsg.usignature = userinfojson.getString("signature");
				}

				if (userinfojson.has("usericon")){
					richtextmsg.uicon = userinfojson.getString("usericon");
				}
			}
			// The local icon path is xn_pic_dir plus a file name. That name is the text after the
			// last "/" of uicon ("a/b/c.png" gives "c.png"), or the current millis plus "_kf_icon"
			// when there is no icon. A failure here leaves uiconlocal "" without dropping the
			// message.
			String uiconlocalname = null;
			try{
				if (richtextmsg.uicon == null || richtextmsg.uicon.trim().length() == 0){
					uiconlocalname = System.currentTimeMillis() + "_kf_icon";
				}else{
					uiconlocalname = richtextmsg.uicon.substring(richtextmsg.uicon.lastIndexOf("/")+1);
				}
				richtextmsg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;
			}catch (Exception e){
				richtextmsg.uiconlocal = "";
				e.printStackTrace();
			}

			return richtextmsg;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ids and time come from the arguments; the other fields come from msgjson. optString and
	 * optInt give "" and 0 for missing keys. If msgjson fails to parse, the inner catch still lets
	 * the message return with only the argument fields set.
	 */
	public static ChatRichTextMsg creatFromDB(String msgid,
											  String uid,
											  String settingid,
											  String sessionid,
											  String msgjson,
											  long msgtime){
		try{
			ChatRichTextMsg chatTextMsg = new ChatRichTextMsg();
			chatTextMsg.msgid = msgid;
			chatTextMsg.msgtype = 7;
			chatTextMsg.uid = uid;
			chatTextMsg.settingid = settingid;
			chatTextMsg.sessionid = sessionid;
			chatTextMsg.msgtime = msgtime;
			chatTextMsg.isHistoryMsg = true;
			try {
				JSONObject textmsgjson = new JSONObject(msgjson);
				chatTextMsg.sendstatus = textmsgjson.optInt("sendstatus");
				chatTextMsg.settingname = textmsgjson.optString("settingname");
				chatTextMsg.settingicon = textmsgjson.optString("settingicon");
				chatTextMsg.title = textmsgjson.optString("title");
				chatTextMsg.desc = textmsgjson.optString("desc");
				chatTextMsg.image = textmsgjson.optString("image");
				chatTextMsg.url = textmsgjson.optString("url");
				chatTextMsg.textmsg = textmsgjson.optString("msg");
				chatTextMsg.uname = textmsgjson.optString("uname");
				chatTextMsg.uicon = textmsgjson.optString("uicon");
				chatTextMsg.uiconlocal = textmsgjson.optString("uiconlocal");
				chatTextMsg.usignature = textmsgjson.optString("usignature");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chatTextMsg;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 生成存储本地DB的Json字符串
	 */
	public String createJson(){
		try {
			// Besides what toJSONString writes, this also stores sendstatus and uiconlocal;
			// textmsg goes under "msg", which creatFromDB reads back. A null field is omitted,
			// because put with a null value removes the key.
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("sendstatus", sendstatus);
			textmsgjson.put("msgtype", msgtype);
			textmsgjson.put("uid", uid);
			textmsgjson.put("uname", uname);
			textmsgjson.put("usignature", usignature);
			textmsgjson.put("uicon", uicon);
			textmsgjson.put("uiconlocal", uiconlocal);
			textmsgjson.put("sessionid", sessionid);
			textmsgjson.put("settingid", settingid);
			textmsgjson.put("settingname", settingname);
			textmsgjson.put("settingicon" , settingicon);
			textmsgjson.put("msg", textmsg);
			textmsgjson.put("desc", desc);
			textmsgjson.put("image", image);
			textmsgjson.put("url", url);
			textmsgjson.put("title", title);
			XNLOG.i("富文本消息   msg = " + textmsgjson.toString());
			return textmsgjson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		try {
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("uid", msg.uid);
			textmsgjson.put("uname", msg.uname);
			textmsgjson.put("usignature", msg.usignature);
			textmsgjson.put("uicon", msg.uicon);
			textmsgjson.put("sessionid", msg.sessionid);
			textmsgjson.put("settingid", msg.settingid);
			textmsgjson.put("settingname", msg.settingname);
			textmsgjson.put("settingicon", msg.settingicon);
			textmsgjson.put("msgtype", msg.msgtype);
			textmsgjson.put("msg", msg.textmsg);
			textmsgjson.put("desc", ((ChatRichTextMsg)msg).desc);
			textmsgjson.put("image", ((ChatRichTextMsg)msg).image);
			textmsgjson.put("url", ((ChatRichTextMsg)msg).url);
			textmsgjson.put("title", ((ChatRichTextMsg)msg).title);
			return textmsgjson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
