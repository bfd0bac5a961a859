/*
 * Acts as the process-wide entry point of the chat SDK core: it initialises the shared GlobalParam
 * state, keeps one ChatSession per setting id, and routes every outgoing message, upload,
 * visitor-trail report, statistic and leave-message request through those sessions and
 * XNHttpClient. Network replies come back as Android Handler messages, and results reach the app
 * through the one registered XNSDKCoreListener. Most public calls check GlobalParam._initSDK, so
 * init must succeed first. startChatBySettingid then returns the session id that the send methods
 * look sessions up by. Session parameters are written to the local database so that isNeedToReInit
 * and reCreatAllChatSession can rebuild the sessions after the process is recreated.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.chatsession.MessageRouter;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.FileMessageBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.TrailActionBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.im.XNIMService;
import cn.xiaoneng.utils.TransferActionData;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNHttpClient;
import cn.xiaoneng.utils.XNHttpPostParam;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNRunnable;
import cn.xiaoneng.utils.XNSPHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class XNSDKCore implements IXNSDKCore {
	
	/**
	 * Private so that the single instance is reached only through getInstance; the Handler fields
	 * below are built here, on the thread that first calls getInstance.
	 */
	private XNSDKCore() {
	}
	
	/**
	 * Last issued message id base in milliseconds; getNextMessageID keeps it strictly increasing
	 * even when several ids are made within one millisecond.
	 */
	private AtomicLong _lastmessageid = new AtomicLong(0);
	/**
	 * Last local message time in milliseconds, kept strictly increasing by getNowMessageTime; the
	 * server correction is added only to the returned value and is never stored here.
	 */
	private AtomicLong _lastmessagetime = new AtomicLong(0);
	//start_chatwindow
	private long startChatWindowTime = 0;

	/**
	 * Live sessions keyed by setting id; lookups by chat session id or kefu id must scan the
	 * values because only the setting id is a key.
	 */
	private Map<String, ChatSession> _chatsessions = new HashMap<String, ChatSession>();
	/**
	 * Saved session info loaded by getChatInfoFromDB: one map per setting id plus a "basicinfo"
	 * entry; reCreatAllChatSession removes "basicinfo" before it rebuilds sessions from the rest.
	 */
	Map<String, Map<String, Object>> allChatInfoMap = new HashMap<String, Map<String,Object>>();
	/**
	 * Only one listener is held; every error code, session count and result callback in this class
	 * goes to it and is skipped when it is null.
	 */
	private XNSDKCoreListener _chatlistener = null;
	/**
	 * Set by isNeedToReInit when global params are missing; it makes the next
	 * reCreatAllChatSession rebuild the sessions once, then it is cleared.
	 */
	private boolean restoryOndestory = false;
	/**
	 * Lazily created single instance; there is no lock, so the first call to getInstance decides
	 * which thread's Looper the field Handlers use.
	 */
	private static XNSDKCore xnsdkCore=null;
    /**
     * Creates the instance on first use and returns the same object on every later call.
     */
    public  static XNSDKCore getInstance() {
		if(xnsdkCore==null){
		    xnsdkCore=new XNSDKCore();
		}
		return xnsdkCore;
     }

	/**
	 * Builds a unique message id from the clock: when the clock has moved past the last id it is
	 * used as is, otherwise the last id is bumped by one. Example: last id 1000 and now 1000 gives
	 * 1001, and a second call in that millisecond gives 1002.
	 */
	private String getNextMessageID() {
		long now = System.currentTimeMillis();
		if (now > _lastmessageid.get())
			_lastmessageid.set(now);
		else
			_lastmessageid.incrementAndGet();
		// A suffix chosen by GlobalParam._model (0 or 1) is appended to the decimal value; for any
		// other model value the id stays null.
		String msgid = null;
		if (GlobalParam.getInstance()._model == 0)
			msgid = _lastmessageid.toString() + "as";
		else if(GlobalParam.getInstance()._model == 1)
			msgid = _lastmessageid.toString() + "ac";
		return msgid;
	}

	/**
	 * Gives a strictly increasing local time the same way as getNextMessageID, then adds
	 * _servertimecorrect. Example: last 5000, clock reads 4990 (it went back), stored value
	 * becomes 5001, and with a correction of 30 the result is 5031.
	 */
	private long getNowMessageTime() {
		long now = System.currentTimeMillis();
		if (now > _lastmessagetime.get())
			_lastmessagetime.set(now);
		else
			_lastmessagetime.incrementAndGet();
		return _lastmessagetime.get()
				+ GlobalParam.getInstance()._servertimecorrect;
	}
	
	/**
	 * Returns 0 on success, the nonzero code from initParams or loginParams, or 203 on an
	 * exception. The _initSDK flag is cleared first, so a failed init leaves every guarded call
	 * refusing work.
	 */
	@Override
	public int init(Context context, String siteid, String appkey, int model,
			int servertype) {
		try {
			GlobalParam.getInstance()._initSDK = false;
			GlobalParam.getInstance()._appContext = context;
			//初始化网络相关参数
			int returnCode = GlobalParam.getInstance().initParams(siteid, appkey, model, servertype);
		
			// A nonzero code from initParams stops init here, before any login parameters or
			// servers are touched.
			if(returnCode != 0){
				GlobalParam.getInstance()._initSDK = false;
				return returnCode;
			}
			
			// Model 1 stops after the network parameters: no login params, no server lookup, no
			// trail report and no IM connection are started.
			if (model == 1) {
				GlobalParam.getInstance()._initSDK = true;
				return 0;
			}
			
			//初始化登入相关参数
			returnCode = GlobalParam.getInstance().loginParams(null, null, 0, null);
			// loginParams is called with null identity so that a default visitor is set up before
			// any login call.
			if(returnCode != 0){
				GlobalParam.getInstance()._initSDK = false;
				return returnCode;
			}
			GlobalParam.getInstance()._log = "1";
			
			// 获取服务器地址
			GlobalParam.getInstance()._initServers = GlobalParam
					.getInstance().getServersFromMap(siteid);
			// The flag is set before the server check, so guarded calls are accepted even while
			// the server list is still being fetched below.
			GlobalParam.getInstance()._initSDK = true;
			// No cached server list for this site: the list is fetched from the flash server URL,
			// and initActions runs only in the reply handler, after saveServers has stored it.
			if (GlobalParam.getInstance()._initServers == null) {
				//从本地获取服务器地址失败，便从网络获取
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						// The what value 10 carries the server-list text; an empty reply returns
						// without saving, so initActions is skipped and _initServers stays null.
						case 10:
							String urlStr = msg.obj.toString();
							if (urlStr == null || urlStr.trim().length() == 0) {
								return;
							}
							GlobalParam.getInstance()._initServers = GlobalParam
									.getInstance().saveServers(siteid, urlStr);
							initActions();
							break;
						default:
							break;
						}
					}
				};
			
				XNLOG.e(new String[]{"onTimer: getServer!flashServerURL:",GlobalParam.getInstance().getFlashServerURL(siteid) + ""});
				// When updateNetType returns 0 no request is queued, so this call returns 0 with
				// _initServers still null and initActions never run.
				if(GlobalParam.getInstance().updateNetType() != 0){
					XNHttpClient.getInstance().addTask(new XNRunnable(handler),
						GlobalParam.getInstance().getFlashServerURL(siteid),
						handler);
				}
				return 0;
			}
			// Servers were already known locally, so the trail report and IM start happen at once.
			initActions();
			
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception init:", e.toString() });
			return 203;
		}
		return 0;
	}

	/**
	 * Returns 801 and reports it when the SDK was not initialised or an exception occurs. The
	 * order matters: sessions and IM are torn down first, the close-app trail is sent while
	 * _initSDK is still true (startAction refuses otherwise), then the database is closed and the
	 * flag cleared.
	 */
	@Override
	public int destroy() {
		try {
			if(!GlobalParam.getInstance()._initSDK){
				if(_chatlistener != null){
					_chatlistener.onError(801);
				}
				return 801;
			}
			destroyAllChatSession();
			startAction("关闭APP");
			GlobalParam.getInstance().readOrWriteDb.destoryDbConnection();
			GlobalParam.getInstance()._initSDK = false;
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception destroy:", e.toString() });
			return 801;
		}
		return 0;
	}
	

	/**
	 * A null argument is ignored, and a new listener replaces the previous one.
	 */
	@Override
	public void addListener(XNSDKCoreListener chatListener) {
		if (chatListener == null)
			return;
		_chatlistener = chatListener;
	}

	/**
	 * Clears the listener only when the same instance is passed (reference comparison); any other
	 * argument leaves it in place.
	 */
	@Override
	public void removeListener(XNSDKCoreListener chatListener) {
		if (chatListener == _chatlistener)
			_chatlistener = null;
	}

	//app通过addListener设置的监听器，供XNIMService通知
	public XNSDKCoreListener getXNSDKCoreListener() {
		// Returns whatever addListener stored, possibly null, so callers must check before use.
		return _chatlistener;
	}
	
	/**
	 * Delegates to the private login with the login flag set, which selects 404 as its failure
	 * code.
	 */
	@Override
	public int login(String uid, String uname,int userlevel) {
		return login(uid, uname, userlevel, true);
	}
		
	/**
	 * Logs out by running the same path as login with null identity, level 0 and the flag false,
	 * which selects 501 as its failure code.
	 */
	@Override
	public int logout(){
		return login(null, null, 0, false);
	}
	
	/**
	 * Every existing session and the IM connection are destroyed before the new identity is
	 * applied. The IM connection is then restarted and a trail entry naming _suid is posted, whose
	 * code is returned. Failures report 404 when logging in and 501 when logging out.
	 */
	private int login(String uid, String uname,int userlevel,boolean istolongin) {
		try {
			if(!GlobalParam.getInstance()._initSDK){
				int errorCode = 0;
				if(istolongin){
					errorCode = 404;
				}else{
					errorCode = 501;
				}
				if(_chatlistener != null){
					_chatlistener.onError(errorCode);
				}
				return errorCode;
			}
			// Sessions belong to the previous user, so they are cleared before loginParams changes
			// the identity.
			destroyAllChatSession();
			//初始化登入相关参数
			int returnCode = GlobalParam.getInstance().loginParams(uid, uname, userlevel, _chatlistener);
			if(returnCode != 0){
				return returnCode;
			}
			XNIMService.getInstance().startIMconnection();
			returnCode = startAction("登录账号" + GlobalParam.getInstance()._suid);
			return returnCode;
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception login:", e.toString() });
			int errorCode = 0;
			if(istolongin){
				errorCode = 404;
			}else{
				errorCode = 501;
			}
			if(_chatlistener != null){
				_chatlistener.onError(errorCode);
			}
			return errorCode;
		}
	}
	
	// 初始化完成后：保存manageserver地址，上报轨迹，启动IM连接
	private int initActions() {
		// Needs GlobalParam._initServers to be set; if it is null the first line throws, the catch
		// logs it, and 0 is returned without a trail report or IM start. The manage server is
		// stored in the shared preferences named by the "xn_spname" config entry.
		try {			
			//保存manageserver地址
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			sp.putValue("manageserver", GlobalParam.getInstance()._initServers._manageserver);
			//用户轨迹
			XNLOG.e(new String[] { "用户轨迹","_manageserver=" + GlobalParam.getInstance()._initServers._manageserver });
			int returnCode = startAction("开启APP");
			//启动IM连接
			XNIMService.getInstance().startIMconnection();
			return returnCode;
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception initLogin:", e.toString() });
			return 0;
		}
	}
	
	/**
	 * Reports 203 if not initialised. With no sessions only the IM connection is closed: no count
	 * callback is made and stored session rows are not deleted. Otherwise each session is
	 * destroyed, the map cleared, a count of 0 reported, the stored rows deleted and IM closed.
	 */
	@Override
	public void destroyAllChatSession(){
		try {
			if(!GlobalParam.getInstance()._initSDK){
				if(_chatlistener != null){
					_chatlistener.onError(203);
				}
				return;
			}
			
			if(_chatsessions == null || _chatsessions.size() == 0){
				XNIMService.getInstance().destory();
				return;
			}
			Iterator<ChatSession> iterator = _chatsessions.values().iterator();
			while (iterator.hasNext()) {
				ChatSession chatsession = iterator.next();
				chatsession.destory();
			}	
			XNLOG.e(new String[] { "清除会话","destroyAllChatSession" });
			_chatsessions.clear();
			if(_chatlistener != null){
				_chatlistener.onChatSessionNum(_chatsessions.size());
			}
			GlobalParam.getInstance().readOrWriteDb.deleteChatSessionInfos();
			//关闭IM连接 
			XNIMService.getInstance().destory();
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception destroyAllChatSession:", e.toString() });
		}
	}

	/**
	 * Scans all sessions and returns the first whose getChatSessionId equals the argument; null,
	 * empty or whitespace ids and any exception give null.
	 */
	private ChatSession findChatSessionByChatSessionid(String chatSessionId) {
		try {
			if(_chatsessions == null || chatSessionId == null || chatSessionId.trim().length() == 0){
				return null;
			}
			XNLOG.e(new String[]{"findChatSessionByChatSessionid _chatsessions.size():",_chatsessions.size() +""});
			Iterator<ChatSession> iterator = _chatsessions.values().iterator();
			while (iterator.hasNext()) {
				ChatSession chatsession = iterator.next();
				if (chatsession == null)
					continue;
				if (chatSessionId.equals(chatsession.getChatSessionId()))
				{
					XNLOG.e(new String[]{"findChatSessionByChatSessionid success:",chatSessionId});
					return chatsession;
				}
			}
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception findChatSessionByChatSessionid failed:",e.toString()});
		}
		return null;
	}
	
	/**
	 * Returns the first session whose findKefuid accepts the id; the matching rule is left to
	 * ChatSession.
	 */
	private ChatSession findChatSessionByKefuid(String kefuid) {
		try {
			if(_chatsessions == null)
				return null;
			if(kefuid == null || kefuid.trim().length() == 0){
				return null;
			}
			Iterator<ChatSession> iterator = _chatsessions.values().iterator();
			while (iterator.hasNext()) {
				ChatSession chatsession = iterator.next();
				if (chatsession == null)
					continue;
				if (chatsession.findKefuid(kefuid))
				{
					return chatsession;
				}
			}
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception findChatSessionByKefuid:",e.toString()});
		}
		return null;
	}
	

	/**
	 * Tries the setting id first, then the kefu id, then the chat session id, each only when the
	 * earlier lookups found nothing. startChatBySettingid passes a null session id, so for it the
	 * last step always returns null.
	 */
	private ChatSession findChatSession(String settingid, String kefuid, String chatSessionId) {
		try {
			//依次按接待组ID、客服编号、会话ID查找会话
			if(_chatsessions == null){
				XNLOG.e(new String[]{"_chatsessions=null:",settingid, "kefuid",kefuid});
				return null;
			}
			ChatSession chatsession = findChatSessionBySettingid(settingid);
			if(chatsession == null){
				XNLOG.e(new String[]{"findChatSession findChatSessionBySettingid==null:",settingid, "kefuid",kefuid});
				chatsession = findChatSessionByKefuid(kefuid);
				}
			if(chatsession == null){
				XNLOG.e(new String[]{"findChatSession findChatSessionByKefuid==null:",settingid, "kefuid",kefuid});
				chatsession = findChatSessionByChatSessionid(chatSessionId);
			}
			if(chatsession == null){
				XNLOG.e(new String[]{"findChatSession findChatSessionByChatSessionid==null:",settingid, "kefuid",kefuid});
			}
			return chatsession;
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception findChatSession:",e.toString()});
		}
		return null;
	}
	
	/**
	 * A direct key lookup, since sessions are stored under their setting id.
	 */
	private ChatSession findChatSessionBySettingid(String settingid) {
		try {
			if(_chatsessions == null||settingid == null||settingid.trim().length() == 0){
				return null;
			}
			return _chatsessions.get(settingid);
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception findChatSessionBySettingid:",e.toString()});
		}
		return null;
	}
	
	/**
	 * Runs only once after isNeedToReInit has set restoryOndestory. It drops the "basicinfo"
	 * entry, clears the live sessions and creates one restored session per saved entry, passing
	 * the saved ids and names and keying it by the saved setting id. If getChatInfoFromDB found no
	 * rows the map ends up empty.
	 */
	private void reCreatAllChatSession(){
		if(restoryOndestory){
			// Cleared before the rebuild, so a failure partway through does not cause a second
			// rebuild.
			restoryOndestory = false;
			allChatInfoMap.remove("basicinfo");
			XNLOG.e(new String[] { "清除会话","reCreatAllChatSession restoryOndestory" });
			_chatsessions.clear();
			for (Map<String, Object> chatinfomap : allChatInfoMap.values()) {
				String onechatsessionid = (String) chatinfomap.get("chatsessionid");
				String onesettingid = (String) chatinfomap.get("settingid");
				String onesettingname = (String)chatinfomap.get("settingname");
				String onekfuid = (String)chatinfomap.get("kfuid");
				String onekfuname = (String)chatinfomap.get("kfname");
				
				XNLOG.i(new String[] { "restore"," 12-1" });
				ChatSession chatsession = new ChatSession(this,true,onechatsessionid,_chatlistener,onesettingid,onesettingname,onekfuid,onekfuname);
				if (_chatsessions == null)
					_chatsessions = new HashMap<String, ChatSession>();
				_chatsessions.put(onesettingid, chatsession);
			}
		}
		
	}
	
	// 创建ChatSession，返回ChatSessionId
	@Override
	public String startChatBySettingid(String settingid,
			String settingname,String kefuid,String kefuname, ChatParamsBody chatParamsBody) {
		// Returns the session id, "initsdkfailed" if not initialised, "settingiderror" (with error
		// 602) for a blank setting id, or null on an exception. An existing session found by
		// setting id or kefu id is reused. Only a new one is added under the given setting id and
		// counted to the listener.
		try {
			if(!GlobalParam.getInstance()._initSDK){
				return "initsdkfailed";
			}
			XNLOG.e(new String[] { "打开聊窗 startChatBySettingid:",settingid,"kefuid",kefuid });
			
			//start_chatwindow
			startChatWindowTime = System.currentTimeMillis();
			if(settingid == null || settingid.trim().length() == 0)
			{
				if(_chatlistener !=null){
					_chatlistener.onError(602);
				}
				return "settingiderror";
			}
			XNLOG.e(new String[] { "startChatBySettingid，settingid:",settingid,"kefuid",kefuid });
			// Restores sessions saved before the process was recreated, so that the lookup below
			// can find them.
			reCreatAllChatSession();
			ChatSession chatsession = findChatSession(settingid, kefuid, null);
			if(chatsession == null)
			{
				XNLOG.i(new String[] { "restore"," 12-2" });
				chatsession = new ChatSession(this,false,null,_chatlistener,settingid,settingname,kefuid,kefuname);
				if (_chatsessions == null)
					_chatsessions = new HashMap<String, ChatSession>();
				_chatsessions.put(settingid, chatsession);
				if(_chatlistener !=null){
					_chatlistener.onChatSessionNum(_chatsessions.size());
				}
				XNLOG.e(new String[]{"startChatBySettingid,settingid:save chatsession success"});
			}
			
			String _chatsessionid = chatsession.getChatSessionId();
			// A reused session whose requests were stopped is restarted with the argument 3.
			if(chatsession.isStopToRequest()){
				chatsession.startToRequest(3);
			}
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			// The current session id is stored so that sendPredictMessage can find the active
			// session without being given an id.
			sp.putValue("currentChatSessionid", _chatsessionid);
			if(GlobalParam.getInstance()._model == 1)
				GlobalParam.getInstance().initCurrentUsersDB(settingid);
			// Persists the session parameters under the setting id so that isNeedToReInit can
			// rebuild this session later.
			saveChatInfoToDB(_chatsessionid, settingid, settingname,kefuid,kefuname,chatParamsBody);
			XNLOG.e(new String[]{"startChatBySettingid,chatsessionid:",_chatsessionid});
			return _chatsessionid;
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception startChatBySettingid:", e.toString() });
			return null;
		}
	}
	
	/**
	 * Unknown ids and an uninitialised SDK are silent no-ops. The stored row is deleted and the
	 * session destroyed before it is removed from the map by its setting id, then the new count is
	 * reported.
	 */
	@Override
	public void stopChatBySession(String chatSessionId){
		try {
			if(!GlobalParam.getInstance()._initSDK){
				return;
			}
			XNLOG.i(new String[] { "stopChat,sessionid:",chatSessionId });
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);			
			if (chatsession == null)
				return;
			GlobalParam.getInstance().readOrWriteDb.deleteChatSessionInfo(chatsession.getSettingid());
			chatsession.destory();
			XNLOG.e(new String[] { "清除会话","stopChatBySession" });
			_chatsessions.remove(chatsession.getSettingid());
			if(_chatlistener !=null){
				_chatlistener.onChatSessionNum(_chatsessions.size());
			}
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception stopChatBySession:", e.toString() });
		}
	}

	//发送消息内部请求
	private int sendThisMessage(String chatSessionId,BaseMessage chatMessage){
		// Returns 1 when the message was handed to its session and 0 when the session is missing
		// or an exception occurs; the public send methods ignore this value. Sessions are restored
		// first so that a message sent right after process recreation still finds its session.
		try {
			XNLOG.i(new String[] { "sendMessage,chatSessionId:", chatSessionId });
			reCreatAllChatSession();
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			if (chatsession == null) {
				XNLOG.e(new String[]{"sendMessage,chatsession invalid"});
				return 0;
			}
			//发送消息
			chatMessage.uid = GlobalParam.getInstance()._uid;
			chatMessage.uname = GlobalParam.getInstance()._uname;
			chatMessage.uicon = "";
			chatMessage.usignature = "";
			
			chatsession.sendMessage(chatMessage);
			
			return 1;
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception sendMessage:chatSessionId=", chatSessionId, e.toString() });
			return 0;
		}
	}

	/**
	 * Always returns 0. The message is rebuilt and sent again, and for a picture, voice or file
	 * whose server URL field (thumbnail, voice URL or file URL) is still null, the upload is
	 * started again with one retry allowed.
	 */
	@Override
	public int reSendMessage(String chatSessionId, BaseMessage chatMessage) {
		try {
			if (chatMessage == null) {
				return 0;
			}
			// An unknown id leaves chatsession null, so makeupBaseMessage throws and the catch
			// logs it without resending.
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			chatsession.makeupBaseMessage(chatMessage);
			XNLOG.i(new String[]{"线程名称", "reSendMessage()所在线程：" + Thread.currentThread().getName() + "," + Thread.currentThread().getId() });
			sendThisMessage(chatSessionId,chatMessage);
			if(chatMessage.msgtype == BaseMessage.MSG_TYPE_PICTURE || chatMessage.msgtype == BaseMessage.MSG_TYPE_VOICE || chatMessage.msgtype == BaseMessage.MSG_TYPE_FILE){
				String fileurl = null;
				if(chatMessage.msgtype == BaseMessage.MSG_TYPE_PICTURE){
					fileurl = ((ChatPictureMsg)chatMessage).picturethumb;
				} else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_VOICE){
					fileurl = ((ChatVoiceMsg)chatMessage).voiceurl;
				} else if(chatMessage.msgtype == BaseMessage.MSG_TYPE_FILE){
					fileurl = ((ChatFileMsg)chatMessage).fileurl;
				}	
				if(fileurl ==null){
					XNLOG.e(new String[]{"reSendMessage repost!"});
					_canRePost = true;
					postFile(chatsession.getMsgRouter(), chatMessage);
				}
			}
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception reSendMessage:",e.toString() });
		}
		return 0;
	}
	
	/**
	 * Always returns 0. Builds a text message with a fresh time and id, copies the text and font
	 * style, lets the session fill its common fields, then sends it. An unknown session id makes
	 * makeupBaseMessage throw and the message is only logged.
	 */
	@Override
	public int sendTextMessage(String chatSessionId,TextMessageBody chatmessage) {
		try {
			if (chatmessage == null) 
				return 0;
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			ChatTextMsg chatTextMsg = new ChatTextMsg();
			chatTextMsg.msgtime = getNowMessageTime();
			chatTextMsg.msgid = getNextMessageID();
			chatTextMsg.msgtype = BaseMessage.MSG_TYPE_TEXT;
			chatTextMsg.textmsg = chatmessage.textmsg;
			chatTextMsg.fontsize = chatmessage.fontsize;
			chatTextMsg.color = chatmessage.color;
			chatTextMsg.italic =  chatmessage.italic;
			chatTextMsg.bold = chatmessage.bold;
			chatTextMsg.underline = chatmessage.underline;

			chatsession.makeupBaseMessage(chatTextMsg);
			sendThisMessage(chatSessionId, chatTextMsg);
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception sendTextMessage:", e.toString()});
		}
		return 0;
	}

	/**
	 * Always returns 0. The message is sent first, with local paths only; the upload then runs,
	 * and MessageRouter.onPostFileACK is told whether the server URLs were filled in.
	 */
	@Override
	public int sendPictureMessage(final String chatSessionId,final PictureMessageBody chatmessage) {
		try {
			if (chatmessage == null) 
				return 0;
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			
			String plocalpath = chatmessage.picturelocal;
			ChatPictureMsg chatPictureMsg = new ChatPictureMsg();
			chatPictureMsg.msgtime = getNowMessageTime();
			chatPictureMsg.msgid = getNextMessageID();
			chatPictureMsg.msgtype = BaseMessage.MSG_TYPE_PICTURE;
			chatPictureMsg.picturelocal  = plocalpath;
			chatPictureMsg.picturethumblocal = chatmessage.picturethumblocal;
			chatPictureMsg.isemotion = chatmessage.isemotion;
			// Name is the text after the last slash and type the text after the last dot. Example:
			// "/sdcard/pic/a.jpg" gives name "a.jpg" and type "jpg"; with no dot, lastIndexOf
			// gives -1 so the type is the whole path.
			chatPictureMsg.picturename = plocalpath.substring(plocalpath
					.lastIndexOf("/") + 1);
			chatPictureMsg.picturetype = plocalpath.substring(plocalpath
					.lastIndexOf(".") + 1);
			chatsession.makeupBaseMessage(chatPictureMsg);
			sendThisMessage(chatSessionId, chatPictureMsg);
			XNLOG.i(new String[]{"线程名称", "sendPictureMessage()所在线程：" + Thread.currentThread().getName() + "," + Thread.currentThread().getId() });
			// Allows postFile one automatic retry for this upload.
			_canRePost = true;
			postFile(chatsession.getMsgRouter(), chatPictureMsg);
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception sendPictureMessage:", e.toString()});
		}
		return 0;
	}
	
	

	/**
	 * Always returns 0; it follows the same send-then-upload order as pictures. The voice length
	 * copied here is replaced by the server's "length" field when the upload succeeds.
	 */
	@Override
	public int sendVoiceMessage(final String chatSessionId,final VoiceMessageBody chatmessage) {
		try {
			if (chatmessage == null) 
				return 0;
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			String vlocalpath = chatmessage.voicelocal;
			ChatVoiceMsg chatVoiceMsg = new ChatVoiceMsg();
			chatVoiceMsg.msgtime = getNowMessageTime();
			chatVoiceMsg.msgid = getNextMessageID();
			chatVoiceMsg.msgtype = BaseMessage.MSG_TYPE_VOICE;
			chatVoiceMsg.voicelocal = vlocalpath;
			chatVoiceMsg.voicelength = chatmessage.voicelength;
			chatVoiceMsg.voicename = vlocalpath.substring(vlocalpath
					.lastIndexOf("/") + 1);
			chatVoiceMsg.voicetype = vlocalpath.substring(vlocalpath
					.lastIndexOf(".") + 1);
			chatsession.makeupBaseMessage(chatVoiceMsg);
			sendThisMessage(chatSessionId, chatVoiceMsg);
			_canRePost = true;
			postFile(chatsession.getMsgRouter(), chatVoiceMsg);
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception sendVoiceMessage:", e.toString()});
		}
		return 0;
	}

	/**
	 * Always returns 0; it follows the same send-then-upload order as pictures, deriving type and
	 * name from the text after the last dot and the last slash of the local path.
	 */
	@Override
	public int sendFileMessage(final String chatSessionId, final FileMessageBody chatmessage) {
		try {
			if (chatmessage == null) 
				return 0;
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);

			String flocalpath = chatmessage.filelocal;
			ChatFileMsg chatFileMsg = new ChatFileMsg();
			chatFileMsg.msgtime = getNowMessageTime();
			chatFileMsg.msgid = getNextMessageID();
			chatFileMsg.msgtype = BaseMessage.MSG_TYPE_FILE;
			chatFileMsg.filelocal = flocalpath;
			chatFileMsg.filetype = flocalpath.substring(flocalpath
					.lastIndexOf(".") + 1);
			chatFileMsg.filename = flocalpath.substring(flocalpath
					.lastIndexOf("/") + 1);
			chatsession.makeupBaseMessage(chatFileMsg);
			sendThisMessage(chatSessionId, chatFileMsg);
			_canRePost = true;
			postFile(chatsession.getMsgRouter(), chatFileMsg);
		} catch (Exception e) {
			XNLOG.e(new String[]{"Exception sendFileMessage:", e.toString()});
		}
		return 0;
	}

	/**
	 * Always returns 0. Each subtype check is a separate if, so only the fields for the matching
	 * subtype are copied; an unlisted subtype is sent with msgsubtype left at its default. No
	 * makeupBaseMessage call is made here, unlike the other send methods.
	 */
	@Override
	public int sendSystemMessage(String chatSessionId,
			SystemMessageBody chatmessage) {
		try {
			if (chatmessage == null) 
				return 0;
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			ChatSystemMsg chatSystemMsg = new ChatSystemMsg();
			chatSystemMsg.msgtime = getNowMessageTime();
			chatSystemMsg.msgid = getNextMessageID();
			chatSystemMsg.msgtype = BaseMessage.MSG_TYPE_SYSTEM;
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_EVALUATE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_EVALUATE;
				chatSystemMsg.proposal = chatmessage.proposal;
				chatSystemMsg.score = chatmessage.score;
				chatSystemMsg.solvestatus = chatmessage.solvestatus;
				chatSystemMsg.isonlyone = chatmessage.isonlyone;
			}
			// The message id is stored on the session as _remark_msgid. With an unknown session id
			// this dereference throws, and the message is only logged.
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_REQUSET_EVALUATE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_REQUSET_EVALUATE;
				chatsession._remark_msgid = chatSystemMsg.msgid;
			}
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_CONSULT_OR_LEAVEMSG_STARTPAGE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_CONSULT_OR_LEAVEMSG_STARTPAGE;
				chatSystemMsg.parentpagetitle = chatmessage.parentpagetitle;
				chatSystemMsg.parentpageurl = chatmessage.parentpageurl;
				// Unescapes &amp;, &lt; and &gt; in the page title. Example: "A &amp; B" becomes
				// "A & B".
				if(chatmessage.parentpagetitle != null){
					chatSystemMsg.parentpagetitle = chatmessage.parentpagetitle.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
				}
				// Null page URL and scene values are replaced by empty strings, and the caller's
				// body object is changed too.
				if(chatmessage.parentpageurl == null){
					chatSystemMsg.parentpageurl = chatmessage.parentpageurl = "";
				}
				if(chatmessage.sences == null){
					chatmessage.sences = "";
				}
				chatSystemMsg.sences = chatmessage.sences;
			}
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_HISTORYOVER){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_HISTORYOVER;
				chatSystemMsg.isnottosend = chatmessage.isnottosend;
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_QUEUE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_QUEUE;
				chatSystemMsg.isonlyone = chatmessage.isonlyone;
				chatSystemMsg.isnottosend = chatmessage.isnottosend;	
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SWIFTSUCCESS){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SWIFTSUCCESS;
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_OFFLINE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_OFFLINE;
				chatSystemMsg.isonlyone = chatmessage.isonlyone;
				chatSystemMsg.isnottosend = chatmessage.isnottosend;
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_PRODUCTINFO){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_PRODUCTINFO;
				chatSystemMsg.goodShowType = chatmessage.goodShowType;
				chatSystemMsg.goodsid = chatmessage.goodsid;
				chatSystemMsg.goodsshowurl = chatmessage.goodsshowurl;
				chatSystemMsg.itemparam = chatmessage.itemparam;
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_ERP){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_ERP;
				chatSystemMsg.erp = chatmessage.erp;
			}
			
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_USERMANAGE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_USERMANAGE;
				chatSystemMsg.usermanagerAction = chatmessage.usermanagerAction;
			}
			if(chatmessage.msgsubtype == BaseMessage.MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE){
				chatSystemMsg.msgsubtype = BaseMessage.MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE;
				chatSystemMsg.invitation_action = chatmessage.invitation_action;
				chatSystemMsg.invitation_type = chatmessage.invitation_type;
				chatSystemMsg.invitation_srcUid= chatmessage.invitation_srcUid;
				// Like the evaluation request, an invitation response records its id as the
				// session's _remark_msgid.
				chatsession._remark_msgid= chatSystemMsg.msgid;
			}
			sendThisMessage(chatSessionId, chatSystemMsg);
		} catch (Exception e) {
			e.printStackTrace();
			XNLOG.e(new String[]{"Exception sendSystemMessage:", e.toString()});
		}
		return 0;
	}
	
	//提交留言，结果通过onLeaveMsgResult返回
	@Override
	public void sendLeaveMessage(String chatSessionId,LeaveMessageBody leavemessage)
	{
		// Posts the form to the manage server's leave-message URL, with the seller id taken from
		// the session's setting id; the result comes back only through onLeaveMsgResult. A blank
		// manage server returns without any callback, and a null body throws inside the try and is
		// only logged.
		try {
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			if (chatsession == null) {
				XNLOG.e(new String[]{"sendLeaveMessage,chatsession invalid"});
				return;
			}
			// Null page title and URL are replaced by empty strings in the caller's object before
			// being encoded.
			if(leavemessage.parentpagetitle == null){
				leavemessage.parentpagetitle = "";
			}
			if(leavemessage.parentpageurl == null){
				leavemessage.parentpageurl = "";
			}
			// post打包消息
			String paramsStrToGet = XNHttpPostParam.getPostParams(new String[] { "msg_name", leavemessage.leavename, "msg_tel", leavemessage.phonenumber, "msg_email", leavemessage.email,
					"msg_content", leavemessage.leavetext, "charset", "UTF-8","parentpagetitle",leavemessage.parentpagetitle,
					"parentpageurl",leavemessage.parentpageurl, "myuid", GlobalParam.getInstance()._uid,
					"destuid",chatsession.getKfuid(), "ntkf_t2d_sid", "", "source", "AndroidSDK2.1"});
			// Reply what 10 reports 1 and what 20 reports 0 to the listener; the listener is read
			// when the reply arrives, not when the request was made.
			Handler leavemsghandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					XNLOG.i(new String[]{"留言返回","msg.obj.toString()=" + msg.obj.toString()});
					if (_chatlistener == null)
						return;
					switch (msg.what) {
		            case 10:
		            	_chatlistener.onLeaveMsgResult(1);
						break;
		            case 20:
		            	_chatlistener.onLeaveMsgResult(0);
						break;
		            default:
		            	break;
					}
				}
				};
			String manageserverurl = chatsession.getServersURL()._manageserver;
			if (manageserverurl == null || manageserverurl.trim().length() == 0)
				return;
			String leavemsgurl = manageserverurl +  "queryservice.php?m=Index&a=queryService&t=leaveMsg&siteid=" + GlobalParam.getInstance()._siteid + "&sellerid=" + XNCoreUtils.getSiteidFromSettingid(chatsession.getSettingid())+"&" + paramsStrToGet;
			XNLOG.i(new String[]{"留言返回","leavemsgurl=" + leavemsgurl});
			XNHttpClient.getInstance().addTaskpost(new XNRunnable(leavemsghandler), leavemsgurl,	leavemsghandler,null);
		} catch (Exception e) {
			e.printStackTrace();
			XNLOG.e(new String[] { "Exception sendStatisticalData:",
					e.toString() });
		}
	}
	
	
	/**
	 * Unless goodsIsChanged is set, goods JSON already cached on the session is returned at once
	 * without a request. Otherwise the URL is stored and fetched with the chat session id passed
	 * along, so the shared goodinfohandler can route the reply. firstget resets _toGetAgain to
	 * true and _toGetGoodsInfoTimes to 0.
	 */
	@Override
	public void getGoodsInfo(String chatSessionId,String url,boolean goodsIsChanged,boolean firstget){
		try {
			if(url == null || url.trim().length()== 0){
				return;
			}
			
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			// An unknown chat session id makes this dereference throw; the catch only logs it.
			if(!goodsIsChanged && chatsession._goodsinfojson !=null){
				if(_chatlistener != null){
					_chatlistener.onGotGoodsInfo(chatSessionId,chatsession._goodsinfojson);
				}
				return;
			}
			chatsession._goodsShowUrl = url;
			if(firstget){
				chatsession._toGetAgain = true;
				chatsession._toGetGoodsInfoTimes = 0;
			}
			XNHttpClient.getInstance().addTask(new XNRunnable(goodinfohandler),
					url,chatSessionId,goodinfohandler);
		} catch (Exception e) {
			e.printStackTrace();
			XNLOG.e(new String[] { "Exception sendStatisticalData:",
					e.toString() });
		}
	}
	
	Handler goodinfohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			XNLOG.e(new String[]{"商品详情","returnStr=" + msg.obj.toString()});
			
			//chatsessionid排在最后，先取出chatid,根据chatid取到相应的ChatSession
			String goodsinfojson = msg.obj.toString();
			if(goodsinfojson == null ||goodsinfojson.trim().length() == 0){
				return ;
			}

			String chatSessionId= goodsinfojson.substring(goodsinfojson.lastIndexOf("@") + 1);
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);				
			if (chatsession == null)
				return;
			switch (msg.what) {
	        case 10:
	        	goodsinfojson = goodsinfojson.substring(0,goodsinfojson.lastIndexOf("@"));
				chatsession._toGetAgain = false;
	        	chatsession._goodsinfojson = goodsinfojson;
	        	if(_chatlistener != null){
					_chatlistener.onGotGoodsInfo(chatSessionId,goodsinfojson);
				}
				break;
	        // On what 20, _toGetAgain is set true and the listener gets null id and null JSON, so
	        // it cannot tell which session failed.
	        case 20:
						chatsession._toGetAgain = true;
						if(_chatlistener != null){
							_chatlistener.onGotGoodsInfo(null,null);
						}
						break;
	        default:
	        	break;
			}
		}
	};
	

	/**
	 * Skipped in model 1. Posts the action code with the guest id, window-open time, scene session
	 * id and setting id to the manage server's statistic URL. Sessions without servers or without
	 * a manage server URL send nothing.
	 */
	@Override
	public void sendStatisticalData(String chatSessionId,int action) {
		try {
			XNLOG.e(new String[]{"sendStatisticalData sendLeaveMessage,chatsession invalid"});
			if(GlobalParam.getInstance()._model == 1)
				return;

			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			if (chatsession == null) {
				XNLOG.e(new String[]{"sendStatisticalData,chatsession invalid"});
				return;
			}
			
			String countparams = "&guestid=" + GlobalParam.getInstance()._uid  + "&action=" + action + "&htmlsid=" + startChatWindowTime + "&chatsession=" + chatsession.getChatScene().sessionid
				+"&settingid=" + chatsession.getSettingid();
			
			if(chatsession.getServersURL() == null){
				return;
			}
			String manageserverurl = chatsession.getServersURL()._manageserver;
			if (manageserverurl == null || manageserverurl.trim().length() == 0)
				return;
			
			String statisticalurl = null;
			
			// A setting id that contains the global site id is sent without sellerid; any other
			// gets sellerid from getSiteidFromSettingid, as for leave messages.
			if(chatsession.getSettingid().contains(GlobalParam
					.getInstance()._siteid)){
				statisticalurl = manageserverurl + "statistic.php?m=Count&a=collection&type=chatjs&siteid=" +
						GlobalParam.getInstance()._siteid + countparams;
			}else{
				statisticalurl = manageserverurl + "statistic.php?m=Count&a=collection&type=chatjs&siteid=" +
						GlobalParam.getInstance()._siteid + "&sellerid=" + XNCoreUtils.getSiteidFromSettingid(chatsession.getSettingid())
						+ countparams;
			}
			XNLOG.i(new String[]{"统计服务","action,url=" + action + "," +statisticalurl});
			XNHttpClient.getInstance().addTaskpost(new XNRunnable(countHandler), statisticalurl,	countHandler,null);
		} catch (Exception e) {
			e.printStackTrace();
			XNLOG.e(new String[] { "Exception sendStatisticalData:",
					e.toString() });
		}
	}
	//统计服务回调
	private Handler countHandler = new Handler() {
		// The statistic reply is only logged; neither result reaches the listener.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			XNLOG.e(new String[]{"统计服务","returnStr=" + msg.obj.toString()});
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	
	
	// 用户轨迹
	private int startAction(String ttl) {
		try {
			TrailActionBody trailbody = new TrailActionBody();
			trailbody.ttl = ttl;
			trailbody.sellerid = "";
			trailbody.orderid = "";
			trailbody.orderprice = "";
			trailbody.ref = "";
			trailbody.ntalkerparam = "";
			trailbody.url = "";
			trailbody.isvip = 0;
			trailbody.userlevel = 0;
			return startAction(trailbody);
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception",e.toString()});
			if(_chatlistener != null){
				_chatlistener.onError(702);
			}
			return 702;
		}
	}
	
	/**
	 * Returns 0 in model 1 without sending, 702 if not initialised, 701 for a null body, 0 once a
	 * request is queued, and 702 on an exception. The upload result is only logged. This method
	 * also overwrites GlobalParam._initServers with the servers of the site it reports for.
	 */
	@Override
	public int startAction(TrailActionBody trailbody) {
		try {
			if (GlobalParam.getInstance()._model == 1)
				return 0;
			
			if(!GlobalParam.getInstance()._initSDK){
				if(_chatlistener != null){
					_chatlistener.onError(702);
				}
				return 702;
			}
			if (trailbody == null) 
			{
				if(_chatlistener != null){
					_chatlistener.onError(701);
				}
				return 701;
			}
			XNLOG.e(new String[] { "用户轨迹","startAction，trailbody.ttl=" + trailbody.ttl });
			try{
				if(trailbody.url == null || trailbody.url.trim().length() == 0){
					trailbody.url = "app://" + trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
				}else{
					if(!trailbody.url.startsWith("http://"))
					{
						trailbody.url = "app://" + trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
					}
				}
			}
			catch(Exception e)
			{
				trailbody.url = "app://" + trailbody.ttl + "/" + GlobalParam.getInstance()._machineid + "/" + System.currentTimeMillis();
			}
			String phoneModel = null;
			String phoneSystemEdition = null;
			// Build fields are read in their own try blocks so that a failure falls back to fixed
			// text instead of aborting the report.
			try {
				phoneModel = Build.MODEL;
			} catch (Exception e) {
				phoneModel = "未知型号";
			}
			try {
				phoneSystemEdition = Build.VERSION.RELEASE;
			} catch (Exception e) {
				phoneSystemEdition = "未知版本";
			}
			String paramsStrToPost = XNHttpPostParam.getPostParams(new String[] {
					 "action"      ,"save",
					 "url"         ,trailbody.url,
					 "siteid"      ,GlobalParam.getInstance()._siteid,
					 "sellerid"    ,trailbody.sellerid,
					 "uid"         ,GlobalParam.getInstance()._uid,
					 "uname"       ,GlobalParam.getInstance()._uname,
					 "userlevel"   ,String.valueOf(GlobalParam.getInstance()._userlevel),
					 "cid",GlobalParam.getInstance()._machineid,
					 "sid",GlobalParam.getInstance().getTrailSessionid(),
					 //页面访问轨迹
					 "log",GlobalParam.getInstance()._log,
					 "orderid", trailbody.orderid,
					 "orderprice", trailbody.orderprice,
					 "ref",trailbody.ref,
					 "ts",String.valueOf(System.currentTimeMillis()),
					 "ttl",trailbody.ttl,
					 "device", phoneModel,//手机型号
					 "isvip",String.valueOf(trailbody.isvip),
					 "productModel",phoneModel,
					 "apiVersion",phoneSystemEdition,
					 "netType",String.valueOf(GlobalParam.getInstance()._netType),
		             "ntalkerparam",trailbody.ntalkerparam});
					 
			XNLOG.e(new String[] { "用户轨迹","startAction，paramsStrToget=" + paramsStrToPost });
			String trailserver = null;
			String siteidtogetservers = null;
			// With a seller id the seller's servers are used, otherwise the global site's; either
			// way the result replaces the global _initServers.
			if(trailbody.sellerid ==null ||trailbody.sellerid.trim().length() ==0){
				siteidtogetservers= GlobalParam.getInstance()._siteid;
				GlobalParam.getInstance()._initServers = GlobalParam.getInstance().getServersFromMap(siteidtogetservers);
			}else{
				siteidtogetservers = trailbody.sellerid;
				GlobalParam.getInstance()._initServers = GlobalParam.getInstance().getServersFromMap(siteidtogetservers);
			}
			if(GlobalParam.getInstance()._initServers!=null){
				trailserver = GlobalParam.getInstance()._initServers._trailserver;
			}
			// A final copy so the reply handler below can use the site id after this method
			// returns.
			final String siteidtogetservers2 =siteidtogetservers; 
			Handler trailhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					XNLOG.e(new String[]{"用户轨迹","returnStr=" + msg.obj.toString()});
					switch (msg.what) {
		            case 20:
		            	XNLOG.i(new String[]{"用户轨迹上传失败，ErrorCode.ERROR_POST_TRAIL"});
						break;
		            default:
		            	break;
					}
				}
				};
			
			// 1.获取接口列表
			if (trailserver == null || trailserver.trim().length() == 0) {
				// 目标服务地址
				Handler getservershandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						XNLOG.e(new String[]{"用户轨迹","returnStr=" + msg.obj.toString()});
						switch (msg.what) {
						case 10:
							try {
								String urlStr = msg.obj.toString();
								if (urlStr == null || urlStr.trim().length() == 0) {
									return;
								}
								// The list is saved and then read back from the map, so the global
								// _initServers holds the saved form before the trail server URL is
								// taken from it.
								GlobalParam.getInstance().saveServers(siteidtogetservers2, urlStr);
								GlobalParam.getInstance()._initServers = GlobalParam.getInstance().getServersFromMap(siteidtogetservers2);
								if (GlobalParam.getInstance()._initServers != null){
									//往轨迹服务发信息
									String trailserverurl = GlobalParam.getInstance()._initServers._trailserver;
									if (trailserverurl != null && trailserverurl.trim().length() != 0){
										XNHttpClient.getInstance().addTaskpost(new XNRunnable(trailhandler),
												trailserverurl + "/userinfo.php?" + paramsStrToPost,trailhandler,null);	
									}
								}
							} catch (Exception e) {
								XNLOG.w(new String[]{"Exception",e.toString()});
							}
							break;
						default:
							break;
						}
					}
			};
				String flashServerUrl = GlobalParam.getInstance().getFlashServerURL(siteidtogetservers2); 
				// If no flash server URL is available either, nothing is sent, yet the method
				// still returns 0.
				if (flashServerUrl != null && flashServerUrl.trim().length() != 0)
					XNHttpClient.getInstance().addTask(
							new XNRunnable(getservershandler), flashServerUrl,null);
				
			} else {
				// 往轨迹服务发信息
					XNHttpClient.getInstance().addTaskpost(new XNRunnable(trailhandler),
							trailserver + "/userinfo.php?" + paramsStrToPost,trailhandler,null);	
			}
			return 0;
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception",e.toString()});
		}
		return 702;
	}
	
	//上传图片　成功和失败的处理
	
	private boolean _canRePost = true;
	/**
	 * Uploads the attachment's local file to the session's file server and always ends with one
	 * onPostFileACK call per attempt. A result cached for the same local path is reused without
	 * uploading. Each call makes its own reply handler, which re-enters postFile once when
	 * allowed.
	 */
	public void postFile(MessageRouter messageroute,BaseMessage basemessage) {
		Handler handler =	new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if(msg == null)
				{
					return;
				}
				// 首次上传失败时重传一次
				if(msg.what == 20 && _canRePost)
				{
					_canRePost = false;
					postFile(messageroute,basemessage);
					return ;
				}
				// An empty reply or the network-error marker text counts as a failed upload.
				if(msg.obj == null || msg.obj.toString() == null ||msg.obj.toString().trim().length() == 0||msg.obj.toString().equals("网络异常"))
				{
					messageroute.onPostFileACK(false,basemessage);
				}else{
					XNLOG.i(new String[]{"startposttt", "postFile:" + msg.obj.toString()});
					JSONObject jsObject = new JSONObject(msg.obj.toString());
					// Picture thumbnails get "&sw=300&sh=300" appended after "&amp;" is unescaped.
					// Missing JSON keys throw and end as a failed ACK.
					if(basemessage.msgtype == BaseMessage.MSG_TYPE_PICTURE){
						((ChatPictureMsg)basemessage).picturethumb = jsObject.getString("url").replace("&amp;", "&") + "&sw=300&sh=300";
						((ChatPictureMsg)basemessage).picturesource = jsObject.getString("sourceurl").replace("&amp;", "&");
						((ChatPictureMsg)basemessage).picturename = jsObject.getString("oldfile");
						((ChatPictureMsg)basemessage).filesize = jsObject.getString("size");
						// The uploaded result is cached under the local path, so a later send of
						// the same file is answered from this cache instead of uploading again.
						GlobalParam.getInstance().setPostFileHistory(((ChatPictureMsg)basemessage).picturelocal, basemessage);
					}else if(basemessage.msgtype == BaseMessage.MSG_TYPE_VOICE){
						((ChatVoiceMsg)basemessage).voiceurl = jsObject.getString("url").replace("&amp;", "&");
						((ChatVoiceMsg)basemessage).voicemp3 = jsObject.getString("mp3").replace("&amp;", "&");
						((ChatVoiceMsg)basemessage).voicename = jsObject.getString("oldfile");
						((ChatVoiceMsg)basemessage).filesize = jsObject.getString("size");
						((ChatVoiceMsg)basemessage).voicelength = jsObject.getInt("length");
						GlobalParam.getInstance().setPostFileHistory(((ChatVoiceMsg)basemessage).voicelocal, basemessage);
						XNLOG.i(new String[]{"上传语音文件","jsObject.toString()=" + jsObject.toString()});
					}else if(basemessage.msgtype == BaseMessage.MSG_TYPE_FILE){
						((ChatFileMsg)basemessage).fileurl = jsObject.getString("url").replace("&amp;", "&");
						((ChatFileMsg)basemessage).filename = jsObject.getString("oldfile");
						((ChatFileMsg)basemessage).filesize = jsObject.getString("size");
						GlobalParam.getInstance().setPostFileHistory(((ChatFileMsg)basemessage).filelocal, basemessage);
					}
					XNLOG.i(new String[]{"startposttt", "postFile:" + basemessage.msgtype});
					messageroute.onPostFileACK(true,basemessage);					
				}
			} catch (Exception e) {
				XNLOG.w(new String[]{"Exception",e.toString()});
				messageroute.onPostFileACK(false,basemessage);
			}			
		}
	};

	try {
		// Null message: a failed ACK is sent at once.
		if(basemessage == null){
			messageroute.onPostFileACK(false,basemessage);
			XNLOG.w(new String[]{"repost failed 1"});
			return;
		}
		
		String strlocalfilepath =  null;
		// Only picture, file and voice messages have a local path; any other type leaves it null
		// and is acknowledged as failed just below.
		switch (basemessage.msgtype) {
		case BaseMessage.MSG_TYPE_PICTURE:
			strlocalfilepath = ((ChatPictureMsg)basemessage).picturelocal;
			break;
		case BaseMessage.MSG_TYPE_FILE:
			strlocalfilepath = ((ChatFileMsg)basemessage).filelocal;
			break;
		case BaseMessage.MSG_TYPE_VOICE:
			strlocalfilepath = ((ChatVoiceMsg)basemessage).voicelocal;
			break;
		default:
			break;
		}
		// 存在性 比较性
		if (strlocalfilepath == null ||strlocalfilepath.trim().length() == 0 ) {
			messageroute.onPostFileACK(false, basemessage);
			XNLOG.w(new String[]{"repost failed 2"});
			return;
		}
		
		// 读取本地信息
		BaseMessage oldmessage = GlobalParam.getInstance().getPostFileHistory(
				strlocalfilepath);
		// A cached upload for this path is copied into the message and acknowledged as successful
		// without any network request.
		if (oldmessage != null) {
			MergeBaseMessage(basemessage, oldmessage);
			messageroute.onPostFileACK(true, basemessage);
			XNLOG.w(new String[]{"repost failed 3"});
			return;
		}
		// 准备要上传的文件
		File file = new File(strlocalfilepath);
		XNLOG.w(new String[]{"repost file.length()=",(file.length()/1024)+"KB"});
		// File.length returns 0 both for an empty file and for a missing one, so both are
		// acknowledged as failed without a request.
		if(file.length() == 0){
			messageroute.onPostFileACK(false,basemessage);
			XNLOG.w(new String[]{"repost failed 4"});
			return;
		}
		String siteid = messageroute._chatsession.getSiteid();
		String url = messageroute._chatsession.getServersURL()._fileserver;
		Map<String, File> files = new HashMap<String, File>();
		Map<String, String> params = new HashMap<String, String>();
		files.put("userfile", file);
		params.put("siteid", siteid);
		
		// Paths ending in ".amr" use the audio upload action; every other path, including plain
		// files, uses the image upload action. Both send the file as the form field "userfile"
		// with the site id as a parameter.
		if(strlocalfilepath.endsWith(".amr")){
		String urlstr = url + "/imageupload.php?action=uploadaudio&siteid="+ siteid + "&type=json";
			XNLOG.i(new String[]{"startposttt", "postFile,urlstr:" + urlstr});
			XNHttpClient.getInstance().addTaskimage(new XNRunnable(handler),urlstr, handler, params, files);
		}
		else{
			String urlstr = url + "/imageupload.php?action=uploadimage&siteid="+ siteid + "&type=json";
			XNLOG.i(new String[]{"startposttt", "postFile,urlstr:" + urlstr});
			XNHttpClient.getInstance().addTaskimage(new XNRunnable(handler), urlstr,handler, params, files);
		}
	} catch (Exception e) {
		XNLOG.w(new String[]{"Exception",e.toString()});
		messageroute.onPostFileACK(false, basemessage);
	}
}
	

	// 针对上传完成 收到的之前的 处理
	private void MergeBaseMessage(BaseMessage message, BaseMessage tempmessage) {
		// Copies the server-side fields of a cached upload into a new message of the same type.
		// Null arguments return silently, and a cast error is only logged.
		try {
			if (message == null || tempmessage == null)
				return;
			switch (message.msgtype) {
				case BaseMessage.MSG_TYPE_PICTURE:	
					((ChatPictureMsg)message).picturethumb = ((ChatPictureMsg)tempmessage).picturethumb;
					((ChatPictureMsg)message).picturesource = ((ChatPictureMsg)tempmessage).picturesource;
					((ChatPictureMsg)message).picturename = ((ChatPictureMsg)tempmessage).picturename;
					((ChatPictureMsg)message).filesize = ((ChatPictureMsg)tempmessage).filesize;
					((ChatPictureMsg)message).picturetype = ((ChatPictureMsg)tempmessage).picturetype;
				break;	
			case BaseMessage.MSG_TYPE_FILE:	
				((ChatFileMsg)message).fileurl = ((ChatFileMsg)tempmessage).fileurl;
				((ChatFileMsg)message).filetype = ((ChatFileMsg)tempmessage).filetype;
				((ChatFileMsg)message).filename = ((ChatFileMsg)tempmessage).filename;
				((ChatFileMsg)message).filesize = ((ChatFileMsg)tempmessage).filesize;
				break;	
				case BaseMessage.MSG_TYPE_VOICE:	
					((ChatVoiceMsg)message).voiceurl = ((ChatVoiceMsg)tempmessage).voiceurl;
					((ChatVoiceMsg)message).voicemp3 = ((ChatVoiceMsg)tempmessage).voicemp3;
					((ChatVoiceMsg)message).voicename = ((ChatVoiceMsg)tempmessage).voicename;
					((ChatVoiceMsg)message).filesize = ((ChatVoiceMsg)tempmessage).filesize;
					((ChatVoiceMsg)message).voicetype = ((ChatVoiceMsg)tempmessage).voicetype;
					((ChatVoiceMsg)message).voicelength = ((ChatVoiceMsg)tempmessage).voicelength;
				break;	
				default:
					break;
			}
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception",e.toString()});
		}
	}
	//存数据
	
	@Override
	public void saveChatInfoToDB(String chatsessionid,String settingid,String settingname,String kfuid,String kfname,ChatParamsBody chatParams){
		// Stores one JSON row per setting id holding the ids, names and, when given, the chat
		// parameters. On Android, JSONObject.put with a null value stores no key, which is why
		// getChatInfoFromDB checks containsKey. Only JSONException is caught, so a null itemparams
		// throws to the caller.
		try {
			JSONObject chatparamsjson = new JSONObject();
			chatparamsjson.put("chatsessionid", chatsessionid);
			chatparamsjson.put("settingid", settingid);
			chatparamsjson.put("settingname", settingname);
			chatparamsjson.put("kfuid", kfuid);
			chatparamsjson.put("kfname", kfname);
			if(chatParams != null){
				chatparamsjson.put("customerconent", chatParams.matchstr);
				chatparamsjson.put("erpparam", chatParams.erpParam);
				chatparamsjson.put("headurl", chatParams.headurl);
				chatparamsjson.put("headlocaldir", chatParams.headlocaldir);
				chatparamsjson.put("clickurltoshow_type", chatParams.clickurltoshow_type);
				chatparamsjson.put("appgoodsinfo_type", chatParams.itemparams.appgoodsinfo_type);
				chatparamsjson.put("clientgoodsinfo_type", chatParams.itemparams.clientgoodsinfo_type);
				chatparamsjson.put("clicktoshow_type", chatParams.itemparams.clicktoshow_type);
				chatparamsjson.put("goods_id", chatParams.itemparams.goods_id);
				chatparamsjson.put("goods_name", chatParams.itemparams.goods_name);
				chatparamsjson.put("goods_price", chatParams.itemparams.goods_price);
				chatparamsjson.put("goods_image", chatParams.itemparams.goods_image);
				chatparamsjson.put("goods_url", chatParams.itemparams.goods_url);
				chatparamsjson.put("goods_showurl", chatParams.itemparams.goods_showurl);
			}
			GlobalParam.getInstance().readOrWriteDb.addChatSessionInfo(settingid,chatparamsjson.toString());
		} catch (JSONException e) {
			XNLOG.i(new String[]{"Exception storeForReCreatOnSystemDestory",e.toString()});
		}
	}
	
	//取数据，返回一个settingid对应对象(有多个)
		//所有的信息都存了，包括basicinfo
	public Map<String, Map<String, Object>> getChatInfoFromDB(){
		// Fills the shared allChatInfoMap rather than a new map: "basicinfo" plus one map per
		// stored row, keyed by setting id, each with a rebuilt ChatParamsBody under "chatparams".
		// Entries from earlier calls stay in the map. A row that fails to parse makes the whole
		// call return null.
		try {
		allChatInfoMap.put("basicinfo", getBasicInfoFromDB());
		XNLOG.i(new String[]{"查看",""+GlobalParam.getInstance()._suid + "   2"});
		Map<String, String> paramsmap = GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo();
		for(String paramsStr:paramsmap.values()) {
			
			Map<String, Object> onechatsessioninfomap = getMapForJson(paramsStr) ;
			
			ChatParamsBody chatparams = new ChatParamsBody();
			if(onechatsessioninfomap.containsKey("customerconent"))
				chatparams.matchstr = (String) onechatsessioninfomap.get("customerconent");
			if(onechatsessioninfomap.containsKey("erpparam"))
			chatparams.erpParam = (String) onechatsessioninfomap.get("erpparam");
			if(onechatsessioninfomap.containsKey("headurl"))
			chatparams.headurl = (String) onechatsessioninfomap.get("headurl");
			if(onechatsessioninfomap.containsKey("headlocaldir"))
			chatparams.headlocaldir = (String) onechatsessioninfomap.get("headlocaldir");
			// The casts assume the JSON parser returned these numbers as Integer; any other type
			// throws, and the method returns null.
			if(onechatsessioninfomap.containsKey("clickurltoshow_type"))
			chatparams.clickurltoshow_type = (Integer) onechatsessioninfomap.get("clickurltoshow_type");
			if(onechatsessioninfomap.containsKey("appgoodsinfo_type"))
			chatparams.itemparams.appgoodsinfo_type = (Integer) onechatsessioninfomap.get("appgoodsinfo_type");
			if(onechatsessioninfomap.containsKey("clientgoodsinfo_type"))
			chatparams.itemparams.clientgoodsinfo_type = (Integer)onechatsessioninfomap.get("clientgoodsinfo_type");
			if(onechatsessioninfomap.containsKey("clicktoshow_type"))
			chatparams.itemparams.clicktoshow_type = (Integer)onechatsessioninfomap.get("clicktoshow_type");
			if(onechatsessioninfomap.containsKey("goods_id"))
			chatparams.itemparams.goods_id = (String) onechatsessioninfomap.get("goods_id");
			if(onechatsessioninfomap.containsKey("goods_name"))
			chatparams.itemparams.goods_name = (String)onechatsessioninfomap.get("goods_name");
			if(onechatsessioninfomap.containsKey("goods_price"))
			chatparams.itemparams.goods_price = (String)onechatsessioninfomap.get("goods_price");
			if(onechatsessioninfomap.containsKey("goods_image"))
			chatparams.itemparams.goods_image = (String) onechatsessioninfomap.get("goods_image");
			if(onechatsessioninfomap.containsKey("goods_url"))
			chatparams.itemparams.goods_url = (String)onechatsessioninfomap.get("goods_url");
			if(onechatsessioninfomap.containsKey("goods_showurl"))
			chatparams.itemparams.goods_showurl = (String)onechatsessioninfomap.get("goods_showurl");
			onechatsessioninfomap.put("chatparams", chatparams);
			allChatInfoMap.put((String) onechatsessioninfomap.get("settingid"), onechatsessioninfomap);
		}
		return allChatInfoMap;
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception getChatInfoFromDB ",e.toString()});
			return null;
		}
	}

	/**
	 * Copies only the top-level keys of the JSON text into a map; nested objects stay JSONObject
	 * values. Invalid JSON is logged and gives null.
	 */
	private Map<String, Object> getMapForJson(String jsonStr){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);

            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            Map<String, Object> valueMap = new HashMap<String, Object>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (Exception e) {
            XNLOG.w(new String[]{"Exception getMapForJson ",e.toString()});
        }
        return null;
    }
	
	//取basicinfo
	public Map<String,Object> getBasicInfoFromDB(){
		// Returns null when no basic info is stored or it is blank; otherwise the parsed top-level
		// map.
		try {
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			if(basicinfostr == null ||basicinfostr.trim().length() == 0){
				return null;
			}
			XNLOG.e(new String[] { "getBasicInfoFromDB:", basicinfostr });
			return getMapForJson(basicinfostr);
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception getBasicInfoFromDB ",e.toString()});
			return null;
		}
	}
		
	// 从本地数据库中取出数据，用于重新创建会话
	@Override
	public Map<String, Map<String, Object>> isNeedToReInit(Context context) {
		// Restore is needed only when the global site id or app key is null, meaning init has not
		// run in this process. Then restoryOndestory is set, the user id and current session id
		// are read from shared preferences, and saved sessions are loaded. Flash server URL,
		// issingle and the unread-time setting are copied back into GlobalParam.
		try {
			XNLOG.i(new String[] { "恢复","0" });
			if (GlobalParam.getInstance()._siteid == null || GlobalParam.getInstance()._appkey == null) {
				restoryOndestory = true;
				XNLOG.i(new String[] { "恢复","1" });
				GlobalParam.getInstance()._appContext = context;
				XNSPHelper sp = new XNSPHelper(
						context,
						GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
				GlobalParam.getInstance()._uid = sp
						.getValue("uid", "nuknown");
				XNLOG.i(new String[] { "查看",GlobalParam.getInstance()._uid});
				GlobalParam.getInstance().initCurrentUsersDB("listMsg");
				String currentChatSessionid = sp
						.getValue("currentChatSessionid", "nuknown");
				XNLOG.i(new String[] { "恢复","2 currentChatSessionid=" + currentChatSessionid });
				Map<String, Map<String, Object>> infomap = getChatInfoFromDB();
				XNLOG.i(new String[] { "恢复","infomap.size()=" + infomap.size() });
				// A missing basic info row makes this throw; null is then returned, but
				// restoryOndestory has already been set.
				infomap.get("basicinfo").put("currentChatSessionid", currentChatSessionid);
				if (infomap.get("basicinfo").containsKey("flashserverurlfromweb")) {
					GlobalParam.getInstance()._flashserverfromweb = (String) infomap.get("basicinfo").get("flashserverurlfromweb");
				}
				if (infomap.get("basicinfo").containsKey("issingle")) {
					GlobalParam.getInstance()._issingle = (Integer) infomap.get("basicinfo").get("issingle");
				}
				if (infomap.get("basicinfo").containsKey("timeInMinuteBySet")) {
					GlobalParam.getInstance().timeInMinuteBySet = (Integer) infomap.get("basicinfo").get("timeInMinuteBySet");
				}
				return infomap;
			} else{
				return null;
			}
		} catch (Exception e) {
			XNLOG.w(new String[]{"Exception isNeedToReInit ",e.toString()});
			return null;
		}
	}
	

	/**
	 * Status 1 marks the window as entered. Every session's sleep interval is first reset to the
	 * user setting, then this one gets 600000 ms, so only the visible session has the long
	 * interval. Status 3 restores the setting for this session, and any other value is ignored.
	 */
	@Override
	public void setChatWindowStatus(String chatSessionId,int chatWindowStatus) {
		ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);				
			if (chatsession == null)
				return;
		if(chatWindowStatus == 1){
			chatsession.setJustComingInChatWindow(true);
			Iterator<ChatSession> chatsessionIter = _chatsessions.values().iterator();
			while (chatsessionIter.hasNext()) {
				ChatSession onesession = chatsessionIter.next();
				onesession.timeInMinuteForSleep = GlobalParam.getInstance().timeInMinuteBySet;
			}
			chatsession.timeInMinuteForSleep = 600000L;
		}
		else if(chatWindowStatus == 3){
			chatsession.setJustComingInChatWindow(false);
			chatsession.timeInMinuteForSleep = GlobalParam.getInstance().timeInMinuteBySet;
		}
	}

	// 显示该会话最后selectmsgnum条本地消息
	@Override
	public void selectMsgBySetNum(String chatSessionId,int selectmsgnum) {
		// Shows the last selectmsgnum stored messages of the session. Example: 25 stored, 10
		// requested gives subList(15, 25); 40 requested starts at 0. A negative count puts the
		// start past the size, subList throws, and the catch logs it.
		try {
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			List<BaseMessage> msglist = GlobalParam.getInstance().readOrWriteDb.selectMsg(chatsession.getSettingid());
			if (msglist == null)
				return;
			chatsession.notifyChatMessage2UI(msglist.subList(Math.max(0, msglist.size() - selectmsgnum), msglist.size()), null, 0);
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception selectMsgBySetNum:", e.toString() });
		}
	}
	
	// 访客正在输入的内容，发给当前会话的客服
	@Override
	public void sendPredictMessage(String text) {
		// Uses the session id that startChatBySettingid saved in shared preferences. If no session
		// matches, the dereference throws and is only logged.
		try {
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			ChatSession chatsession = findChatSessionByChatSessionid(sp.getValue("currentChatSessionid", null));
			chatsession.publishVisitorMSGWithACK(TChatCommandString.command_remotePredictMessage(chatsession.getChatScene().clientid,
					chatsession.getChatScene().sessionid, GlobalParam.getInstance()._uid, text));
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception sendPredictMessage:", e.toString() });
		}
	}
	
	// 通知客服访客正在输入
	@Override
	public void notifyUserInputing(String chatSessionId) {
		// Sends the typing notice with the session's client id and scene session id; an unknown id
		// throws and is only logged.
		try {
			ChatSession chatsession = findChatSessionByChatSessionid(chatSessionId);
			chatsession.publishVisitorMSGWithACK(TChatCommandString.command_remoteNotifyUserInputing(chatsession.getChatScene().clientid,
					chatsession.getChatScene().sessionid, GlobalParam.getInstance()._uid));
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception notifyUserInputing:", e.toString() });
		}
	}

	/**
	 * The value is set in memory first, then written into the stored basic info. If that info
	 * cannot be read or parsed, only the in-memory value changes.
	 */
	@Override
	public void setFlashServerURLfromWeb(String flashserverurl) {
		try {
			GlobalParam.getInstance()._flashserverfromweb = flashserverurl;
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("flashserverurlfromweb", flashserverurl);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception setFlashServerURLfromWeb ",e.toString() });
		}
	}
	
	
	/**
	 * Same read-modify-write of basic info as the flash server URL; isNeedToReInit reads
	 * "issingle" back after a restart.
	 */
	@Override
	public void setIsSingle(int issingle) {
		// 接入方式存储到basicinfo
			try {
				GlobalParam.getInstance()._issingle = issingle;
				String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
				JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
				basicinfojsonobject.put("issingle", issingle);
				GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
			} catch (Exception e) {
				XNLOG.e(new String[] { "Exception setIsSingle ",e.toString() });
			}
	
	}
	
	
	/**
	 * Same read-modify-write of basic info; isNeedToReInit does not read "isShowCard" back.
	 */
	@Override
	public void setShowCard(boolean isShowCard) {
		try {
			GlobalParam.getInstance().isShowCard = isShowCard;
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("isShowCard", isShowCard);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception setShowCard ",e.toString() });
		}
	}

	/**
	 * The minute count is clamped to 1–10 and stored in milliseconds. Example: 15 becomes 10,
	 * giving 600000; 0 becomes 1, giving 60000. setChatWindowStatus uses this value as the sleep
	 * interval for sessions not on screen.
	 */
	@Override
	public void setReceiveUnReadMsgTime(int timeInMinute) {
		// 限制在1到10分钟之间，换算为毫秒
		if(timeInMinute > 10)
		{
			timeInMinute = 10;
		}
		if(timeInMinute < 1)
		{
			timeInMinute = 1;
		}
		GlobalParam.getInstance().timeInMinuteBySet = timeInMinute * 60 * 1000;
		try {
			String basicinfostr = GlobalParam.getInstance().readOrWriteDb.selectBasicInfo();
			JSONObject basicinfojsonobject = new JSONObject(basicinfostr);
			basicinfojsonobject.put("timeInMinuteBySet", GlobalParam.getInstance().timeInMinuteBySet);
			GlobalParam.getInstance().readOrWriteDb.addBasicInfo(basicinfojsonobject.toString());
		} catch (Exception e) {
			XNLOG.e(new String[] { "Exception setReceiveUnReadMsgTime ",e.toString() });
		}
	}
	
	@Override
	public void onTransferSessionToTChat(TransferActionData transferActionData) {
	    // Null is ignored; otherwise the data is kept in GlobalParam for code outside this class
	    // to read.
	    if(transferActionData == null)
	       return;
	      GlobalParam.getInstance()._transferActionData = transferActionData;
		 XNLOG.e(new String[] { "transfertest","传到底层,_transferActionData.srcId:" + GlobalParam.getInstance()._transferActionData.srcId +
		     ",transferActionData.transferUserId:" + GlobalParam.getInstance()._transferActionData.transferUserId + 
		     ",transferActionData.transferUserId:" + GlobalParam.getInstance()._transferActionData.sessionid});
	}

}
