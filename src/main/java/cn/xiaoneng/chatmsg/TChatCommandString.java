/*
 * Builds the JSON command strings for the tchat connection, each shaped as {"method": name,
 * "params": [...]}. params is an unnamed array, so each argument's meaning rests only on its
 * position, and the order of the put calls must be kept. The builders share no state and only
 * format their arguments. getMsgXml turns a message object into its XML body through Msg2Xml,
 * choosing the builder by message type and system subtype.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * tchat 指令
 */
public class TChatCommandString {

	//登录
	public static String command_roomConnect(String myuid,String token,String sessionid,String kfid,String machineId,int devicetype,int chattype,int chatvalue,String myname,int mylevel,String settingid) {
		// Eleven positional params, from the user id to settingid; inserting or reordering any of
		// them shifts every later position. devicetype, chattype, chatvalue and mylevel go in as
		// JSON numbers.
		JSONObject loginTChat = null;
		try {
			loginTChat = new JSONObject();
			loginTChat.put("method", "roomConnect");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(token);
			jarr.put(sessionid);
			jarr.put(kfid);
			jarr.put(machineId);
			jarr.put(devicetype);
			jarr.put(chattype);
			jarr.put(chatvalue);
			jarr.put(myname);
			jarr.put(mylevel);
			
			jarr.put(settingid);
			
			loginTChat.put("params", jarr);

		} catch (JSONException e) {
			// A JSONException is only printed; the object was created before the first put, so it
			// is still serialized and the method does not return null.
			e.printStackTrace();
		}
		return loginTChat.toString();
	}

