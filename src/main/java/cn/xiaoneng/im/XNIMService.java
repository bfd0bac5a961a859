package cn.xiaoneng.im;

import android.os.Handler;
import android.os.Looper;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.XNSDKCore;
import cn.xiaoneng.coreapi.ChatKFUser;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNSPHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class XNIMService
{
	//单例模式
	private static XNIMService xnmqttim = null;
	/**
	 * Lazily creates the single shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static XNIMService getInstance()
	{
		if (xnmqttim == null)
			xnmqttim = new XNIMService();
		
		return xnmqttim;
	}
	
	int start = 0;
	private MqttAsyncClient _imclient = null;
	private Map<String, Integer> _unreadcount = new HashMap<String, Integer>();
	public XNIMService() 
	{
	}

	/**
	 * True only when an app context and a non-blank "xn_spname" config exist and the flag stored
	 * under _suid + "_oncechated" is set. Any exception gives false.
	 */
	private boolean checkIM()
	{
		try
		{
			if (GlobalParam.getInstance()._appContext == null)
				return false;
			String spname = GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
			if (spname == null || spname.trim().length() == 0)
				return false;
			
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
			
			return sp.getBoolean(GlobalParam.getInstance()._suid + "_oncechated");
		}
		catch (Exception e)
		{
			XNLOG.w("Exception ", e.toString());
		}
		return false;
	}
	
	/**
	 * Writes the key checkIM reads. Does nothing when the context or "xn_spname" is missing.
	 */
	public void setOnceChatedFlag()
	{
		try
		{
			if (GlobalParam.getInstance()._appContext == null)
				return ;
			String spname = GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
			if (spname == null || spname.trim().length() == 0)
				return ;
			
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
			sp.putBoolean(GlobalParam.getInstance()._suid + "_oncechated", true);
		}
		catch (Exception e)
		{
			XNLOG.w("Exception ", e.toString());
		}
	}

	public void initIMconnection() 
	{
	}

	/**
	 * Closes the previous IM connection, then stops early unless the init servers, the IM server
	 * and checkIM are all present or true.
	 */
	public void startIMconnection()
	{
		// 先关闭之前的IM连接：登录或退出后只通知当前用户的消息
		destory();
		if (GlobalParam.getInstance()._initServers == null)
			return;
		if (GlobalParam.getInstance()._initServers._immqttsever == null)
			return;
		
		if (!checkIM())
			return;
		
		// 连接IM服务器，订阅 im/<uid>：没有打开会话时客服发来的消息
		try
		{
			final MqttAsyncClient client = new MqttAsyncClient(GlobalParam.getInstance()._initServers._immqttsever,
					"i" + UUID.randomUUID().toString().replace("-", "").substring(0, 22), new MemoryPersistence());
			final String topic = "im/" + GlobalParam.getInstance()._uid;
			final Handler mainhandler = new Handler(Looper.getMainLooper());
			_imclient = client;
			client.setCallback(new MqttCallback() {
				@Override
				public void messageArrived(String t, final MqttMessage message) {
					mainhandler.post(new Runnable() {
						@Override
						public void run() {
							onIMMessage(new String(message.getPayload()));
						}
					});
				}

				@Override
				public void connectionLost(Throwable cause) {
					XNLOG.w("im connectionLost", String.valueOf(cause));
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			client.connect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					try {
						client.subscribe(topic, 1);
					} catch (Exception e) {
						XNLOG.e("Exception im subscribe:", e.toString());
					}
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					XNLOG.e("im connect failed:", String.valueOf(e));
				}
			});
		}
		catch (Exception e)
		{
			XNLOG.e("Exception startIMconnection:", e.toString());
		}
	}
	
	// onOfflineMessage [settingid, uid, userjson, msgxml, msgtime]：通过onNotifyUnreadMessage通知
	private void onIMMessage(String payload)
	{
		try
		{
			JSONObject command = new JSONObject(payload);
			if (!"onOfflineMessage".equals(command.getString("method")))
				return;
			JSONArray params = command.getJSONArray("params");
			String settingid = params.getString(0);
			Integer count = _unreadcount.get(settingid);
			count = count == null ? 1 : count + 1;
			_unreadcount.put(settingid, count);
			XNSDKCoreListener listener = XNSDKCore.getInstance().getXNSDKCoreListener();
			ChatKFUser kefu = ChatKFUser.createUser(params.getString(2));
			String content = XNCoreUtils.pullFromXMLToMapFU("msg", params.getString(3), "msg").get("msg");
			if (listener != null)
				listener.onNotifyUnreadMessage(settingid, null, kefu == null ? null : kefu.uname, content, count);
		}
		catch (Exception e)
		{
			XNLOG.w("Exception onIMMessage", e.toString());
		}
	}
	
	public void stopIMconnection()
	{
	}
	
	public void destory()
	{
		final MqttAsyncClient client = _imclient;
		_imclient = null;
		_unreadcount.clear();
		if (client == null)
			return;
		try
		{
			client.disconnect().waitForCompletion(1000);
			client.close();
		}
		catch (Exception e)
		{
			XNLOG.w("Exception destory", e.toString());
		}
	}

	public void updateChatVisitor()
	{
	}
}
