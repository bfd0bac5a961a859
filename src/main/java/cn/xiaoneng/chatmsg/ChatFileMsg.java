/*
 * Represents a chat message that carries a file, adding name, type, remote URL, local path and
 * size to the shared message fields. createFromNET builds one from server parameters and sender
 * info, creatFromDB rebuilds one from a stored JSON string plus key columns, and createJson
 * produces that stored string. creatFromDB and createJson must therefore keep the same key names.
 * Errors are logged and caught rather than thrown.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import java.util.Map;

import org.json.JSONObject;

public class ChatFileMsg extends BaseMessage {

	public String filename = null;
	public String filetype = null;
	public String fileurl = null;
	public String filelocal = null;
	public String filesize = null;

	public ChatFileMsg() {
		this.msgtype = MSG_TYPE_FILE;
	}

	/**
	 * Copies only sender, session and file fields; msgid, msgtime, sendstatus and the setting
	 * fields stay at their defaults. A source that is not a ChatFileMsg fails the cast and yields
	 * null.
	 */
	@Override
	public BaseMessage clone(BaseMessage msg) {
		try {
			if (msg == null) {
				return null;
			}
			ChatFileMsg result = new ChatFileMsg();
			result.uid = msg.uid;
			result.uname = msg.uname;
			result.usignature = msg.usignature;
			result.sessionid = msg.sessionid;
			result.filename = ((ChatFileMsg) msg).filename;
			result.filetype = ((ChatFileMsg) msg).filetype;
			result.fileurl = ((ChatFileMsg) msg).fileurl;
			result.filelocal = ((ChatFileMsg) msg).filelocal;
			result.filesize = ((ChatFileMsg) msg).filesize;
			return result;
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception ",e.toString()});
			return null;
		}
	}


	@Override
	public String toJSONString(BaseMessage basemsg) {
		return null;
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}

	/**
	 * 从服务器创建
	 * @param uid
	 * @param userinfojson
	 * @param msgtime
	 * @param paramsmap
	 * @return		
	 */
	public static ChatFileMsg createFromNET(String uid,JSONObject userinfojson,long msgtime,Map<String,String> paramsmap) {
		try{
			ChatFileMsg result = new ChatFileMsg();
			// A null or empty map yields null before any field is read.
			if(paramsmap == null || paramsmap.size() <= 0 ){
				XNLOG.w(new String[]{"createChatTextMessage Failed! paramsmap invalid"});
				return null;
			}
			
			// 检查type
			int type = Integer.valueOf(paramsmap.get("type"));
			// A missing or non-numeric "type" makes Integer.valueOf throw, which the outer catch
			// turns into null; only type 4 (file) passes.
			if(type != MSG_TYPE_FILE ){
				XNLOG.w(new String[]{"createChatTextMessage Failed! type invalid"});
				return null;
			}
			
			// 粘贴对应参数
			result.uid = uid;
			result.msgtime = msgtime;
			result.msgid = paramsmap.get("msgid");
			if(paramsmap.containsKey("settingid"))
			result.settingid = paramsmap.get("settingid");
			result.settingname = paramsmap.get("settingname");
			result.sessionid = paramsmap.get("sessionid");
			if(paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0 ){
				result.textmsg = paramsmap.get("msg");
			}
			// Server keys differ from field names: url, oldfile, extension and size fill fileurl,
			// filename, filetype and filesize.
			result.fileurl = paramsmap.get("url");
			result.filename = paramsmap.get("oldfile");
			result.filetype = paramsmap.get("extension");
			result.filesize = paramsmap.get("size");
			if(userinfojson != null){
				// The display name falls back in order externalname, nickname, username, each
				// tried only while the name is still null or blank.
				if(userinfojson.has("externalname")){
					result.uname = userinfojson.getString("externalname");
				}
				if(result.uname == null || result.uname.trim().length() == 0){
					if(userinfojson.has("nickname")){
						result.uname = userinfojson.getString("nickname");
					}
				}
				if(result.uname == null || result.uname.trim().length() == 0){
					if(userinfojson.has("username")){
						result.uname  = userinfojson.getString("username");
					}
				}
				if(userinfojson.has("signature")){
					result.usignature  = userinfojson.getString("signature");
				}
				if(userinfojson.has("usericon")){
					result.uicon  = userinfojson.getString("usericon");
				}
			}
			String uiconlocalname = null;
			// Without an icon URL, the local name is the current millis plus "_kf_icon". Otherwise
			// it is the text after the last slash, e.g. "a/b/face.png" gives "face.png". A URL
			// with no slash is used whole, since lastIndexOf returns -1.
			if(result.uicon == null || result.uicon.trim().length() == 0){
				uiconlocalname = System.currentTimeMillis()+"_kf_icon";
			}else{
				uiconlocalname = result.uicon.substring(result.uicon.lastIndexOf("/")+1);
			}
			// The configured picture directory is joined by plain concatenation, so it needs its
			// own trailing separator.
			result.uiconlocal  = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;
			return result;
		}catch(Exception e){
			XNLOG.w(new String[]{"Exception "+e.toString()});
			XNLOG.w(new String[]{"createChatTextMessage Failed! Exception"});
			return null;
		}
		
	}
	
	
	
	/**
	 * 从本地数据库读出来创建
	 * @param msgid
	 * @param uid
	 * @param settingid
	 * @param sessionid
	 * @param msgjson
	 * @param msgtime
	 * @return
	 */
	public static ChatFileMsg creatFromDB(String msgid,String uid,String settingid,String sessionid,String msgjson,long msgtime){
		try {
			ChatFileMsg chatFileMsg = new ChatFileMsg();
			// 基础参数
			chatFileMsg.msgid = msgid;
			chatFileMsg.msgtype = MSG_TYPE_FILE;
			chatFileMsg.uid = uid;
			chatFileMsg.settingid = settingid;
			chatFileMsg.sessionid = sessionid;
			chatFileMsg.msgtime = msgtime;
			// A malformed msgjson is caught here, so the message is still returned with only its
			// argument fields set.
			try {
				JSONObject filemsgjson = new JSONObject(msgjson);
				
				//基础数据
				if(filemsgjson.has("sendstatus"))
				chatFileMsg.sendstatus = filemsgjson.getInt("sendstatus");
				if(filemsgjson.has("settingname"))
				chatFileMsg.settingname = filemsgjson.getString("settingname");
				if(filemsgjson.has("settingicon"))
				chatFileMsg.settingicon = filemsgjson.getString("settingicon");
				if(filemsgjson.has("textmsg"))
				chatFileMsg.textmsg = filemsgjson.getString("textmsg");
				//文件数据
				if(filemsgjson.has("filename"))
				chatFileMsg.filename = filemsgjson.getString("filename");
				if(filemsgjson.has("filetype"))
				chatFileMsg.filetype = filemsgjson.getString("filetype");
				if(filemsgjson.has("filelocal"))
				chatFileMsg.filelocal = filemsgjson.getString("filelocal");
				if(filemsgjson.has("fileurl"))
				chatFileMsg.fileurl = filemsgjson.getString("fileurl");
				if(filemsgjson.has("filesize"))
				chatFileMsg.filesize = filemsgjson.getString("filesize");
				//用户参数
				if(filemsgjson.has("uname"))
				chatFileMsg.uname = filemsgjson.getString("uname");
				if(filemsgjson.has("uiconlocal"))
				chatFileMsg.uiconlocal = filemsgjson.getString("uiconlocal");
				if(filemsgjson.has("uicon"))
				chatFileMsg.uicon = filemsgjson.getString("uicon");
				if(filemsgjson.has("usignature"))
				chatFileMsg.usignature = filemsgjson.getString("usignature");
				
			} catch (Exception e) {
				XNLOG.w(new String[]{"Exception "+e.toString()});
			}
			return chatFileMsg;
			
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception "+e.toString()});
			return null;
		}
	}
	
	/**
	 * 封装数据库
	 * @return
	 */
	public String createJson() {
		// msgtime, sendcount, lastsendtime and the boolean flags are not stored, so a message
		// rebuilt by creatFromDB relies on the msgtime argument and has every flag false.
		try {
			JSONObject filemsgjson = new JSONObject();
			//基础数据
			filemsgjson.put("msgid", msgid);
			filemsgjson.put("sendstatus", sendstatus);
			filemsgjson.put("msgtype",msgtype);
	        filemsgjson.put("uid", uid);
	        filemsgjson.put("uname", uname);
			filemsgjson.put("uicon", uicon);
	        filemsgjson.put("uiconlocal", uiconlocal);
	        filemsgjson.put("usignature", usignature);
	        filemsgjson.put("textmsg", textmsg);
	        
	        filemsgjson.put("sessionid", sessionid);
	        filemsgjson.put("settingid", settingid);
	        filemsgjson.put("settingname", settingname);
	        filemsgjson.put("settingicon", settingicon);
	        //文件数据
	        filemsgjson.put("filename", filename);
	        filemsgjson.put("filetype", filetype);
	        filemsgjson.put("fileurl", fileurl);
	        filemsgjson.put("filelocal", filelocal);
	        filemsgjson.put("filesize", filesize);
			return filemsgjson.toString();
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception "+e.toString()});
			return null;
		}	
	}

}
