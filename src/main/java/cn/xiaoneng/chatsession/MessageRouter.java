/*
 * Routes one chat session's messages. It keeps every known message by msgid, plus a queue and a
 * map of messages still waiting for a server ACK. Outgoing messages enter through sendMessage.
 * Picture, voice and file messages wait until their file URL exists (see onPostFileACK); then
 * sendMsgByMqtt builds the command and publishes it through the session. onSendMessageACK marks a
 * message sent and dequeues it. Each run call shows stored history once, resends stale messages
 * and drops those that succeeded or used up their attempts. Received messages are deduplicated by
 * msgid. Every state change is written to the database on a background thread and pushed to the UI
 * through the session.
 */
package cn.xiaoneng.chatsession;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.im.XNIMService;
import cn.xiaoneng.utils.XNLOG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

//消息路由器
public class MessageRouter implements Runnable {

	public ChatSession _chatsession = null;
	/**
	 * Holds sent, received and database-loaded messages alike. A msgid found here marks a received
	 * message as a duplicate.
	 */
	private Map<String,BaseMessage> _wholeMsgMap = new ConcurrentHashMap<String,BaseMessage>();//全部消息列表,(key-msgid,value-message)
	/**
	 * Order of sending: system messages go to the head and all others to the tail. Entries stay
	 * until they are acknowledged, counted as sent in run, or failed.
	 */
	private Vector<BaseMessage> _needSendMsgList = new Vector<BaseMessage>(100);//待发送的消息队列
	/**
	 * Mirrors the queue by msgid, so membership checks avoid a scan of the Vector.
	 */
	private Map<String,BaseMessage> _needSendMsgMap = new HashMap<String,BaseMessage>();//待发送的消息列表,(key-msgid,value-message)
	/**
	 * Filled by the constructor's background thread, so it stays null until the database load
	 * finishes or when it fails.
	 */
	List<BaseMessage> localmsglist = null;
	
	/**
	 * Set when the queue holds two or more messages. The next run then sends up to five queued
	 * messages at once.
	 */
	private boolean isToSendQueueListFast = false;//是否快速发送队列列表中的消息
	
