/*
 * Holds a chat message of type 8 that carries a video with a cover picture. It converts that
 * message between a network parameter map, a locally stored JSON string and the object itself.
 * createFromNET checks the type, then reads duration, links, extension and size. It also derives
 * local video and cover paths from the msgid and fills in sender details from optional user info.
 * creatFromDB restores a history message from stored ids plus the JSON that createJson writes,
 * with matching key names. The builders catch their own exceptions and return null, so callers
 * must check for null.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONObject;

public class ChatVideoMsg extends BaseMessage {
	public String videoname;			// 视频文件名
	public String videotype;     		// 视频类型
	public String videourl;				// 视频地址
	public String videolocal;				// 本地视频路径
	public String pictureurl;			// 图片地址
	public String picturelocal;				// 本地图片路径
	public int videolength;				// 视频播放时长
	public String filesize;				// 文件大小
	public boolean morelength;				// 视频过长
	public int uploadpic;
	public String uploadreturntype;

	/**
	 * Unlike the rich-text message, the media fields start as null rather than "", so any key that
	 * is never filled stays null. Duration starts at 0 and morelength at false.
	 */
	public ChatVideoMsg(){
		msgtype = 8;
		videoname = null;
		videotype = null;
		videourl = null;
		videolocal = null;
		pictureurl = null;
		picturelocal = null;
		videolength = 0;
		filesize = null;
		morelength = false;
		uploadpic = 0;
		uploadreturntype = null;
	}
	@Override
	public BaseMessage clone(BaseMessage msg) {
		try{
			if(msg == null)	return null;
			ChatVideoMsg result = new ChatVideoMsg();
			result.uid = msg.uid;
			result.uname = msg.uname;
			result.usignature = msg.usignature;
			result.sessionid = msg.sessionid;
			result.videoname = ((ChatVideoMsg)msg).videoname;
			result.videotype = ((ChatVideoMsg)msg).videotype;
			result.videourl = ((ChatVideoMsg)msg).videourl;
			result.pictureurl = ((ChatVideoMsg)msg).pictureurl;
			result.picturelocal = ((ChatVideoMsg)msg).picturelocal;
			result.videolocal = ((ChatVideoMsg)msg).videolocal;
			result.videolength = ((ChatVideoMsg)msg).videolength;
			result.filesize = ((ChatVideoMsg)msg).filesize;
			return result;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 从接供回复的消息返回中获得ChatVideoMsg类型的消息
	 * 
	 * @param uid
	 * @param userinfojson，用户信息
	 * @param msgtime，消息时间
	 * @param paramsmap，消息参数
	 */
	public static ChatVideoMsg createFromNET(String uid, JSONObject userinfojson,
										 long msgtime, Map<String, String> paramsmap) {
		try{
			ChatVideoMsg result = new ChatVideoMsg();
			if(paramsmap == null || paramsmap.size() <= 0)	return null;
			// A missing or non-numeric "type" throws and the message becomes null; only type 8 is
			// accepted.
			int type = Integer.valueOf(paramsmap.get("type"));
			if(type != 8)	return null;
			result.uid = uid;
			result.msgtime = msgtime;
			result.msgtype = type;
			result.msgid = paramsmap.get("msgid");
			if(paramsmap.containsKey("settingid")){
				result.settingid = paramsmap.get("settingid");
			}
			result.settingname = paramsmap.get("settingname");
			result.sessionid = paramsmap.get("sessionid");
			// msg is taken only when it holds non-blank text, so "  " leaves textmsg unset.
			if(paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0)
				result.textmsg = paramsmap.get("msg");

			// 视频播放时长
			String lengthstr = paramsmap.get("length");
			// "15" gives a duration of 15, while a missing key or text such as "15.5" gives 0
			// without rejecting the message.
			if(lengthstr == null){
				result.videolength = 0;
			}else{
				try{
					result.videolength = Integer.parseInt(lengthstr);
				}catch(Exception e){
					result.videolength = 0;
				}
			}

			// "url" and "pictureurl" are required. A missing key throws, and the whole message
			// becomes null. Only "&amp;" is decoded here.
			result.videourl = paramsmap.get("url").replace("&amp;", "&");
			result.pictureurl = paramsmap.get("pictureurl").replace("&amp;", "&");
			result.videotype = paramsmap.get("extension");
			result.filesize = paramsmap.get("size");
			// Video and cover share xn_audio_dir and differ by extension. For msgid "abc" the
			// paths are "abc.mp4" and "abc.jpg" under that directory; only the text after the
			// msgid's last "/" is used, so the files stay in that directory.
			String localname = String.valueOf(result.msgid).replaceAll(".*/", "");
			result.videolocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir")+localname+".mp4";
			result.picturelocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir")+localname+".jpg";

			// The name falls back from externalname to nickname to username, each used only while
			// the name is still null or blank.
			if(userinfojson != null){
				if (userinfojson.has("externalname")){
					result.uname = userinfojson.getString("externalname");
				}
				if (result.uname == null || result.uname.trim().length() == 0){
					if (userinfojson.has("nickname")){
						result.uname = userinfojson.getString("nickname");
					}
				}
				if (result.uname == null || result.uname.trim().length() == 0){
					if (userinfojson.has("username")){
						result.uname = userinfojson.getString("username");
					}
				}
				if (userinfojson.has("signature")){
					result.usignature = userinfojson.getString("signature");
				}
				if (userinfojson.has("usericon")){
					result.uicon = userinfojson.getString("usericon");
				}
			}
			// The icon file name is the text after the last "/" of uicon, or the current millis
			// plus "_kf_icon" when uicon is blank. There is no inner catch here, so a failure
			// while building this path discards the whole message.
			String uiconlocalname = null;
			if (result.uicon == null || result.uicon.trim().length() == 0){
				uiconlocalname = System.currentTimeMillis() + "_kf_icon";
			}else{
				uiconlocalname = result.uicon.substring(result.uicon.lastIndexOf("/")+1);
			}
			result.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;
			return result;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ids, type and time come from the arguments; JSON copies of msgid, uid and sessionid are
	 * ignored. Each key is read only when present, so absent keys keep constructor defaults.
	 * getInt and getBoolean throw on values of the wrong kind, and the inner catch then stops
	 * reading. In that case fields read earlier stay set, later ones keep defaults, and the
	 * message is still returned.
	 */
	public static ChatVideoMsg creatFromDB(String msgid,
										   String uid,
										   String settingid,
										   String sessionid,
										   String msgjson,
										   long msgtime){
		try{
			ChatVideoMsg chatvideoMsg = new ChatVideoMsg();
			chatvideoMsg.msgid = msgid;
			chatvideoMsg.msgtype = 8;
			chatvideoMsg.uid = uid;
			chatvideoMsg.settingid = settingid;
			chatvideoMsg.sessionid = sessionid;
			chatvideoMsg.msgtime = msgtime;
			chatvideoMsg.isHistoryMsg = true;
			try {
				JSONObject videomsgjson = new JSONObject(msgjson);
				if(videomsgjson.has("sendstatus"))
					chatvideoMsg.sendstatus = videomsgjson.getInt("sendstatus");
				if(videomsgjson.has("settingname"))
					chatvideoMsg.settingname = videomsgjson.getString("settingname");
				if(videomsgjson.has("settingicon"))
					chatvideoMsg.settingicon = videomsgjson.getString("settingicon");
				if(videomsgjson.has("textmsg"))
					chatvideoMsg.textmsg = videomsgjson.getString("textmsg");
				if(videomsgjson.has("videoname"))
					chatvideoMsg.videoname = videomsgjson.getString("videoname");
				if(videomsgjson.has("videotype"))
					chatvideoMsg.videotype = videomsgjson.getString("videotype");
				if(videomsgjson.has("videolocal"))
					chatvideoMsg.videolocal = videomsgjson.getString("videolocal");
				if(videomsgjson.has("videourl"))
					chatvideoMsg.videourl = videomsgjson.getString("videourl");
				if(videomsgjson.has("pictureurl"))
					chatvideoMsg.pictureurl = videomsgjson.getString("pictureurl");
				if(videomsgjson.has("picturelocal"))
					chatvideoMsg.picturelocal = videomsgjson.getString("picturelocal");
				if(videomsgjson.has("filesize"))
					chatvideoMsg.filesize = videomsgjson.getString("filesize");
				if(videomsgjson.has("videolength"))
					chatvideoMsg.videolength = videomsgjson.getInt("videolength");
				if(videomsgjson.has("uname"))
					chatvideoMsg.uname = videomsgjson.getString("uname");
				if(videomsgjson.has("uicon"))
					chatvideoMsg.uicon = videomsgjson.getString("uicon");
				if(videomsgjson.has("uiconlocal"))
					chatvideoMsg.uiconlocal = videomsgjson.getString("uiconlocal");
				if(videomsgjson.has("usignature"))
					chatvideoMsg.usignature = videomsgjson.getString("usignature");
				if(videomsgjson.has("morelength"))
					chatvideoMsg.morelength = videomsgjson.getBoolean("morelength");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chatvideoMsg;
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
			// Key names must match what creatFromDB reads. Here textmsg is stored under "textmsg",
			// while the rich-text message uses "msg". Null fields are left out because put with a
			// null value removes the key, and creatFromDB then leaves them null. uploadpic and
			// uploadreturntype are not stored.
			JSONObject videomsgjson = new JSONObject();
			videomsgjson.put("msgid", msgid);
			videomsgjson.put("sendstatus", sendstatus);
			videomsgjson.put("msgtype", msgtype);
			videomsgjson.put("uid", uid);
			videomsgjson.put("uname", uname);
			videomsgjson.put("uicon", uicon);
			videomsgjson.put("uiconlocal", uiconlocal);
			videomsgjson.put("usignature", usignature);
			videomsgjson.put("textmsg", textmsg);
			videomsgjson.put("sessionid", sessionid);
			videomsgjson.put("settingid", settingid);
			videomsgjson.put("settingname", settingname);
			videomsgjson.put("settingicon" , settingicon);
			videomsgjson.put("videoname", videoname);
			videomsgjson.put("videotype", videotype);
			videomsgjson.put("videourl", videourl);
			videomsgjson.put("pictureurl", pictureurl);
			videomsgjson.put("picturelocal", picturelocal);
			videomsgjson.put("videolocal", videolocal);
			videomsgjson.put("videolength", videolength);
			videomsgjson.put("filesize", filesize);
			videomsgjson.put("morelength", morelength);
			XNLOG.i("视频消息   msg = " + videomsgjson.toString());
			return videomsgjson.toString();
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
		return null;
	}

}
