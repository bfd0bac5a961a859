/*
 * Callbacks the chat core uses to report results and events to the app. Most are keyed by
 * settingId and, for per-chat events, by chatid. The succlevel, connecttype and status integers
 * are passed through without their meanings being defined here.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;

import java.util.List;

public interface XNSDKCoreListener 
{	
	void onInitResult(String settingId, int succlevel);
	void onStartChatResult(String settingId,  int succlevel);
	void onLeaveMsgResult(int succlevel);
	
	void onConnectResult(String settingId,  int connecttype, int succlevel, int connectstatus);
	void onUserJoinChat(String settingId, String chatid, ChatBaseUser kfinfo, boolean issponor);
	void onUserLeaveChat(String settingId,String chatid,  ChatBaseUser kfinfo);
	void onUserInfoChanged(String settingId,String chatid , ChatBaseUser kfinfo);
	void onChatSceneChanged(String settingId, ChatScene scene);
	void onInvitedEvaluate(String settingId, String chatid);//可以评价
	void onUserInputing(String settingId,String chatid);
	/**
	 * Delivers the message list for a setting, together with the last message and the unread
	 * count.
	 */
	void onChatShowMessage(String settingId,  List<BaseMessage> messages, BaseMessage lastmessage, int unreadcount);
	void onNotifyUnreadMessage(String settingId,String chatid, String title, String content, int unreadcount);


	void onNotifyDeviceType(String settingId, String chatid, String devicetype, String devicename, int connectstatus);
	void onGotGoodsInfo(String settingId,String goodsinfo);
	void onChatSessionNum(int totalsessionnum); 
	void onError(int errcode);
    
}