	public MessageRouter(ChatSession chatsession)
	{
		try{
			_chatsession = chatsession;
			
			// The history load runs off the constructor's thread. Messages may therefore be added
			// to _wholeMsgMap before the stored ones arrive.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					 try 
					 {
						 if(GlobalParam.getInstance().readOrWriteDb == null || _chatsession.getSettingid() == null) return;
						 localmsglist = GlobalParam.getInstance().readOrWriteDb.selectMsg(_chatsession.getSettingid());
						 if(localmsglist == null) return;
						 for (int i = 0; i < localmsglist.size(); i++)
						 {
							 // Any stored message not confirmed as sent is shown as failed; the
							 // router never requeues it.
							 if(localmsglist.get(i).sendstatus != BaseMessage.SS_SENDSUCCESS)
							 {
								 localmsglist.get(i).sendstatus = BaseMessage.SS_SENDFAILED;//未完成的消息视为发送失败

							 }
							 _wholeMsgMap.put(localmsglist.get(i).msgid, localmsglist.get(i));
							 XNLOG.i("getmsgfromdb,bmsg.textmsg:" ,localmsglist.get(i).textmsg+ ", bmsg.msgid:" + localmsglist.get(i).msgid);
						 }
					 } 
					 catch (Exception e) 
					 {
						 XNLOG.e("Exception MessageRouter selectMsg:", e.toString());
					 }
				}
			}).start();

			
		}catch(Exception e){
			XNLOG.e("Exception MessageRouter:",e.toString());
		}
	}
	
	//保存消息到数据库
	public void saveMsgToDB(final BaseMessage bmsg,final int location)
	{
		try
		{
			// A new thread is started for each save, so two saves of the same message can reach
			// the database in either order.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					 try 
					 {
						 XNLOG.e("saveMsgToDB run addMsg location="+location+",bmsg.textmsg=" + bmsg.textmsg + ",bmsg.msgid=" + bmsg.msgid);
						 if(GlobalParam.getInstance().readOrWriteDb == null)
						 {
							return;
						 }
						 GlobalParam.getInstance().readOrWriteDb.addMsg(bmsg,_chatsession.getSettingid());
					}catch (Exception e) 
					{
						XNLOG.e("Exception saveMsgToDB run addMsg:", e.toString());
					}

				}
			}).start();						
		}
		catch (Exception e) 
		{
			XNLOG.e("Exception saveMsgToDB:",e.toString());
		}
	}
	
	public void updateUserInfoToDB(ChatBaseUser chatuser)
	{
		try
		{
			// Only users whose uid contains this marker have their icon written back into stored
			// messages.
			if(!chatuser.uid.contains("_ISME9754_T2D_"))
				return;
			
			// Stops at the first message from this user whose icon already matches. Only messages
			// visited before that one are updated and saved again.
			for (BaseMessage bmsg : _wholeMsgMap.values()) 
			{
				if(!bmsg.uid.equals(chatuser.uid))
					continue;
				
				if(bmsg.uicon.equals(chatuser.usericon))
					return;
				
				bmsg.uicon = chatuser.usericon;
				
				saveMsgToDB(bmsg, 0);
			}
		}
		catch (Exception e) 
		{
			XNLOG.e("Exception updateUserInfoToDB:",e.toString());
		}
	}
	
	//从待发送队列与列表中删除消息
	private void removeMessage(Vector<BaseMessage>  queue,Map<String, BaseMessage> map,BaseMessage message,int location)
	{
		try{
			if(queue == null || map == null || message == null || message.msgid == null)
				return;
			
			XNLOG.e("removeMessage msgtype=" + message.msgtype + ",msgsubtype=" + message.msgsubtype + ",msgid=" + message.msgid + ",textmsg=" + message.textmsg+",location=" + location);
			
			// The map entry is removed even if the queue holds no matching message.
			map.remove(message.msgid);
			for (BaseMessage m : queue) 
			{
				if(m == null)
					continue;
				
				if(m.msgid.equals(message.msgid))
				{
					queue.remove(m);
					// The break right after the removal stops the for-each from taking another
					// step on the changed Vector.
					break;
				}
			}			
		}catch(Exception e){
			XNLOG.e("Exception removeMessage:",e.toString());
		}		
	}
	
	//接收到消息(服务器确认收到Robot或者客服发送消息, 客户端接收到Robot或者客服发送消息，包括客服转发消息，都会调用此方法,有可能有网络转发重复，所以要判断重复)
	public void receiveMessage(BaseMessage bmsg)
	{
		try{
			
			if(bmsg == null)
				return;
			
			XNLOG.i("receiveMessage,bmsg.textmsg:" ,bmsg.textmsg + ", bmsg.sendstatus:" + bmsg.sendstatus);
			
			// The flag is set before the duplicate check, so even repeated deliveries mark the
			// visitor as having chatted.
			XNIMService.getInstance().setOnceChatedFlag();
			
			// A msgid already known means a repeat delivery. It is flagged as read and not saved
			// or shown again.
			if(_wholeMsgMap.containsKey(bmsg.msgid)){
				bmsg.isHasRead = true;
				return;
			}
            XNLOG.i("receiveMessage,bmsg.textmsg2:" ,bmsg.textmsg + ", bmsg.sendstatus:" + bmsg.sendstatus);
			// Incoming messages are stored with the receive status, whatever status they arrived
			// with.
			bmsg.sendstatus = BaseMessage.SS_RECEIVESUCCESS;//接收员工消息
			_wholeMsgMap.put(bmsg.msgid, bmsg);//将消息放入到整体消息列表
			saveMsgToDB(bmsg,1);//保存消息到数据库
			XNLOG.i("receiveMessage,bmsg.textmsg2:" ,bmsg.textmsg+"");
			_chatsession.notifyChatMessage2UI(null, bmsg,1);//通知界面显示消息

		}catch(Exception e){
			XNLOG.e("Exception receiveMessage:",e.toString());
		}
	}

	//发送消息,初始化消息,暂存消息队列
	public void sendMessage(BaseMessage bmsg){
		try{
			
			if(bmsg == null)
				return;
			
			//判断是否需要先Post文件
			if(bmsg.msgtype == BaseMessage.MSG_TYPE_PICTURE || bmsg.msgtype == BaseMessage.MSG_TYPE_VOICE || bmsg.msgtype == BaseMessage.MSG_TYPE_FILE)//图片与语音, 文件
			{
				sendMessageWithPost(bmsg);//需要先post图片或语音
			}
			else 
			{
				sendMessageWithoutPost(bmsg);//不需要post消息
			}
			
		}catch(Exception e){
			XNLOG.e("Exception sendMessage:",e.toString());
		}
	}
	
	//发送消息(不需要post消息,放入待发送队列)
	private void sendMessageWithoutPost(BaseMessage bmsg){
		try{
			
			if(bmsg == null)
				return;
			
			XNLOG.i("sendMessageWithoutPost,msgid:",bmsg.msgid);
			
			// A message that is already known and already sent is not queued again, so calling
			// this again for a delivered message does nothing.
			if(_wholeMsgMap.containsKey(bmsg.msgid) && bmsg.sendstatus == BaseMessage.SS_SENDSUCCESS){
				return;
			}
			
			bmsg.sendstatus = BaseMessage.SS_TOSEND;
			
			if(!_wholeMsgMap.containsKey(bmsg.msgid)){
				_wholeMsgMap.put(bmsg.msgid, bmsg);//将消息放入到整体消息列表
			}
			
			// Messages flagged isnottosend are still stored and shown, but never reach the queue
			// or the network.
			if(bmsg.isnottosend == false)//需要发送消息给服务器
			{
				sendMessageByQueueList(bmsg);//将消息放入到待发送队列
			}
			
			
			saveMsgToDB(bmsg,2);//保存消息到数据库
			_chatsession.notifyChatMessage2UI(null, bmsg,1);//通知界面显示消息
			
		}catch(Exception e){
			XNLOG.e("Exception sendMessageWithoutPost:",e.toString());
		}
	}
	
	//发送消息(需要post消息,已有文件地址时放入待发送队列)
	private void sendMessageWithPost(BaseMessage bmsgtopost){
		
		try{
			
			if(bmsgtopost == null)
				return;
			
			XNLOG.i("sendMessageWithPost,msgid:",bmsgtopost.msgid);
			
			// Same guard and registration as the plain path. The difference is that queueing waits
			// for the file URL.
			if(_wholeMsgMap.containsKey(bmsgtopost.msgid) && bmsgtopost.sendstatus == BaseMessage.SS_SENDSUCCESS){
				return;
			}
			
			bmsgtopost.sendstatus = BaseMessage.SS_TOSEND;
			
			if(!_wholeMsgMap.containsKey(bmsgtopost.msgid)){
				_wholeMsgMap.put(bmsgtopost.msgid, bmsgtopost);//将消息放入到整体消息列表
			}
			
			
			// Pictures are checked by their thumbnail URL, voice by voiceurl and files by fileurl.
			String fileurl = null;
			if (bmsgtopost.msgtype == BaseMessage.MSG_TYPE_PICTURE)//图片
				fileurl = ((ChatPictureMsg) bmsgtopost).picturethumb;
			else if (bmsgtopost.msgtype == BaseMessage.MSG_TYPE_VOICE)//语音
				fileurl = ((ChatVoiceMsg)bmsgtopost).voiceurl;
			else if(bmsgtopost.msgtype == BaseMessage.MSG_TYPE_FILE)//文件
				fileurl = ((ChatFileMsg)bmsgtopost).fileurl;
			
			// With no URL yet the message is only stored and shown as pending. onPostFileACK
			// queues it once the upload result fills the URL in.
			if (fileurl != null)
				sendMessageByQueueList(bmsgtopost);//将post消息放入到待发送队列
			
			saveMsgToDB(bmsgtopost,3);//保存消息到数据库
			_chatsession.notifyChatMessage2UI(null, bmsgtopost,1);//通知界面显示消息
			
		}catch(Exception e){
			XNLOG.e("Exception sendMessageWithPost:",e.toString());
		}		
	}
	
	//Post文件的回应,文件地址齐全后，放入队列中
	public void onPostFileACK(boolean success,BaseMessage bmsg){
		
		try{
			
			if(bmsg == null || bmsg.msgid == null)
				return;
			
			XNLOG.i("onPostFileACK,msgid:",bmsg.msgid);
			
			// Unlike the send paths, this guard looks at the pending map, so a sent message that
			// has already left the queue is processed again.
			if(_needSendMsgMap.containsKey(bmsg.msgid) &&  bmsg.sendstatus == BaseMessage.SS_SENDSUCCESS){
				return;
			}
			
			bmsg.sendstatus = BaseMessage.SS_TOSEND;
			
			// Success is judged only by whether the type's URL field is now set.
			boolean postsuccesss = true;
			if(bmsg.msgtype == BaseMessage.MSG_TYPE_PICTURE && ((ChatPictureMsg)bmsg).picturethumb == null)
				postsuccesss = false;
			if(bmsg.msgtype == BaseMessage.MSG_TYPE_VOICE && ((ChatVoiceMsg)bmsg).voiceurl == null)
				postsuccesss = false;
			if(bmsg.msgtype == BaseMessage.MSG_TYPE_FILE && ((ChatFileMsg)bmsg).fileurl == null)
				postsuccesss = false;
			
			// On success no save or UI update happens here; those follow when the message is
			// acknowledged or resolved in run.
			if(postsuccesss){
				sendMessageByQueueList(bmsg);//将消息放入到待发送队列
			}
			else {
				bmsg.sendstatus = BaseMessage.SS_SENDFAILED;
				
				_chatsession.notifyChatMessage2UI(null, bmsg,1);//通知界面显示消息
				saveMsgToDB(bmsg,4);//保存消息到数据库
			}
			
		}catch(Exception e){
			XNLOG.e("Exception onPostFileACK:",e.toString());
		}
		
		
	}

    //发送消息(放入等待发送队列,队列中只有一条时立即发送)
    private void sendMessageByQueueList(BaseMessage bmsg){
        
        try{

            // A message already in the map is not added twice, but the size check below still runs
            // and may send it again.
            if(!_needSendMsgMap.containsKey(bmsg.msgid))//不在发送队列中
            {
                _needSendMsgMap.put(bmsg.msgid, bmsg);
                if(bmsg.msgtype == BaseMessage.MSG_TYPE_SYSTEM)//系统消息优先插入队头
                    _needSendMsgList.add(0,bmsg);
                else //非系统消息顺序插入
                    _needSendMsgList.add(bmsg);
            }
            
            // Only a message that finds the queue otherwise empty is sent at once. For example, A
            // is queued and sent; B, queued while A awaits its ACK, makes the size 2 and waits for
            // the next run.
            if(_needSendMsgList.size() >= 2){
                XNLOG.e("sendMessageByQueueList  _needSendMsgList.size()=" + _needSendMsgList.size());
                isToSendQueueListFast = true;
            }
            else 
            {
                isToSendQueueListFast = false;
                sendMsgByMqtt(bmsg);//发送消息
            }
        }catch(Exception e){
            XNLOG.e("Exception sendMessageByQueueList:",e.toString());
        }       
    }	
	
	//消息发送成功如何处理
	//3.Visitor收到ACK响应时
	//收到该回应ACK也被认为消息发送成功,将消息状态修改为已发送。
	public void onSendMessageACK(boolean success,String msgid,String msgtype,String msgsubtype){
		
		try{
			
			if(msgid == null || msgid.trim().length() == 0)
				return;
			
			XNLOG.i("onSendMessageACK,"+ "success=" + success + ",msgid=" + msgid + ",msgtype=" + msgtype + ",msgsubtype=" + msgsubtype);
			
			// An ACK for an unknown msgid, or a failed ACK, is ignored; the message stays queued
			// and run retries it or fails it.
			BaseMessage m2 = _needSendMsgMap.get(msgid);
			
			if(m2 == null || !success)
				return;
			
			m2.sendstatus = BaseMessage.SS_SENDSUCCESS;
			removeMessage(_needSendMsgList,_needSendMsgMap,m2,0);
			
			_chatsession.notifyChatMessage2UI(null, m2,1);
			saveMsgToDB(m2,5);
		}catch(Exception e){
			
			XNLOG.e("Exception onSendMessageACK:",e.toString());
		}
	}
	
	//通知界面列表显示消息
	private void outputMsgList2UI(){
		
		// The stored history and the pending agent change reach the UI only once per window entry,
		// because the flag is cleared here.
		if(_chatsession.justComingInChatWindow){
			_chatsession.justComingInChatWindow = false;
			
			if(_chatsession.chatKefuUser != null){
				_chatsession.notifyUserChanged2UI(_chatsession.chatKefuUser,1,false,7);
				_chatsession.chatKefuUser = null;
			}
			
			// If the database load has not finished, localmsglist is still null and null is passed
			// to the UI.
			_chatsession.notifyChatMessage2UI(localmsglist,null,0);
			
		}
	}
	
	//定时器运行
	@Override
	public void run() {
		try{
			
			//先把本地剩余消息显示出来
			outputMsgList2UI();
			
			if(_chatsession == null) return;
			
			if(_needSendMsgList.size() <= 0)//待发送消息队列为Zero
			{
				XNLOG.e("needSendMsgList","_needSendMsgList.size()=0");
				return;
			}

			// In fast mode the first five non-null queued messages are sent again, each one
			// raising its sendcount, whatever its last send time.
			if(isToSendQueueListFast)//是否需要快速发送队列中的消息
			{
				int msgsendcount = 0;
				for(BaseMessage msg:_needSendMsgList){
					
					if(msg == null)
						continue;
					
					sendMsgByMqtt(msg);
					msgsendcount ++;
					
					if (msgsendcount == 5) {
						break;
					}
				}
			}
			
			//待发送消息队列
			Map<String,BaseMessage> successmsgs = new HashMap<String, BaseMessage>();
			Map<String,BaseMessage> failedmsgs = new HashMap<String, BaseMessage>();
			long now = System.currentTimeMillis();
			// Success and failure are only collected here and removed after the loop, because
			// removing from the Vector during this for-each would break the iteration.
			for(BaseMessage msg:_needSendMsgList){
				
				if(msg == null)
					continue;
				
				if(msg.sendstatus == BaseMessage.SS_SENDSUCCESS){
					successmsgs.put(msg.msgid, msg);//将发送成功的消息放入到队列中统一处理
				}
				else //发送没有成功
				{
					//判断发送次数
					if(msg.sendcount >= 3){
						// Three sends in total, counting the first and any fast sends. For
						// example, sends at 0 s and 6 s, then one at 12 s, give sendcount 3, and
						// the next run marks the message failed.
						msg.sendstatus = BaseMessage.SS_SENDFAILED;
						failedmsgs.put(msg.msgid, msg);
						XNLOG.i("发送失败001，msg.sendcount="+msg.sendcount + ",msg.textmsg=" + msg.textmsg);
					}
					else{
						//判断发送时间间隔
						if(now - msg.lastsendtime > 5000L){//发送时间与当前时间相差5秒
							XNLOG.i("失败重发003，msg.sendcount="+msg.sendcount  + ",msg.msgtype=" + msg.msgtype + ",msg.msgsubtype=" + msg.msgsubtype +  ",msg.msgid=" + msg.msgid + ",msg.textmsg=" + msg.textmsg);
							sendMsgByMqtt(msg);
							// The loop stops after one resend, so each run resends at most one
							// message and leaves the rest unchecked until the next run.
							break;
						}
					}
				}
			}
			
			if(successmsgs.size() > 0 || failedmsgs.size() > 0){
				XNLOG.e("successmsg:",successmsgs.size()+"","failedmsgs:",failedmsgs.size()+"");
				
				
				// Successes may already have left the queue through onSendMessageACK, so
				// removeMessage often finds nothing left to remove here.
				for(BaseMessage bmsg : successmsgs.values())
				{
					if(bmsg == null)
						continue;
					
					removeMessage(_needSendMsgList,_needSendMsgMap,bmsg,1);
					
					_chatsession.notifyChatMessage2UI(null, bmsg,1);
				}
				
				for(BaseMessage bmsg : failedmsgs.values())
				{
					if(bmsg == null)
						continue;
					
					removeMessage(_needSendMsgList,_needSendMsgMap,bmsg,2);
					
					_chatsession.notifyChatMessage2UI(null, bmsg,1);
				}
			}
			
		}catch(Exception e){
			
			XNLOG.e("Exception run:",e.toString());
		}
	}
	
	//发送api消息
	private void sendMsgByMqtt(BaseMessage bmsg){
		
		// The count and the time go up before the session check below, so attempts made without a
		// client or session id still count toward the limit of three.
		bmsg.sendcount++;
		bmsg.lastsendtime = System.currentTimeMillis();
		XNLOG.i("发送方法003，msg.sendcount="+bmsg.sendcount + ",msg.msgtype=" + bmsg.msgtype  + ",msg.msgid=" + bmsg.msgid + ",msg.textmsg=" + bmsg.textmsg);
		
		//防止将消息发送给前一个访客id：clientid或sessionid为空时不发送
		if(_chatsession.getChatScene().clientid == null || _chatsession.getChatScene().sessionid == null)
		{
			// The status is left unchanged here. The message stays queued and run keeps retrying
			// it until the count limit fails it.
			return;
		}

		bmsg.sendstatus = BaseMessage.SS_SENDING;//正在发送
		
		// Only plain text is escaped for the XML payload. For example, "a<b" is sent as "a&lt;b"
		// and restored after publishing, so the stored and displayed text stays raw.
		if(bmsg.msgtype == BaseMessage.MSG_TYPE_TEXT)//文本消息转义
		{
			// "&" is replaced first, so the "&" inside "&lt;" and "&gt;" is not escaped a second
			// time.
			bmsg.textmsg = bmsg.textmsg.replace("&", "&amp;").
			                          replace("<", "&lt;").
			                          replace(">", "&gt;");
		}
		
		XNLOG.i("sendtonet","router,m.textmsg:" + bmsg.textmsg);
		
		if(bmsg.msgtype == BaseMessage.MSG_TYPE_SYSTEM)
		{
			ChatSystemMsg chatSystemMsg = (ChatSystemMsg)bmsg;
			// Product info messages get their item URL built from the settingid and the manage
			// server address before the XML is made.
			if(bmsg.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_PRODUCTINFO)//商品信息
			{
				chatSystemMsg.itemProductURL = chatSystemMsg.
		         createItemProductInfo(_chatsession.getSettingid(),_chatsession.getServersURL()._manageserver, chatSystemMsg.itemparam);
			}
		}
		
		// The XML is built for every message, but only the plain-message branch below puts it into
		// the command.
		String msgxml = TChatCommandString.getMsgXml(bmsg);//拼写消息的xml格式
		
		String remoteSendMessageStr = null;
		
		// Invitation responses and evaluation requests are sent only while _remark_msgid is set.
		// It is cleared on use, so later retries of the same message publish nothing.
		if(bmsg.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE)//公共邀请,主动邀请
		{
			
			if(_chatsession._remark_msgid == null){
			    return;
			}
			else  _chatsession._remark_msgid = null;
			
			//根据用户UID向引导动作Action中指定的类型发送指定的指令-点公共邀请 或 主动点主动邀请访客

            remoteSendMessageStr = TChatCommandString.command_notifyTransferAction(
            		((ChatSystemMsg)bmsg).invitation_type, 
    				GlobalParam.getInstance()._uid, GlobalParam.getInstance()._clientid, 
    				((ChatSystemMsg)bmsg).invitation_action, 
    				GlobalParam.getInstance()._transferActionData.sessionid,
    				((ChatSystemMsg)bmsg).invitation_srcUid, "", "");

		}
		else if(bmsg.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_REQUSET_EVALUATE)//评价命令
        {
        	if(_chatsession._remark_msgid == null){
                return;
            }
            else  _chatsession._remark_msgid = null;
            
        	
            remoteSendMessageStr = TChatCommandString.command_remoteRequestEvaluteMessage(
                    _chatsession.getChatScene().clientid, 
                    _chatsession.getChatScene().sessionid, 
                    GlobalParam.getInstance()._uid, 
                    GlobalParam.getInstance()._uname);
        
        }
		else if(bmsg.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_USERMANAGE)//用户管理
        {
		    
            remoteSendMessageStr = TChatCommandString.command_remoteRequestUserManager(
                    GlobalParam.getInstance()._uid, 
                    GlobalParam.getInstance()._clientid, 
                    ((ChatSystemMsg)bmsg).usermanagerAction, 
                    _chatsession.getSettingid());
        
        }
		else//普通消息
		{

			// Every other subtype is wrapped in a normal send command carrying the session's
			// client id, session id and current time.
			remoteSendMessageStr = TChatCommandString.command_remoteSendMessage(
			GlobalParam.getInstance()._uid, 
			_chatsession.getChatScene().clientid, 
			_chatsession.getChatScene().sessionid, 
			msgxml, System.currentTimeMillis());			
		}
		XNLOG.i("sendtonet","bmsg.sendcount=" + bmsg.sendcount + ",sendstr:" + remoteSendMessageStr);
		
		_chatsession.publishVisitorMSGWithACK(remoteSendMessageStr);
		
		if(bmsg.msgtype == BaseMessage.MSG_TYPE_TEXT)//还原文本
		{
			// &lt; and &gt; are restored before &amp;, so text the user typed as "&lt;" comes back
			// unchanged: it was sent as "&amp;lt;", which holds no "&lt;" to restore first.
			bmsg.textmsg = bmsg.textmsg.replace("&lt;", "<").
                    replace("&gt;", ">").
                    replace("&amp;", "&");
		}
	}
	
	
}
