/*
 * Declares the operations an SDK core exposes to the app: lifecycle (init, destroy), event
 * listeners, login and logout, opening, saving and stopping chat sessions, and sending text,
 * picture, voice, file, leave, system and statistical messages. Most send, login and lifecycle
 * methods return an int status code, while the stop, listener and notification methods return
 * nothing.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.FileMessageBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.TrailActionBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.utils.TransferActionData;

import java.util.Map;

/**
 * 初始化，释放资源
 * 登录，注销
 * 会话管理（开启。结束）
 * 消息管理（发送消息【文本，图片，文件，语音】， 接收消息响应）
 */
public interface IXNSDKCore {

	/**
	 * 初始化接口
	 * @param context 	Activity上下文
	 * @return	返回0表示初始化成功
	 */
	public int init(Context context,String siteid,String sdkkey,int type,int flag);

	
	/**
	 * 销毁接口
	 * @return 返回0表示销毁成功
	 */
	public int destroy();
	
	
	/**
	 * 添加SDK事件监听器
	 * @param listener
	 */
	public void addListener(XNSDKCoreListener listener);
	
	/**
	 * 移除SDK事件监听器
	 * @param listener
	 */
	public void removeListener(XNSDKCoreListener listener);
	

	/**
	 * 登录
	 * @return 返回0表示登录请求成功，返回错误码表示登录请求失败，详情参见错误码
	 */
	public int login(String userid,String username,int userlevel);
	
	
	/**
	 * 注销
	 * @return 返回0表示注销请求成功，返回错误码表示注销请求失败，详情参见错误码
	 */
	public int logout();
	
	
	/**
	 * Returns a String rather than a status code; its goods, sourceurl, typemsg and chatparams
	 * parameters are the same set that saveChatInfoToDB takes.
	 */
	public String startChatBySettingid(String settingid,String goods,String sourceurl,String typemsg,ChatParamsBody chatparams);
	
	public void saveChatInfoToDB(String msgid, String chatid, String sourceurl,String goods,String typemsg,ChatParamsBody chatparams);

	/**
	 * 停止单个会话
	 * @param chatid 会话ID
	 */
	public void stopChatBySession(String chatid);
	
	/**
	 * 停止所有会话
	 */
	public void destroyAllChatSession();
		
	
	/**
	 * 发送文本消息
	 * @return 返回0表示消息发送成功，返回错误码表示发送失败，详情参见错误码
	 */
	public int sendTextMessage(String sessionid,TextMessageBody body);

	/**
	 * Picture, voice and file sends are keyed by a chatid, while text, leave and system sends take
	 * a sessionid; like sendTextMessage, these three return an int.
	 */
	public int sendPictureMessage(String chatid, PictureMessageBody body);
	
	public int sendVoiceMessage(String chatid, VoiceMessageBody body);
	
	public int sendFileMessage(String chatid, FileMessageBody body) ;
	
	public void sendLeaveMessage(String sessionid,LeaveMessageBody body);

	public void sendStatisticalData(String sessionid, int type);
	
	public int sendSystemMessage(String sessionid, SystemMessageBody body);

	/**
	 * Takes the whole BaseMessage, whose sendstatus, sendcount and lastsendtime fields are there
	 * to hold per-attempt send state.
	 */
	public int reSendMessage(String sessionid, BaseMessage msg);

	public void onTransferSessionToTChat(TransferActionData data);

	public int startAction(TrailActionBody action);

	/**
	 * Returns a two-level map keyed by String, with Object values at the inner level.
	 */
	public Map<String, Map<String, Object>> isNeedToReInit(Context context);

	public void setChatWindowStatus(String chatid, int status);

	public void selectMsgBySetNum(String id, int uid);
	
	public void sendPredictMessage(String text);

	public void notifyUserInputing(String sessionid);

	public void getGoodsInfo(String sessionid, String goods_id,
			boolean is_need_goods_price, boolean is_replay_card_msg);

	public void setFlashServerURLfromWeb(String type);

	public void setIsSingle(int i);

	public void setShowCard(boolean b);

	public void setReceiveUnReadMsgTime(final int i);

}
