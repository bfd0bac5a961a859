/*
 * Runs one visitor's chat with one reception group through a fixed chain. findServers gets the
 * server addresses, cached per site or fetched. onServersReady then asks T2D for an agent and a
 * token, and connectTChat opens an MQTT client, subscribes to the visitor's topic and publishes
 * roomConnect. Server events flow through onServerEvent into the listener and MessageRouter, which
 * also receives outgoing messages through sendMessage and runs on every tick. A one-second timer
 * posts onTimer to the main looper, so ticks, HTTP results and MQTT events all change the fields
 * on one thread. onTimer also sends keepalives and puts the session to sleep after inactivity;
 * startToRequest wakes it, and destory must come last.
 */
package cn.xiaoneng.chatsession;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.ServersURL;
import cn.xiaoneng.chatcore.XNSDKCore;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.ChatKFUser;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNHttpClient;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与一个接待组(settingid)的会话：取服务器地址，向T2D请求客服，MQTT连接tchat服务器。
 * 访客指令发往 tchat/<settingid>，服务器事件来自 tchat/<settingid>/<uid>，格式同TChatCommandString
 * {"method":…,"params":[…]}：
 * onRoomConnected [result, clientid, sessionid, scenejson]；onUserEnter / onUserLeave / onUserInfoChanged [userjson]；
 * onSendMessageACK [msgid, msgtype, msgsubtype]；onReceiveMessage [uid, userjson, msgxml, msgtime]；
 * onUserInputing [uid]；onInviteEvaluate [uid]；onSceneChanged [scenejson]；onDeviceType [devicetype, devicename, connectstatus]。
 * 所有事件与定时器都在主线程处理。
 */
public class ChatSession {

	/**
	 * One timer tick in milliseconds; the counts below are in ticks.
	 */
	private static final long TIMER_PERIOD = 1000L;
	/**
	 * A keepalive goes out every 30 ticks, about every 30 s.
	 */
	private static final int KEEPALIVE_TICKS = 30;
	/**
	 * Goods info is fetched again on every third tick, for at most GOODS_RETRY_MAX attempts.
	 */
	private static final int GOODS_RETRY_TICKS = 3;
	private static final int GOODS_RETRY_MAX = 3;

	private XNSDKCore _sdkcore;
	private XNSDKCoreListener _listener;
	/**
	 * Local session id: the restored id, or settingid plus "_" plus the creation time in
	 * milliseconds.
	 */
	private String _chatsessionid;
	private String _settingid;
	private String _settingname;
	/**
	 * Agent uid, replaced by the T2D reply and again by each onUserEnter event.
	 */
	private String _kfuid;
	/**
	 * Null until T2D answers; connectTChat does nothing while it is null.
	 */
	private String _token = null;

	public ServersURL _severUrl = null;
	private ChatScene _chatscene = new ChatScene();
	private MessageRouter _msgrouter;
	/**
	 * Agents currently in the room, keyed by uid; filled by onUserEnter, emptied by onUserLeave.
	 */
	private Map<String, ChatKFUser> _kefus = new HashMap<String, ChatKFUser>();
	public ChatKFUser chatKefuUser = null;//加入的客服，供MessageRouter.outputMsgList2UI再次通知

	/**
	 * onTimer compares this with the milliseconds elapsed since _lastActiveTime.
	 */
	public long timeInMinuteForSleep = GlobalParam.getInstance().timeInMinuteBySet;
	public boolean justComingInChatWindow = false;
	private boolean _chatWindowOpen = false;
	/**
	 * Counts agent messages shown while the chat window is closed; opening the window resets it.
	 */
	private int _unreadcount = 0;

	public String _remark_msgid = null;
	public String _goodsinfojson = null;
	public String _goodsShowUrl = null;
	/**
	 * With _goodsShowUrl set, makes onTimer retry getGoodsInfo; _toGetGoodsInfoTimes counts the
	 * attempts.
	 */
	public boolean _toGetAgain = false;
	public int _toGetGoodsInfoTimes = 0;

