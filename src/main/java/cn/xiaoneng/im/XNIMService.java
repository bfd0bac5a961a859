package cn.xiaoneng.im;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNSPHelper;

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
			String spname = (String)GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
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
			String spname = (String)GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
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
	 * Stops early unless the init servers, the IM server and checkIM are all present or true.
	 */
	public void startIMconnection()
	{
		if (GlobalParam.getInstance()._initServers == null)
			return;
		if (GlobalParam.getInstance()._initServers._immqttsever == null)
			return;
		
		if (!checkIM())
			return;
	}
	
	public void stopIMconnection()
	{
	}
	
	public void destory()
	{
	}

	public void updateChatVisitor()
	{
	}
}