	//心跳
	//command_remoteKeepAlive is @param clientid，uid
	public static String command_remoteKeepAlive(String clientid,String uid) {
		// Keep-alive command whose params are clientid followed by uid.
		JSONObject keeptchat = null;
		try {
			keeptchat = new JSONObject();
			keeptchat.put("method", "remoteKeepAlive");
			JSONArray arr = new JSONArray();
			arr.put(clientid);
			arr.put(uid);
			keeptchat.put("params", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return keeptchat.toString();
	}

	//客户主动退出 command_remoteEndConnection is @param
	//clientid，uid
	public static String command_remoteEndConnection(String clientid,String uid) {
		// Takes the same two params as the keep-alive command under a different method name.
		JSONObject endTChat = null;
		try {
			endTChat = new JSONObject();
			endTChat.put("method", "remoteEndConnection");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(uid);
			endTChat.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return endTChat.toString();
	}

	//客户发送消息
	//command_remoteSendMessage is @param uid,clientid，sessionid，msg，flashuid
	public static String command_remoteSendMessage(String myuid,String clientid,String sessionid,String msg,long flashuid) {
		// msg is embedded as a JSON string, so its quotes are escaped by the JSON serialization
		// and not by this method; flashuid goes in as a JSON number.
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteSendMessage");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid); //直接传送uid，不改变
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(msg);
			jarr.put(flashuid); //直接传送flashuid，不改变
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	//客户发送评价
	//command_remoteRequestEvalute is @param clientid，sessionId,myuid,myuname
	public static String command_remoteRequestEvaluteMessage(String clientid,String sessionId,String myuid,String myuname) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			// The sent method name is remoteRequestEvalute, spelled as it stands here, and it has
			// no Message suffix, unlike the Java method name.
			sendMsg.put("method", "remoteRequestEvalute");

			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionId);
			jarr.put(myuid);
			jarr.put(myuname);
			sendMsg.put("params", jarr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	//通知转接
	//command_remoteTransferAction is @param type,thisUsrId,clientId,action,sessionid,toUserId,reason,params
	public static String command_notifyTransferAction(int type,String thisUsrId,String clientId,int action,String sessionid,String toUserId,String reason,String params) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			// The sent method is remoteTransferAction; type and action go in as numbers, and
			// params is a single string placed last.
			sendMsg.put("method", "remoteTransferAction");

			JSONArray jarr = new JSONArray();
			jarr.put(type);
			jarr.put(thisUsrId);
			jarr.put(clientId);
			jarr.put(action);
			jarr.put(sessionid);
			jarr.put(toUserId);
			jarr.put(reason);
			jarr.put(params);

			sendMsg.put("params", jarr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	//客户输入状态
	//command_remoteNotifyUserInputing is @param clientid，sessionId，myuid
	public static String command_remoteNotifyUserInputing(String clientid,String sessionId,String myuid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteNotifyUserInputing");

			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionId);
			jarr.put(myuid);

			sendMsg.put("params", jarr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	//访客正在输入的内容
	//command_remotePredictMessage is @param clientid，sessionId，myuid，text
	public static String command_remotePredictMessage(String clientid,String sessionId,String myuid,String text) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			// Takes the same three params as the input-state command, with the typed text added as
			// a fourth.
			sendMsg.put("method", "remotePredictMessage");

			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionId);
			jarr.put(myuid);
			jarr.put(text);

			sendMsg.put("params", jarr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	//command_remoteRequestUserManager is @param userid，clientid，action，0，visitorid
	public static String command_remoteRequestUserManager(String userid,String clientid,int action,String visitorid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteRequestUserManager");
			JSONArray jarr = new JSONArray();
			jarr.put(userid);
			jarr.put(clientid);
			jarr.put(action);
			// A constant 0 fills the fourth position, between action and visitorid.
			jarr.put(0);
			jarr.put(visitorid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}
	
	/**
	 * 按消息类型生成对应的xml消息内容，无法识别的类型返回null
	 * */
	public static String  getMsgXml(BaseMessage chatMessage){
		// Each branch casts to the subclass that matches msgtype, so a message whose class does
		// not match its msgtype throws ClassCastException; nothing here catches it. Unrecognized
		// types and system subtypes fall through to null.
		if(chatMessage.msgtype == BaseMessage.MSG_TYPE_TEXT){
			return Msg2Xml.getInstance().setTextMsg(chatMessage.msgid, ((ChatTextMsg)chatMessage).textmsg, ((ChatTextMsg)chatMessage).fontsize, ((ChatTextMsg)chatMessage).color, ((ChatTextMsg)chatMessage).italic, ((ChatTextMsg)chatMessage).bold, ((ChatTextMsg)chatMessage).underline);
		}
		// 图片消息
		else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_PICTURE){
			// The thumbnail goes out as url, the source as sourceurl, the picture name as oldfile
			// (escaped in Msg2Xml) and the picture type as extension.
			return Msg2Xml.getInstance().setImageMsg(chatMessage.msgid, ((ChatPictureMsg)chatMessage).picturethumb,((ChatPictureMsg)chatMessage).picturesource,((ChatPictureMsg)chatMessage).isemotion , ((ChatPictureMsg)chatMessage).picturename, ((ChatPictureMsg)chatMessage).filesize, ((ChatPictureMsg)chatMessage).picturetype);
		}
		// 语音消息
		else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_VOICE){
			// The converted mp3 address goes out as url and the original address as sourceurl, the
			// same mapping createFromNET uses when it reads "url" into voicemp3 and "sourceurl"
			// into voiceurl.
			return Msg2Xml.getInstance().setVoiceMsg(chatMessage.msgid, ((ChatVoiceMsg)chatMessage).voicemp3, ((ChatVoiceMsg)chatMessage).voiceurl, ((ChatVoiceMsg)chatMessage).filesize, ((ChatVoiceMsg)chatMessage).voicelength);
		}else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_FILE){
			return Msg2Xml.getInstance().setFileMsg(chatMessage.msgid, ((ChatFileMsg)chatMessage).fileurl, ((ChatFileMsg)chatMessage).filename, ((ChatFileMsg)chatMessage).filesize, ((ChatFileMsg)chatMessage).filetype);
		}else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_SYSTEM){
			// 评价消息
			if(chatMessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_EVALUATE){
				return Msg2Xml.getInstance().setEvaluate(chatMessage.msgid, ((ChatSystemMsg)chatMessage).score, ((ChatSystemMsg)chatMessage).solvestatus, ((ChatSystemMsg)chatMessage).proposal);
			} 
			// 起始咨询页参数
			else if(chatMessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_CONSULT_OR_LEAVEMSG_STARTPAGE){
				// The user level comes from the GlobalParam singleton, not from the message.
				return Msg2Xml.getInstance().setConsultOrLeaveMsgStartPage(chatMessage.msgid, ((ChatSystemMsg)chatMessage).parentpagetitle, ((ChatSystemMsg)chatMessage).parentpageurl, GlobalParam.getInstance()._userlevel, ((ChatSystemMsg)chatMessage).sences);
			}
			// 商品链接
			else if(chatMessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_PRODUCTINFO){
				return Msg2Xml.getInstance().setProductMsg(chatMessage.msgid, ((ChatSystemMsg)chatMessage).itemProductURL);
			}
			// ERP消息
			else if(chatMessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_ERP){
				return Msg2Xml.getInstance().setERPMsg(chatMessage.msgid, ((ChatSystemMsg)chatMessage).erp);
			}
		}
		return null;
	}
}