	/**
	 * The current client; callbacks compare their own client with it and ignore themselves once it
	 * has been replaced or closed.
	 */
	private MqttAsyncClient _mqttclient = null;
	/**
	 * Set when the session sleeps and cleared by startToRequest; while set, onTimer only runs the
	 * router.
	 */
	private boolean _stopToRequest = false;
	/**
	 * Once true, pending HTTP results and timer posts do nothing.
	 */
	private boolean _destoryed = false;
	/**
	 * Refreshed by server events, sendMessage and startToRequest; the sleep check measures from
	 * it.
	 */
	private long _lastActiveTime = System.currentTimeMillis();
	private int _ticks = 0;
	private Timer _timer = null;
	/**
	 * Every callback that changes session state goes through this main-looper handler.
	 */
	private Handler _mainhandler = new Handler(Looper.getMainLooper());

	public ChatSession(XNSDKCore sdkcore, boolean isrestore, String chatsessionid, XNSDKCoreListener listener,
			String settingid, String settingname, String kfuid, String kfuname) {
		_sdkcore = sdkcore;
		_listener = listener;
		// For example, settingid kf_9979_1001 gives "kf_9979_1001_" followed by the current
		// milliseconds.
		_chatsessionid = isrestore ? chatsessionid : settingid + "_" + System.currentTimeMillis();
		_settingid = settingid;
		_settingname = settingname;
		_kfuid = kfuid;
		_msgrouter = new MessageRouter(this);
		// A daemon timer thread, so it does not keep the process alive; destory cancels it.
		_timer = new Timer("chatsession-" + settingid, true);
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The tick runs on the main looper, on the same thread as server events, so no
				// locking is needed.
				_mainhandler.post(new Runnable() {
					@Override
					public void run() {
						onTimer();
					}
				});
			}
		}, TIMER_PERIOD, TIMER_PERIOD);
		// Starts the connection chain; the first tick comes 1000 ms after scheduling.
		findServers();
	}

	public String getChatSessionId() {
		return _chatsessionid;
	}

	public String getSettingid() {
		return _settingid;
	}

	public String getSiteid() {
		return XNCoreUtils.getSiteidFromSettingid(_settingid);
	}

	public String getKfuid() {
		return _kfuid;
	}

	public ServersURL getServersURL() {
		return _severUrl;
	}

	public ChatScene getChatScene() {
		return _chatscene;
	}

	public MessageRouter getMsgRouter() {
		return _msgrouter;
	}

	public boolean findKefuid(String kefuid) {
		// True for an agent in the room or for the current agent uid, even if that agent never
		// entered.
		return _kefus.containsKey(kefuid) || kefuid.equals(_kfuid);
	}

	public boolean isStopToRequest() {
		return _stopToRequest;
	}

	//休眠后重新连接
	public void startToRequest(int location) {
		XNLOG.i("startToRequest location=" + location, _settingid);
		// Clearing the flag and the activity time first keeps the next tick from putting the
		// session straight back to sleep; the reconnect still needs the token from the earlier T2D
		// reply.
		_stopToRequest = false;
		_lastActiveTime = System.currentTimeMillis();
		connectTChat();
	}

	public void setJustComingInChatWindow(boolean iscoming) {
		justComingInChatWindow = iscoming;
		_chatWindowOpen = iscoming;
		// Opening the window zeroes the unread count; closing it keeps the count at zero until new
		// agent messages arrive.
		if (iscoming)
			_unreadcount = 0;
	}

	// 1.获取服务器地址，没有时从flashserver取并保存
	private void findServers() {
		// A cached address for this site skips the HTTP request.
		_severUrl = GlobalParam.getInstance().getServersFromMap(getSiteid());
		if (_severUrl != null) {
			onServersReady();
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A result arriving after destory is dropped.
				if (_destoryed)
					return;
				if (msg.what == 10)
					_severUrl = GlobalParam.getInstance().saveServers(getSiteid(), msg.obj.toString());
				// Without a T2D address the chain stops here, and onInitResult reports 0.
				if (_severUrl == null || _severUrl._t2dstatus == null) {
					if (_listener != null)
						_listener.onInitResult(_settingid, 0);
					return;
				}
				onServersReady();
			}
		};
		XNHttpClient.getInstance().addTask(new XNRunnable(handler), GlobalParam.getInstance().getFlashServerURL(getSiteid()), handler);
	}

	// 2.向T2D请求客服
	private void onServersReady() {
		// Reaching T2D means init succeeded, so onInitResult reports 1 before the agent request is
		// sent.
		if (_listener != null)
			_listener.onInitResult(_settingid, 1);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (_destoryed)
					return;
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// Anything else ends in the catch block, which reports onStartChatResult 0 and
					// stops the chain.
					if (msg.what != 10 || json.optInt("result") != 1)
						throw new Exception("requestchat failed");
					_token = json.getString("token");
					ChatKFUser kefu = ChatKFUser.createUser(json.getJSONObject("user").toString());
					if (kefu != null)
						_kfuid = kefu.uid;
					if (_listener != null)
						_listener.onStartChatResult(_settingid, 1);
					connectTChat();
				} catch (Exception e) {
					XNLOG.e("Exception requestchat:", e.toString());
					if (_listener != null)
						_listener.onStartChatResult(_settingid, 0);
				}
			}
		};
		XNHttpClient.getInstance().addTask(new XNRunnable(handler),
				GlobalParam.getInstance().getKefuURL(_severUrl._t2dstatus, _settingid, _kfuid), handler);
	}

	// 3.连接tchat服务器并发送roomConnect
	private void connectTChat() {
		try {
			// Without a token or an MQTT address it returns silently, so startToRequest called
			// before T2D answers does nothing.
			if (_token == null || _severUrl == null || _severUrl._tchatmqttsever == null)
				return;
			// Any earlier client is closed first, so only one connection exists per session.
			closeConnection();
			// MQTT 3.1 allows client ids of at most 23 characters
			final MqttAsyncClient client = new MqttAsyncClient(_severUrl._tchatmqttsever,
					"v" + UUID.randomUUID().toString().replace("-", "").substring(0, 22), new MemoryPersistence());
			_mqttclient = client;
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					XNLOG.w("tchat connectionLost", String.valueOf(cause));
				}

				@Override
				public void messageArrived(String topic, final MqttMessage message) {
					_mainhandler.post(new Runnable() {
						@Override
						public void run() {
							// Events from a client that has since been replaced or closed are
							// dropped.
							if (client == _mqttclient)
								onServerEvent(new String(message.getPayload()));
						}
					});
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			// Both values are in seconds: a 10 s connect timeout and a 60 s MQTT keepalive ping.
			options.setConnectionTimeout(10);
			options.setKeepAliveInterval(60);
			// 订阅成功后发送roomConnect；回调线程里不做阻塞等待
			final IMqttActionListener roomConnect = new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					try {
						// The first connect sends an empty session id; after onRoomConnected has
						// stored one, a reconnect resumes that session.
						publish(client, TChatCommandString.command_roomConnect(GlobalParam.getInstance()._uid, _token,
								_chatscene.sessionid == null ? "" : _chatscene.sessionid, _kfuid, GlobalParam.getInstance()._machineid,
								2, 0, 0, GlobalParam.getInstance()._uname, GlobalParam.getInstance()._userlevel, _settingid));
					} catch (Exception e) {
						// A publish failure is reported the same way as a failed connect.
						onFailure(token, e);
					}
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					XNLOG.e("tchat connect failed:", String.valueOf(e));
					_mainhandler.post(new Runnable() {
						@Override
						public void run() {
							// Only the current client may report a failure, so a stale client's
							// error cannot overwrite a newer connection's state.
							if (_listener != null && client == _mqttclient)
								_listener.onConnectResult(_settingid, 1, 0, 0);
						}
					});
				}
			};
			// The order is connect, then subscribe to tchat/settingid/uid, then publish
			// roomConnect; subscribing first means the server's onRoomConnected reply cannot
			// arrive before anyone is listening.
			client.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					try {
						client.subscribe("tchat/" + _settingid + "/" + GlobalParam.getInstance()._uid, 1, null, roomConnect);
					} catch (Exception e) {
						roomConnect.onFailure(token, e);
					}
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					roomConnect.onFailure(token, e);
				}
			});
		} catch (Exception e) {
			XNLOG.e("Exception connectTChat:", e.toString());
		}
	}

	private void publish(MqttAsyncClient client, String command) throws Exception {
		// QoS 1 and not retained; commands go to the group topic, while replies come back on the
		// visitor's own topic.
		client.publish("tchat/" + _settingid, command.getBytes("UTF-8"), 1, false);
	}

	//发布访客指令，QoS 1
	public void publishVisitorMSGWithACK(String command) {
		try {
			// Commands sent while disconnected or asleep are only logged and lost; nothing queues
			// them.
			if (_mqttclient == null || !_mqttclient.isConnected()) {
				XNLOG.w("publishVisitorMSGWithACK not connected", command);
				return;
			}
			publish(_mqttclient, command);
		} catch (Exception e) {
			XNLOG.e("Exception publishVisitorMSGWithACK:", e.toString());
		}
	}

	private void closeConnection() {
		// The field is cleared before the disconnect, so callbacks still arriving from the old
		// client fail the client == _mqttclient check.
		final MqttAsyncClient client = _mqttclient;
		_mqttclient = null;
		if (client == null)
			return;
		try {
			// A 1000 ms quiesce lets in-flight work such as a final publish finish; the client is
			// closed whether the disconnect succeeds, fails or throws.
			client.disconnect(1000, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					closeClient(client);
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					closeClient(client);
				}
			});
		} catch (Exception e) {
			closeClient(client);
		}
	}

	private static void closeClient(MqttAsyncClient client) {
		try {
			client.close();
		} catch (Exception e) {
			XNLOG.w("Exception close:", e.toString());
		}
	}

	//服务器事件
	private void onServerEvent(String payload) {
		try {
			// A payload without method or params, or with params of the wrong type, throws and is
			// only logged.
			JSONObject command = new JSONObject(payload);
			String method = command.getString("method");
			JSONArray params = command.getJSONArray("params");
			XNLOG.i("tchat event", method, params.toString());
			// Any event counts as activity and postpones sleep.
			_lastActiveTime = System.currentTimeMillis();
			if ("onRoomConnected".equals(method)) {
				int result = params.getInt(0);
				if (result == 1) {
					// The scene is updated and reported before clientid is stored; clientid is
					// what enables keepalives and the end-connection command.
					if (_chatscene.update(params.getString(3)) && _listener != null)
						_listener.onChatSceneChanged(_settingid, _chatscene);
					_chatscene.clientid = params.getString(1);
					_chatscene.sessionid = params.getString(2);
				}
				if (_listener != null)
					_listener.onConnectResult(_settingid, 1, result, result);
			} else if ("onUserEnter".equals(method)) {
				ChatKFUser kefu = ChatKFUser.createUser(params.getString(0));
				if (kefu == null)
					return;
				_kefus.put(kefu.uid, kefu);
				// The newest agent to enter becomes the current agent and the one kept for
				// MessageRouter to notify again.
				_kfuid = kefu.uid;
				chatKefuUser = kefu;
				_msgrouter.updateUserInfoToDB(kefu);
				notifyUserChanged2UI(kefu, 1, true, 1);
			} else if ("onUserLeave".equals(method)) {
				ChatKFUser kefu = ChatKFUser.createUser(params.getString(0));
				// Only an agent already in the room is reported as leaving.
				ChatKFUser left = kefu == null ? null : _kefus.remove(kefu.uid);
				if (left != null)
					notifyUserChanged2UI(left, 2, false, 2);
				if (left == chatKefuUser)
					chatKefuUser = null;// 离开的客服不再等待通知
			} else if ("onUserInfoChanged".equals(method)) {
				JSONObject info = new JSONObject(params.getString(0));
				for (String key : new String[] { "sex", "age", "status", "hasConnTchat" })
					if (!info.has(key))
						info.put(key, -1);// 没有给出的数值不合并(mergeUser略过负数)
				ChatKFUser kefu = ChatKFUser.createUser(info.toString());
				ChatKFUser known = kefu == null ? null : _kefus.get(kefu.uid);
				// Reported only for a known agent whose merge changed something.
				if (known != null && ChatKFUser.mergeUser(known, kefu)) {
					_msgrouter.updateUserInfoToDB(known);
					notifyUserChanged2UI(known, 3, false, 3);
				}
			} else if ("onSendMessageACK".equals(method)) {
				_msgrouter.onSendMessageACK(true, params.getString(0), params.optString(1), params.optString(2));
			} else if ("onReceiveMessage".equals(method)) {
				// The user info arrives as a JSON string inside params and is parsed here.
				receiveMessage(params.getString(0), new JSONObject(params.getString(1)), params.getString(2), params.getLong(3));
			} else if ("onUserInputing".equals(method)) {
				if (_listener != null)
					_listener.onUserInputing(_settingid, _chatsessionid);
			} else if ("onInviteEvaluate".equals(method)) {
				if (_listener != null)
					_listener.onInvitedEvaluate(_settingid, _chatsessionid);
			} else if ("onSceneChanged".equals(method)) {
				if (_chatscene.update(params.getString(0)) && _listener != null)
					_listener.onChatSceneChanged(_settingid, _chatscene);
			} else if ("onDeviceType".equals(method)) {
				if (_listener != null)
					_listener.onNotifyDeviceType(_settingid, _chatsessionid, params.getString(0), params.getString(1), params.getInt(2));
			}
		} catch (Exception e) {
			XNLOG.e("Exception onServerEvent:", e.toString());
		}
	}

	//客服消息：按type交给对应的消息类创建，再交给MessageRouter
	private void receiveMessage(String uid, JSONObject userinfojson, String msgxml, long msgtime) {
		// For example, <msg type="1">hi</msg> gives {type=1, msg=hi}; the session's own settingid,
		// settingname and sessionid are added below.
		Map<String, String> paramsmap = XNCoreUtils.pullFromXMLToMapFU("msg", msgxml, "msg");
		paramsmap.put("settingid", _settingid);
		paramsmap.put("settingname", _settingname);
		paramsmap.put("sessionid", _chatsessionid);
		BaseMessage bmsg = null;
		// A missing or non-numeric type throws NumberFormatException, which onServerEvent catches
		// and logs.
		switch (Integer.parseInt(paramsmap.get("type"))) {
		case BaseMessage.MSG_TYPE_TEXT:
			ChatTextMsg.createFromNET(uid, userinfojson, msgtime, paramsmap, _msgrouter);// 自行路由
			return;
		case BaseMessage.MSG_TYPE_PICTURE:
			bmsg = ChatPictureMsg.createFromNET(uid, userinfojson, msgtime, paramsmap);
			break;
		case BaseMessage.MSG_TYPE_FILE:
			bmsg = ChatFileMsg.createFromNET(uid, userinfojson, msgtime, paramsmap);
			break;
		case BaseMessage.MSG_TYPE_SYSTEM:
			bmsg = ChatSystemMsg.createFromNET(uid, userinfojson, msgtime, paramsmap);
			break;
		case BaseMessage.MSG_TYPE_VOICE:
			bmsg = ChatVoiceMsg.createFromNET(uid, userinfojson, msgtime, paramsmap);
			break;
		default:
			break;
		}
		_msgrouter.receiveMessage(bmsg);
	}

	//定时器运行：消息队列、心跳、休眠、商品信息重取
	private void onTimer() {
		// Ticks posted after destory do nothing.
		if (_destoryed)
			return;
		_ticks++;
		// The router runs on every tick, even while the session sleeps.
		_msgrouter.run();
		if (_stopToRequest)
			return;
		// With 30 ticks this fires at ticks 30, 60, 90 and so on, but only once onRoomConnected
		// has set a clientid.
		if (_ticks % KEEPALIVE_TICKS == 0 && _chatscene.clientid != null)
			publishVisitorMSGWithACK(TChatCommandString.command_remoteKeepAlive(_chatscene.clientid, GlobalParam.getInstance()._uid));
		// Sleeping closes the connection and stops further checks until startToRequest.
		if (System.currentTimeMillis() - _lastActiveTime > timeInMinuteForSleep) {
			XNLOG.i("chatsession sleep", _settingid);
			_stopToRequest = true;
			closeConnection();
			return;
		}
		// Retries happen on ticks divisible by 3 and stop after three attempts, for example on
		// ticks 3, 6 and 9 if the flag is set from the start.
		if (_toGetAgain && _goodsShowUrl != null && _ticks % GOODS_RETRY_TICKS == 0 && _toGetGoodsInfoTimes < GOODS_RETRY_MAX) {
			_toGetGoodsInfoTimes++;
			_sdkcore.getGoodsInfo(_chatsessionid, _goodsShowUrl, true, false);
		}
	}

	//结束会话：通知服务器访客离开，断开连接，停止定时器
	public void destory() {
		// The flag is set first so that results and ticks still queued on the main looper return
		// at once.
		_destoryed = true;
		if (_timer != null)
			_timer.cancel();
		// The end command is published before closeConnection, whose 1000 ms quiesce gives it time
		// to be sent.
		if (_chatscene.clientid != null)
			publishVisitorMSGWithACK(TChatCommandString.command_remoteEndConnection(_chatscene.clientid, GlobalParam.getInstance()._uid));
		closeConnection();
	}

	//补全访客自己发送的消息
	public void makeupBaseMessage(BaseMessage bmsg) {
		// Stamps the visitor's own message with this session's fields and marks it isSelfMsg, so
		// it is never counted as unread.
		bmsg.settingid = _settingid;
		bmsg.settingname = _settingname;
		bmsg.sessionid = _chatsessionid;
		bmsg.isSelfMsg = true;
	}

	public void sendMessage(BaseMessage bmsg) {
		// Sending counts as activity and postpones sleep.
		_lastActiveTime = System.currentTimeMillis();
		_msgrouter.sendMessage(bmsg);
	}

	//通知界面显示消息；聊窗未打开时收到的消息计为未读
	public void notifyChatMessage2UI(List<BaseMessage> msglist, BaseMessage bmsg, int location) {
		if (_listener == null)
			return;
		// Counted unread only for an agent message with location 1 while the window is closed. Two
		// such messages give counts 1 and 2, and each also triggers onNotifyUnreadMessage.
		boolean unread = bmsg != null && !bmsg.isSelfMsg && !_chatWindowOpen && location == 1;
		if (unread)
			_unreadcount++;
		_listener.onChatShowMessage(_settingid, msglist, bmsg, _unreadcount);
		if (unread)
			_listener.onNotifyUnreadMessage(_settingid, _chatsessionid, bmsg.uname, bmsg.textmsg, _unreadcount);
	}

	// type 1加入，2离开，3信息变化
	public void notifyUserChanged2UI(ChatBaseUser user, int type, boolean issponor, int location) {
		// Types other than 1, 2 and 3 are only logged.
		XNLOG.i("notifyUserChanged2UI type=" + type + ",location=" + location, user.uid);
		if (_listener == null)
			return;
		if (type == 1)
			_listener.onUserJoinChat(_settingid, _chatsessionid, user, issponor);
		else if (type == 2)
			_listener.onUserLeaveChat(_settingid, _chatsessionid, user);
		else if (type == 3)
			_listener.onUserInfoChanged(_settingid, _chatsessionid, user);
	}
}
